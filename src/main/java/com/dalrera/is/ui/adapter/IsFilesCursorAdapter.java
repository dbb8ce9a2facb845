/*
 * Binds a cursor of files and folders into row_is_file views, choosing between folder and file
 * presentation from the isDirectory column and showing shareName instead of name for shared
 * folders. On Honeycomb and later, each row view has a folder popup menu and a file popup menu
 * built once in ViewHolder. On each bind, bindView sets which folder items are visible from
 * isShared and attaches item listeners that capture this row's path, name, parentPath and cursor
 * position. Folder actions either start UnshareService or RenameShareService after a dialog, or
 * open ShareFolderActivity or ShareOptionsActivity. The file action starts a download through
 * DownloadUtils, reading md5 only at that moment.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dalrera.is.R;
import com.dalrera.is.service.RenameShareService;
import com.dalrera.is.service.UnshareService;
import com.dalrera.is.ui.ShareFolderActivity;
import com.dalrera.is.ui.ShareOptionsActivity;
import com.dalrera.is.utils.DownloadUtils;
import com.dalrera.is.utils.HelperUtils;

import java.text.DateFormat;

public class IsFilesCursorAdapter extends CursorAdapter {

    /**
     * Used both by newView and by the rename action, which inflates its dialog body through it.
     */
    private final LayoutInflater mInflater;

    /**
     * Created once from the user's date settings and shared by every file row.
     */
    private DateFormat dateFormatter;

    public IsFilesCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mInflater = LayoutInflater.from(context);

        // mContext is set by the CursorAdapter constructor, so this must follow super.
        dateFormatter = android.text.format.DateFormat.getDateFormat(mContext);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.row_is_file, null);
        // The context is passed so the holder can build its popup menus once per row view instead
        // of on every bind.
        ViewHolder holder = new ViewHolder(context, view);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {
        // Declared final because the menu listeners created below capture it.
        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        // get row indexes for our columns
        final int mIndexName = cursor.getColumnIndexOrThrow("name");
        // Each of these lookups throws if the column is absent, so the cursor's projection must
        // contain all eight columns. md5 is not required here because it is looked up only when a
        // download is chosen.
        final int mIndexIsDir = cursor.getColumnIndexOrThrow("isDirectory");
        final int mIndexLength = cursor.getColumnIndexOrThrow("length");
        final int mIndexModified = cursor.getColumnIndexOrThrow("dateServerModif");
        final int mIndexPath = cursor.getColumnIndexOrThrow("absolutePath");
        final int mIndexIsShared = cursor.getColumnIndexOrThrow("isShared");
        final int mIndexShareName = cursor.getColumnIndexOrThrow("shareName");
        final int mIndexParentPath = cursor.getColumnIndexOrThrow("parentPath");
        // The position is saved because the listeners run long after this call, when the shared
        // cursor has been moved by the binding of other rows.
        final int position = cursor.getPosition();
        
        // get values from Cursor for row/columns
        final String name = cursor.getString(mIndexName);
        // Both flags are stored as integers and only the value 1 counts as true. For example, 0 or
        // 2 both give false.
        final boolean isDir = cursor.getInt(mIndexIsDir) == 1;
        final boolean isShared = cursor.getInt(mIndexIsShared) == 1;
        final String shareName = cursor.getString(mIndexShareName);
        final String path = cursor.getString(mIndexPath);
        final String parentPath = cursor.getString(mIndexParentPath);

        // This is set for every row first and then replaced by shareName below when the folder is
        // shared.
        viewHolder.name.setText(name);

        // Each branch sets the visibility of both settings layouts, because a recycled view may
        // last have shown the other kind of row.
        if (isDir) {
            // FolderPath ------------------------------------------------------------

            // Icon
            viewHolder.icon.setImageResource(R.drawable.ic_file_dir);

            // Description
            // always toggle visibility for public views
            viewHolder.details.setVisibility(View.INVISIBLE);

            // root path ------------------------------------------------------------
            if (isShared) {
                // For a shared folder, the shared icon replaces the plain folder icon set just
                // above, and the share's name replaces the file name.
                viewHolder.icon.setImageResource(R.drawable.ic_file_dir_shared);
                viewHolder.name.setText(shareName);
            }

            // Folders get only the folder settings button. The file branch below does the reverse.
            viewHolder.layoutSettingFolder.setVisibility(View.VISIBLE);
            viewHolder.layoutSettingFile.setVisibility(View.GONE);
        }
        else {
            viewHolder.layoutSettingFolder.setVisibility(View.GONE);
            viewHolder.layoutSettingFile.setVisibility(View.VISIBLE);
            // File Path ------------------------------------------------------------
            // Icon
            int icoRes = HelperUtils.getIcoResourcesForFile(name);
            // A result of zero or less means no icon is chosen for this name, so the generic file
            // icon is used.
            if (icoRes > 0) {
                viewHolder.icon.setImageResource(icoRes);
            }
            else {
                viewHolder.icon.setImageResource(R.drawable.ic_file_generic);
            }

            // Description
            // always toggle visibility for public views
            viewHolder.details.setVisibility(View.VISIBLE);

            // Both values are read only for files, since folder rows hide the details view.
            long modified = cursor.getLong(mIndexModified);
            long size = cursor.getLong(mIndexLength);

            // DateFormat.format(Object) accepts a Number as milliseconds since the epoch, so the
            // long is formatted directly without building a Date.
            String sModif = dateFormatter.format(modified);
            String sSize = HelperUtils.formatShortFileSize(mContext, size);
            // The size fills the first placeholder and the date the second.
            String desc = context.getResources().getString(R.string.lbl_file_description, sSize, sModif);
            viewHolder.description.setText(desc);
        }

        // The popup menus are created only when this flag is false, so any use of them must stay
        // inside this check.
        if (!HelperUtils.IS_PRE_HONEYCOMB) {
            /* popup menus are only created from Honeycomb on */
            MenuItem menuShare = viewHolder.menuFolderSettings.getMenu().findItem(R.id.menu_share);
            // The items are looked up again on every bind because one PopupMenu serves whichever
            // folder the recycled row currently shows.
            MenuItem menuRenameShare = viewHolder.menuFolderSettings.getMenu().findItem(R.id.menu_rename_share);
            MenuItem menuDeleteShare = viewHolder.menuFolderSettings.getMenu().findItem(R.id.menu_delete_share);
            MenuItem menuShareOptions = viewHolder.menuFolderSettings.getMenu().findItem(R.id.menu_share_options);
            MenuItem menuInvite = viewHolder.menuFolderSettings.getMenu().findItem(R.id.menu_invite);
            // An unshared folder offers only Share. A shared folder offers rename, delete share,
            // share options and invite instead.
            menuShare.setVisible(!isShared);
            menuRenameShare.setVisible(isShared);
            menuDeleteShare.setVisible(isShared);
            menuShareOptions.setVisible(isShared);
            menuInvite.setVisible(isShared);

            // The listener is replaced on every bind, so the path it captures always belongs to
            // the row currently bound to this view.
            viewHolder.menuFolderSettings.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    boolean handled = true;
                    // Unsharing does not start right away: the service is started only from the
                    // positive button of the confirmation dialog.
                    if (item.getItemId() == R.id.menu_delete_share) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Only the confirm button reaches the service. Cancel falls
                                    // through to default and does nothing.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Unshare !!!!!
                                        Intent intent = new Intent(context, UnshareService.class);
                                        // This key has no package prefix, while the activity
                                        // intents below use "com.dalrera.is."; each key must match
                                        // what its receiver reads.
                                        intent.putExtra("EXTRA_SHARE_ABS_PATH", path);
                                        // The path captured at bind time is the only data passed
                                        // to the service.
                                        context.startService(intent);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Do nothing
                                    default:
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.dialog_title_are_you_sure);
                        builder.setMessage(R.string.dialog_msg_unshare_folder);
                        builder.setPositiveButton(R.string.btn_yes_unshare, dialogClickListener);
                        builder.setNegativeButton(R.string.btn_cancel, dialogClickListener);
                        builder.show();
                    }
                    else if (item.getItemId() == R.id.menu_share) {
                        // Share and Invite open the same activity with the same extra. Which one
                        // the user sees depends only on the isShared visibility set above.
                        Intent shareFolderIntent = new Intent(context, ShareFolderActivity.class);
                        shareFolderIntent.putExtra("com.dalrera.is.EXTRA_SHARE_ABS_PATH", path);
                        context.startActivity(shareFolderIntent);
                    }
                    else if (item.getItemId() == R.id.menu_invite) {
                        Intent shareFolderIntent = new Intent(context, ShareFolderActivity.class);
                        shareFolderIntent.putExtra("com.dalrera.is.EXTRA_SHARE_ABS_PATH", path);
                        context.startActivity(shareFolderIntent);
                    }
                    
                    else if (item.getItemId() == R.id.menu_rename_share) {

                        // A new dialog body is inflated for each rename, and its reference is
                        // final so the click listener reads this dialog's own EditText.
                        final View dialogView = mInflater.inflate(R.layout.dialog_edit_text, null);

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // If the layout had no edtxt_input view, newName would
                                        // stay null and still be sent as the extra.
                                        EditText editText = (EditText) dialogView.findViewById(R.id.edtxt_input);
                                        String newName = null;
                                        if (editText != null) {
                                            newName = editText.getText().toString();
                                        }
                                        // Rename !!!!!
                                        Intent intent = new Intent(context, RenameShareService.class);
                                        // The same path key as the unshare action, paired with the
                                        // new name the user typed.
                                        intent.putExtra("EXTRA_SHARE_ABS_PATH", path);
                                        intent.putExtra("EXTRA_SHARE_NEW_NAME", newName);
                                        context.startService(intent);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Do nothing
                                    default:
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setView(dialogView);
                        builder.setTitle(R.string.dialog_title_rename_share);
                        // Only the OK button reaches the rename code. Cancel falls through to
                        // default, so nothing is started.
                        builder.setPositiveButton(android.R.string.ok, dialogClickListener);
                        builder.setNegativeButton(R.string.btn_cancel, dialogClickListener);
                        builder.show();

                    }
                    else if (item.getItemId() == R.id.menu_share_options) {
                        Intent shareFolderOpionsIntent = new Intent(context, ShareOptionsActivity.class);
                        shareFolderOpionsIntent.putExtra("com.dalrera.is.EXTRA_SHARE_ABS_PATH", path);
                        context.startActivity(shareFolderOpionsIntent);
                    }
                    else {
                        // Items not listed above are reported as not handled.
                        handled = false;
                    }
                    return handled;
                }
            });

            // The file menu has a single action. Every other item returns false.
            viewHolder.menuFileSettings.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    boolean handled = true;

                    if (item.getItemId() == R.id.menu_open_with) {
                        // DOWNLOAD !!!!!
                        // the shared cursor may have moved since this row was bound
                        cursor.moveToPosition(position);
                        // md5 is read only here, from the row restored above, so the cursor must
                        // include an md5 column even though binding never reads it.
                        String md5 = cursor.getString(cursor.getColumnIndexOrThrow("md5"));
                        // The path, name and parent path captured at bind time are passed along
                        // with the md5 fetched just now.
                        DownloadUtils.startDownload(context, path, md5, name, parentPath, null);
                    }
                    else {
                        handled = false;
                    }
                    return handled;
                }
            });

            // The buttons only show their menus. The menu items and listeners were prepared
            // earlier in this bind.
            viewHolder.btnFolderSettings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    viewHolder.menuFolderSettings.show();
                }
            });

            viewHolder.btnFileSettings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    viewHolder.menuFileSettings.show();
                }
            });
        }

    }

    /**
     * Created once per inflated row view and kept in its tag. The popup menus live here so they
     * are built once per view rather than on each bind.
     */
    public class ViewHolder {
        public TextView name;
        public ImageView icon;
        public TextView description;

        public View details;

        public View layoutSettingFolder;
        public View layoutSettingFile;

        public ImageButton btnFolderSettings;
        public ImageButton btnFileSettings;

        public PopupMenu menuFolderSettings;
        public PopupMenu menuFileSettings;

        public ViewHolder(Context context, View base) {
            name = (TextView) base.findViewById(R.id.row_is_file_name);
            icon = (ImageView) base.findViewById(R.id.row_is_file_ico);
            description = (TextView) base.findViewById(R.id.row_is_file_description);
            details = base.findViewById(R.id.row_is_file_layout_details);

            layoutSettingFolder = base.findViewById(R.id.layout_settings_folder);
            layoutSettingFile = base.findViewById(R.id.layout_settings_file);

            // Both settings layouts contain a button with the same id, so each one is found inside
            // its own layout. Calling findViewById on base would return the same first match
            // twice.
            btnFolderSettings = (ImageButton) layoutSettingFolder.findViewById(R.id.row_btn_settings);
            btnFileSettings = (ImageButton) layoutSettingFile.findViewById(R.id.row_btn_settings);

            // Before Honeycomb the buttons are hidden and both menu fields stay null, which is why
            // bindView checks the same flag before touching the menus.
            if (HelperUtils.IS_PRE_HONEYCOMB) {
                btnFolderSettings.setVisibility(View.GONE);
                btnFileSettings.setVisibility(View.GONE);
            }
            else {
                // setShowDividers exists only from Honeycomb on, so it is called only in this
                // branch.
                if (base instanceof LinearLayout) {
                    ((LinearLayout) base).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                }
                // Each menu is anchored to its own button, so it opens next to the button that was
                // pressed.
                menuFolderSettings = new PopupMenu(context, btnFolderSettings);
                menuFolderSettings.inflate(R.menu.menu_browser_folder);
                menuFileSettings = new PopupMenu(context, btnFileSettings);
                menuFileSettings.inflate(R.menu.menu_browser_file);

            }
        }
    }
}
