/*
 * Lets the user browse directories under external storage and return one as an activity result. An
 * IsPathNavigator holds the visited paths. onCreate starts it at the storage root or restores it
 * from saved state. A list click adds a directory, Back removes the last one, and each change
 * rebuilds a DirsAdapter for the current path. Save returns the current path under EXTRA_DIR with
 * RESULT_OK, and Cancel returns RESULT_CANCELED; both finish the host activity.
 */
package com.dalrera.is.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.dalrera.eb.utils.BackPressedUtils;
import com.dalrera.is.R;
import com.dalrera.is.ui.adapter.DirsAdapter;
import com.dalrera.is.utils.IsPathNavigator;

import java.io.File;

public class SelectDirFragment extends ListFragment implements BackPressedUtils.BackPressedListener {
	/**
	 * Intent extra key under which the Save button returns the current path.
	 */
	public static final String EXTRA_DIR = "EXTRA_DIR";
	public static final int CODE_REQUEST_DIR = 10;
	/**
	 * Bundle key for the parcelled navigator.
	 */
	private static final String RETAIN_RETAIN_PATH_NAVIGATOR = "RETAIN_RETAIN_PATH_NAVIGATORPATH";
	private Button mBtnCancel;
	private Button mBtnSave;
	
	private IsPathNavigator mPathNavigator;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_select_dir, container, false);
		setupLayout(root);
		return root;
	}
	
	private void setupLayout(View root){
		mBtnCancel = (Button) root.findViewById(R.id.fragment_select_dir_btn_cancel);
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//close activity
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
			}
		});
		
		mBtnSave = (Button) root.findViewById(R.id.fragment_select_dir_btn_save);
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra(EXTRA_DIR, mPathNavigator.getCurrentPath());
				
				//close activity
				getActivity().setResult(Activity.RESULT_OK, i);
				getActivity().finish();
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The storage root is the default start. It stays in use when there is no saved state or
		// the saved navigator is empty.
		File root = Environment.getExternalStorageDirectory();
		mPathNavigator = new IsPathNavigator(root.getAbsolutePath());
		
		if (savedInstanceState != null) {
			IsPathNavigator navigator = savedInstanceState.getParcelable(RETAIN_RETAIN_PATH_NAVIGATOR);
			if(navigator != null && !navigator.isEmpty()) {
				mPathNavigator = navigator;
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// An empty navigator is not saved, so a later restore falls back to the storage root.
		if(mPathNavigator != null && !mPathNavigator.isEmpty()) {
			outState.putParcelable(RETAIN_RETAIN_PATH_NAVIGATOR, mPathNavigator);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first listing is built once the host activity exists, because DirsAdapter is given
		// getActivity().
		navigateToCurrentDir();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		FragmentActivity a = getActivity();
		// The listener is registered on resume and cleared on pause, so the activity routes Back
		// here only while this fragment is in front. Hosts that are not BackPressable keep their
		// own Back handling.
		if (a instanceof BackPressedUtils.BackPressable) {
			((BackPressedUtils.BackPressable) a).setBackPressedListener(this);
		}
		
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		FragmentActivity a = getActivity();
		if (a instanceof BackPressedUtils.BackPressable) {
			((BackPressedUtils.BackPressable) a).setBackPressedListener(null);
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		DirsAdapter.DirsRowModel model = getModel(position);
		File f = model.getFile();
		// Only an existing directory is opened. Rows with a null file, a missing path or a plain
		// file are ignored.
		if(f != null && f.exists() && f.isDirectory()) {
			navigateToFile(f);
		}
	}
	
	private DirsAdapter.DirsRowModel getModel(int position) {
		return ((DirsAdapter.DirsRowModel) getListAdapter().getItem(position));
	}
	
	private void navigateToFile(File f) {
		// The path is added before listing, so getCurrentPath, and with it Save, reflects the
		// directory now shown.
		mPathNavigator.addPath(f.getAbsolutePath());
		initAdapterForFile(f);
	}
	
	private void navigateToCurrentDir() {
		File f = new File(mPathNavigator.getCurrentPath());
		initAdapterForFile(f);
	}
	
	private void initAdapterForFile(File f) {
		setListAdapter(new DirsAdapter(getActivity(), f));
	}
	
	@Override
	public boolean onBackPressed() {
		boolean result = false;
				
		//navigation through folders
		if(mPathNavigator.removeLastPath()) {
			File f = new File(mPathNavigator.getCurrentPath());
			setListAdapter(new DirsAdapter(getActivity(), f));
			result = true;
		}
		
		return result;
	}

}
