/*
 * Drives the upload and download screens of a freshly registered account against the server.
 * Uploads pick files from folders made under external storage, or a picture from a ContentProvider
 * registered for the media store. Other tests cover upload history rows and cancels of waiting or
 * running uploads, opening and saving downloads, and download cancels. Helpers pause, resume and
 * hand results between screens as Android would, since the tests start activities one by one. What
 * reached the server is read back with stored().
 */
package com.dalrera.is.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.dalrera.is.R;
import com.dalrera.is.httplib.ConnectionException;
import com.dalrera.is.httplib.HttpConnManager;
import com.dalrera.is.httplib.entity.AuthResult;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.provider.IsUplFileContract;
import com.dalrera.is.service.DownloadService;
import com.dalrera.is.ui.fragment.BrowserFragment;
import com.dalrera.is.utils.BrowserUtils;
import com.google.common.io.ByteStreams;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Uploads from the device, upload history, downloads to the cache or a device folder, and their cancels. */
public class TransferTest extends ScreenHelpers {

	@Test
	public void uploadFilesPickedOnTheDevice() throws Exception {
		// Made under external storage so the picker, browsing the device, lists it.
		File docs = deviceDir("docs");
		byte[] a = bytes(deviceFile(docs, "a.txt", "alpha text"));
		byte[] b = bytes(deviceFile(docs, "b.bin", "bravo bytes"));
		Activity home = register(newEmail(), "secret1");

		// With no names given, the picker only opens the folder, so nothing is selected and OK
		// stays disabled.
		Activity upload = pick(home, docs);
		assertEquals("No files selected", texts(upload.findViewById(R.id.lbl_files_to_uploads_overview)).get(0));
		assertFalse(upload.findViewById(R.id.btn_ok).isEnabled());

		upload.findViewById(R.id.btn_add_files_to_upload).performClick();
		Activity picker = next(upload);
		tap(list(picker), "docs");
		// Back inside a folder climbs up instead of closing the picker.
		picker.onBackPressed();
		assertFalse(picker.isFinishing());
		tap(list(picker), "docs");
		tap(list(picker), "a.txt");
		tap(list(picker), "b.bin");
		picker.findViewById(R.id.btn_browser_continue).performClick();
		returnResult(upload, picker);
		// startsWith because the label goes on after the count.
		assertTrue(texts(upload.findViewById(R.id.lbl_files_to_uploads_overview)).get(0).startsWith("2 files selected"));

		// The finished upload opens the history; both names show there and in My storage.
		Activity history = upload(home, upload);
		assertTrue(texts(list(history)).containsAll(Arrays.asList("a.txt", "b.bin")));
		assertTrue(texts(browser(home).getListView()).containsAll(Arrays.asList("a.txt", "b.bin")));
		// The server holds the same bytes as the device files.
		assertArrayEquals(a, stored("/inbox_storage/a.txt"));
		assertArrayEquals(b, stored("/inbox_storage/b.bin"));
	}

	@Test
	public void addPictureFromTheGallery() throws Exception {
		// Registered for authority "media", so queries on MediaStore image URIs reach Gallery.
		Gallery gallery = Robolectric.setupContentProvider(Gallery.class, "media");
		gallery.path = deviceFile(deviceDir("DCIM"), "cat.jpg", "jpeg bytes").getAbsolutePath();
		Activity home = register(newEmail(), "secret1");
		shadowOf(home).clickMenuItem(R.id.menu_upload_file);
		Activity upload = next(home);

		upload.findViewById(R.id.btn_add_pictures_to_upload).performClick();
		Intent pick = shadowOf(upload).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// A cancelled pick adds nothing; OK stays disabled.
		returnResult(upload, pick, Activity.RESULT_CANCELED, null);
		assertFalse(upload.findViewById(R.id.btn_ok).isEnabled());

		upload.findViewById(R.id.btn_add_pictures_to_upload).performClick();
		// Gallery answers any id with cat.jpg, whose "jpeg bytes" is 10 bytes, giving "1 files
		// selected (10 B)".
		returnResult(upload, shadowOf(upload).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(pick.getData(), "7")));
		assertEquals("1 files selected (10 B)", texts(upload.findViewById(R.id.lbl_files_to_uploads_overview)).get(0));
		assertTrue(upload.findViewById(R.id.btn_ok).isEnabled());
	}

	@Test
	public void uploadHistoryShowsAndManagesUploads() throws Exception {
		File dir = deviceDir("history");
		// 65,536 'd' characters, one byte each in UTF-8, so the upload leaves observable progress.
		deviceFile(dir, "done.txt", new String(new char[64 * 1024]).replace('\0', 'd'));
		deviceFile(dir, "lost.txt", "lost");
		deviceFile(dir, "later.txt", "later");
		Activity home = register(newEmail(), "secret1");
		List<String> progress = watchUploadProgress();
		upload(home, pick(home, dir, "done.txt"));
		// Passes if some recorded row reads state 3 with progress starting 1–9, e.g. "[0:0,
		// 3:42]"; \b keeps "13:" from matching.
		assertTrue(progress.toString(), progress.toString().matches(".*\\b3:[1-9].*"));

		Activity upload = pick(home, dir, "lost.txt");
		// Deleted after picking but before OK, so this upload fails.
		new File(dir, "lost.txt").delete();
		upload.findViewById(R.id.btn_ok).performClick();
		settle();
		pick(home, dir, "later.txt").findViewById(R.id.btn_ok).performClick();
		// Takes the service start for later.txt off the queue unrun, so that upload stays waiting.
		Intent queued = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

		shadowOf(home).clickMenuItem(R.id.menu_upload_history);
		Activity history = next(home);
		List<String> rows = texts(list(history));
		// Newest first; the first five texts cover later.txt, lost.txt and done.txt with the state
		// texts shown.
		assertEquals(Arrays.asList("later.txt", "Waiting to upload", "lost.txt", "Upload failed", "done.txt"),
				rows.subList(0, 5));

		tap(list(history), "lost.txt");
		AlertDialog offer = dialog(history, "remove_retry_upload_dialog");
		assertEquals("Retry", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("Remove", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		offer.cancel();
		shadowOf(history).clickMenuItem(R.id.menu_fragment_uploads_clear);
		// Clear drops the failed and finished rows and keeps the waiting one.
		assertEquals(Arrays.asList("later.txt", "Waiting to upload"), texts(list(history)));

		tap(list(history), "later.txt");
		dialog(history, "cancel_upload_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Runs the held service start only after the cancel, which then leaves nothing to upload.
		RuntimeEnvironment.getApplication().startService(queued);
		settle();
		// The list's parent holds its empty view.
		assertEquals(Arrays.asList("No uploads."), texts((View) list(history).getParent()));
		assertFalse(texts(browser(home).getListView()).contains("later.txt"));
	}

	@Test
	public void cancelDialogKeptWhileTheAppIsKilledSendsNothing() throws Exception {
		File dir = deviceDir("killed");
		deviceFile(dir, "later.txt", "later");
		Activity home = register(newEmail(), "secret1");
		pick(home, dir, "later.txt").findViewById(R.id.btn_ok).performClick();
		// Discards the service start so the upload never runs.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		shadowOf(home).clickMenuItem(R.id.menu_upload_history);
		Activity history = next(home);
		tap(list(history), "later.txt");
		// The cancel dialog is up while the screen is recreated; confirming the restored dialog
		// must leave the row waiting.
		history = recreate(history);
		dialog(history, "cancel_upload_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(Arrays.asList("later.txt", "Waiting to upload"), texts(list(history)));
	}

	@Test
	public void cancelRunningUploadFromHistory() throws Exception {
		File dir = deviceDir("running");
		deviceFile(dir, "big.txt", "stopped while uploading");
		Activity home = register(newEmail(), "secret1");
		Activity upload = pick(home, dir, "big.txt");
		final CountDownLatch running = new CountDownLatch(1);
		final CountDownLatch cancelled = new CountDownLatch(1);
		// The upload runs on a thread of its own and waits, once it has marked its row as uploading,
		// until the user has cancelled it.
		RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(
				IsUplFileContract.UplFiles.CONTENT_URI, true, new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						// Reacts only to the first change notified off the main thread, by the
						// upload, and blocks that thread until cancelled.
						if (Looper.myLooper() != Looper.getMainLooper() && running.getCount() > 0) {
							running.countDown();
							try {
								cancelled.await();
							} catch (InterruptedException e) {
								// the cancel interrupts the upload's thread
							}
						}
					}
				});
		final List<Thread> worker = new ArrayList<Thread>();
		// AsyncTasks run on a new real thread, kept in worker, so the upload can block while the
		// main thread goes on.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			worker.add(new Thread(r));
			worker.get(0).start();
		});
		Activity history = upload(home, upload);
		// Waits up to 10 s for the upload to reach the blocking observer.
		assertTrue(running.await(10, TimeUnit.SECONDS));
		settle();
		// An uploading row shows its progress bar instead of a state text.
		assertEquals(Arrays.asList("big.txt"), texts(list(history)));
		tap(list(history), "big.txt");
		dialog(history, "cancel_upload_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Released only after the cancel was confirmed; the upload's thread then ends and is
		// joined for up to 10 s.
		cancelled.countDown();
		worker.get(0).join(10000);
		settle();
		assertEquals(Arrays.asList("No uploads."), texts((View) list(history).getParent()));
		// Downloading a file the server lacks throws an HTTP_ERROR ConnectionException; returning
		// normally means the upload got through.
		try {
			stored("/inbox_storage/big.txt");
			throw new AssertionError("the cancelled upload reached the stub");
		} catch (ConnectionException e) {
			assertEquals(ConnectionException.ErrorType.HTTP_ERROR, e.getErrorType());
		}
	}

	@Test
	public void openFileFromItsDetails() throws Exception {
		File dir = deviceDir("open");
		byte[] text = bytes(deviceFile(dir, "note.txt", "open me"));
		deviceFile(dir, "README", "no type");
		Activity home = register(newEmail(), "secret1");
		upload(home, pick(home, dir, "note.txt", "README"));

		Activity details = details(home, "note.txt");
		details.findViewById(R.id.fragment_file_details_btn_open_with).performClick();
		settle();
		// Open with downloads to the external cache under the file's storage path and asks to view
		// it as text/plain.
		File cached = new File(details.getExternalCacheDir(), "inbox_storage/note.txt");
		assertTrue(viewed().contains(cached.getPath() + " text/plain"));
		assertArrayEquals(text, bytes(cached));

		// Returns to Home before opening the next details screen.
		back(details, home);
		details = details(home, "README");
		details.findViewById(R.id.fragment_file_details_btn_open_with).performClick();
		settle();
		// A file with no type gets a toast and no view request.
		assertEquals("No app found to open README.", ShadowToast.getTextOfLatestToast());
		assertTrue(viewed().isEmpty());
	}

	@Test
	public void saveFileToADeviceFolder() throws Exception {
		File dir = deviceDir("save");
		byte[] text = bytes(deviceFile(dir, "keep.txt", "keep me"));
		File folder = deviceDir("Download");
		// Made so the picker can go one level below Download.
		new File(folder, "sub").mkdirs();
		Activity home = register(newEmail(), "secret1");
		upload(home, pick(home, dir, "keep.txt"));
		Activity details = details(home, "keep.txt");

		details.findViewById(R.id.fragment_file_details_btn_save_locally).performClick();
		Activity picker = next(details);
		// Cancelling the folder picker saves nothing.
		picker.findViewById(R.id.fragment_select_dir_btn_cancel).performClick();
		returnResult(details, picker);
		assertFalse(new File(folder, "keep.txt").exists());

		details.findViewById(R.id.fragment_file_details_btn_save_locally).performClick();
		picker = next(details);
		tap(list(picker), "Download");
		tap(list(picker), "sub");
		picker.onBackPressed();
		assertFalse(picker.isFinishing());
		// Back from sub left the picker in Download, so Save writes Download/keep.txt.
		picker.findViewById(R.id.fragment_select_dir_btn_save).performClick();
		returnResult(details, picker);
		assertArrayEquals(text, bytes(new File(folder, "keep.txt")));
		// The saved copy is also offered for viewing.
		assertTrue(viewed().contains(new File(folder, "keep.txt").getPath() + " text/plain"));
	}

	@Test
	public void cancelDownloadFromItsProgressDialog() throws Exception {
		File dir = deviceDir("cancel");
		deviceFile(dir, "big.txt", "not wanted");
		Activity home = register(newEmail(), "secret1");
		upload(home, pick(home, dir, "big.txt"));
		Activity details = details(home, "big.txt");

		details.findViewById(R.id.fragment_file_details_btn_open_with).performClick();
		// Lets the progress dialog appear; Back on it queues a cancel behind the download start.
		shadowOf(Looper.getMainLooper()).idle();
		dialog(details, "DialogProgress").onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		runDownloadWithCancel();
		assertTrue(viewed().isEmpty());
		// The cancelled download leaves nothing in the cache.
		assertFalse(new File(details.getExternalCacheDir(), "inbox_storage/big.txt").exists());
	}

	@Test
	public void cancelDownloadStartedFromAFileRow() throws Exception {
		File dir = deviceDir("row");
		byte[] text = bytes(deviceFile(dir, "row.txt", "row text"));
		Activity home = register(newEmail(), "secret1");
		upload(home, pick(home, dir, "row.txt"));
		File cached = new File(home.getExternalCacheDir(), "inbox_storage/row.txt");
		// Drains earlier view requests and counts toasts so the cancel is seen to add none.
		viewed();
		int toasts = ShadowToast.shownToastCount();

		openWithAndCancel(home, row(home, 0, "row.txt"));
		assertTrue(viewed().isEmpty());
		assertFalse(cached.exists());
		assertEquals(toasts, ShadowToast.shownToastCount());

		// A second Open with, not cancelled, downloads and views the file.
		menu(row(home, 0, "row.txt"), R.id.layout_settings_file, R.id.menu_open_with);
		assertEquals(Arrays.asList(cached.getPath() + " text/plain"), viewed());
		assertArrayEquals(text, bytes(cached));
	}

	// ---------------------------------------------------------------------------------------------

	/** Opens Upload in My storage and ticks files of a device folder in the picker; returns the upload screen. */
	private static Activity pick(Activity home, File dir, String... names) {
		shadowOf(home).clickMenuItem(R.id.menu_upload_file);
		Activity upload = next(home);
		upload.findViewById(R.id.btn_add_files_to_upload).performClick();
		Activity picker = next(upload);
		// The folder must be listed on the picker's first screen.
		tap(list(picker), dir.getName());
		for (String name : names) {
			tap(list(picker), name);
		}
		picker.findViewById(R.id.btn_browser_continue).performClick();
		returnResult(upload, picker);
		return upload;
	}

	/** Uploads what the upload screen holds and returns the upload history that My storage opens then. */
	private static Activity upload(Activity home, Activity upload) {
		upload.findViewById(R.id.btn_ok).performClick();
		settle();
		// Hands the upload screen's result to Home, which then opens the history.
		returnResult(home, upload);
		return next(home);
	}

	/** Opens the details of a file listed in My storage. */
	private static Activity details(Activity home, String name) {
		tap(browser(home).getListView(), name);
		// Home is paused as it would be under the details screen.
		instrumentation().callActivityOnPause(home);
		return next(home);
	}

	/** Leaves a screen for the one below it, as Back does. */
	private static void back(Activity from, Activity to) {
		instrumentation().callActivityOnPause(from);
		from.finish();
		// Resumes the screen below, as Android does once the top one finishes.
		instrumentation().callActivityOnResume(to);
		settle();
	}

	/**
	 * Runs the pending download and the cancel sent after it in one service, as Android hands both to
	 * the running service: each start first on the main thread, then the work in turn on its worker.
	 */
	private static void runDownloadWithCancel() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// The download start was queued first, then the cancel; the check makes sure of that
		// order.
		Intent download = app.getNextStartedService();
		Intent cancel = app.getNextStartedService();
		assertTrue(cancel.getBooleanExtra(DownloadService.EXTRA_CANCEL_DOWNLOAD, false));
		IntentServiceController<DownloadService> service = Robolectric.buildIntentService(DownloadService.class, download).create();
		Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
		// Pausing the worker lets both starts arrive before any work runs; idle then runs the
		// download and then the cancel, in that order.
		shadowOf(worker).pause();
		service.get().onStartCommand(download, 0, 1);
		service.get().onStartCommand(cancel, 0, 2);
		shadowOf(worker).idle();
		settle();
	}

	/** Records "state:progress" of the uploads each time the upload table changes. */
	private static List<String> watchUploadProgress() {
		final List<String> seen = new ArrayList<String>();
		final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		resolver.registerContentObserver(IsUplFileContract.UplFiles.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				Cursor c = resolver.query(IsUplFileContract.UplFiles.CONTENT_URI, new String[] {"state", "progress"}, null, null, null);
				while (c.moveToNext()) {
					// One "state:progress" entry per upload row, for each change.
					seen.add(c.getInt(0) + ":" + c.getInt(1));
				}
				c.close();
			}
		});
		return seen;
	}

	private static File deviceDir(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), name);
		// mkdirs leaves an existing folder as it is.
		dir.mkdirs();
		return dir;
	}

	private static File deviceFile(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		// Replaces any earlier file of that name.
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	private static byte[] bytes(File f) throws IOException {
		return java.nio.file.Files.readAllBytes(f.toPath());
	}

	private static BrowserFragment browser(Activity home) {
		settle();
		// Tab 0 is My storage's browser.
		return (BrowserFragment) pagerFragment(home, 0);
	}

	private static ListView list(Activity activity) {
		settle();
		// Settles first; these screens show their list under android.R.id.list.
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** Hands the result of a finished screen to the one that opened it. */
	private static void returnResult(Activity caller, Activity callee) {
		// The callee's own intent serves as the request the caller made.
		returnResult(caller, callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/** Hands a result to the screen that asked for it, paused meanwhile as Android does. */
	private static void returnResult(Activity caller, Intent request, int resultCode, Intent data) {
		instrumentation().callActivityOnPause(caller);
		shadowOf(caller).receiveResult(request, resultCode, data);
		instrumentation().callActivityOnResume(caller);
		settle();
	}

	/** The bytes the stub holds for a file of the logged-in account, read through its download call. */
	private static byte[] stored(String absPath) throws Exception {
		SharedPreferences prefs = Prefs.get(RuntimeEnvironment.getApplication());
		// Logs in with the stored credential; backup set id 1 when none is stored.
		AuthResult auth = HttpConnManager.doMethodAuth(prefs.getString("PREF_OVB_USER_CU_CRED", null));
		InputStream in = HttpConnManager.doMethodDownload(BrowserUtils.getServerPathForAbsolutePathBase(absPath),
				auth.getToken(), auth.getUrlBase(), prefs.getInt("SERVER_BACKUPSET_ID", 1), null);
		return ByteStreams.toByteArray(in);
	}

	/** Plays the device's media store: every picture asked for is the file at path. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by the test after the provider is created.
		 */
		String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// One row holding path, whatever URI is asked for.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] {path});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
