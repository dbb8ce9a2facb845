/*
 * Robolectric tests of folder sharing. They cover the share screen's input checks, the My shares
 * tab (pager page 1), the Received tab (page 2), renaming and stopping a share, and the share
 * options screen with its receivers, invitations, notification boxes, access rights, resend and
 * cancel. Most tests build their state through the UI with the inherited screen helpers. They log
 * in and out between the owner's account and a receiver's account, then check what each Home
 * screen lists. The invitee, pending and owner fields are filled by a test or by
 * sharedWithReceiver, and are later compared against the rows shown.
 */
package com.dalrera.is.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalrera.is.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class MySharesTest extends ScreenHelpers {

	/**
	 * Every account in this class is registered with this password, so a later login with it
	 * reaches the same account.
	 */
	private static final String PWD = "secret12";

	/**
	 * Receiver's address, set by shareFolderByEmail or sharedWithReceiver and then looked up in
	 * the receivers list and the contact menus.
	 */
	private String invitee;
	/**
	 * Address that stays an invitation. It is set either by sharedWithReceiver or inline before
	 * sharedPhotos, and it is compared against the invitations list.
	 */
	private String pending;
	/**
	 * Sharing account, kept so sharedWithReceiver can log back in as it and so the Received tab
	 * row can be checked for it.
	 */
	private String owner;

	@Test
	public void shareFolderByEmail() {
		// The invitee is registered and logged out first, so the share targets an existing account
		// that can log in at the end.
		invitee = newEmail();
		logout(register(invitee, PWD));
		// The assignment inside the argument stores the owner's address for the Received tab check
		// below.
		Activity home = register(owner = newEmail(), PWD);
		newFolder(home, "Photos");

		Activity share = openFolderMenu(home, 0, "Photos", R.id.menu_share);
		assertEquals("Share Photos", text(share, R.id.share_folder_title));
		EditText contact = (EditText) share.findViewById(R.id.edtxt_contact);
		// An address with no domain is refused, and the contact field shows the invalid email
		// error.
		addContact(share, "bob@");
		assertEquals(share.getString(R.string.error_invalid_email), contact.getError().toString());
		addContact(share, invitee);
		// Choosing modify shows up later on the invitee's Received row as the write access label.
		share.findViewById(R.id.rb_modify).performClick();
		// With a password enabled, a confirmation that differs ("pass2" against "pass1") keeps the
		// screen open with an error on the confirm field.
		share.findViewById(R.id.chbx_enable_password).performClick();
		((EditText) share.findViewById(R.id.edtxt_password)).setText("pass1");
		EditText confirm = (EditText) share.findViewById(R.id.edtxt_confirm_password);
		confirm.setText("pass2");
		share.findViewById(R.id.btn_ok).performClick();
		assertEquals(share.getString(R.string.error_invalid_confirm_password), confirm.getError().toString());
		confirm.setText("pass1");
		share.findViewById(R.id.btn_ok).performClick();
		// Settling lets the share request finish; the screen finishing shows it was accepted.
		settle();
		assertTrue(share.isFinishing());
		assertNotNull(row(home, 1, "Photos"));

		logout(home);
		home = login(invitee, PWD);
		// The Received row carries the folder name, the owner's address and the access label, all
		// as texts of the list.
		List<String> received = texts(tab(home, 2).getListView());
		assertTrue(received.toString(), received.contains("Photos"));
		assertTrue(received.toString(), received.contains(owner));
		assertTrue(received.toString(), received.contains(home.getString(R.string.lbl_access_write)));
	}

	@Test
	public void mySharesTabOpensFolderInMyStorage() {
		Activity home = register(newEmail(), PWD);
		newFolder(home, "Docs");
		// Before any share exists, the My shares page shows only its empty message.
		assertEquals(List.of(home.getString(R.string.msg_empty_my_shares)), texts(pagerFragment(home, 1).getView()));
		share(home, "Docs", newEmail());
		// The share only appears in My shares after a refresh from the menu.
		shadowOf(home).clickMenuItem(R.id.menu_refresh);

		// Tapping a share switches the pager to My storage and opens the folder there, as the path
		// label shows.
		tap(pagerFragment(home, 1).getListView(), "Docs");
		assertEquals(0, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("Inbox Storage/Docs", text(pagerFragment(home, 0).getView(), R.id.navigation_desc_label));
	}

	@Test
	public void renameShare() {
		Activity home = sharedPhotos(newEmail(), newEmail());

		// The negative button drops the typed name, so the row keeps its old one.
		renameShare(home, "Photos", "Ignored", DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(row(home, 1, "Photos"));

		renameShare(home, "Photos", "Holiday", DialogInterface.BUTTON_POSITIVE);
		assertNotNull(row(home, 1, "Holiday"));
		// The options title is built from the new share name.
		Activity options = openFolderMenu(home, 1, "Holiday", R.id.menu_share_options);
		assertEquals("Options of Holiday", text(options, R.id.share_folder_title));
	}

	@Test
	public void stopSharing() {
		Activity home = sharedPhotos(newEmail(), newEmail());

		// Two taps open two confirmations: the second stop finds the share already stopped.
		openFolderMenu(home, 1, "Photos", R.id.menu_delete_share);
		// Each dialog is captured right after its tap, because the latest dialog changes with the
		// second tap.
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		openFolderMenu(home, 1, "Photos", R.id.menu_delete_share);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		answer(first, DialogInterface.BUTTON_POSITIVE);
		// The first stop succeeds without any toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		answer(second, DialogInterface.BUTTON_POSITIVE);
		assertEquals(home.getString(R.string.toast_failed_to_delete_share), ShadowToast.getTextOfLatestToast());

		// After a refresh the folder is still in My storage (page 0) but no longer in My shares
		// (page 1).
		shadowOf(home).clickMenuItem(R.id.menu_refresh);
		settle();
		assertNotNull(row(home, 0, "Photos"));
		assertNull(row(home, 1, "Photos"));
	}

	@Test
	public void shareOptionsShowReceiversAndInvitations() {
		Activity options = openFolderMenu(sharedWithReceiver(), 1, "Photos", R.id.menu_share_options);
		assertEquals("Options of Photos", text(options, R.id.share_folder_title));
		// The receiver gets read-only access, which is what the share helper leaves selected.
		assertEquals(List.of(invitee, options.getString(R.string.lbl_access_read_only)),
				texts(options.findViewById(R.id.layout_rcvrs)));
		// An invitation has no access line.
		assertEquals(List.of(pending), texts(options.findViewById(R.id.layout_invitations)));
		// Both notification boxes start unchecked for a new share.
		assertFalse(((CheckBox) options.findViewById(R.id.chbx_enable_notif_1)).isChecked());
		assertFalse(((CheckBox) options.findViewById(R.id.chbx_enable_notif_2)).isChecked());
	}

	@Test
	public void shareOptionsLoadedWhileTheScreenTurnsShowTheShare() {
		// The pending address is stored inline so the invitations list can be compared with it.
		Activity home = sharedPhotos(newEmail(), pending = newEmail());
		// The options activity is only queued here; it is taken from the queue and shown on the
		// next line.
		menu(row(home, 1, "Photos"), R.id.layout_settings_folder, R.id.menu_share_options);
		// The options load while the screen turns, so their result reaches no screen.
		Activity options = recreate(show(shadowOf(home).getNextStartedActivity()));
		assertEquals("Options of Photos", text(options, R.id.share_folder_title));
		assertEquals(List.of(pending), texts(options.findViewById(R.id.layout_invitations)));
	}

	@Test
	public void notificationsOfMyShare() {
		Activity home = sharedPhotos(newEmail(), newEmail());

		Activity options = openFolderMenu(home, 1, "Photos", R.id.menu_share_options);
		// Reopening reloads the options, so the checked states reflect what was stored after the
		// settled request, not just the local click.
		options.findViewById(R.id.chbx_enable_notif_2).performClick();
		settle();
		options = reopen(home, options);
		assertFalse(((CheckBox) options.findViewById(R.id.chbx_enable_notif_1)).isChecked());
		assertTrue(((CheckBox) options.findViewById(R.id.chbx_enable_notif_2)).isChecked());

		// Each tap sends one setting only; the other one stays as it was.
		options.findViewById(R.id.chbx_enable_notif_1).performClick();
		settle();
		options = reopen(home, options);
		assertTrue(((CheckBox) options.findViewById(R.id.chbx_enable_notif_1)).isChecked());
		assertTrue(((CheckBox) options.findViewById(R.id.chbx_enable_notif_2)).isChecked());
	}

	@Test
	public void changeReceiverAccess() {
		Activity home = sharedWithReceiver();
		Activity options = openFolderMenu(home, 1, "Photos", R.id.menu_share_options);

		// The access the receiver already has: nothing is sent.
		AlertDialog dialog = contactMenu(options, R.id.layout_rcvrs, invitee, R.id.menu_edit_rights);
		// Confirming without changing the selected access starts no service.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

		dialog = contactMenu(options, R.id.layout_rcvrs, invitee, R.id.menu_edit_rights);
		// Full control is shown afterwards as the write-and-delete access label.
		dialog.findViewById(R.id.rb_full_control).performClick();
		answer(dialog, DialogInterface.BUTTON_POSITIVE);
		options = reopen(home, options);
		assertEquals(List.of(invitee, options.getString(R.string.lbl_access_write_and_delete)),
				texts(options.findViewById(R.id.layout_rcvrs)));
	}

	@Test
	public void removeReceiver() {
		Activity home = sharedWithReceiver();
		Activity options = openFolderMenu(home, 1, "Photos", R.id.menu_share_options);

		// Cancelling the unlink keeps the receiver listed.
		answer(contactMenu(options, R.id.layout_rcvrs, invitee, R.id.menu_unlink_user), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(texts(options.findViewById(R.id.layout_rcvrs)).contains(invitee));

		answer(contactMenu(options, R.id.layout_rcvrs, invitee, R.id.menu_unlink_user), DialogInterface.BUTTON_POSITIVE);
		options = reopen(home, options);
		// The receiver is gone while the invitation is untouched.
		assertEquals(List.of(), texts(options.findViewById(R.id.layout_rcvrs)));
		assertEquals(List.of(pending), texts(options.findViewById(R.id.layout_invitations)));
	}

	@Test
	public void resendInvitation() {
		Activity home = sharedPhotos(newEmail(), pending = newEmail());
		// Slot 0 records that the finish broadcast arrived and slot 1 records its success extra.
		// An array is used because the anonymous receiver can only change elements of an
		// effectively final variable.
		final boolean[] answered = new boolean[2];
		// The receiver is registered before the resend, so the finish broadcast is not missed.
		LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answered[0] = true;
				answered[1] = intent.getBooleanExtra("EXTRA_RESEND_INV_SUCCESS", false);
			}
		}, new IntentFilter("ACTION_RESEND_INV_SERVICE_FINISHED"));

		Activity options = openFolderMenu(home, 1, "Photos", R.id.menu_share_options);
		// Resend shows no dialog, so the returned dialog is ignored.
		contactMenu(options, R.id.layout_invitations, pending, R.id.menu_resend);
		settle();
		assertTrue("the stub accepted the resend", answered[0] && answered[1]);
		options = reopen(home, options);
		// A resend keeps a single entry for the address rather than adding a second one.
		assertEquals(List.of(pending), texts(options.findViewById(R.id.layout_invitations)));
	}

	@Test
	public void cancelInvitation() {
		Activity home = sharedPhotos(newEmail(), pending = newEmail());
		String other = newEmail();
		// A second invitation is added from the My shares row, so one entry must remain after the
		// cancel.
		invite(home, 1, "Photos", R.id.menu_invite, other);

		Activity options = openFolderMenu(home, 1, "Photos", R.id.menu_share_options);
		// Answering negative keeps the invitation.
		answer(contactMenu(options, R.id.layout_invitations, pending, R.id.menu_cancel_invitation), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(texts(options.findViewById(R.id.layout_invitations)).contains(pending));

		answer(contactMenu(options, R.id.layout_invitations, pending, R.id.menu_cancel_invitation), DialogInterface.BUTTON_POSITIVE);
		options = reopen(home, options);
		assertEquals(List.of(other), texts(options.findViewById(R.id.layout_invitations)));
	}

	/**
	 * The owner shares a new folder "Photos" with the invitee, who opens it once from the Received
	 * tab and so becomes a receiver, and with an address that stays a pending invitation. Returns
	 * the owner's Home.
	 */
	private Activity sharedWithReceiver() {
		invitee = newEmail();
		pending = newEmail();
		// The invitee must already exist so it can log in below.
		logout(register(invitee, PWD));
		Activity home = sharedPhotos(owner = newEmail(), invitee, pending);
		logout(home);
		home = login(invitee, PWD);
		// Opening the folder once from the Received tab turns the invitation into a receiver.
		tap(tab(home, 2).getListView(), "Photos");
		logout(home);
		return login(owner, PWD);
	}

	/** Registers the owner, who shares a new folder "Photos" with the given contacts; returns Home. */
	private static Activity sharedPhotos(String ownerEmail, String... contacts) {
		Activity home = register(ownerEmail, PWD);
		newFolder(home, "Photos");
		share(home, "Photos", contacts);
		return home;
	}

	/** Shares a My storage folder with the given contacts, read only and without a password. */
	private static void share(Activity home, String folder, String... contacts) {
		// Page 0 is My storage; the share screen is opened with its defaults, which these tests
		// read back as read-only access and no password.
		invite(home, 0, folder, R.id.menu_share, contacts);
	}

	/** Picks Share or Invite on a folder row of a Home tab and invites the given contacts. */
	private static void invite(Activity home, int tab, String folder, int item, String... contacts) {
		Activity share = openFolderMenu(home, tab, folder, item);
		// Contacts are added one by one before OK, in the given order.
		for (String contact : contacts) {
			addContact(share, contact);
		}
		share.findViewById(R.id.btn_ok).performClick();
		settle();
		// The test fails here if the share screen is still open after the background work has
		// settled.
		assertTrue(share.isFinishing());
	}

	/** Types a new name in a My shares row's Rename share dialog and answers it. */
	private static void renameShare(Activity home, String name, String newName, int button) {
		openFolderMenu(home, 1, name, R.id.menu_rename_share);
		// The dialog looked up here is the rename dialog the menu just opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edtxt_input)).setText(newName);
		answer(dialog, button);
	}

	/**
	 * Opens the menu of a receiver or invitation row of the share options, picks an item and returns
	 * the dialog it shows, if any.
	 */
	private static AlertDialog contactMenu(Activity options, int layout, String email, int item) {
		View rows = options.findViewById(layout);
		// The rows are scanned by the text of their contact_email view, so the first row whose
		// address matches is the one used.
		for (int i = 0; i < ((android.view.ViewGroup) rows).getChildCount(); i++) {
			View row = ((android.view.ViewGroup) rows).getChildAt(i);
			if (email.equals(text(row, R.id.contact_email))) {
				row.findViewById(R.id.btn_menu).performClick();
				pick(item);
				// For an item that opens no dialog, this returns whatever alert dialog was last
				// shown.
				return ShadowAlertDialog.getLatestAlertDialog();
			}
		}
		// An address that is not in the layout fails the test.
		throw new AssertionError(email + " not listed");
	}

	/** Leaves the share options with Back and opens them again from the My shares tab. */
	private static Activity reopen(Activity home, Activity options) {
		// The title is still readable after Back, because the views of the finishing screen
		// remain.
		options.onBackPressed();
		// The folder name is the title minus its prefix, for example "Options of Holiday" gives
		// "Holiday".
		return openFolderMenu(home, 1, text(options, R.id.share_folder_title).substring("Options of ".length()),
				R.id.menu_share_options);
	}
}
