package com.dalrera.is.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dalrera.is.AppHarness;
import com.dalrera.is.R;
import com.dalrera.is.provider.IsUplFileContract;
import com.dalrera.is.service.DownloadService;
import com.dalrera.is.utils.HelperUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Steps through the app's screens that several test classes take. */
public abstract class ScreenHelpers extends AppHarness {

	/** Opens the settings screen from Home's menu. */
	protected static Activity settings(Activity home) {
		shadowOf(home).clickMenuItem(R.id.menu_preferences);
		return next(home);
	}

	/** Logs out from the settings screen and returns the screen it opens; Home stays below, paused. */
	protected static Activity logout(Activity home) {
		Activity settings = settings(home);
		instrumentation().callActivityOnPause(home);
		settings.findViewById(R.id.fragment_settings_btn_logout).performClick();
		settle();
		return follow(settings);
	}

	/** A tab's fragment of the Home pager, as it stands. */
	protected static ListFragment pagerFragment(Activity home, int index) {
		return (ListFragment) ((FragmentActivity) home).getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
	}

	/** Shows a tab as tapping it does and returns its list fragment. */
	protected static ListFragment tab(Activity home, int index) {
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(index);
		settle();
		return pagerFragment(home, index);
	}

	/** The row of a Home tab's list that shows the given name, or null. */
	protected static View row(Activity home, int tab, String name) {
		settle();
		ListView list = pagerFragment(home, tab).getListView();
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(text(row, R.id.row_is_file_name))) {
				return row;
			}
		}
		return null;
	}

	/** Taps the row of a list that shows the given text. */
	protected static void tap(ListView list, String text) {
		settle();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				settle();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	/** Opens a row's popup menu (the settings button in the given part of the row) and picks an item. */
	protected static void menu(View row, int part, int item) {
		row.findViewById(part).findViewById(R.id.row_btn_settings).performClick();
		pick(item);
	}

	/** Picks an item of the popup menu shown last. */
	protected static void pick(int item) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(popup.getMenu().findItem(item).isVisible());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		settle();
	}

	/** Opens a folder row's menu, picks an item and returns the screen it opens, if any. */
	protected static Activity openFolderMenu(Activity home, int tab, String name, int item) {
		View row = row(home, tab, name);
		assertNotNull(name + " not listed", row);
		menu(row, R.id.layout_settings_folder, item);
		return shadowOf(home).peekNextStartedActivity() == null ? null : next(home);
	}

	/** Adds a contact on the share screen. */
	protected static void addContact(Activity share, String email) {
		((EditText) share.findViewById(R.id.edtxt_contact)).setText(email);
		share.findViewById(R.id.btn_add).performClick();
	}

	/** The dialog a screen shows under a tag. */
	protected static AlertDialog dialog(Activity activity, String tag) {
		return (AlertDialog) ((DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentByTag(tag)).getDialog();
	}

	/** Types text (unless null) into the dialog shown under this tag and taps its positive button. */
	protected static void confirm(Activity activity, String tag, String text) {
		settle();
		AlertDialog dialog = dialog(activity, tag);
		if (text != null) {
			((EditText) dialog.findViewById(R.id.edtxt_input)).setText(text);
		}
		answer(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps a button of a dialog. */
	protected static void answer(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		settle();
	}

	/**
	 * Picks Open with in a file row's menu (the row's file part) and presses Back on Home's
	 * "Downloading…" dialog while the download runs on the service's own thread, which the stub
	 * holds at its first call until then.
	 */
	protected void openWithAndCancel(Activity home, View row) throws InterruptedException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		IntentServiceController<DownloadService> service;
		synchronized (server) {
			row.findViewById(R.id.layout_settings_file).findViewById(R.id.row_btn_settings).performClick();
			PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_open_with));
			Intent download = app.getNextStartedService();
			service = Robolectric.buildIntentService(DownloadService.class, download).create();
			service.get().onStartCommand(download, 0, 1);
			for (int i = 0; i < 2000 && ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("DialogProgress") == null; i++) {
				Thread.sleep(5);
				shadowOf(Looper.getMainLooper()).idle();
			}
			dialog(home, "DialogProgress").onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
			Intent cancel = app.getNextStartedService();
			assertNotNull("the cancel reached no service", cancel);
			service.get().onStartCommand(cancel, 0, 2);
		}
		Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
		shadowOf(worker).idle();
		settle();
	}

	protected static Instrumentation instrumentation() {
		return ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
	}

	/** The files (path and type) that the app has asked other apps to show since the last call. */
	protected static List<String> viewed() {
		List<String> files = new ArrayList<String>();
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			if (Intent.ACTION_VIEW.equals(i.getAction())) {
				files.add(i.getData().getPath() + " " + i.getType());
			}
		}
		return files;
	}

	/** Makes a folder in the open tab's current folder through the menu's New folder dialog. */
	protected static void newFolder(Activity home, String name) {
		shadowOf(home).clickMenuItem(R.id.menu_new_folder);
		confirm(home, "DialogEditText", name);
	}

	/** Queues a file as the upload screen does and starts the app's upload service. */
	protected static void queueUpload(Activity home, String dir, String name, String body) {
		try {
			File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
			Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
			ContentValues cv = new ContentValues();
			cv.put("absolutePath", dir + "/" + name);
			cv.put("uploadUid", UUID.randomUUID().toString());
			cv.put("localAbsolutePath", file.getAbsolutePath());
			cv.put("length", file.length());
			cv.put("name", name);
			cv.put("state", 0);
			home.getContentResolver().insert(IsUplFileContract.UplFiles.CONTENT_URI, cv);
			HelperUtils.refreshUploads(home);
			settle();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
