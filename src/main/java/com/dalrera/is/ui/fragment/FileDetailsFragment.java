/*
 * Shows the details of one file (name, icon, modification date and time, size, favorite flag) and
 * offers delete, rename, save-to-directory, open-with and favorite actions. The file path comes
 * from saved state or, failing that, from the hosting activity's intent. The file is looked up by
 * that path and the views are filled from it. Delete and rename pass through dialogs that post
 * messages to a Handler, which hands the work to a retained task fragment; its rename callback
 * reloads the file under the new path. Downloads start through DownloadUtils, and a local
 * broadcast receiver, live between onResume and onPause, hides the progress dialog and either
 * opens the downloaded file or shows an error.
 */
package com.dalrera.is.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.dalrera.is.R;
import com.dalrera.is.httplib.entity.IsFile;
import com.dalrera.is.provider.FavoritesFileContract;
import com.dalrera.is.service.DownloadService;
import com.dalrera.is.ui.SelectDirActivity;
import com.dalrera.is.utils.BrowserUtils;
import com.dalrera.is.utils.DownloadUtils;
import com.dalrera.is.utils.HelperUtils;
import com.dalrera.is.utils.IsLog;

import java.io.File;
import java.text.DateFormat;

/**
 * Implements RenameResultListener so the task fragment can report the new path after a rename, and
 * ProgressCancelListener so cancelling the progress dialog asks DownloadService to stop.
 */
public class FileDetailsFragment extends Fragment implements FileDetailsTaskFragment.RenameResultListener,
		DialogProgress.ProgressCancelListener {

	private static final String TAG = "FileDetailsFragment";

	/**
	 * These keys are used for both intent extras and saved state, but only the file path is
	 * written to saved state.
	 */
	public static final String EXTRAS_FILE_PATH = "EXTRAS_FILE_PATH";
	public static final String EXTRAS_SHARE_ROOT_ID = "EXTRAS_SHARE_ROOT_ID";

	/**
	 * Message codes for mHandler; each dialog gets a message with one of these codes already bound
	 * to the handler.
	 */
	public static final int MESSAGE_DELETE_FILE_OK = 0;
	public static final int MESSAGE_RENAME_FILE_OK = 1;

	private String mFilePath;
	private String mShareRootId;
	private IsFile mFile;

	private boolean mFlagStartDownloading = false;
	private String mStartDownloadingToDir = null;

	private TextView mTxtFileName;
	private TextView mTxtFileSize;
	private TextView mTxtFileModif;
	private Button mBtnDelete;
	private Button mBtnSaveLocally;
	private Button mBtnRename;
	private Button mBtnOpenWith;
	private CheckBox mChbxFavorite;
	private ImageView mImgIco;

	private BroadcastReceiver mBroadcastReceiver;
	private LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * Found again by detailsFragmentTag after a configuration change, so a rename or delete in
	 * progress is not lost.
	 */
	private FileDetailsTaskFragment mDetailsdTaskFragment;
	private String detailsFragmentTag = "FileDetailsTaskFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_file_details, container, false);
		setupLayout(root);

		return root;
	}

	/**
	 * Binds the views and wires each button; every action reads mFile, so it relies on
	 * onActivityCreated having loaded the file.
	 */
	private void setupLayout(View root) {
		mTxtFileName = (TextView) root.findViewById(R.id.fragment_file_details_file_name);
		mTxtFileSize = (TextView) root.findViewById(R.id.fragment_file_details_file_size);
		mTxtFileModif = (TextView) root.findViewById(R.id.fragment_file_details_file_modified);
		mImgIco = (ImageView) root.findViewById(R.id.fragment_file_details_ico);
		mBtnDelete = (Button) root.findViewById(R.id.fragment_file_details_btn_delete);
		mBtnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteFile();
			}
		});

		mBtnSaveLocally = (Button) root.findViewById(R.id.fragment_file_details_btn_save_locally);
		mBtnSaveLocally.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picked directory comes back in onActivityResult under CODE_REQUEST_DIR.
				Intent i = new Intent(getActivity(), SelectDirActivity.class);
				i.putExtra("com.dalrera.eb.ui.fragment.EXTRA_SELECTION_TYPE", 1);
				startActivityForResult(i, SelectDirFragment.CODE_REQUEST_DIR);
			}
		});

		mBtnRename = (Button) root.findViewById(R.id.fragment_file_details_btn_rename);
		mBtnRename.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				renameFile();
			}
		});

		mBtnOpenWith = (Button) root.findViewById(R.id.fragment_file_details_btn_open_with);
		mBtnOpenWith.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes a null target directory, unlike the save-locally path, which passes the
				// directory the user picked.
				DownloadUtils.startDownload(FileDetailsFragment.this, mFile.getAbsolutePath(), mFile.getMd5(),
						mFile.getName(), mFile.getParentPath(), null);
			}
		});

		mChbxFavorite = (CheckBox) root.findViewById(R.id.fragment_file_details_chbx_favorite);
		mChbxFavorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				// isChecked() already holds the new state after the click: true inserts a favorite
				// row, false deletes it.
				boolean turnOn = checkBox.isChecked();

				ToggleFavoriteTask task = new ToggleFavoriteTask(turnOn, mFile.getAbsolutePath(),
						getActivity().getContentResolver());
				task.execute();
			}
		});
	}

	private void fillLayout() {
		mTxtFileName.setText(mFile.getName());

		// Non-positive values mean no matching icon, so the layout's default image stays.
		int icoRes = HelperUtils.getIcoResourcesForFile(mFile.getName());
		if (icoRes > 0) {
			mImgIco.setImageResource(icoRes);
		}

		// Both formatters follow the device's locale and 12/24-hour setting; the date and time are
		// joined with one space.
		DateFormat dateFormatter = android.text.format.DateFormat.getLongDateFormat(getActivity());
		DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(getActivity());
		String sModifDate = dateFormatter.format(mFile.getDateModif());
		String sModifTime = timeFormatter.format(mFile.getDateModif());
		// Produces a short readable size with a unit from the raw byte count.
		String sSize = Formatter.formatFileSize(getActivity(), mFile.getLength());
		mTxtFileModif.setText(sModifDate + " " + sModifTime);
		mTxtFileSize.setText(sSize);
		
		
		// The file counts as a favorite when at least one provider row has the same absolutePath,
		// matched against mFilePath.
		ContentResolver cr = getActivity().getContentResolver();
		String selection = "absolutePath=?";
		String[] selectionArgs = new String[] { mFilePath };
		Cursor c = cr.query(FavoritesFileContract.Favorites.CONTENT_URI, null, selection, selectionArgs, null);
		if(c != null && c.getCount() > 0 ) {
			mChbxFavorite.setChecked(true);
		} else {
			mChbxFavorite.setChecked(false);
		}
		// The cursor is closed whether or not it had rows; a null cursor just leaves the box
		// unchecked.
		if(c != null) {
			c.close();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		IsLog.v(TAG, "@@@ onActivityCreated()");

		super.onActivityCreated(savedInstanceState);

		// Saved state wins over the intent, so a restored or renamed path survives rotation; the
		// share root id is read only when the path comes from the intent.
		if (savedInstanceState != null) {
			mFilePath = savedInstanceState.getString(EXTRAS_FILE_PATH);
		}
		
		if (TextUtils.isEmpty(mFilePath)) {
			Intent intent = getActivity().getIntent();
			if (intent != null) {
				mFilePath = intent.getStringExtra(EXTRAS_FILE_PATH);
				mShareRootId = intent.getStringExtra(EXTRAS_SHARE_ROOT_ID);
			}
		}
		
		// finish() only asks the activity to close; this method goes on to the lookup below either
		// way.
		if (TextUtils.isEmpty(mFilePath)) {
			IsLog.d(TAG, "Can not get file path from bundle extra -> finish details activity");
			getActivity().finish();
		} else {
			IsLog.v(TAG, "Getting file for path: " + mFilePath);
		}

		getFileAndRefreshLayout(mFilePath);
		
		
		
		// A new task fragment gets this fragment as its target with request code 1, which is how
		// it reaches onRename later.
		FragmentManager fm = getFragmentManager();
		mDetailsdTaskFragment = (FileDetailsTaskFragment) fm.findFragmentByTag(detailsFragmentTag);

		// If the Fragment is non-null, then it is currently being
		// retained across a configuration change.
		if (mDetailsdTaskFragment == null) {
			mDetailsdTaskFragment = new FileDetailsTaskFragment(); 
			mDetailsdTaskFragment.setTargetFragment(this, 1);
			fm.beginTransaction().add(mDetailsdTaskFragment, detailsFragmentTag).commit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		IsLog.v(TAG, "@@@ onCreate()");

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		IsLog.v(TAG, "@@@ onResume()");

		// register receivers
		IntentFilter broadcastFilter = new IntentFilter("ACTION_CREATE_DIRECTORY_SERVICE_FINISHED");
		broadcastFilter.addAction("ACTION_DOWNLOAD_SERVICE_FINISHED");

		mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent != null && "ACTION_DOWNLOAD_SERVICE_FINISHED".equals(intent.getAction())) {
					// The progress dialog is hidden first, so it closes whether the download
					// worked or not.
					DialogProgress.hideProgress(getFragmentManager());

					String absPath = intent.getStringExtra("EXTRA_DOWNLOADED_DESTIONATION");
					File downloadedFile = null;
					if (!Strings.isNullOrEmpty(absPath)) {
						downloadedFile = new File(absPath);
					}
					// A missing or empty destination path, or a file that does not exist, is
					// treated as failure; the error is shown only when the extra holds a positive
					// string resource id.
					if (downloadedFile == null || !downloadedFile.exists()) {
						int errMsg = intent.getIntExtra("EXTRA_DOWNLOAD_ERR_MSG", 0);
						if (errMsg > 0) {
							Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
						}
					} else {
						DownloadUtils.openFile(getActivity(), downloadedFile);
					}
				}
			}
		};

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, broadcastFilter);

		super.onResume();
	}

	@Override
	public void onPause() {
		// Unregistering here pairs with registration in onResume, so no broadcast reaches a paused
		// fragment.
		super.onPause();
		// unregister receiver
		if (mBroadcastReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		IsLog.v(TAG, "@@@ onSaveInstanceState()");
		// Only the path is saved; mFile is fetched again from the provider after recreation.
		outState.putString(EXTRAS_FILE_PATH, mFilePath);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers and other request codes are ignored; a null result intent also starts
		// nothing.
		if (requestCode == SelectDirFragment.CODE_REQUEST_DIR && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				String dir = data.getStringExtra(SelectDirFragment.EXTRA_DIR);
				DownloadUtils.startDownload(this, mFile.getAbsolutePath(), mFile.getMd5(), mFile.getName(),
						mFile.getParentPath(), dir);
				mFlagStartDownloading = true;
				mStartDownloadingToDir = dir;
			}
		}
	}

	/**
	 * Loads the file record from the provider; when none exists the user sees an error and the
	 * activity closes instead of showing empty fields.
	 */
	private void getFileAndRefreshLayout(String filePath) {

		mFile = IsProviderUtils.getFileForAbsPath(getActivity(), filePath);

		if (mFile == null) {
			IsLog.d(TAG, "Can not get file for path: " + filePath);
			Toast.makeText(getActivity(), R.string.msg_error_displaying_file_description, Toast.LENGTH_LONG).show();
			getActivity().finish();
		} else {
			IsLog.v(TAG, "Updating details activity for file: " + mFile);
			fillLayout();
		}
	}

	private void deleteFile() {
		// The deletion itself runs in handleMessage once the dialog sends this message.
		DialogDeleteFile.showDialog(this, mHandler.obtainMessage(MESSAGE_DELETE_FILE_OK));
	}

	private void renameFile() {
		// The current name is prefilled; the entered name comes back in the message's obj.
		DialogEditText.showDialog(this, mFile.getName(), mHandler.obtainMessage(MESSAGE_RENAME_FILE_OK),
				R.string.dialog_rename_file_title, R.string.btn_rename, android.R.string.cancel);
	}

	/**
	 * Runs on the thread that created the fragment, so the task fragment is always called from
	 * there.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MESSAGE_DELETE_FILE_OK:
				mDetailsdTaskFragment.deleteFile(mFile);
				break;

			case MESSAGE_RENAME_FILE_OK:
				String newName = (String) msg.obj;
				// Empty names and unchanged names are skipped: with the file named "a.txt",
				// entering "a.txt" starts no rename.
				if (!TextUtils.isEmpty(newName) && !newName.equals(mFile.getName())) {
					mDetailsdTaskFragment.renameFile(mFile, newName);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCancel() {
		// Cancels by sending the service a start intent with the cancel flag set.
		Intent i = new Intent(getActivity(), DownloadService.class);
		getActivity().startService(i.putExtra(DownloadService.EXTRA_CANCEL_DOWNLOAD, true));
	}

	@Override
	public void onRename(String newAbsolutePath) {

		// An empty path leaves the current file and view as they are; otherwise the record is
		// fetched again under the new path and the views are refilled.
		if(!TextUtils.isEmpty(newAbsolutePath)) {
			mFilePath = newAbsolutePath;
			getFileAndRefreshLayout(mFilePath);
		}
		
	}

	
	
	/**
	 * Writes the favorite flag through the content provider off the UI thread; the checkbox has
	 * already changed, and nothing is reported back to the fragment.
	 */
	private class ToggleFavoriteTask extends AsyncTask<Void, Void, Void> {

		private boolean turnOn = true;
		private String absolutePath = null;
		ContentResolver contentResolver;
		
		public ToggleFavoriteTask(boolean turnOn, String absolutePath, ContentResolver cr) {
			this.turnOn = turnOn;
			this.absolutePath = absolutePath;
			this.contentResolver = cr;
		}

		@Override
		protected Void doInBackground(Void... params) {

			BrowserUtils.AbsPathType type = BrowserUtils.getAbsPathType(absolutePath);
			// Paths whose type BrowserUtils cannot classify are only logged, so no row is added or
			// removed.
			if (type == null) {
				IsLog.d(TAG, "Can not insert favorite flag for unknown type of abs path: " + absolutePath);
			} else {
				if (turnOn) {

					ContentValues cv = new ContentValues();
					cv.put("absolutePath", absolutePath);
					contentResolver.insert(FavoritesFileContract.Favorites.CONTENT_URI, cv);

				} else {

					// Deletes every row with this path, so duplicate favorite rows all go at once.
					String where = "absolutePath=?";
					String[] selectionArgs = new String[] { absolutePath };
					contentResolver.delete(FavoritesFileContract.Favorites.CONTENT_URI, where, selectionArgs);

				}
			}

			return null;
		}
	}

}
