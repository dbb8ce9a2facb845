/*
 * Robolectric tests of the My storage tab and the code behind it: browsing, search, new folder,
 * file details, rename, delete, favourites, quota info screens, restoring the open folder, refresh
 * failures, the file content provider and backup-set parsing. Most tests drive the Home screen
 * through the home field, which the private helpers (names, open, refresh, label) read, so a test
 * must set home before calling them. Server state lives in the StorageServer stub, whose size
 * limit is static and reset after each test. Some tests create server data directly through
 * HttpConnManager to check that refresh picks it up. Others swap the AsyncTask executor or the
 * default ProxySelector to control timing and network access, and put them back afterwards.
 */
package com.dalrera.is.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrera.cryptu.CryptU;
import com.dalrera.is.R;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.httplib.HttpConnManager;
import com.dalrera.is.httplib.entity.AuthResult;
import com.dalrera.is.httplib.entity.BackupSetResult;
import com.dalrera.is.provider.IsFileContract;
import com.dalrera.is.service.RefreshStorageService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import storagestub.StorageServer;

/** The My storage tab: browse, search, new folder, file details, rename, delete, favourites, quota warnings. */
public class MyStorageTest extends ScreenHelpers {

	/**
	 * Pager page indexes of Home; the sharing tests use page 1 for My shares and page 2 for
	 * Received.
	 */
	private static final int MY_STORAGE = 0, FAVORITES = 3;

	/** The Home screen the test registered into. */
	private Activity home;

	/**
	 * The limit is static on the stub, so a test that lowers it would otherwise affect every test
	 * that runs after it.
	 */
	@After
	public void restoreLimit() {
		StorageServer.setLimit(StorageServer.DEFAULT_LIMIT);
	}

	@Test
	public void browseOpensFoldersGoesBackAndRefreshes() throws Exception {
		String email = newEmail();
		home = register(email, "secret1");
		newFolder(home, "Docs");
		queueUpload(home, "/inbox_storage", "notes.txt", "hello");
		queueUpload(home, "/inbox_storage/Docs", "plan.pdf", "pdfpdf");
		// These folders exist only on the server, so the app lists them only after loading from
		// it.
		stubFolder(email, "DEFAULT:\\Archive");
		stubFolder(email, "DEFAULT:\\Docs\\Old");

		home = launch();
		// Row 1 in this list is Docs, which is opened next.
		assertEquals(Arrays.asList("Archive", "Docs", "notes.txt"), names(MY_STORAGE));
		open(MY_STORAGE, 1);
		assertEquals("Inbox Storage/Docs", label());
		assertEquals(Arrays.asList("Old", "plan.pdf"), names(MY_STORAGE));
		// Back goes up one folder instead of leaving Home.
		home.onBackPressed();
		assertEquals("Inbox Storage", label());
		assertEquals(Arrays.asList("Archive", "Docs", "notes.txt"), names(MY_STORAGE));
		// A folder added to the server after the list loaded only appears after a refresh.
		stubFolder(email, "DEFAULT:\\Music");
		assertEquals(Arrays.asList("Archive", "Docs", "Music", "notes.txt"), refresh());
		assertNull(ShadowToast.getTextOfLatestToast());
		// Used space is the two uploads, "hello" (5 bytes) plus "pdfpdf" (6 bytes), which makes 11
		// B; against the limit this rounds to 0%.
		assertEquals("11 B of 5.4 GB used (0%)", text(settings(home), R.id.fragment_settings_lbl_space_used));
		// A stored login that the server refuses fails the refresh, and the list says so.
		Prefs.get(home).edit().putString("PREF_OVB_USER_CU_CRED",
				CryptU.toCryptHelper().add("L", email).add("P", "changed").encrypt()).commit();
		// The failed refresh keeps the rows loaded before.
		assertEquals(Arrays.asList("Archive", "Docs", "Music", "notes.txt"), refresh());
		assertEquals("Could not refresh your storage.", ShadowToast.getTextOfLatestToast());

		// At the root, Back finishes Home.
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void searchListsMatchingFilesAndAnEmptyQueryClearsIt() {
		home = register(newEmail(), "secret1");
		queueUpload(home, "/inbox_storage", "notes.txt", "hello");
		queueUpload(home, "/inbox_storage", "photo.jpg", "jpg");
		shadowOf(home).clickMenuItem(R.id.menu_fragment_browser_search);

		// The query matches notes.txt only.
		search("note");
		assertEquals("Search results for: note", label());
		assertEquals(Arrays.asList("notes.txt"), names(MY_STORAGE));
		// An empty query returns to the root listing with every file.
		search("");
		assertEquals("Inbox Storage", label());
		assertEquals(Arrays.asList("notes.txt", "photo.jpg"), names(MY_STORAGE));
	}

	@Test
	public void newFolderIsMadeOnTheStubAndListed() {
		home = register(newEmail(), "secret1");
		newFolder(home, "Docs");
		assertEquals(Arrays.asList("Docs"), names(MY_STORAGE));
		// The folder is still listed after reloading from the server, so it was made there and not
		// only locally.
		assertEquals(Arrays.asList("Docs"), refresh());
	}

	@Test
	public void newFolderWithAnEmptyNameDoesNothing() {
		home = register(newEmail(), "secret1");
		// An empty name makes no folder and shows no toast.
		newFolder(home, "");
		assertEquals(Collections.emptyList(), names(MY_STORAGE));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fileDetailsShowNameIconSizeDateAndFavourite() {
		Activity details = notesDetails();
		assertEquals(FileDetailsActivity.class, details.getClass());
		assertEquals("notes.txt", text(details, R.id.fragment_file_details_file_name));
		// "hello" is 5 bytes.
		assertEquals("5 B", text(details, R.id.fragment_file_details_file_size));
		// The modified time must read as a month word, a day, a four-digit year, then hour:minutes
		// and AM or PM.
		assertTrue(text(details, R.id.fragment_file_details_file_modified).matches("\\w+ \\d+, \\d{4} \\d+:\\d\\d [AP]M"));
		ImageView icon = (ImageView) details.findViewById(R.id.fragment_file_details_ico);
		// A .txt name gets the text file icon.
		assertEquals(R.drawable.ic_file_txt, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertFalse(((CheckBox) details.findViewById(R.id.fragment_file_details_chbx_favorite)).isChecked());
	}

	@Test
	public void detailsOfAFileDeletedMeanwhileShowAMessageAndClose() {
		delete(notesDetails(), DialogInterface.BUTTON_POSITIVE);
		// The upload history still holds notes.txt, so tapping it opens details for a file that no
		// longer exists.
		shadowOf(home).clickMenuItem(R.id.menu_upload_history);
		FragmentActivity uploads = (FragmentActivity) next(home);
		ListFragment history = (ListFragment) uploads.getSupportFragmentManager().findFragmentById(R.id.activity_uploads_fragment);
		shadowOf(loaded(history)).performItemClick(0);
		Activity details = next(uploads);
		assertEquals(home.getString(R.string.msg_error_displaying_file_description), ShadowToast.getTextOfLatestToast());
		assertTrue(details.isFinishing());
	}

	@Test
	public void renameRenamesTheFileOnTheStubAndInTheList() {
		Activity details = notesDetails();
		rename(details, "renamed.txt");
		assertEquals("renamed.txt", text(details, R.id.fragment_file_details_file_name));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("renamed.txt"), names(MY_STORAGE));
		assertEquals(Arrays.asList("renamed.txt"), refresh());
	}

	@Test
	public void renameToTheSameOrAnEmptyNameSendsNothing() {
		Activity details = notesDetails();
		rename(details, "notes.txt");
		rename(details, "");
		assertEquals("notes.txt", text(details, R.id.fragment_file_details_file_name));
		assertEquals(Arrays.asList("notes.txt"), refresh());
	}

	@Test
	public void deleteRemovesTheFileAfterConfirmingAndCancelKeepsIt() {
		Activity details = notesDetails();
		// Cancelling leaves the details open and the file listed.
		delete(details, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(details.isFinishing());
		assertEquals(Arrays.asList("notes.txt"), names(MY_STORAGE));

		delete(details, DialogInterface.BUTTON_POSITIVE);
		assertTrue(details.isFinishing());
		assertEquals(Collections.emptyList(), names(MY_STORAGE));
		// The refresh confirms the file is gone from the server too.
		assertEquals(Collections.emptyList(), refresh());
	}

	@Test
	public void renameAndDeleteDialogsKeptWhileTheAppIsKilledSendNothing() {
		Activity details = notesDetails();
		details.findViewById(R.id.fragment_file_details_btn_rename).performClick();
		// Recreating with the dialog open rebuilds the screen. Confirming the restored dialog must
		// not rename or delete, as the name and the refreshed list show.
		details = recreate(details);
		confirm(details, "DialogEditText", "renamed.txt");
		details.findViewById(R.id.fragment_file_details_btn_delete).performClick();
		details = recreate(details);
		answer(dialog(details, "DialogDeleteFile"), DialogInterface.BUTTON_POSITIVE);
		assertFalse(details.isFinishing());
		assertEquals("notes.txt", text(details, R.id.fragment_file_details_file_name));
		assertEquals(Arrays.asList("notes.txt"), refresh());
	}

	@Test
	public void leavingDetailsWhileTheirDeleteWaitsCancelsIt() {
		Activity details = notesDetails();
		List<Runnable> waiting = new ArrayList<Runnable>();
		// Background tasks are collected instead of run, so the delete is queued but has not
		// started.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		delete(details, DialogInterface.BUTTON_POSITIVE);
		// The details screen is closed before the queued delete runs.
		details.finish();
		close(details);
		waiting.get(0).run();
		settle();
		// The inline executor is restored so the refresh below runs its tasks at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The delete never reached the server because its screen was gone before it ran.
		assertEquals(Arrays.asList("notes.txt"), refresh());
	}

	@Test
	public void leavingDetailsWhileTheirDeleteRunsStillRemovesTheRow() throws Exception {
		Activity details = notesDetails();
		List<Runnable> waiting = new ArrayList<Runnable>();
		// The delete task is captured, then inline running is restored for everything else.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		delete(details, DialogInterface.BUTTON_POSITIVE);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Thread worker = new Thread(waiting.get(0));
		// Holding the server object's monitor stops the stub mid-request, while the delete is
		// already running on the worker thread.
		synchronized (server) {
			worker.start();
			// The stub holds the delete request until the screen is gone.
			while (Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> t.getName().equals("storagestub") && t.getState() == Thread.State.BLOCKED)) {
				Thread.sleep(5);
			}
			// The screen goes away while the request is in flight; leaving the synchronized block
			// then lets the stub answer.
			details.finish();
			close(details);
		}
		worker.join();
		settle();
		// A delete that had already started still removes the row, even though its screen is gone.
		assertEquals(Collections.emptyList(), names(MY_STORAGE));
	}

	@Test
	public void favouritesTabListsMarkedFilesAndOpensTheirDetails() {
		Activity details = notesDetails();
		// A second, unmarked file shows that Favourites lists only marked files.
		queueUpload(home, "/inbox_storage", "photo.jpg", "jpg");
		details.findViewById(R.id.fragment_file_details_chbx_favorite).performClick();
		settle();
		assertEquals(Arrays.asList("notes.txt"), names(FAVORITES));

		// Row 0 of Favourites opens the details of the marked file, with its box checked.
		Activity again = open(FAVORITES, 0);
		assertEquals("notes.txt", text(again, R.id.fragment_file_details_file_name));
		CheckBox favourite = (CheckBox) again.findViewById(R.id.fragment_file_details_chbx_favorite);
		assertTrue(favourite.isChecked());
		// Unchecking removes the file from Favourites.
		favourite.performClick();
		settle();
		assertEquals(Collections.emptyList(), names(FAVORITES));
	}

	@Test
	public void quotaWarningsOpenTheirInfoScreenOnce() {
		home = register(newEmail(), "secret1");
		// The file is 10 bytes, so a limit of 12 puts usage at about 83%.
		queueUpload(home, "/inbox_storage", "notes.txt", "0123456789");
		StorageServer.setLimit(12);
		refresh();
		// The refresh opens the info screen titled by lbl_info_limit_80_title.
		Activity info = next(home);
		assertEquals(home.getString(R.string.lbl_info_limit_80_title), text(info, R.id.fragment_info_title));
		info.findViewById(R.id.fragment_info_btn_ok).performClick();
		assertTrue(info.isFinishing());

		// A second refresh at the same usage opens no screen again.
		refresh();
		assertNull(shadowOf(home).getNextStartedActivity());

		// A limit of 10 makes usage equal to the limit, and the limit-reached screen opens.
		StorageServer.setLimit(10);
		refresh();
		info = next(home);
		assertEquals(home.getString(R.string.lbl_info_server_limit_reached_title), text(info, R.id.fragment_info_title));
	}

	@Test
	public void theOpenFolderIsShownAgainWhenTheProcessIsRestored() {
		home = register(newEmail(), "secret1");
		newFolder(home, "Docs");
		open(MY_STORAGE, 0);
		// After recreation Home shows the folder that was open, not the root.
		home = recreate(home);
		assertEquals("Inbox Storage/Docs", label());
	}

	@Test
	public void refreshWithoutNetworkFailsAndTheNextQueuedRefreshSucceeds() throws Exception {
		home = register(newEmail(), "secret1");
		queueUpload(home, "/inbox_storage", "notes.txt", "hello");
		// Android hands refreshes queued together to one service instance.
		shadowOf(home).clickMenuItem(R.id.menu_refresh);
		// The service is built from the intent the refresh started, so the same instance can
		// handle it twice: once offline and once online.
		IntentServiceController<RefreshStorageService> service = Robolectric.buildIntentService(RefreshStorageService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
		offline(service::handleIntent);
		settle();
		assertEquals("Could not refresh your storage.", ShadowToast.getTextOfLatestToast());
		// The toast is cleared so the next check sees only what the second run shows.
		ShadowToast.reset();
		service.handleIntent();
		settle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("notes.txt"), names(MY_STORAGE));
	}

	@Test
	public void fileRowsBulkWrittenAreCountedAndObservedAndTheBareFilterListsThemAll() {
		home = register(newEmail(), "secret1");
		ContentResolver resolver = home.getContentResolver();
		List<Uri> told = new ArrayList<Uri>();
		// The observer watches the files URI and its descendants and records each URI it is told
		// about.
		resolver.registerContentObserver(IsFileContract.Files.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				told.add(uri);
			}
		});
		// Two rows under the root, f0 and f1, each with its path, parent path and name.
		ContentValues[] rows = new ContentValues[2];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new ContentValues();
			rows[i].put("absolutePath", "/inbox_storage/f" + i);
			rows[i].put("parentPath", "/inbox_storage");
			rows[i].put("name", "f" + i);
		}
		// bulkInsert returns how many rows it wrote, here 2.
		assertEquals(2, resolver.bulkInsert(IsFileContract.Files.CONTENT_URI, rows));
		// One change notification for the whole batch, on the files URI itself, not one per row.
		assertEquals(Arrays.asList(IsFileContract.Files.CONTENT_URI), told);
		// try-with-resources closes both cursors even when an assertion fails.
		try (Cursor all = resolver.query(IsFileContract.Files.CONTENT_URI, null, null, null, null);
				Cursor filtered = resolver.query(IsFileContract.Files.CONTENT_FILTER_URI, null, null, null, null)) {
			// At least two, since the table may hold other rows too.
			assertTrue(all.getCount() >= 2);
			// The filter URI with no filter returns as many rows as the plain query.
			assertEquals(all.getCount(), filtered.getCount());
		}
	}

	@Test
	public void theFirstOfSeveralListedBackupSetsIsUsed() throws Exception {
		// Several sets, as the server may list them (BackupSetResult's own example).
		HttpServer sets = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Three sets; the first has Id 1 and ChangeCounter 594123, which the assertions expect.
		byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><Result xmlns=\"http://api.ovb.dalrera.com/\" Status=\"OK\" Used=\"85068373\">"
				+ "<BackupSet Id=\"1\" ChangeCounter=\"594123\" Nfiles=\"145\" Size=\"5605371\" TimeStamp=\"129804417000000000\"/>"
				+ "<BackupSet Id=\"2\" ChangeCounter=\"0\" Nfiles=\"0\" Size=\"0\" TimeStamp=\"0\"/>"
				+ "<BackupSet Id=\"3\" ChangeCounter=\"0\" Nfiles=\"1\" Size=\"52428800\" TimeStamp=\"0\"/></Result>").getBytes("UTF-8");
		// Every path gets the same XML body with a 200 status.
		sets.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		sets.start();
		try {
			BackupSetResult result = HttpConnManager.doMethodCheckBackupSet(
					"http://localhost:" + sets.getAddress().getPort() + "/", "token", "", "", "");
			assertEquals(1, result.getBackupSet().getId());
			assertEquals(594123, result.getBackupSet().getChangeCounter());
		} finally {
			// stop(0) in finally closes the server at once, even when an assertion fails.
			sets.stop(0);
		}
	}

	/** Runs a step while no server can be reached: every connection goes to a proxy port that refuses it. */
	private static void offline(Runnable step) throws IOException {
		// Binding and then closing a socket yields a loopback port that nothing listens on, so
		// connections to it are refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		// The default selector is kept so it can be put back in finally.
		ProxySelector plain = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Every URI is routed through an HTTP proxy at the closed port.
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, closed.getLocalSocketAddress()));
			}

			// Failures are left to surface to the caller as connection errors.
			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			step.run();
		} finally {
			ProxySelector.setDefault(plain);
		}
	}

	/** Makes a folder through the protocol only, as another device of the account would. */
	private static void stubFolder(String email, String serverPath) throws Exception {
		// The password matches the one these tests register with.
		AuthResult auth = HttpConnManager.doMethodAuth(email, "secret1", "3", "AND");
		// The account's backup set id is the target the folder is uploaded into.
		BackupSetResult set = HttpConnManager.doMethodCheckBackupSet(auth.getUrlBase(), auth.getToken(), "", "", email);
		// A server path such as "DEFAULT:\\Docs\\Old" shows up in the app as Docs/Old.
		HttpConnManager.doMethodUploadDir(auth.getUrlBase(), auth.getToken(), serverPath, String.valueOf(set.getBackupSet().getId()));
	}

	/** Registers, uploads notes.txt into the root and taps it in the list. */
	private Activity notesDetails() {
		// This sets the home field that the other helpers read.
		home = register(newEmail(), "secret1");
		queueUpload(home, "/inbox_storage", "notes.txt", "hello");
		// notes.txt is the only file, so it is row 0.
		return open(MY_STORAGE, 0);
	}

	/** Refreshes My storage from its menu and returns the names it lists then. */
	private List<String> refresh() {
		shadowOf(home).clickMenuItem(R.id.menu_refresh);
		settle();
		return names(MY_STORAGE);
	}

	private String label() {
		return text(home, R.id.navigation_desc_label);
	}

	private ListView list(int tab) {
		return loaded(tab(home, tab));
	}

	/** A list once its loader has delivered. */
	private static ListView loaded(ListFragment page) {
		// Settling lets the loader deliver; populateItems then lays out the rows so child views
		// can be counted.
		settle();
		shadowOf(page.getListView()).populateItems();
		return page.getListView();
	}

	/** The names shown in a tab's list. */
	private List<String> names(int tab) {
		ListView list = list(tab);
		List<String> out = new ArrayList<String>();
		// Only laid-out rows are counted, which is why list goes through loaded.
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.row_is_file_name)).getText().toString());
		}
		return out;
	}

	/** Taps a row of a tab's list and returns the screen it opens, or Home if it opens none. */
	private Activity open(int tab, int row) {
		shadowOf(list(tab)).performItemClick(row);
		settle();
		Intent next = shadowOf(home).getNextStartedActivity();
		// A folder row opens no new screen, and Home is returned instead.
		return next == null ? home : start(next);
	}

	/** Delivers a query as the system search dialog does to the singleTop Home screen. */
	private void search(String query) {
		// The ACTION_SEARCH intent is delivered to the running Home through onNewIntent rather
		// than by starting a new screen.
		Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(home, HomeActivity.class)
				.putExtra(SearchManager.QUERY, query);
		new Instrumentation().callActivityOnNewIntent(home, intent);
		settle();
	}

	private static void delete(Activity details, int button) {
		details.findViewById(R.id.fragment_file_details_btn_delete).performClick();
		// Settling before the lookup lets the delete dialog fragment be added.
		settle();
		answer(dialog(details, "DialogDeleteFile"), button);
	}

	private static void rename(Activity details, String name) {
		// The rename dialog is tagged DialogEditText and is confirmed with the given name.
		details.findViewById(R.id.fragment_file_details_btn_rename).performClick();
		confirm(details, "DialogEditText", name);
	}
}
