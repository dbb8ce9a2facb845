package com.dalrera.is.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrera.eb.utils.HelperUtils;
import com.dalrera.is.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the sub-directories of one directory, sorted by path. Files are left out, and there is no
 * row for the parent directory: going up is done with Back.
 */
public class DirsAdapter extends ArrayAdapter<DirsAdapter.DirsRowModel> {

	private final LayoutInflater mInflater;

	/**
	 * The directory is read once, here. A missing or unreadable directory gives an empty list.
	 */
	public DirsAdapter(Context context, File dir) {
		super(context, R.layout.row_dir, listDirs(dir));
		mInflater = LayoutInflater.from(context);
	}

	private static List<DirsRowModel> listDirs(File dir) {
		List<DirsRowModel> rows = new ArrayList<DirsRowModel>();
		for (File f : HelperUtils.listAndSortDirectory(dir)) {
			if (f.isDirectory()) {
				rows.add(new DirsRowModel(f));
			}
		}
		return rows;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.row_dir, parent, false);
			// Every row is a directory, so the icon is set once, when the row is made.
			((ImageView) view.findViewById(R.id.row_dir_ico)).setImageResource(R.drawable.ic_file_dir);
			view.setTag(new ViewHolder(view));
		}
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.name.setText(getItem(position).getFile().getName());
		return view;
	}

	public static class DirsRowModel {
		private final File file;

		DirsRowModel(File file) {
			this.file = file;
		}

		public File getFile() {
			return file;
		}
	}

	private static class ViewHolder {
		public TextView name;

		public ViewHolder(View base) {
			name = (TextView) base.findViewById(R.id.row_dir_name);
		}
	}
}
