package com.dalrera.is.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;

import com.dalrera.is.AppHarness;
import com.dalrera.is.R;
import com.dalrera.is.provider.IsUplFileContract;
import com.dalrera.is.utils.HelperUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ReceivedSharesTest extends AppHarness {

	private static final String PWD = "secret12";

	private String owner;
	private String receiver;

	@Test
	public void listsAndBrowsesAReceivedShare() {
		Activity home = receiveShare(R.id.rb_read_only);
		ListFragment shares = rcvdTab(home);
		View root = row(shares, "Team");
		assertTrue(texts(root).toString(), texts(root).contains(owner));
		assertTrue(texts(root).toString(), texts(root).contains(home.getString(R.string.lbl_access_read_only)));

		click(shares, "Team");
		row(shares, "a.txt");
	}

	/**
	 * Two accounts: the owner makes folder "Team" holding a.txt through the app and shares it with
	 * the receiver (access: the share screen's radio button); the receiver is then logged in.
	 */
	private Activity receiveShare(int access) {
		receiver = newEmail();
		logout(register(receiver, PWD));
		owner = newEmail();
		Activity home = register(owner, PWD);

		shadowOf(home).clickMenuItem(R.id.menu_new_folder);
		settle();
		DialogFragment dialog = (DialogFragment) ((android.support.v4.app.FragmentActivity) home)
				.getSupportFragmentManager().findFragmentByTag("DialogEditText");
		((EditText) dialog.getDialog().findViewById(R.id.edtxt_input)).setText("Team");
		((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("hello".getBytes());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		ContentValues cv = new ContentValues();
		cv.put("absolutePath", "/inbox_storage/Team/a.txt");
		cv.put("uploadUid", UUID.randomUUID().toString());
		cv.put("localAbsolutePath", file.getAbsolutePath());
		cv.put("length", file.length());
		cv.put("name", file.getName());
		cv.put("state", 0);
		home.getContentResolver().insert(IsUplFileContract.UplFiles.CONTENT_URI, cv);
		HelperUtils.refreshUploads(home);
		settle();

		menu(row(tab(home, 0), "Team"), R.id.layout_settings_folder, R.id.menu_share);
		Activity share = next(home);
		((EditText) share.findViewById(R.id.edtxt_contact)).setText(receiver);
		share.findViewById(R.id.btn_add).performClick();
		((RadioButton) share.findViewById(access)).setChecked(true);
		share.findViewById(R.id.btn_ok).performClick();
		settle();
		logout(home);
		return login(receiver, PWD);
	}

	private static void logout(Activity home) {
		shadowOf(home).clickMenuItem(R.id.menu_preferences);
		next(home).findViewById(R.id.fragment_settings_btn_logout).performClick();
		settle();
	}

	private static ListFragment tab(Activity home, int index) {
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(index);
		settle();
		return (ListFragment) ((android.support.v4.app.FragmentActivity) home).getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
	}

	private static ListFragment rcvdTab(Activity home) {
		return tab(home, 2);
	}

	/** The row of the list that shows this name, waiting for the list's loader (its own thread). */
	private static View row(ListFragment list, String name) {
		ListView lv = list.getListView();
		for (int tries = 0; tries < 50; tries++) {
			settle();
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				View v = lv.getAdapter().getView(i, null, lv);
				if (texts(v).contains(name)) {
					v.setTag(R.id.row_is_file_name, i);
					return v;
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError(name + " not listed");
	}

	private static void click(ListFragment list, String name) {
		View v = row(list, name);
		int i = (Integer) v.getTag(R.id.row_is_file_name);
		list.getListView().performItemClick(v, i, list.getListView().getAdapter().getItemId(i));
		settle();
	}

	/** Opens a row's popup menu (the settings button in the given part of the row) and picks an item. */
	private static void menu(View row, int part, int item) {
		row.findViewById(part).findViewById(R.id.row_btn_settings).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		settle();
	}
}
