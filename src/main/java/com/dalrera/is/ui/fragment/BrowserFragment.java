/*
 * Browses a storage directory tree whose listing comes from a local content provider, with search
 * filtering, refresh, upload, new-folder and download-finished handling. The current position is
 * kept in a path navigator and an optional search filter; both are saved in instance state, both
 * decide the query built in onCreateLoader, and each change to them restarts the FILES_LOADER
 * loader. Background work runs in services (refresh, directory creation, download cancel), and
 * their results return as local broadcasts, which are received only between onResume and onPause.
 * Back presses reach this fragment through the activity while resumed, clearing an active filter
 * first and then stepping back one path.
 */
package com.dalrera.is.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.base.Strings;
import com.dalrera.is.R;
import com.dalrera.is.provider.IsFileContract;
import com.dalrera.is.provider.IsFileProvider;
import com.dalrera.is.service.CreateDirectoryService;
import com.dalrera.is.service.DownloadService;
import com.dalrera.is.service.RefreshStorageService;
import com.dalrera.is.ui.BackPressedListanable;
import com.dalrera.is.ui.BackPressedListener;
import com.dalrera.is.ui.FileDetailsActivity;
import com.dalrera.is.ui.InfoActivity;
import com.dalrera.is.ui.QuerySearchable;
import com.dalrera.is.ui.SearchListener;
import com.dalrera.is.ui.UploadFilesActivity;
import com.dalrera.is.ui.UploadsActivity;
import com.dalrera.is.ui.adapter.IsFilesCursorAdapter;
import com.dalrera.is.utils.BrowserUtils;
import com.dalrera.is.utils.DownloadUtils;
import com.dalrera.is.utils.GuiUtils;
import com.dalrera.is.utils.HelperUtils;
import com.dalrera.is.utils.IsLog;
import com.dalrera.is.utils.IsPathNavigator;

import java.io.File;

public class BrowserFragment extends SherlockListFragment implements 
	BackPressedListener, LoaderManager.LoaderCallbacks<Cursor>, SearchListener,
	DialogProgress.ProgressCancelListener {
	
	private static final String TAG = "BrowserFragment";
	/**
	 * Loader id used for both initLoader and every restartLoader call, so all restarts replace the
	 * same listing loader.
	 */
	public static final int FILES_LOADER = 1;
	//-- restore back stack params
	public static final String EXTRA_CURRENT_FILTER = "EXTRA_CURRENT_FILTER";
	//-- res of new folder dialog
	public static final int MESSAGE_CREATE_DIRECTORY_OK = 1;
	
	/**
	 * requestCode for <code>Intent</code> used to start <code>UploadFilesActivity</code>
	 */
	public static final int REQUEST_CODE_UPLOAD_FILES = 12;
	
	/**
	 * Action send on local broadcast when download service work finished
	 */
	public static final String ACTION_DOWNLOAD_SERVICE_FINISHED = "BrowserFragment.ACTION_DOWNLOAD_SERVICE_FINISHED";
	
	private IsPathNavigator mPathNavigator;
	private String mCurFilter;
	private IsFilesCursorAdapter mAdapter;
	private ViewFlipper mViewFlipperTutorial;
	private ViewSwitcher mViewFlipper;
	private TextView mTxtNavigationDesc;
	private ViewFlipper mVfListAndProgress;
	private BroadcastReceiver mBroadcastReceiver;
	private LocalBroadcastManager mLocalBroadcastManager;
	
	/**
	 * Receives the message built in createDirectory; msg.obj carries the name typed in the dialog,
	 * and an empty name starts nothing.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_CREATE_DIRECTORY_OK:
				String newName = (String) msg.obj;
				if (!TextUtils.isEmpty(newName)) {
					showActionBarProgress();
					// The new folder's path is built from the name and the current directory, and
					// the current directory is also passed so the service knows where it was
					// created.
					String path = BrowserUtils.getPathForNewDir(newName, mPathNavigator.getCurrentPath());
					Intent i = new Intent(getActivity(), CreateDirectoryService.class);
					i.putExtra("EXTRA_NEW_FOLDER_SERVER_PATH", path);
					i.putExtra("EXTRA_CURRENT_DIRECTORY", mPathNavigator.getCurrentPath());
					i.putExtra("EXTRA_NEW_FOLDER_NAME", newName);
					getActivity().startService(i);
				}
				break;
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		IsLog.v(TAG, "@@@ onCreate() [this:"+this+"]");
		
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// Default root used on first start; a saved navigator replaces it only when it is non-null
		// and non-empty.
		mPathNavigator = new IsPathNavigator("/inbox_storage");
		
		if (savedInstanceState != null) {
			// Key must match the one written in onSaveInstanceState, or the saved path history is
			// silently lost.
			final IsPathNavigator navigator = savedInstanceState.getParcelable("RETAIN_RETAIN_PATH_NAVIGATORPATH");
			if (navigator != null && !navigator.isEmpty()) {
				mPathNavigator = navigator;
			}
			
			mCurFilter  = savedInstanceState.getString(EXTRA_CURRENT_FILTER);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		IsLog.v(TAG, "@@@ onSaveInstanceState()");
		
		// Only a non-empty navigator and a non-empty filter are saved, so after restore a missing
		// filter reads back as null, meaning no search.
		if (mPathNavigator != null && !mPathNavigator.isEmpty()) {
			IsLog.v(TAG, "Storing paths...");
			outState.putParcelable("RETAIN_RETAIN_PATH_NAVIGATORPATH", mPathNavigator);
		}
		
		if (!Strings.isNullOrEmpty(mCurFilter))
			outState.putString(EXTRA_CURRENT_FILTER, mCurFilter);
		
		super.onSaveInstanceState(outState);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		IsLog.v(TAG, "@@@ onCreateView()");
		
		View root = inflater.inflate(R.layout.fragment_browser, container, false);
		// setupLayout must run before setNavigLabel because it assigns mTxtNavigationDesc, which
		// the label code writes to.
		setupLayout(root);
		
		setNavigLabel();
		
		return root;
	}
	
	private void setupLayout(View root) {
		mVfListAndProgress = (ViewFlipper) root.findViewById(R.id.vf_list_and_progress);
		mTxtNavigationDesc = (TextView) root.findViewById(R.id.navigation_desc_label);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		IsLog.v(TAG, "@@@ onActivityCreated()");
		
		super.onActivityCreated(savedInstanceState);
		
		// A refresh is started only on first creation; after a restore the list comes from rows
		// already in the provider through the loader.
		if (savedInstanceState == null) {
			refreshDir();
		}
		
		//-- setup adapter and loader
		mAdapter = new IsFilesCursorAdapter(getActivity(), null, 0);
		
		setListAdapter(mAdapter);
		
		getLoaderManager().initLoader(FILES_LOADER, null, this);
		
		// Registers for search queries when the activity supports it; onDestroy removes the
		// registration only if it still points at this fragment.
		if (getActivity() instanceof QuerySearchable) {
			QuerySearchable qs = (QuerySearchable) getActivity();
			qs.setSearchListener(this);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#onCreateOptionsMenu(com.actionbarsherlock.view.Menu, com.actionbarsherlock.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fragment_browser, menu);
	}
	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for every item handled here; other items fall through to the superclass,
		// whose answer is returned.
		boolean result = true;
		
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			showActionBarProgress();
			
			refreshDir();
			
			break;
		case R.id.menu_fragment_browser_search:
			getActivity().onSearchRequested();
			break;
		case R.id.menu_upload_file:
			Intent uploadFilesIntent = new Intent(getActivity(), UploadFilesActivity.class);
			String destination = mPathNavigator.getCurrentPath();
			uploadFilesIntent.putExtra("com.dalrera.is.EXTRA_DESTINATION_PATH", destination);
			// The request code lets onActivityResult open the uploads screen once the upload
			// picker returns RESULT_OK.
			startActivityForResult(uploadFilesIntent, REQUEST_CODE_UPLOAD_FILES);
			
			break;
		case R.id.menu_new_folder:
			createDirectory();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onDestroy() {
		IsLog.v(TAG, "@@@ onDestroy()");
		
		if (getActivity() instanceof QuerySearchable) {
			QuerySearchable qs = (QuerySearchable) getActivity();
			// The listener is cleared only if it is still this fragment, so a listener set later
			// by another fragment is not removed.
			if (qs.getSearchListener() == this) {
				qs.setSearchListener(null);
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		IsLog.v(TAG, "@@@ onDestroyView()");
		super.onDestroyView();
	}
	
	@Override
	public void onStart() {
		IsLog.v(TAG, "@@@ onStart()");
		super.onStart();
	}
	
	@Override
	public void onResume() {
		IsLog.v(TAG, "@@@ onResume()");
		
		super.onResume();
		
		setBackPressedListener();
		
		// A fresh receiver and filter are built on every resume and unregistered in onPause, so
		// broadcasts sent while paused are not delivered here.
		IntentFilter broadcastFilter = new IntentFilter("ACTION_CREATE_DIRECTORY_SERVICE_FINISHED");
		broadcastFilter.addAction(ACTION_DOWNLOAD_SERVICE_FINISHED);
		broadcastFilter.addAction("ACTION_REFRESH_STORAGE_SERVICE_FINISHED");
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					// A finished refresh hides both the list progress and the action-bar progress
					// whether or not it succeeded; each warning flag is checked on its own, so
					// several info screens can be shown from one broadcast.
					if ("ACTION_REFRESH_STORAGE_SERVICE_FINISHED".equals(intent.getAction())) {
						hideProgress();
						hideActionBarProgress();
						boolean successfullyRefreshed = intent.getBooleanExtra("EXTRA_REFRESH_SUCCESS", false);
						if (!successfullyRefreshed) {
							Toast.makeText(getActivity(), R.string.toast_failed_to_refresh_storage, Toast.LENGTH_LONG).show();
						}
						
						if (intent.getBooleanExtra("EXTRA_WARNING_LIMIT_REACHED", false)) {
							HelperUtils.showInfoFragment(InfoActivity.FRAGMENT_LIMIT_REACHED, getActivity());
						}
						if (intent.getBooleanExtra("EXTRA_WARNING_LIMIT_80", false)) {
							HelperUtils.showInfoFragment(InfoActivity.FRAGMENT_LIMIT_80, getActivity());
						}
						if (intent.getBooleanExtra("EXTRA_WARNING_PAYMENT_3", false)) {
							HelperUtils.showInfoFragment(InfoActivity.FRAGMENT_FAILED_PAYMENT_3, getActivity());
						}
						if (intent.getBooleanExtra("EXTRA_WARNING_PAYMENT_4", false)) {
							HelperUtils.showInfoFragment(InfoActivity.FRAGMENT_FAILED_PAYMENT_4, getActivity());
						}
					}
					else if ("ACTION_CREATE_DIRECTORY_SERVICE_FINISHED".equals(intent.getAction())) {
						hideActionBarProgress();
						CreateDirectoryService.showMsgFromIntent(intent, getActivity());
					}
					else if (ACTION_DOWNLOAD_SERVICE_FINISHED.equals(intent.getAction())) {
						DialogProgress.hideProgress(getFragmentManager());
						
						// The downloaded file is opened only when a non-empty path arrives and the
						// file exists; otherwise the error extra is shown as a string resource if
						// it is above 0, the default that means no message.
						String absPath = intent.getStringExtra("EXTRA_DOWNLOADED_DESTIONATION");
						File downloadedFile = null;
						
						if (!Strings.isNullOrEmpty(absPath)) {
							downloadedFile = new File(absPath);
						}
						
						if (downloadedFile != null && downloadedFile.exists()) {
							DownloadUtils.openFile(getActivity(), downloadedFile);
						}
						else {
							int errMsg = intent.getIntExtra("EXTRA_DOWNLOAD_ERR_MSG", 0);
							if (errMsg > 0)  {
								Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
							}
						}
					}
					else if ("ACTION_UNSHARE_SERVICE_STARTED".equals(intent.getAction())) {
						showActionBarProgress();
					}
					else if ("ACTION_UNSHARE_SERVICE_FINISHED".equals(intent.getAction())) {
						hideActionBarProgress();
					}
				}
			}
		};
		
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, broadcastFilter);
	}
	
	@Override
	public void onPause() {
		IsLog.v(TAG, "@@@ onPause()");
		
		super.onPause();
		
		FragmentActivity activity = getActivity();
		// Undoes the registration made by setBackPressedListener in onResume.
		if (activity instanceof BackPressedListanable) {
			BackPressedListanable listener = (BackPressedListanable) activity;
			listener.removeBackPressedListener(this);
		}
		
		// The receiver is non-null once onResume has run, so it is unregistered only after it has
		// been registered.
		if (mBroadcastReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
	}
	
	@Override
	public void onDetach() {
		IsLog.v(TAG, "@@@ onDetach()");
		super.onDetach();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_CODE_UPLOAD_FILES && resultCode == Activity.RESULT_OK) {
			Intent i = new Intent(getActivity(), UploadsActivity.class);
			startActivity(i);
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Cursor c = (Cursor) l.getItemAtPosition(position);
		String path = c.getString(c.getColumnIndexOrThrow("absolutePath"));
		IsLog.v(TAG, "Click on file: " + path);
		
		String parentPath = c.getString(c.getColumnIndexOrThrow("parentPath"));
		String name = c.getString(c.getColumnIndexOrThrow("name"));
		
		int isDirInt = c.getInt(c.getColumnIndexOrThrow("isDirectory"));
		// The provider stores isDirectory as an int, converted here; directories are entered in
		// place, files open a details screen.
		final boolean isDir = HelperUtils.intToBoolean(isDirInt);
		
		if (isDir) {
			navigateToDir(path);
		} else {
			Intent i = new Intent(getActivity(), FileDetailsActivity.class);
			i.putExtra("EXTRAS_FILE_PATH", path);
			getActivity().startActivity(i);
		}
	}
	
	/**
	 * Starts a refresh of the current directory and shows the progress child; it is hidden by the
	 * refresh-finished broadcast or when the loader returns rows.
	 */
	private void refreshDir() {
		Intent i = new Intent(getActivity(), RefreshStorageService.class);
		i.putExtra("EXTRA_DIR_TO_REFRESH", mPathNavigator.getCurrentPath());
		getActivity().startService(i);
		
		showProgress();
	}

	/**
	 * Child 1 of the flipper is the progress view and child 0 the list; the null check covers
	 * calls before onCreateView has assigned the flipper.
	 */
	private void showProgress() {
		if (mVfListAndProgress != null)
			mVfListAndProgress.setDisplayedChild(1);
	}

	private void hideProgress() {
		if (mVfListAndProgress != null)
			mVfListAndProgress.setDisplayedChild(0);
	}
	
	private void showActionBarProgress() {
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
	}
	
	private void hideActionBarProgress() {
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}
	
	/**
	 * An active filter takes priority over the path. Example: a path of "/a/b/docs" gives
	 * lastSlash 4, dirName "docs" and parentDir "/a/b/"; a path with no slash gives lastSlash -1,
	 * so dirName is the whole path and parentDir is empty. Html.fromHtml lets the label resources
	 * carry markup.
	 */
	private void setNavigLabel() {
		String path = mPathNavigator.getCurrentPath();
		path = GuiUtils.replaceBrowserStorageId(path);
		
		if (!Strings.isNullOrEmpty(mCurFilter)) {
			String lbl = getActivity().getResources().getString(R.string.lbl_navigation_search_desc, mCurFilter);
			mTxtNavigationDesc.setText(Html.fromHtml(lbl));
		}
		else if (!Strings.isNullOrEmpty(path)) {
			int lastSlash = path.lastIndexOf("/");
			String dirName = path.substring(lastSlash+1, path.length());
			String parentDir = path.substring(0, lastSlash + 1);
			String lbl = getActivity().getResources().getString(R.string.lbl_navigation_path_desc, parentDir, dirName);
			mTxtNavigationDesc.setText(Html.fromHtml(lbl));
		}
	}
	
	private void navigateToDir(String path) {
		navigateToDir(path, true);
	}
	
	/**
	 * Entering a directory drops any search filter so that onCreateLoader queries by parentPath
	 * instead of the filter URI.
	 */
	private void navigateToDir(String path, boolean refreshDir) {
		if (!TextUtils.isEmpty(mCurFilter)) {
			mCurFilter = null;
		}

		mPathNavigator.addPath(path);
		
		if (refreshDir)
			refreshDir();
		setNavigLabel();
		// Restarting makes onCreateLoader run again with the new current path.
		getLoaderManager().restartLoader(FILES_LOADER, null, this);
	}
	
	/**
	 * Public entry point: it clears the stored navigation history before adding the path and
	 * claims the back-press listener again.
	 */
	public void navigateToDirPublic(String path) {
		setBackPressedListener();
		mPathNavigator.clearNavigation();
		
		navigateToDir(path);
	}
	
	private void createDirectory() {
		// The dialog sends the prepared message back to mHandler with MESSAGE_CREATE_DIRECTORY_OK,
		// carrying the entered name.
		DialogEditText.showDialog(this, null, mHandler.obtainMessage(MESSAGE_CREATE_DIRECTORY_OK), R.string.dialog_title_new_folder, 0, 0);
	}
	
	/**
	 * Navigate one step back in navigation.
	 * @return	True if navigate back has been done, false if there is no step back (return to root folder done).
	 */
	private boolean navigateBack() {
		// Returned through onBackPressed; it becomes false only when no filter is active and the
		// navigator has no path left to remove.
		boolean result = true;
		
		//-- if a search filter is active, back clears it
		if (!TextUtils.isEmpty(mCurFilter)) {
			mCurFilter = null;
			getLoaderManager().restartLoader(FILES_LOADER, null, this);
			setNavigLabel();
		}
		//-- navigate back step by step
		else if (mPathNavigator.removeLastPath()) {
			getLoaderManager().restartLoader(FILES_LOADER, null, this);
			setNavigLabel();
		} else {
			result = false;
		}
		
		return result;
	}

	/**
	 * Check with content provider, if given directory exists in local storage.
	 * 
	 * @param absolutePath	Absolute path to check.
	 * @return	True if given path exists.
	 */
	private boolean checkDirExists(String absolutePath) {
		ContentResolver cr = getActivity().getApplicationContext().getContentResolver();
		String[] projection = new String[] {"_id"};
		String selection = "absolutePath=?";
		String[] selectionArgs = new String[] {absolutePath};
		Cursor c = cr.query(IsFileContract.Files.CONTENT_URI, projection, selection, selectionArgs, null);
		
		boolean result;
		// Any matching row counts as existing; the count alone decides, and the row contents are
		// never read.
		if (c.getCount() > 0) {
			IsLog.v(TAG, "DIR: " + absolutePath + " EXISTS");
			result = true;
		} else {
			result = false;
			IsLog.v(TAG, "DIR: " + absolutePath + " DOES NOT EXISTS");
		}
		
		// The cursor is closed on both outcomes before returning.
		c.close();
		
		return result;
	}
	
	@Override
	public boolean onBackPressed() {
		IsLog.v(TAG, "@@@ onBackPressed()");
		return navigateBack();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri baseUri;
		String where = null;
		String[] selectionArgs = null;
		
		// A filter queries the filter URI with the encoded query appended and no selection;
		// otherwise only rows whose parentPath equals the current path are listed. The null sort
		// order leaves ordering to the provider.
		if (mCurFilter != null) {
			baseUri = Uri.withAppendedPath(IsFileContract.Files.CONTENT_FILTER_URI, Uri.encode(mCurFilter));
		} else {
			baseUri = IsFileContract.Files.CONTENT_URI;
			where = "parentPath = ?";
			String currPath = mPathNavigator.getCurrentPath();
			selectionArgs = new String[] {currPath};
		}
		
		return new CursorLoader(getActivity(), baseUri, IsFileProvider.READ_FILE_PROJECTION, where, selectionArgs, null);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// An empty result leaves the progress view in place, so it is then hidden only by the
		// refresh-finished broadcast.
		if (cursor.getCount() > 0) {
			hideProgress();
		}
		
		mAdapter.swapCursor(cursor);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the adapter's reference to the old cursor when the loader is reset.
		mAdapter.swapCursor(null);
	}
	
	/* (non-Javadoc)
	 * @see com.dalrera.is.ui.SearchListener#onQuery(java.lang.String)
	 */
	@Override
	public void onQuery(String query) {
		// An empty query is stored as null so that onCreateLoader falls back to the path-based
		// query.
		mCurFilter = TextUtils.isEmpty(query) ? null : query;
		setNavigLabel();
		
		getLoaderManager().restartLoader(FILES_LOADER, null, this);
	}
	
	@Override
	public void onCancel() {
		// Called when the progress dialog is cancelled; it sends the cancel flag to the running
		// download service through a new start request.
		Intent i = new Intent(getActivity(), DownloadService.class);
		i.putExtra("EXTRA_CANCEL_DOWNLOAD", true);
		getActivity().startService(i);
	}
	
	private void setBackPressedListener() {
		FragmentActivity activity = getActivity();
		if (activity instanceof BackPressedListanable) {
			BackPressedListanable listener = (BackPressedListanable) activity;
			listener.setBackPressedListener(this);
		}
	}
	
	public static class FetchContentResult {}
}
