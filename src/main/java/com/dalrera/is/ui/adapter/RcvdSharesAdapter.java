/*
 * Binds rows of received shares into row_rcvd_shares views and sorts each row into one of three
 * cases: share root (positive access value and non-empty owner), plain folder, or file. Root rows
 * show the owner and an access-rights label and expose a root menu. From that menu the user can
 * reject the share through RejectRcvdShareService after confirming, or open
 * RcvdShareOptionsActivity, with both actions keyed by shareId. File rows show size and date and
 * offer a download through DownloadUtils. Plain folders show neither details nor settings.
 * ViewHolder builds the popup menus and the button click listeners once per view, while bindView
 * re-attaches the menu item listeners with this row's values.
 */
package com.dalrera.is.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.dalrera.is.R;
import com.dalrera.is.provider.IsRcvdSharesContract;
import com.dalrera.is.service.RejectRcvdShareService;
import com.dalrera.is.ui.RcvdShareOptionsActivity;
import com.dalrera.is.utils.DownloadUtils;
import com.dalrera.is.utils.HelperUtils;

import java.text.DateFormat;

public class RcvdSharesAdapter extends CursorAdapter {

    /**
     * Used only by newView to inflate the row layout.
     */
    private final LayoutInflater mInflater;

    /**
     * Formats file modification dates in the user's date-only style for every file row.
     */
    private DateFormat dateFormatter;

    public RcvdSharesAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mInflater = LayoutInflater.from(context);

        // mContext comes from the CursorAdapter constructor, so this must run after super.
        dateFormatter = android.text.format.DateFormat.getDateFormat(mContext);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view = mInflater.inflate(R.layout.row_rcvd_shares, null);

        // The holder needs the context to build its three popup menus.
        ViewHolder holder = new ViewHolder(context, view);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {
        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        // get row indexes for our columns
        final int indexName = cursor.getColumnIndexOrThrow("name");
        // Access rights and owner together decide whether a row is a share root.
        final int indexAccess = cursor.getColumnIndexOrThrow("access");
        // The result is not kept, so the only effect of this call is that binding throws when the
        // cursor lacks an offline column.
        cursor.getColumnIndexOrThrow("offline");
        final int indexOwner = cursor.getColumnIndexOrThrow("owner");
        
        final int indexIsDir = cursor.getColumnIndexOrThrow("isDirectory");
        final int indexLength = cursor.getColumnIndexOrThrow("length");
        final int indexModified = cursor.getColumnIndexOrThrow("dateServerModif");
        final int indexPath = cursor.getColumnIndexOrThrow("absolutePath");
        final int indexParentPath = cursor.getColumnIndexOrThrow("parentPath");
        
        // The share id is read as a string and passed unchanged to the reject service and the
        // options activity.
        final int indexShareRootID = cursor.getColumnIndexOrThrow("shareId");
        // The position is kept so the download action can move the shared cursor back to this row
        // when it runs later.
        final int position = cursor.getPosition();
        
        // get values from Cursor for row/columns
        final String name = cursor.getString(indexName);
        final boolean isDir = cursor.getInt(indexIsDir) == 1;
        // Date and size are read for every row but displayed only in the file branch.
        final long modified = cursor.getLong(indexModified);
        final long size = cursor.getLong(indexLength);
        final String path = cursor.getString(indexPath);
        final String parentPath = cursor.getString(indexParentPath);
        final String shareRootId = cursor.getString(indexShareRootID);
        
        //if RootFolder
        final int accessRights = cursor.getInt(indexAccess);
        final String owner = cursor.getString(indexOwner);
        // The root test ignores isDirectory and is checked first, so it wins over the folder and
        // file cases. For example, access 0 with owner "x", or a positive access with an empty or
        // null owner, is not a root.
        boolean isRootDir = (accessRights > 0 && !Strings.isNullOrEmpty(owner));
        viewHolder.name.setText(name);
        
        
        // This is the default icon for every row. Only the folder and file branches replace it.
        viewHolder.icon.setImageResource(R.drawable.ic_file_dir_shared);

        // File or FolderPath ------------------------------------------------------------
        
        
        
        // always toggle visibility for public views
        viewHolder.details.setVisibility(View.INVISIBLE);

        if(isRootDir){
            viewHolder.icon.setImageResource(R.drawable.ic_file_dir_shared);
            viewHolder.details.setVisibility(View.GONE);
            viewHolder.shareRootDetails.setVisibility(View.VISIBLE);
            viewHolder.shareOwner.setText(owner);
            // The numeric value is shown first and is replaced by a label only for the three known
            // constants. Any other value, for example 7, stays on screen as "7".
            viewHolder.shareAccessRights.setText(String.valueOf(accessRights));
            switch (accessRights) {
                case IsRcvdSharesContract.RcvdShares.ACCESS_RIGHTS_READ_ONLY:
                    // Read Only ----------------------------------------------------
                    viewHolder.shareAccessRights.setText(R.string.lbl_access_read_only);
                    break;
                case IsRcvdSharesContract.RcvdShares.ACCESS_RIGHTS_WRITE:
                    // Write only ----------------------------------------------------
                    viewHolder.shareAccessRights.setText(R.string.lbl_access_write);
                    break;
                case IsRcvdSharesContract.RcvdShares.ACCESS_RIGHTS_WRITE_AND_DELETE:
                    // Read & write ----------------------------------------------------
                    viewHolder.shareAccessRights.setText(R.string.lbl_access_write_and_delete);
                    break;
                default:
                    break;
            }
            
            // Root rows show only the root settings button. The other two layouts are hidden in
            // case the view was recycled from a file row.
            viewHolder.layoutSettingFolder.setVisibility(View.GONE);
            viewHolder.layoutSettingFile.setVisibility(View.GONE);
            viewHolder.layoutSettingRootFolder.setVisibility(View.VISIBLE);
        }
        else if (isDir) {
            // Plain folders get no details and no settings button, so no menu can be opened from
            // them.
            viewHolder.icon.setImageResource(R.drawable.ic_file_dir);
            viewHolder.details.setVisibility(View.GONE);
            viewHolder.shareRootDetails.setVisibility(View.GONE);
            viewHolder.layoutSettingFolder.setVisibility(View.GONE);
            viewHolder.layoutSettingFile.setVisibility(View.GONE);
            viewHolder.layoutSettingRootFolder.setVisibility(View.GONE);
        }
        else {
            
            // File rows show only the file settings button.
            viewHolder.layoutSettingFolder.setVisibility(View.GONE);
            viewHolder.layoutSettingRootFolder.setVisibility(View.GONE);
            viewHolder.layoutSettingFile.setVisibility(View.VISIBLE);
            
            int icoRes = HelperUtils.getIcoResourcesForFile(name);
            if (icoRes > 0) {
                viewHolder.icon.setImageResource(icoRes);
            }
            else {
                viewHolder.icon.setImageResource(R.drawable.ic_file_generic);
            }

            // Description
            // always toggle visibility for public views
            viewHolder.details.setVisibility(View.VISIBLE);
            // The share-root block is hidden in case this view last showed a root row.
            viewHolder.shareRootDetails.setVisibility(View.GONE);
            
            // The long is formatted directly as milliseconds since the epoch through
            // DateFormat.format(Object).
            String sModif = dateFormatter.format(modified);
            String sSize = HelperUtils.formatShortFileSize(mContext, size);
            String desc = context.getResources().getString(R.string.lbl_file_description, sSize, sModif);
            viewHolder.description.setText(desc);

        } 

        // The menus exist only when this flag is false, because ViewHolder creates them only then.
        if (!HelperUtils.IS_PRE_HONEYCOMB) {

            // The listener is reset on every bind, so the download always uses this row's path,
            // name and parentPath.
            viewHolder.menuFileSettings.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    boolean handled = true;

                    if (item.getItemId() == R.id.menu_open_with) {
                        // the shared cursor may have moved since this row was bound
                        cursor.moveToPosition(position);
                        // md5 is required only when a download is chosen, and it is not part of
                        // the columns checked during binding.
                        String md5 = cursor.getString(cursor.getColumnIndexOrThrow("md5"));
                        DownloadUtils.startDownload(context, path, md5, name, parentPath, null);
                    }
                    else {
                        handled = false;
                    }
                    return handled;
                }
            });
            
            // The root menu listener captures this row's shareRootId, which both root actions
            // send.
            viewHolder.menuRootFolderSettings.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    boolean handled = true;
                    // Rejecting a share requires confirmation, and only the positive button starts
                    // the service.
                    if (item.getItemId() == R.id.menu_unshare) {

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Reject This Share!
                                        Intent intent = new Intent(context, RejectRcvdShareService.class);
                                        // The service is identified by the share id, not by a
                                        // path, unlike the downloads in this adapter.
                                        intent.putExtra("EXTRA_SHARE_DIR_ID", shareRootId);
                                        context.startService(intent);
                                        break;
                                    // Cancel falls through to default and does nothing.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Do nothing
                                    default:
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.dialog_title_are_you_sure);
                        builder.setMessage(R.string.dialog_msg_removing_yourself_from_folder);
                        builder.setPositiveButton(R.string.btn_yes_unshare_me, dialogClickListener);
                        builder.setNegativeButton(R.string.btn_cancel, dialogClickListener);
                        builder.show();

                    } else if (item.getItemId() == R.id.menu_share_options) {
                        Intent shareFolderOpionsIntent = new Intent(context, RcvdShareOptionsActivity.class);
                        // The activity receives the share id under a key with the package prefix,
                        // unlike the service extra above.
                        shareFolderOpionsIntent.putExtra("com.dalrera.is.EXTRA_SHARE_ID", shareRootId);
                        context.startActivity(shareFolderOpionsIntent);
                    } 

                    // handled is never set to false here, so every item of the root menu is
                    // reported as handled.
                    return handled;
                }
            });
            
        }
    }

    /**
     * Created once per row view and kept in its tag. It holds the views for all three row kinds,
     * and the popup menus with their button click listeners are set up here only once.
     */
    public class ViewHolder {
        public TextView name;
        public ImageView icon;
        public TextView description;

        public TextView shareOwner;
        public TextView shareAccessRights;

        public View details;
        public View shareRootDetails;

        public View layoutSettingFolder;
        public View layoutSettingFile;
        public View layoutSettingRootFolder;

        public ImageButton btnFolderSettings;
        public ImageButton btnFileSettings;
        public ImageButton btnRootFolderSettings;

        public PopupMenu menuFolderSettings;
        public PopupMenu menuFileSettings;
        public PopupMenu menuRootFolderSettings;

        public ViewHolder(Context context, View base) {
            name = (TextView) base.findViewById(R.id.row_is_file_name);
            icon = (ImageView) base.findViewById(R.id.row_is_file_ico);
            description = (TextView) base.findViewById(R.id.row_is_file_description);
            details = base.findViewById(R.id.row_is_file_layout_details);
            // This container holds the owner and access-rights fields and is shown only for
            // share-root rows.
            shareRootDetails = base.findViewById(R.id.row_is_file_layout_share_root_details);
            shareOwner = (TextView) base.findViewById(R.id.share_owner);
            shareAccessRights = (TextView) base.findViewById(R.id.share_access_rights);

            layoutSettingFolder = base.findViewById(R.id.layout_settings_folder);
            layoutSettingFile = base.findViewById(R.id.layout_settings_file);
            layoutSettingRootFolder = base.findViewById(R.id.layout_settings_rcvd_root_folder);

            // All three settings layouts use the same button id, so each button is found within
            // its own layout rather than from base.
            btnFolderSettings = (ImageButton) layoutSettingFolder.findViewById(R.id.row_btn_settings);
            btnFileSettings = (ImageButton) layoutSettingFile.findViewById(R.id.row_btn_settings);
            btnRootFolderSettings = (ImageButton) layoutSettingRootFolder.findViewById(R.id.row_btn_settings);

            // Before Honeycomb all three buttons are hidden and the menu fields stay null. The
            // click listeners below are still attached, but hidden buttons cannot be clicked.
            if (HelperUtils.IS_PRE_HONEYCOMB) {

                btnFolderSettings.setVisibility(View.GONE);
                btnRootFolderSettings.setVisibility(View.GONE);
                btnFileSettings.setVisibility(View.GONE);
            }
            else {
                // setShowDividers is available only from Honeycomb on.
                if (base instanceof LinearLayout) {
                    ((LinearLayout) base).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                }
                menuFolderSettings = new PopupMenu(context, btnFolderSettings);
                menuFolderSettings.inflate(R.menu.menu_browser_folder);
                menuFileSettings = new PopupMenu(context, btnFileSettings);
                menuFileSettings.inflate(R.menu.menu_browser_file);
                // The root menu comes from its own menu resource and offers the reject and
                // share-options actions handled in bindView.
                menuRootFolderSettings = new PopupMenu(context, btnRootFolderSettings);
                menuRootFolderSettings.inflate(R.menu.menu_rcvd_browser_root_folder);
            }

            // Each listener reads the menu field of the enclosing holder when clicked, so it
            // always shows the menu whose item listener bindView set most recently.
            btnRootFolderSettings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewHolder.this.menuRootFolderSettings.show();
                }
            });

            btnFolderSettings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewHolder.this.menuFolderSettings.show();
                }
            });

            btnFileSettings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewHolder.this.menuFileSettings.show();
                }
            });
        }
    }
}
