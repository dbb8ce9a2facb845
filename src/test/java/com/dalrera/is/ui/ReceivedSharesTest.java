/*
 * Runs a receiving account through the Home tab for shares it was given. The owner builds folder
 * Team holding a.txt and shares it with read-only or modify access, and then the receiver logs in.
 * Tests browse that share, renew an expired share token, open files, make folders, upload, leave
 * the share and change its options. They check the result both on screen and in the owner's
 * storage, asked over HttpConnManager. receiveShare sets the owner and receiver fields, so it must
 * run before ownerHas or any server check that logs in with them.
 */
package com.dalrera.is.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import com.dalrera.is.R;
import com.dalrera.is.httplib.ConnectionException;
import com.dalrera.is.httplib.HttpConnManager;
import com.dalrera.is.httplib.entity.AuthResult;
import com.dalrera.is.httplib.entity.BackupContent;
import com.dalrera.is.httplib.entity.GetRcvdSharesResult;
import com.dalrera.is.provider.IsRcvdSharesContract;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReceivedSharesTest extends ScreenHelpers {

	/**
	 * Password for both accounts; the server checks log in with it directly, so it must match the
	 * one given to register.
	 */
	private static final String PWD = "secret12";

	/**
	 * Email of the account that owns Team; set by receiveShare, read by ownerHas and the server
	 * checks.
	 */
	private String owner;
	private String receiver;

	@Test
	public void listsAndBrowsesAReceivedShare() {
		Activity home = receiveShare(R.id.rb_read_only);
		ListFragment shares = rcvdTab(home);
		List<String> root = texts(row(shares, "Team"));
		// A share's root row shows its owner and its access label among its texts; the list's text
		// goes into the failure message.
		assertTrue(root.toString(), root.contains(owner) && root.contains(home.getString(R.string.lbl_access_read_only)));

		tap(shares.getListView(), "Team");
		row(shares, "a.txt");

		// An expired share token: the listing answers "Invalid Token", the app renews it once.
		ContentValues bogus = new ContentValues();
		// Overwrites the stored token of every share root, the rows whose parentPath is
		// "/rcvd_shares", so the next listing is refused.
		bogus.put("shareToken", "expired");
		home.getContentResolver().update(IsRcvdSharesContract.RcvdShares.CONTENT_URI, bogus, "parentPath=?",
				new String[] { "/rcvd_shares" });
		shadowOf(home).clickMenuItem(R.id.menu_refresh);
		settle();
		// The renewal happens without any error toast reaching the user.
		assertNull(ShadowToast.getTextOfLatestToast());
		Cursor renewed = home.getContentResolver().query(IsRcvdSharesContract.RcvdShares.CONTENT_URI,
				new String[] { "shareToken" }, "parentPath=?", new String[] { "/rcvd_shares" }, null);
		renewed.moveToFirst();
		// Reads the token back from the provider to prove the app stored a fresh one, not just
		// retried.
		assertNotEquals("expired", renewed.getString(0));
		renewed.close();
		row(shares, "a.txt");

		// Back inside Team climbs to the list of shares instead of leaving Home.
		home.onBackPressed();
		row(shares, "Team");
	}

	@Test
	public void opensAFileOfAReceivedShare() throws Exception {
		Activity home = receiveShare(R.id.rb_modify);
		ListFragment shares = rcvdTab(home);
		tap(shares.getListView(), "Team");
		// Where Open with downloads this file: the external cache dir plus the share's path.
		File cached = new File(home.getExternalCacheDir(), "rcvd_shares/Team/a.txt");
		// Drains earlier started activities so the later viewed() calls see only this test's view
		// requests.
		viewed();
		// A cancelled download must show no toast, so the count is taken before it.
		int toasts = ShadowToast.shownToastCount();
		openWithAndCancel(home, row(shares, "a.txt"));
		assertTrue(viewed().isEmpty());
		assertFalse(cached.exists());
		assertEquals(toasts, ShadowToast.shownToastCount());

		menu(row(shares, "a.txt"), R.id.layout_settings_file, R.id.menu_open_with);
		// After the cancel, a full Open with yields exactly one view request, typed text/plain,
		// for the complete file.
		assertEquals(Arrays.asList(cached.getPath() + " text/plain"), viewed());
		assertEquals("hello", read(cached));

		upload(home, "README");
		menu(row(shares, "README"), R.id.layout_settings_file, R.id.menu_open_with);
		// README has no extension and so no type; Open with gives a warning toast instead of a
		// view request.
		assertEquals(home.getString(R.string.msg_warning_can_not_open_file, "README"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshAndEmptyTextFollowTheFolderOnScreen() throws Exception {
		Activity home = receiveShare(R.id.rb_read_only);
		// Logs in as the owner over HTTP to make Sub and, later, Later on the server, behind the
		// app's back.
		AuthResult auth = HttpConnManager.doMethodAuth(owner, PWD, "3", "AND");
		String bsi = String.valueOf(bsi(auth));
		HttpConnManager.doMethodUploadDir(auth.getUrlBase(), auth.getToken(), "DEFAULT:\\Team\\Sub", bsi);
		ListFragment shares = rcvdTab(home);
		tap(shares.getListView(), "Team");
		tap(shares.getListView(), "Sub");
		// An empty subfolder shows the empty-folder text, not the text for having no shares.
		assertEquals(home.getString(R.string.msg_empty_folder), text(shares.getView(), R.id.lbl_empty_desc));

		home.onBackPressed();
		// Later is made after Team was last listed, so it shows only if Refresh reloads the folder
		// on screen.
		HttpConnManager.doMethodUploadDir(auth.getUrlBase(), auth.getToken(), "DEFAULT:\\Team\\Later", bsi);
		shadowOf(home).clickMenuItem(R.id.menu_refresh);
		row(shares, "Later");

		home.onBackPressed();
		menu(row(shares, "Team"), R.id.layout_settings_rcvd_root_folder, R.id.menu_unshare);
		answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Leaving the only share empties the tab, which then shows the no-received-shares text.
		assertEquals(home.getString(R.string.msg_empty_received_shares), text(shares.getView(), R.id.lbl_empty_desc));
	}

	@Test
	public void makesFoldersInAReceivedShare() throws Exception {
		Activity home = receiveShare(R.id.rb_modify);
		ListFragment shares = rcvdTab(home);
		tap(shares.getListView(), "Team");

		List<String> before = names(shares);
		// An empty name makes nothing; the listing stays as it was.
		newFolder(home, "");
		assertEquals(before, names(shares));
		newFolder(home, "Sub");
		row(shares, "Sub");
		tap(shares.getListView(), "Sub");
		newFolder(home, "Deeper");
		row(shares, "Deeper");
		// The folder made two levels deep lands under Team in the owner's storage.
		assertTrue(ownerHas("Team/Sub/Deeper"));
	}

	@Test
	public void uploadsIntoAReceivedShare() throws Exception {
		Activity home = receiveShare(R.id.rb_modify);
		ListFragment shares = rcvdTab(home);
		tap(shares.getListView(), "Team");

		upload(home, "b.txt");
		row(shares, "b.txt");
		assertTrue(ownerHas("Team/b.txt"));
	}

	@Test
	public void readOnlyShareRefusesChanges() throws Exception {
		Activity home = receiveShare(R.id.rb_read_only);
		ListFragment shares = rcvdTab(home);
		tap(shares.getListView(), "Team");

		newFolder(home, "Sub");
		// With read-only access, New folder and Upload each end in an access-rights toast and
		// reach nothing on the server.
		assertEquals(home.getString(R.string.toast_failed_to_create_folder_access_rights), ShadowToast.getTextOfLatestToast());
		upload(home, "b.txt");
		assertEquals(home.getString(R.string.toast_failed_to_upload_file_access_rights), ShadowToast.getTextOfLatestToast());
		assertFalse(ownerHas("Team/Sub") || ownerHas("Team/b.txt"));

		tap(shares.getListView(), "a.txt");
		// Tapping a file row opens its details screen, where rename and delete are tried.
		Activity details = next(home);
		details.findViewById(R.id.fragment_file_details_btn_rename).performClick();
		confirm(details, "DialogEditText", "c.txt");
		assertEquals(home.getString(R.string.msg_error_rename_file_access_conflict), ShadowToast.getTextOfLatestToast());
		details.findViewById(R.id.fragment_file_details_btn_delete).performClick();
		confirm(details, "DialogDeleteFile", null);
		assertEquals(home.getString(R.string.msg_error_delete_file_access_conflict), ShadowToast.getTextOfLatestToast());
		// Both refused changes leave a.txt in the owner's storage.
		assertTrue(ownerHas("Team/a.txt"));
	}

	@Test
	public void leavesAReceivedShare() throws Exception {
		Activity home = receiveShare(R.id.rb_read_only);
		ListFragment shares = rcvdTab(home);

		menu(row(shares, "Team"), R.id.layout_settings_rcvd_root_folder, R.id.menu_unshare);
		// The negative answer keeps the share listed.
		answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		row(shares, "Team");

		menu(row(shares, "Team"), R.id.layout_settings_rcvd_root_folder, R.id.menu_unshare);
		answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(names(shares).contains("Team"));

		AuthResult auth = HttpConnManager.doMethodAuth(receiver, PWD, "3", "AND");
		GetRcvdSharesResult left = HttpConnManager.doMethodGetRcvdShares(auth.getUrlBase(), auth.getToken(),
				String.valueOf(bsi(auth)));
		assertEquals("OK", left.getStatus());
		// After leaving, the receiver's received-shares call answers OK with no receivers list,
		// and the owner sees zero recipients for Team.
		assertNull(left.getRcvrs().getRcvrList());
		auth = HttpConnManager.doMethodAuth(owner, PWD, "3", "AND");
		assertEquals(0, HttpConnManager.doMethodBeforeInvite(auth.getUrlBase(), auth.getToken(), null,
				"DEFAULT:\\Team", String.valueOf(bsi(auth))).getNumRcpts());
	}

	@Test
	public void showsAndChangesReceivedShareOptions() {
		Activity home = receiveShare(R.id.rb_read_only);
		View root = row(rcvdTab(home), "Team");

		menu(root, R.id.layout_settings_rcvd_root_folder, R.id.menu_share_options);
		Activity options = next(home);
		List<String> shown = texts(options.findViewById(android.R.id.content));
		assertTrue(shown.toString(), shown.contains(owner) && shown.toString().contains("Team"));
		CheckBox notify2 = (CheckBox) options.findViewById(R.id.chbx_enable_notif_2);
		boolean was = notify2.isChecked();
		// Flips the second notification option; reopening the screen must show the flipped state,
		// so the change was kept.
		notify2.performClick();
		settle();

		menu(root, R.id.layout_settings_rcvd_root_folder, R.id.menu_share_options);
		options = next(home);
		assertEquals(!was, ((CheckBox) options.findViewById(R.id.chbx_enable_notif_2)).isChecked());
	}

	@Test
	public void receivedShareOptionsLoadedWhileTheScreenTurnsShowTheShare() {
		Activity home = receiveShare(R.id.rb_read_only);
		menu(row(rcvdTab(home), "Team"), R.id.layout_settings_rcvd_root_folder, R.id.menu_share_options);
		// The options load while the screen turns, so their result reaches no screen.
		Activity options = recreate(show(shadowOf(home).getNextStartedActivity()));
		assertEquals(owner, text(options, R.id.share_folder_owner));
	}

	/**
	 * Two accounts: the owner makes folder "Team" holding a.txt through the app and shares it with
	 * the receiver (access: the share screen's radio button); the receiver is then logged in.
	 */
	private Activity receiveShare(int access) {
		// The receiver is registered and logged out first so the owner can add an existing account
		// as contact.
		receiver = newEmail();
		logout(register(receiver, PWD));
		owner = newEmail();
		Activity home = register(owner, PWD);
		newFolder(home, "Team");

		// Queues a.txt holding "hello" into Team through the upload table, without the upload
		// screen.
		queueUpload(home, "/inbox_storage/Team", "a.txt", "hello");

		// Team is a row of the first Home tab, the owner's own storage.
		Activity share = openFolderMenu(home, 0, "Team", R.id.menu_share);
		addContact(share, receiver);
		((RadioButton) share.findViewById(access)).setChecked(true);
		share.findViewById(R.id.btn_ok).performClick();
		settle();
		logout(home);
		// Returns the receiver's Home.
		return login(receiver, PWD);
	}

	/** A small local file holding "hello". */
	private static File file(String name) {
		// Written in the app's files dir; a name used again is overwritten.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("hello".getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// IO errors become AssertionError so callers need no throws clause.
			throw new AssertionError(e);
		}
		return file;
	}

	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The open tab's menu Upload, with a new local file picked in the upload screen. */
	private static void upload(Activity home, String name) {
		shadowOf(home).clickMenuItem(R.id.menu_upload_file);
		// Starts the upload screen from the intent Home launched for a result.
		Activity upload = start(shadowOf(home).getNextStartedActivityForResult().intent);
		upload.findViewById(R.id.btn_add_files_to_upload).performClick();
		// Plays the picker's answer: a RESULT_OK intent listing one absolute path under the extra
		// key the upload screen reads.
		Intent picked = new Intent().putStringArrayListExtra("com.dalrera.eb.ui.fragment.EXTRA_SELECTED_DIRS",
				new ArrayList<String>(Arrays.asList(file(name).getAbsolutePath())));
		shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
		// Lets the screen take in the picked file before OK is tapped.
		settle();
		upload.findViewById(R.id.btn_ok).performClick();
		settle();
	}

	/** Whether the owner's storage on the stub holds this path, asked through the storage protocol. */
	private boolean ownerHas(String path) throws ConnectionException {
		AuthResult auth = HttpConnManager.doMethodAuth(owner, PWD, "3", "AND");
		BackupContent all = HttpConnManager.doMethodGetBackupContent(auth.getUrlBase(), auth.getToken(), bsi(auth),
				"TXT", 0L, 0L, null);
		// getFile answers null for a path missing from the owner's full listing.
		return all.getRootDir().getFile(path) != null;
	}

	private static int bsi(AuthResult auth) throws ConnectionException {
		// The account's backup set id, which the storage calls take.
		return HttpConnManager.doMethodGetBackupSet(auth.getUrlBase(), auth.getToken(), "", "", "").getBackupSet().getId();
	}

	private static ListFragment rcvdTab(Activity home) {
		// Received shares are the pager's third tab, index 2.
		return tab(home, 2);
	}

	/** The texts of each row of the list. */
	private static List<String> names(ListFragment list) {
		// Settles first so pending loads have filled the adapter.
		settle();
		ListView lv = list.getListView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Fresh rows from getView with a null view; every text of each row is kept, so owner
			// and access labels appear too.
			names.addAll(texts(lv.getAdapter().getView(i, null, lv)));
		}
		return names;
	}

	/** The row of the list that shows this name. */
	private static View row(ListFragment list, String name) {
		settle();
		ListView lv = list.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			// Matches any text of the row, not just its name column.
			if (texts(v).contains(name)) {
				return v;
			}
		}
		throw new AssertionError("no row " + name + " in " + names(list));
	}
}
