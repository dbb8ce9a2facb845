/*
 * Binds each row of a cursor of favorite entries into a row_is_file view, reading only the
 * absolutePath column and taking everything else it displays from
 * IsProviderUtils.getFileForAbsPath at bind time. newView inflates the row and stores a ViewHolder
 * in the view's tag, and bindView reads that tag back, so every bound view must come from newView.
 * When the lookup returns null, bindView calls deleteFileForAbsPath for that path and blanks the
 * row. Otherwise it shows the name, an icon picked from the file name, and a size-and-date
 * description.
 */
package com.dalrera.is.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrera.is.R;
import com.dalrera.is.httplib.entity.IsFile;
import com.dalrera.is.ui.fragment.IsProviderUtils;
import com.dalrera.is.utils.HelperUtils;

import java.text.DateFormat;

/**
 * Fav Adapter. No Settings Menus.
 * 
 */
public class FavoritesAdapter extends CursorAdapter {

    private final LayoutInflater mInflater;

    /**
     * Built once from the user's date settings and reused for every bind, so all rows show the
     * modification date in the same date-only style.
     */
    private DateFormat dateFormatter;

    public FavoritesAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mInflater = LayoutInflater.from(context);

        // mContext is the field filled in by the CursorAdapter constructor, so this line has to
        // stay after the super call.
        dateFormatter = android.text.format.DateFormat.getDateFormat(mContext);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflating with a null parent means the layout_* attributes on the row layout's root are
        // not applied against the list.
        View view = mInflater.inflate(R.layout.row_is_file, null);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is set in newView, so this cast relies on every view passed here having been
        // created by this adapter.
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        // get row indexes for our columns
        int mIndexPath = cursor.getColumnIndexOrThrow("absolutePath");
        
        // get values from Cursor for row/columns
        String path = cursor.getString(mIndexPath);
        // The lookup runs on every bind, so a row always shows what the provider currently holds
        // for the path rather than values stored in the favorites cursor.
        IsFile isFile = IsProviderUtils.getFileForAbsPath(context, path);
        // The lookup found nothing for this path, so the favorite entry is removed and this row's
        // views, which may be recycled from another file, are cleared.
        if (isFile == null) {
            // the favorite no longer exists: drop it
            IsProviderUtils.deleteFileForAbsPath(context, path);
            // All three are cleared because the view may be recycled and would otherwise keep the
            // previous row's text and icon.
            viewHolder.name.setText(null);
            viewHolder.icon.setImageDrawable(null);
            viewHolder.description.setText(null);
        }
        else {
            
            viewHolder.name.setText(isFile.getName());
            
            // File or FolderPath ------------------------------------------------------------

            // Icon
            viewHolder.icon.setImageResource(R.drawable.ic_file_dir_shared);

            // Any result of zero or less counts as no icon for this name and falls back to the
            // generic file icon, so the shared-folder icon set just above never stays on screen.
            int icoRes = HelperUtils.getIcoResourcesForFile(isFile.getName());
            if (icoRes > 0) {
                viewHolder.icon.setImageResource(icoRes);
            }
            else {
                viewHolder.icon.setImageResource(R.drawable.ic_file_generic);
            }

            // Description
            // always toggle visibility for public views
            viewHolder.details.setVisibility(View.VISIBLE);

            String sModif = dateFormatter.format(isFile.getDateModif());
            String sSize = HelperUtils.formatShortFileSize(mContext, isFile.getLength());
            // lbl_file_description receives the size as its first argument and the date as its
            // second, so the format string must consume them in that order.
            String desc = context.getResources().getString(R.string.lbl_file_description, sSize, sModif);
            viewHolder.description.setText(desc);

        }
    }

    /**
     * Caches the row's child views once per inflated view, so bindView does not call findViewById
     * on every bind. Any id missing from the layout leaves its field null.
     */
    public class ViewHolder {
        public TextView name;
        public ImageView icon;
        public TextView description;

        public TextView shareOwner;
        public TextView shareAccessRights;

        public View details;

        public View viewIco;

        public ViewHolder(View base) {
            name = (TextView) base.findViewById(R.id.row_is_file_name);
            icon = (ImageView) base.findViewById(R.id.row_is_file_ico);
            description = (TextView) base.findViewById(R.id.row_is_file_description);
            details = base.findViewById(R.id.row_is_file_layout_details);

            shareOwner = (TextView) base.findViewById(R.id.share_owner);
            shareAccessRights = (TextView) base.findViewById(R.id.share_access_rights);
        }
    }
}
