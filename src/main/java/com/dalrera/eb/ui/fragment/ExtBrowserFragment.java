/*
 * Keeps the browsing position in a PathNavigator that gains one path per folder opened and loses
 * one on Back, plus a list of ticked absolute paths. Both go into the saved-instance Bundle and
 * come back in onCreate, so a rotation keeps the folder and the ticks. Each change of folder
 * builds a fresh FilesAdapter from HelperUtils.listAndSortDirectory of the current path, while a
 * tick only redraws the adapter already set. The fragment takes Back only between onResume and
 * onPause, when it registers itself with a BackPressable activity.
 */
package com.dalrera.eb.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrera.eb.utils.BackPressedUtils;
import com.dalrera.eb.utils.HelperUtils;
import com.dalrera.eb.utils.PathNavigator;
import com.dalrera.is.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Device file picker. It starts at the external storage root; a tap on a folder opens it, Back
 * goes up one folder, and with selection type files a tap on a file ticks or unticks it. Continue
 * returns the ticked files' paths in EXTRA_SELECTED_DIRS with RESULT_OK.
 */
public class ExtBrowserFragment extends ListFragment implements BackPressedUtils.BackPressedListener {

	public static final String EXTRA_SELECTION_TYPE = "com.dalrera.eb.ui.fragment.EXTRA_SELECTION_TYPE";
	public static final String EXTRA_SELECTED_DIRS = "com.dalrera.eb.ui.fragment.EXTRA_SELECTED_DIRS";
	/**
	 * Only this value turns on ticking; a missing extra reads as 0, and then a tap on a file does
	 * nothing.
	 */
	public static final int SELECTION_TYPE_FILES = 2;

	private PathNavigator mPathNavigator;
	/**
	 * Can hold paths from several folders, since changing folder never clears it.
	 */
	private ArrayList<String> mSelectedFiles;
	/**
	 * Not saved with the state; it is read again from the activity's intent in onActivityCreated
	 * each time the fragment is created.
	 */
	private boolean mSelectFiles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// The keys match those written in onSaveInstanceState, so the user comes back to the
			// same folder with the same ticks.
			mPathNavigator = savedInstanceState.getParcelable(PathNavigator.RETAIN_PATH_NAVIGATOR);
			mSelectedFiles = savedInstanceState.getStringArrayList(EXTRA_SELECTED_DIRS);
		} else {
			mPathNavigator = new PathNavigator();
			// A fresh navigator gets the external storage root as its first path, the folder shown
			// first.
			mPathNavigator.addPath(Environment.getExternalStorageDirectory().getAbsolutePath());
			mSelectedFiles = new ArrayList<String>();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(PathNavigator.RETAIN_PATH_NAVIGATOR, mPathNavigator);
		// The same EXTRA_SELECTED_DIRS key serves both the saved state and the result intent.
		outState.putStringArrayList(EXTRA_SELECTED_DIRS, mSelectedFiles);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_ext_browser, container, false);
		root.findViewById(R.id.btn_browser_continue).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				// The whole list goes back, ticks from folders not on screen included; an empty
				// list still returns RESULT_OK.
				i.putStringArrayListExtra(EXTRA_SELECTED_DIRS, mSelectedFiles);
				getActivity().setResult(Activity.RESULT_OK, i);
				getActivity().finish();
			}
		});
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set before the first list is built, so getView already knows whether to show check
		// boxes.
		mSelectFiles = getActivity().getIntent().getIntExtra(EXTRA_SELECTION_TYPE, 0) == SELECTION_TYPE_FILES;
		showCurrentDir();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed and cleared in onPause, so Back reaches this fragment just
		// while it is in front; with an activity that is not BackPressable it never registers.
		if (getActivity() instanceof BackPressedUtils.BackPressable) {
			((BackPressedUtils.BackPressable) getActivity()).setBackPressedListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getActivity() instanceof BackPressedUtils.BackPressable) {
			((BackPressedUtils.BackPressable) getActivity()).setBackPressedListener(null);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		File f = (File) getListAdapter().getItem(position);
		if (f.isDirectory()) {
			// A tap on a folder always opens it and never ticks it, even in file mode.
			mPathNavigator.addPath(f.getAbsolutePath());
			showCurrentDir();
		} else if (mSelectFiles) {
			// remove returns true when the path was ticked, so that tap unticks it; otherwise it
			// is added, so each path is in the list at most once. Example: three taps on a.txt
			// give [a.txt], then [], then [a.txt].
			if (!mSelectedFiles.remove(f.getAbsolutePath())) {
				mSelectedFiles.add(f.getAbsolutePath());
			}
			((FilesAdapter) getListAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Goes up one folder; returns false at the starting folder, which leaves Back to the activity.
	 */
	@Override
	public boolean onBackPressed() {
		boolean result = mPathNavigator.removeLastPath();
		if (result) {
			showCurrentDir();
		}
		return result;
	}

	private void showCurrentDir() {
		// The folder is read from disk on each call, so the rows match its content at that moment.
		setListAdapter(new FilesAdapter(HelperUtils.listAndSortDirectory(new File(mPathNavigator.getCurrentPath()))));
	}

	/**
	 * Rows of row_item_file: folders first, then files with their size and, when files are
	 * selectable, a check box.
	 */
	private class FilesAdapter extends ArrayAdapter<File> {

		public FilesAdapter(List<File> files) {
			super(getActivity(), R.layout.row_item_file, files);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.row_item_file, parent, false);
			}
			File f = getItem(position);
			// A non-positive id from getIcoResourcesForFile falls back to the generic file icon on
			// the next line.
			int ico = f.isDirectory() ? R.drawable.ic_file_dir : HelperUtils.getIcoResourcesForFile(f.getName());
			((ImageView) view.findViewById(R.id.row_item_file_ico)).setImageResource(ico > 0 ? ico : R.drawable.ic_file_generic);
			((TextView) view.findViewById(R.id.row_item_file_name)).setText(f.getName());
			((TextView) view.findViewById(R.id.row_item_file_description))
					.setText(f.isDirectory() ? "" : HelperUtils.formatShortFileSize(getContext(), f.length()));
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.row_item_file_checkbox);
			// The checked state is set even when the box is hidden, since a recycled row may still
			// carry another file's state.
			checkBox.setVisibility(mSelectFiles && f.isFile() ? View.VISIBLE : View.GONE);
			checkBox.setChecked(mSelectedFiles.contains(f.getAbsolutePath()));
			return view;
		}
	}
}
