/*
 * Shows the received shares and their folders as a browsable list. A path stack records the folder
 * on screen, and the current share id selects what the cursor loader queries from the
 * received-shares provider. Opening a folder pushes its path, restarts the loader and starts a
 * background refresh. Back pops the stack. Broadcasts from the refresh, create-folder and download
 * services end the progress indicators and show errors. The stack, share id and storage root name
 * are saved in the instance state and restored in onCreate, so they survive recreation.
 */
package com.dalrera.is.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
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

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.base.Strings;
import com.dalrera.is.R;
import com.dalrera.is.provider.IsRcvdSharesContract;
import com.dalrera.is.service.CreateDirectoryService;
import com.dalrera.is.service.RefreshRcvdSharesService;
import com.dalrera.is.ui.BackPressedListanable;
import com.dalrera.is.ui.BackPressedListener;
import com.dalrera.is.ui.FileDetailsActivity;
import com.dalrera.is.ui.UploadFilesActivity;
import com.dalrera.is.ui.UploadsActivity;
import com.dalrera.is.ui.adapter.RcvdSharesAdapter;
import com.dalrera.is.utils.BrowserUtils;
import com.dalrera.is.utils.DownloadUtils;
import com.dalrera.is.utils.GuiUtils;
import com.dalrera.is.utils.HelperUtils;
import com.dalrera.is.utils.IsLog;
import com.dalrera.is.utils.IsPathNavigator;

import java.io.File;

public class ReceivedSharesFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>, BackPressedListener  {

	/**
	 * Loader id shared by initLoader and every restartLoader call, so a restart replaces the same
	 * loader instead of adding a second one.
	 */
	public static final int FILES_LOADER = 1;

	private static final String TAG = "ReceivedSharesFragment"; 
	
	public static final int REQUEST_CODE_UPLOAD_FILES = 12;
	
	/**
	 * Built from TAG, so the action reads
	 * "ReceivedSharesFragment.ACTION_DOWNLOAD_SERVICE_FINISHED". Whatever sends the broadcast must
	 * use exactly this string.
	 */
	private static final String ACTION_DOWNLOAD_SERVICE_FINISHED = TAG + ".ACTION_DOWNLOAD_SERVICE_FINISHED";
	
	private RcvdSharesAdapter mAdapter;
	
	private IsPathNavigator mPathNavigator;
	
	private MenuItem mMenuItemRefresh;

	private MenuItem mMenuItemUpload;
		
	private TextView mTxtEmptyDesc;
	
	private TextView mTxtNavigationDesc;

	private ViewFlipper mVfListAndProgress;
	
	private BroadcastReceiver mBroadcastReceiver;

	private LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * These two keys are used both for the saved instance state and as the names of the share
	 * values.
	 */
	private static final String EXTRA_SHARE_ID = "EXTRA_SHARE_ID";	
	private static final String EXTRA_SHARE_ROOT_NAME = "EXTRA_SHARE_ROOT_NAME";	
	/**
	 * Null at the root list, which leaves the loader unfiltered by share. A click on a row that
	 * has a share id sets it, and navigating back to the root clears it.
	 */
	private String mShareId = null;
	private String mCurrentAbsPath = null;
	/**
	 * Name of the row clicked at the root level. It is passed to the refresh service and used to
	 * build new folder paths.
	 */
	private String mShareStorageRootName = null;
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
        IsLog.v(TAG, "@@@ onCreate() [this:" + this + "]");
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		mPathNavigator = new IsPathNavigator("/rcvd_shares");
		// The saved stack replaces the fresh root-only one only when it holds paths. The key must
		// match the one written in onSaveInstanceState.
		if (savedInstanceState != null) {
			IsPathNavigator pathsBak = savedInstanceState.getParcelable("RETAIN_RETAIN_PATH_NAVIGATORPATH");
			if (pathsBak != null && !pathsBak.isEmpty()) {
				mPathNavigator = pathsBak;
			}
			
            mShareId = savedInstanceState.getString(EXTRA_SHARE_ID);
			mShareStorageRootName = savedInstanceState.getString(EXTRA_SHARE_ROOT_NAME);
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		IsLog.v(TAG, "@@@ onSaveInstanceState()");

		// Empty or null values are not written. onCreate then keeps its defaults: the root stack
		// and null ids.
		if (mPathNavigator != null && !mPathNavigator.isEmpty()) {
			IsLog.v(TAG, "Storing paths...");
			outState.putParcelable("RETAIN_RETAIN_PATH_NAVIGATORPATH", mPathNavigator);
		}
		
		if (!Strings.isNullOrEmpty(mShareId)) {
			outState.putString(EXTRA_SHARE_ID, mShareId);
		}
		
		if (!Strings.isNullOrEmpty(mShareStorageRootName)) {
	        outState.putString(EXTRA_SHARE_ROOT_NAME, mShareStorageRootName);
		}
		
		super.onSaveInstanceState(outState);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		IsLog.v(TAG, "@@@ onCreateView()");
		View v = inflater.inflate(R.layout.fragment_received_shares, container, false);
		setupLayout(v);
		// The label can be set here because getActivity() is attached by the time views are
		// created.
		setNavigLabel();
		
		return v;
	}	
	
	private void setupLayout(View v) {
		mTxtEmptyDesc = (TextView) v.findViewById(R.id.lbl_empty_desc);
		mVfListAndProgress = (ViewFlipper) v.findViewById(R.id.vf_list_and_progress);
		mTxtNavigationDesc = (TextView) v.findViewById(R.id.navigation_desc_label);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        IsLog.v(TAG, "@@@ onActivityCreated()");
		super.onActivityCreated(savedInstanceState);

		// The adapter starts with no cursor. onLoadFinished fills it once the loader delivers rows
		// for the current path and share.
		mAdapter = new RcvdSharesAdapter(getActivity(), null, 0);
		setListAdapter(mAdapter);
		
		// initLoader reuses an existing loader with this id on recreation, so the restored path
		// and share are queried only if no loader survived.
		getLoaderManager().initLoader(FILES_LOADER, null, this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fragment_rcvd_shares, menu);
		
		mMenuItemRefresh = menu.findItem(R.id.menu_refresh);
		mMenuItemUpload = menu.findItem(R.id.menu_upload);
		
		// At the root list the refresh and upload items are hidden, so they appear only inside a
		// share. turnOnOffRootActionItems re-runs this method after navigation.
		if ("/rcvd_shares".equalsIgnoreCase(mPathNavigator.getCurrentPath())) {
			mMenuItemRefresh.setVisible(false);
			mMenuItemUpload.setVisible(false);
		}
		else {
			mMenuItemRefresh.setVisible(true);
			mMenuItemUpload.setVisible(true);
		}
	}
	
	private void turnOnOffRootActionItems() {
		// invalidateOptionsMenu exists from Honeycomb on. On earlier versions the call is skipped
		// here.
		if (!HelperUtils.IS_PRE_HONEYCOMB) {
			getActivity().invalidateOptionsMenu();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true, so every item handled in the switch reports the event as consumed. Unknown
        // ids fall through to the superclass result.
        boolean ret = true;
        
		switch (item.getItemId()) {
		case R.id.menu_fragment_browser_search:
			getActivity().onSearchRequested();
			break;
		
		case R.id.menu_new_folder:
			createDirectory();
			break;

		case R.id.menu_refresh:
			// The action bar spinner is turned off by the refresh-finished broadcast. refreshDir
			// also switches the list to its progress view.
			showActionBarProgress();
			refreshDir();
			break;
			
		case R.id.menu_upload_file:
			Intent uploadFilesIntent = new  Intent(getActivity(), UploadFilesActivity.class);
			String currPath = mPathNavigator.getCurrentPath();
			uploadFilesIntent.putExtra("com.dalrera.is.EXTRA_DESTINATION_PATH", currPath);
			// The current path and share id tell the upload screen which share folder receives the
			// files.
			uploadFilesIntent.putExtra("com.dalrera.is.EXTRA_SHARE_ROOT_ID", mShareId);			
			
			startActivityForResult(uploadFilesIntent, REQUEST_CODE_UPLOAD_FILES);
			break;			
			
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
        return ret;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful upload leads to the uploads screen. A cancelled upload or any other
		// request code is ignored.
		if (requestCode == REQUEST_CODE_UPLOAD_FILES ) {
			if (resultCode == Activity.RESULT_OK) {
				Intent uploadsIntent = new  Intent(getActivity(), UploadsActivity.class);
				startActivity(uploadsIntent);
			}
		}
	}
	
	@Override
	public void onPause() {
		IsLog.v(TAG, "@@@ onPause()");
		super.onPause();

		FragmentActivity act = getActivity();
		// The back listener and the receiver are removed here and added again in onResume. This
		// keeps back presses and broadcasts away from a paused fragment.
		if (act instanceof BackPressedListanable) {
			BackPressedListanable b = (BackPressedListanable) act;
			b.removeBackPressedListener(this);
		}		
	
		// The manager is set in the same onResume that creates the receiver, so it is non-null
		// whenever the receiver is.
		if (mBroadcastReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}		
	}
	
	@Override
	public void onResume() {
		IsLog.v(TAG, "@@@ onResume()");
		super.onResume();
		
		turnOnOffRootActionItems();
		
		FragmentActivity act = getActivity();
		if (act instanceof BackPressedListanable) {
			BackPressedListanable b = (BackPressedListanable) act;
			b.setBackPressedListener(this);					
		}
		
		//--- set up receivers
	    IntentFilter broadcastFilter = new IntentFilter("ACTION_CREATE_DIRECTORY_SERVICE_FINISHED");
	    broadcastFilter.addAction("ACTION_RCVD_SHARES_REFRESH_SERVICE_FINISHED");
	    broadcastFilter.addAction(ACTION_DOWNLOAD_SERVICE_FINISHED);
	    
	    // A new receiver is made on every resume. The one from the previous resume was
	    // unregistered in onPause.
	    mBroadcastReceiver = new BroadcastReceiver() {  
    	        @Override  
    	        public void onReceive(Context context, Intent intent) {  
    	        	if (intent != null) {
    	        		if ("ACTION_RCVD_SHARES_REFRESH_SERVICE_FINISHED".equals(intent.getAction())) {

	    	    		    // Both progress views are cleared whatever the outcome. A missing
	    	    		    // success extra defaults to false and so shows the failure toast.
	    	    		    hideProgress();
	    	                hideActionBarProgress();
	    	                
	    	                boolean successfullyRefreshed = intent.getBooleanExtra("EXTRA_REFRESH_SUCCESS", false);
	    	                if (!successfullyRefreshed) {
	    	                    Toast.makeText(getActivity(), R.string.toast_failed_to_refresh_rcvd_shares, Toast.LENGTH_LONG).show();
	    	                }
    	        		}
    	        		else if("ACTION_CREATE_DIRECTORY_SERVICE_FINISHED".equals(intent.getAction())) {	    	        			
	    	        			hideActionBarProgress();
	    	        			
	    	        			boolean dirCreated = intent.getBooleanExtra("EXTRA_DIRECTORY_CREATED", false);
	    	        			if (!dirCreated) {
	    	        				// The extra is a string resource id. The default of -1 and any
	    	        				// non-positive value mean there is nothing to show.
	    	        				int msg = intent.getIntExtra("EXTRA_CREATE_DIRECTORY_ERR_MSG", -1);
	    	        				if (msg > 0){
	    	        					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();	    	        					
	    	        				}
	    	        			}    	        			
    	        		}
    	        		else if(ACTION_DOWNLOAD_SERVICE_FINISHED.equals(intent.getAction())) {

    	        			// Closes the progress dialog before the file is opened or the error is
    	        			// shown.
    	        			DialogProgress.hideProgress(ReceivedSharesFragment.this.getFragmentManager());
    	        			
    	        			String absPath = intent.getStringExtra("EXTRA_DOWNLOADED_DESTIONATION");
    	            		File destinationFile = null;
    	            		if (!Strings.isNullOrEmpty(absPath)) {
    	                		destinationFile = new File(absPath);	
    	            		}
    	            		
    	    	        	// The file is opened only if the path is non-empty and the file
    	    	        	// exists. Otherwise a positive resource id in the error extra is shown
    	    	        	// as a toast, and the default of 0 shows nothing.
    	    	        	if (destinationFile != null && destinationFile.exists()) {
    	    		        	DownloadUtils.openFile(getActivity(), destinationFile);   		        			
    	    	        	}
    	    	        	else {
    	    	        		int errMsg = intent.getIntExtra("EXTRA_DOWNLOAD_ERR_MSG", 0);
    	    	        		if (errMsg > 0) {
    	    	        			Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
    	    	        		}
    	    	        	}
    	        		}
    	        	}
    	        }  
	    };	    
	    // register the receiver    
	    mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
	    // Registration goes through LocalBroadcastManager, so only broadcasts sent in this app's
	    // process reach the receiver.
	    mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, broadcastFilter);	    
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The row object is the adapter's cursor, already moved to the clicked position.
		Cursor c = (Cursor) l.getItemAtPosition(position);
		
		mCurrentAbsPath = c.getString(c.getColumnIndexOrThrow("absolutePath") );
		String parentPath =  c.getString(c.getColumnIndexOrThrow("parentPath") );
		String name = c.getString(c.getColumnIndexOrThrow("name") );		
		String shareId = c.getString(c.getColumnIndexOrThrow("shareId") );
		
		// Only rows listed directly under the root are storage roots, so only they set the root
		// name. Deeper clicks keep the name of the share they are in.
		if (!Strings.isNullOrEmpty(parentPath) && parentPath.equalsIgnoreCase("/rcvd_shares")) {
            mShareStorageRootName  = name;
		}
		// A row without a share id keeps the share that is already selected.
		if (!Strings.isNullOrEmpty(shareId)) {
            mShareId  = shareId;
		}
		IsLog.v(TAG, "Click on share: " + shareId + " - "  + mCurrentAbsPath);
		
		int isDirInt = c.getInt(c.getColumnIndexOrThrow("isDirectory") );
		boolean isDir = HelperUtils.intToBoolean(isDirInt);
		
		if (isDir) {
			// navigateToDir shows the local rows at once. refreshDir then asks the service to
			// fetch the folder, and its broadcast ends the progress view.
			navigateToDir(mCurrentAbsPath);
			refreshDir();
		}
		else {
			Intent fileDetailsIntent = new  Intent(getActivity(), FileDetailsActivity.class);
			fileDetailsIntent.putExtra("EXTRAS_FILE_PATH", mCurrentAbsPath);
			// The file screen gets the full path plus the share id so it can find the file within
			// its share.
			fileDetailsIntent.putExtra("EXTRAS_SHARE_ROOT_ID", mShareId);			
			getActivity().startActivity(fileDetailsIntent);
		}
	}


	/**
	 * This sends the navigator's current path, so a refresh from the menu lists the folder on
	 * screen.
	 */
	private void refreshDir() {
		
		Intent intent = new Intent(getActivity(), RefreshRcvdSharesService.class);
		intent.putExtra("EXTRA_SHARE_ID", mShareId);
        intent.putExtra("EXTRA_SHARE_ABS_PATH", mPathNavigator.getCurrentPath());
        intent.putExtra("EXTRA_SHARE_STORAGE_ROOT_NAME", mShareStorageRootName);	
		getActivity().startService(intent); 
		// The list is replaced by the progress child until the refresh broadcast arrives or the
		// loader returns at least one row.
		showProgress();
	}
	
	/**
	 * The value of msg.what that mHandler matches to run the create-folder branch.
	 */
	public static final int MESSAGE_CREATE_DIRECTORY_OK = 1;
	private Handler mHandler = new Handler() {
	    	@Override
	    	public void handleMessage(Message msg) {
	    		switch (msg.what) {
	    		case MESSAGE_CREATE_DIRECTORY_OK:
	    			
	    			// obj holds the entered folder name. An empty or null name does nothing.
	    			String newName = (String) msg.obj;
    				if (!TextUtils.isEmpty(newName)) {
            			
    		            showActionBarProgress();
    		            
            			// BrowserUtils combines the new name, the current path and the storage
            			// root name into the path sent to the service. The current path and share
            			// id go along as well.
            			String path = BrowserUtils.getPathForNewShareDir(newName, mPathNavigator.getCurrentPath(), mShareStorageRootName);
            			Intent intent = new Intent(getActivity(), CreateDirectoryService.class);
        				intent.putExtra("EXTRA_NEW_FOLDER_SERVER_PATH", path);
        				intent.putExtra("EXTRA_CURRENT_DIRECTORY", mPathNavigator.getCurrentPath());
        				intent.putExtra("EXTRA_NEW_FOLDER_NAME", newName);
        				intent.putExtra("EXTRA_SHARE_DIR_ID", mShareId);
        				getActivity().startService(intent); 
        				
    				}
    				break;	    			
	    		}
	    	}

	};
	
	private void createDirectory() {
		// The message handed to the dialog already has MESSAGE_CREATE_DIRECTORY_OK as its what, so
		// it goes to the create-folder branch in mHandler when sent.
		DialogEditText.showDialog(this, null, mHandler.obtainMessage(MESSAGE_CREATE_DIRECTORY_OK), R.string.dialog_title_new_folder, 0, 0);
	}	
	
	private void navigateToDir(String absolutePath) {
		navigateToDir(absolutePath, true);
	}
	
	private void navigateToDir(String absolutePath, boolean withRefresh) {
		IsLog.v(TAG, "navigateToDir(" + absolutePath + ")");
		// The path is pushed before the loader restart because onCreateLoader reads the current
		// path from the stack.
		mPathNavigator.addPath(absolutePath);
		setNavigLabel();
		// restartLoader drops the old query and builds a new one for the pushed path and the
		// current mShareId.
		getLoaderManager().restartLoader(FILES_LOADER, null, this);
				
		refreshEmptyDesc();
		turnOnOffRootActionItems();
	}
		
	private boolean navigateBack() {
		boolean ret = true;
		// A false result means no path was popped. The method then returns false so the host
		// activity handles back itself.
		if (mPathNavigator.removeLastPath()) {
			// Back at the root, the share filter is cleared before the restart because
			// onCreateLoader reads mShareId.
			if (!mPathNavigator.canNavigateBack()) {
				mShareId = null;
			}
			getLoaderManager().restartLoader(FILES_LOADER, null, this);
			refreshEmptyDesc();
			
			setNavigLabel();
			turnOnOffRootActionItems();
		}
		else {
			ret = false;
		}
		return ret;
	}
	
	private void setNavigLabel() {
		String currPath = mPathNavigator.getCurrentPath();
		// Storage ids in the path are replaced before display.
		currPath     = GuiUtils.replaceBrowserStorageId(currPath);
		if (!Strings.isNullOrEmpty(currPath)){
			// Example: for "/a/b/c", lastSlashPos is 4, smallPath is "c" and longPath is "/a/b/".
			// For a path with no slash, lastSlashPos is -1, longPath is "" and smallPath is the
			// whole string.
			int lastSlashPos = currPath.lastIndexOf("/");
			String smallPath = currPath.substring(lastSlashPos + 1, currPath.length());
			String longPath = currPath.substring(0 , lastSlashPos + 1);
			
            // The formatted string is parsed with Html.fromHtml, so markup in the resource is
            // rendered.
            String lbl = getActivity().getResources().getString(R.string.lbl_navigation_path_desc, longPath, smallPath);
            mTxtNavigationDesc.setText( Html.fromHtml(lbl));
		}
	}	

	private void refreshEmptyDesc() {
		// A navigator with no folder pushed means the list of received shares itself. Any other
		// level is a folder.
		if (mPathNavigator.canNavigateBack()) {
			mTxtEmptyDesc.setText(R.string.msg_empty_folder);
		}
		else {
			mTxtEmptyDesc.setText(R.string.msg_empty_received_shares);
		}
	}
	
	public void navigateToDirPublic(String destinationPath) {
		// Earlier paths are cleared, so back from the destination goes nowhere. mShareId is left
		// as it was.
		mPathNavigator.clearNavigation();
		navigateToDir(destinationPath);
	}
	
	//-------------------------------------------
    // Loaders
	//-------------------------------------------
	
	private void showProgress() {
		if (mVfListAndProgress != null) {
			// Child 1 is the progress view and child 0 the list. The null check covers calls made
			// while no view exists.
			mVfListAndProgress.setDisplayedChild(1);
		}
	}

	private void hideProgress() {
		if (mVfListAndProgress != null) {
			mVfListAndProgress.setDisplayedChild(0);
		}
	}
    private void showActionBarProgress() {
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
    }
    private void hideActionBarProgress() {
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
    }
	
    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String currPath = mPathNavigator.getCurrentPath();

		Uri uri = null;
		String where = null;
		String[] selectionArgs = null;

	    // Without a share id, every non-deleted row under the current path is listed. With one,
	    // rows are also limited to that share. Both queries use the same URI, a null projection
	    // (all columns) and no sort order.
	    if (Strings.isNullOrEmpty(mShareId)) {
	    	uri = IsRcvdSharesContract.RcvdShares.CONTENT_URI;
			where = "parentPath = ? AND isSoftDelete = ?";
			// The soft-delete flag is stored as an integer, so false is converted with
			// booleanToInt and passed as a string argument.
			selectionArgs = new String[] { currPath, String.valueOf(HelperUtils.booleanToInt(false)) };  
	    	
	    }
	    else {
	    	uri = IsRcvdSharesContract.RcvdShares.CONTENT_URI;
			where = "parentPath = ? AND isSoftDelete = ?"
					+ " AND shareId = ?";
			selectionArgs = new String [] {currPath, String.valueOf(HelperUtils.booleanToInt(false)) ,  mShareId};  
	    }
	    
	    return new CursorLoader(getActivity(), 
	    		uri,
	    		null,
	    		where,	    		
	    		selectionArgs,	    		
	    		null
	    		);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// An empty result leaves the progress view showing. In that case only the refresh-finished
		// broadcast switches back to the list.
		if (data.getCount() > 0) {
			hideProgress();
		}
		
		mAdapter.swapCursor(data);
	}
	
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor keeps the adapter off a cursor the loader is about to close.
		mAdapter.swapCursor(null);
	}

	@Override
	public boolean onBackPressed() {
		IsLog.v(TAG, "@@@ onBackPressed()");
		// Returns true while a folder level remains to pop. At the root it returns false, leaving
		// back to the activity.
		return navigateBack();
	}	
}
