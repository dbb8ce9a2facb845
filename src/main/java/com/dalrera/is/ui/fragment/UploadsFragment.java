/*
 * Lists every upload row from the upload content provider, highest _id first, through a
 * CursorLoader feeding UplFilesCursorAdapter. Tapping a row acts on its state: a failed row opens
 * a retry-or-remove dialog, an uploaded row opens file details, and a waiting or uploading row
 * opens a cancel dialog. The dialog buttons carry Messages back to mHandler, which either deletes
 * the row and asks UploadService to stop that path, or resets the row to waiting and calls
 * HelperUtils.refreshUploads. The clear menu item deletes uploaded and failed rows, and the loader
 * then refreshes the list.
 */
package com.dalrera.is.ui.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dalrera.is.R;
import com.dalrera.is.provider.IsUplFileContract;
import com.dalrera.is.service.UploadService;
import com.dalrera.is.ui.FileDetailsActivity;
import com.dalrera.is.ui.adapter.UplFilesCursorAdapter;
import com.dalrera.is.utils.HelperUtils;
import com.dalrera.is.utils.IsLog;
import com.dalrera.is.utils.UiUtils;

public class UploadsFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	// Msgs Handler
    private static final int MSG_CANCEL_UPLOAD_YES = 10;
    /**
     * No case in the handler matches this, so choosing No only closes the cancel dialog.
     */
    private static final int MSG_CANCEL_UPLOAD_NO = 11;
    private static final int MSG_FAILED_UPLOAD_REMOVE = 12;
    private static final int MSG_FAILED_UPLOAD_RETRY = 13;

	// Cursor Loader id
	public static final int UPL_FILES_LOADER = 23;
	
	/** TAG */
    private static final String TAG = "UploadsFragment";
    
    /**
     * The app context
     */
    private Context mAppContext = null;
    
    /**
     * The cursor adapter that will hold the data
     */
    private UplFilesCursorAdapter mAdapter;
    
    /**
     * The widgets
     */
    private Button mBtnUploadFile;


    // Msg handler
    private Handler mHandler = new Handler() {
        // Every message that has a case carries the upload's server path in its data, set by the
        // dialog helpers below.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CANCEL_UPLOAD_YES:
                    String absPath = msg.getData().getString("absolutePath");
                    removeFileToUpload(absPath);
                    break;
                    
                // Removing a failed upload takes the same path as cancelling a running one,
                // including the stop request to the service.
                case MSG_FAILED_UPLOAD_REMOVE:
                    absPath = msg.getData().getString("absolutePath");
                    removeFileToUpload(absPath);
                    break;
                    
                // Retry only resets state to waiting. Every row with that server path is updated,
                // then the upload service is restarted to pick it up.
                case MSG_FAILED_UPLOAD_RETRY:
                	absPath = msg.getData().getString("absolutePath");
                	ContentValues cv = new ContentValues();
                	cv.put("state",
                		IsUplFileContract.UplFiles.STATE_WAITING_TO_UPLOAD);
                	String where = "absolutePath" + "=?";
                	String[] selectionArgs = new String[]{
                		absPath	
                	};

                	// Relies on mAppContext, which is set in onActivityCreated, before any row can
                	// be clicked.
                	mAppContext.getContentResolver()
                		.update(IsUplFileContract.UplFiles.CONTENT_URI, cv, where, selectionArgs);
                	
                	// Restart upload service
                	HelperUtils.refreshUploads(mAppContext);
                	
                	break;
                    
            }
        }
    };
	
	/**
	 * Without this, onCreateOptionsMenu is never called and the clear item never appears.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set that we'll add some actions to the action bar
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.fragment_uploads, container, false);
		setupLayout(root);
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Construct adapter
        mAdapter = new UplFilesCursorAdapter(getActivity(), null, 0);
        // The adapter starts with no cursor and gets one in onLoadFinished.
        setListAdapter(mAdapter);

        // Init loader
        getLoaderManager().initLoader(UPL_FILES_LOADER, null, this);
        
    	// The handler and removeFileToUpload use this application context rather than the
    	// activity.
    	mAppContext = this.getActivity().getApplicationContext();
	}
	
	private void setupLayout(View root) {
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_uploads, menu);
        // Besides inflating this fragment's menu, the same menu is handed to the activity's own
        // onCreateOptionsMenu.
        getSherlockActivity().onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()) {
	        case R.id.menu_fragment_uploads_clear:
	        	
	        	// Delete uploaded and failed files
	        	String where = "state" + "=? OR " +
	        		"state" + "=?";

	        	String[] selectionArgs = new String[] {
	        		String.valueOf(IsUplFileContract.UplFiles.STATE_UPLOADED),
	        		String.valueOf(IsUplFileContract.UplFiles.STATE_FAILED_TO_UPLOAD)	
	        	};
	        	
	        	getActivity().getContentResolver().delete(IsUplFileContract.UplFiles.CONTENT_URI, 
	        		where, selectionArgs);
	        	break;
	    }
	    // Every item, including clear, still goes to the superclass, and its return value is
	    // passed on.
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
        
        // Extract data
        Cursor c = (Cursor)l.getItemAtPosition(position);
        String absPath = c.getString(c.getColumnIndexOrThrow("absolutePath"));
        int state = c.getInt(c.getColumnIndexOrThrow("state"));
        
        IsLog.v(TAG, "Click on file: " + absPath);
        
        // Any other state value falls through the switch and the click does nothing.
        switch(state) {
        	case IsUplFileContract.UplFiles.STATE_FAILED_TO_UPLOAD:
        		showRemoveRetryUploadDialog(absPath);
        		break;
        	case IsUplFileContract.UplFiles.STATE_UPLOADED:
        		Intent i = new Intent(getActivity(), FileDetailsActivity.class);
        		i.putExtra("EXTRAS_FILE_PATH",  absPath);
        		getActivity().startActivity(i);
        		break;
        	case IsUplFileContract.UplFiles.STATE_WAITING_TO_UPLOAD:
        	case IsUplFileContract.UplFiles.STATE_UPLOADING:
	        	showCancelUploadDialog(absPath);
	        	break;
        }
	}
	
	//----------------------------------------------------------------------------------------------
    // Database loader
    //----------------------------------------------------------------------------------------------
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	
    	// All Uploads
        String where = null;
        // A null selection and projection load every row with every column.
        String[] selectionArgs = null;
        
        Uri baseUri = IsUplFileContract.UplFiles.CONTENT_URI;
        // Sorted by _id descending, so the highest ids appear at the top.
        return new CursorLoader(getActivity(), baseUri, null, where, selectionArgs,
            "_id" + " DESC");
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader owns the cursor; swapCursor hands back the old one without closing it.
        mAdapter.swapCursor(cursor);
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null); // remove reference
    }
    
    //----------------------------------------------------------------------
    // GUI helpers
    //----------------------------------------------------------------------
    
    private void showCancelUploadDialog(String absPath) {
        Resources res = getResources();
        // The tag names the dialog in the fragment manager. Yes sends the cancel message with the
        // path; No sends a message no case handles.
        UiUtils.YesNoDialogFragment.showDialog(
            getFragmentManager(),
            "cancel_upload_dialog",
            res.getString(R.string.dialog_cancel_upload_title),
            res.getString(R.string.dialog_cancel_upload_msg),
            res.getString(R.string.btn_yes),
            res.getString(R.string.btn_no),
            pathMessage(MSG_CANCEL_UPLOAD_YES, absPath),
            mHandler.obtainMessage(MSG_CANCEL_UPLOAD_NO));
    }

    private void showRemoveRetryUploadDialog(String absPath) {
        Resources res = getResources();
        // Retry is the positive button and Remove the negative one, each carrying the same server
        // path.
        UiUtils.YesNoDialogFragment.showDialog(
            getFragmentManager(),
            "remove_retry_upload_dialog",
            res.getString(R.string.dialog_remove_retry_upload_title),
            res.getString(R.string.dialog_remove_retry_upload_msg),
            res.getString(R.string.btn_retry),
            res.getString(R.string.btn_remove_file),
            pathMessage(MSG_FAILED_UPLOAD_RETRY, absPath),
            pathMessage(MSG_FAILED_UPLOAD_REMOVE, absPath));

    }

    /**
     * The path goes in the message's data, not in obj: the dialog keeps the message in its saved
     * state, which can only hold a Parcelable obj.
     */
    private Message pathMessage(int what, String absPath) {
        Message msg = mHandler.obtainMessage(what);
        msg.getData().putString("absolutePath", absPath);
        return msg;
    }
    
    /**
     * Deletes every row whose server path matches, then sends UploadService a stop request for
     * that path. The stop is sent even when no upload is running.
     */
    private void removeFileToUpload(String absPath) {
        
        // Select the upload entry by its server path
        String where = "absolutePath" + "=?";
        String[] selectionArgs = new String[] {
            absPath
        };
        
        // Let's delete then
        mAppContext.getContentResolver()
            .delete(IsUplFileContract.UplFiles.CONTENT_URI, where, selectionArgs);

        // Tell the upload service to stop a running upload of this path
        Intent i = new Intent(mAppContext, UploadService.class);
        i.putExtra("EXTRA_STOP_UPLOAD_FOR_PATH", absPath);
        mAppContext.startService(i);
    }
	
}
