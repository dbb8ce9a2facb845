/*
 * Binds rows of an upload-file cursor to list rows. newView inflates a row and stores a ViewHolder
 * of its child views as the view's tag. bindView reuses that holder to set the file icon, a
 * size-and-upload-date description, a state-dependent details panel and the name. The details
 * panel is a ViewAnimator whose child index is picked from the row's state column, and the
 * progress bar is updated only while uploading.
 */
package com.dalrera.is.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dalrera.is.R;
import com.dalrera.is.provider.IsUplFileContract;
import com.dalrera.is.utils.HelperUtils;

import java.text.DateFormat;

public class UplFilesCursorAdapter extends CursorAdapter {
	/**
	 * Created once from the adapter's context and reused for every row inflated in newView.
	 */
	private final  LayoutInflater mInflater;
	/**
	 * Shared column indices, reassigned on every bindView call from the cursor being bound rather
	 * than cached once.
	 */
	private int mIndexName, mIndexLength, mIndexUploaded, mIndexAbsolutePath, mIndexState, mIndexProgress;
	/**
	 * Date format taken from the device's user settings, so the upload date follows the locale's
	 * short date style.
	 */
	private DateFormat dateFormatter;
	
	public UplFilesCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		
		mInflater = LayoutInflater.from(context);
		
		dateFormatter = android.text.format.DateFormat.getDateFormat(mContext);
	}
	
	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		// Each new row gets its own ViewHolder as a tag, so bindView can reach the child views
		// without calling findViewById again for recycled rows.
		View view = mInflater.inflate(R.layout.row_is_upl_file, null);
		ViewHolder holder = new ViewHolder(view);
		view.setTag(holder);
		return view;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor c) {
		ViewHolder viewHolder = (ViewHolder)view.getTag();
		
		// getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks any of these
		// six columns, so the query projection must include all of them.
		mIndexName = c.getColumnIndexOrThrow("name");
		mIndexLength = c.getColumnIndexOrThrow("length");
		mIndexUploaded = c.getColumnIndexOrThrow("dateServerUploaded");
		mIndexAbsolutePath = c.getColumnIndexOrThrow("absolutePath");
		mIndexState = c.getColumnIndexOrThrow("state");
		mIndexProgress = c.getColumnIndexOrThrow("progress");
		
		String name = c.getString(mIndexName);
		
		//-- set icon and description
		int icoRes = HelperUtils.getIcoResourcesForFile(name);
		// A result of zero or less means no specific icon, so the generic file icon is used.
		if (icoRes > 0)
			viewHolder.icon.setImageResource(icoRes);
		else
			viewHolder.icon.setImageResource(R.drawable.ic_file_generic);
		long uploaded = c.getLong(mIndexUploaded);
		long size = c.getLong(mIndexLength);
		int state = c.getInt(mIndexState);
		int progress = c.getInt(mIndexProgress);
		
		// Formatting a long through java.text.DateFormat treats it as milliseconds since the
		// epoch, so the dateServerUploaded column must hold millisecond timestamps.
		String sUpl = dateFormatter.format(uploaded);
		String sSize = HelperUtils.formatShortFileSize(mContext, size);
		String desc = context.getResources().getString(R.string.lbl_file_description,  sSize, sUpl);
		viewHolder.description.setText(desc);
		
		String absPath = c.getString(mIndexAbsolutePath);
		
		//-- set details
		switch (state) {
		// Child index per state: waiting is 0, uploading 1, uploaded 2, failed 3; a state matching
		// no case leaves whatever child the recycled row last showed.
		case IsUplFileContract.UplFiles.STATE_WAITING_TO_UPLOAD:
			viewHolder.detailsViewAnimator.setDisplayedChild(0);
			break;
		case IsUplFileContract.UplFiles.STATE_FAILED_TO_UPLOAD:
			viewHolder.detailsViewAnimator.setDisplayedChild(3);
			break;
		case IsUplFileContract.UplFiles.STATE_UPLOADED:
			viewHolder.detailsViewAnimator.setDisplayedChild(2);
			break;
		case IsUplFileContract.UplFiles.STATE_UPLOADING:
			viewHolder.detailsViewAnimator.setDisplayedChild(1);
			// Progress is set only in the uploading case, since the bar is shown only on child 1.
			viewHolder.progressBar.setProgress(progress);
			break;
		}
		
		//-- set name
		viewHolder.name.setText(name);
		
	}
	
	/**
	 * Holds the row's child views, looked up once in the constructor and reused whenever the row
	 * is rebound.
	 */
	public class ViewHolder {
		public TextView name, description;
		public ImageView icon;
		public ViewAnimator detailsViewAnimator;
		public ProgressBar progressBar;
		
		public ViewHolder(View base) {
			name = (TextView) base.findViewById(R.id.row_is_upl_file_name);
			icon = (ImageView) base.findViewById(R.id.row_is_upl_file_ico);
			description = (TextView) base.findViewById(R.id.row_is_file_description);
			detailsViewAnimator = (ViewAnimator) base.findViewById(R.id.row_is_upl_file_details_view_animator);
			progressBar = (ProgressBar) base.findViewById(R.id.row_is_upl_file_progress_bar);
		}
	}

}
