/*
 * Collects local file paths from a file-selection activity or the image gallery, shows their count
 * and total size, and on confirm queues one pending-upload row per path in the upload content
 * provider. The destination path and share root id are read from the host activity's intent in
 * onCreateView, before setupLayout uses them for the destination label. The selection set is
 * created in onActivityCreated, refilled from the saved bundle there, and written back in
 * onSaveInstanceState. Each picker result lands in onActivityResult, and the following onResume
 * redraws the label, which also toggles the delete and upload buttons.
 */
package com.dalrera.is.ui.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.dalrera.eb.ui.fragment.ExtBrowserFragment;
import com.dalrera.is.R;
import com.dalrera.is.provider.IsUplFileContract;
import com.dalrera.is.ui.SelectFilesToUploadActivity;
import com.dalrera.is.utils.GuiUtils;
import com.dalrera.is.utils.HelperUtils;
import com.dalrera.is.utils.IsLog;

import java.io.File;
import java.util.Set;
import java.util.UUID;

public class UploadFilesFragment extends SherlockFragment {

    public static final String EXTRA_SELECTED_FILES = "com.dalrera.is.EXTRA_SELECTED_FILES";
    public static final String EXTRA_DESTINATION_PATH = "com.dalrera.is.EXTRA_DESTINATION_PATH";
    public static final String EXTRA_SHARE_ROOT_ID = "com.dalrera.is.EXTRA_SHARE_ROOT_ID";

    /**
     * Results are told apart in onActivityResult by these codes, 11 for the file browser and 10
     * for the gallery.
     */
    public static final int REQUEST_CODE_SELECT_FILES = 11;
    private static final int REQUEST_CODE_PICK_IMAGE = 10;

    private static final String TAG = "UploadFilesFragment";

    private String mDestinationPath;
    /**
     * A set, so a path chosen twice from either picker is queued and counted once. It stays null
     * until onActivityCreated.
     */
    private Set<String> mSelectedFiles;

    private TextView mTxtSelectedFilesOverview;
    private View mBtnDeleteSelectedFiles;
    private TextView mTxtSelectedDestination;
    private Button mBtnUpload;

    private String mShareRootId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from a picker runs onActivityResult before onResume, so this redraw shows
        // paths just added. onActivityCreated has already built the set by now.
        refreshFilsToUploadLabel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        // Get the desination path
        Intent i = getActivity().getIntent();
        if(i != null) {
            mDestinationPath = i.getStringExtra(UploadFilesFragment.EXTRA_DESTINATION_PATH);
            mShareRootId = i.getStringExtra(UploadFilesFragment.EXTRA_SHARE_ROOT_ID);
        }

        // Setup layout
        View root = inflater.inflate(R.layout.fragment_upload_files, container, false);
        // Must come after the extras are read, because setupLayout writes mDestinationPath into
        // the destination label.
        setupLayout(root);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fresh set on every activity creation; the saved list under EXTRA_SELECTED_FILES
        // refills it after a rotation or process restart.
        mSelectedFiles = Sets.newHashSet();
        if(savedInstanceState != null) {
            mSelectedFiles.addAll(savedInstanceState.getStringArrayList(EXTRA_SELECTED_FILES));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The set is copied into an ArrayList because a Bundle stores string lists, not sets;
        // iteration order is not kept.
        outState.putStringArrayList(EXTRA_SELECTED_FILES, Lists.newArrayList(mSelectedFiles));
        super.onSaveInstanceState(outState);
    }

    private void setupLayout(View root) {
        mBtnDeleteSelectedFiles = root.findViewById(R.id.btn_delete_selected_files);
        mBtnDeleteSelectedFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After clearing, the refresh hides this button and disables upload, since the set
                // is empty.
                mSelectedFiles.clear();
                refreshFilsToUploadLabel();
            }
        });

        // Get the labels
        mTxtSelectedFilesOverview = (TextView) root.findViewById(R.id.lbl_files_to_uploads_overview);
        mTxtSelectedDestination = (TextView)root.findViewById(R.id.lbl_selected_destination);
        mTxtSelectedDestination.setVisibility(View.VISIBLE);

        // Set destination label
        String tmpDestPath = GuiUtils.replaceBrowserStorageId(mDestinationPath);
        mTxtSelectedDestination.setText(tmpDestPath);

        // Setup add files button
        root.findViewById(R.id.btn_add_files_to_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SelectFilesToUploadActivity.class);
                // The browser's result is read back under its EXTRA_SELECTED_DIRS key in
                // onActivityResult.
                intent.putExtra("com.dalrera.eb.ui.fragment.EXTRA_SELECTION_TYPE", ExtBrowserFragment.SELECTION_TYPE_FILES);
                startActivityForResult(intent, REQUEST_CODE_SELECT_FILES);
            }
        });

        // Setup add pictures button
        root.findViewById(R.id.btn_add_pictures_to_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The gallery returns a content Uri, not a file path; onActivityResult resolves it
                // through the DATA column.
                Intent intent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
            }
        });

        // Setup close button
        root.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // Setup upload button
        mBtnUpload = (Button) root.findViewById(R.id.btn_ok);
        mBtnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, no row is inserted and no result is set; the activity
                // just finishes.
                if (mSelectedFiles != null && !mSelectedFiles.isEmpty()) {
                    for (String s : mSelectedFiles) {
                        IsLog.v(TAG, "Selected file: " + s);
                        File fileToUpload = new File(s);

                        // Insert file upload into is content provider
                        String uid = UUID.randomUUID().toString();
                        ContentValues cv = new ContentValues();
                        // The server path is the destination plus the bare file name, e.g. "/docs"
                        // and "/sdcard/a.jpg" give "/docs/a.jpg". Two local files with the same
                        // name in different folders get the same server path.
                        String serverUploadPath = mDestinationPath + "/" + fileToUpload.getName();
                        cv.put("absolutePath",
                            serverUploadPath);
                        cv.put("uploadUid", uid);
                        cv.put("shareRootId", mShareRootId);
                        cv.put("localAbsolutePath",
                            fileToUpload.getAbsolutePath());
                        // The size is captured at queue time; File.length gives 0 for a path that
                        // no longer exists.
                        cv.put("length", fileToUpload.length());
                        cv.put("name", fileToUpload.getName());
                        cv.put("state",
                            IsUplFileContract.UplFiles.STATE_WAITING_TO_UPLOAD);
                        getActivity().getContentResolver().insert(
                            IsUplFileContract.UplFiles.CONTENT_URI, cv);
                    }

                    // Runs once, after every row is inserted, so the upload side sees the whole
                    // batch.
                    HelperUtils.refreshUploads(getActivity());
                    getActivity().setResult(Activity.RESULT_OK);
                }
                getActivity().finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SELECT_FILES) {
            if (resultCode == Activity.RESULT_OK) {

                // Adds to the set, so paths already selected are ignored.
                mSelectedFiles.addAll(data
                    .getStringArrayListExtra("com.dalrera.eb.ui.fragment.EXTRA_SELECTED_DIRS"));
            }
        } else if (requestCode == REQUEST_CODE_PICK_IMAGE) {

            if (resultCode == Activity.RESULT_OK) {

                // Let's read picked image data - its URI
                Uri pickedImage = data.getData();
                // Let's read picked image path using content resolver
                String[] filePath = {
                    MediaStore.Images.Media.DATA
                };
                Cursor cursor = getActivity().getContentResolver().query(pickedImage, filePath,
                    null, null, null);
                // A null or empty cursor adds nothing, and the pick is dropped without notice.
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePath[0]);
                    String imagePath = cursor.getString(columnIndex);
                    mSelectedFiles.add(imagePath);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    private void refreshFilsToUploadLabel() {
        // Starts from the empty text; a non-empty set overwrites it below.
        mTxtSelectedFilesOverview.setText(R.string.lbl_files_to_upload_overview_empty);

        if (mSelectedFiles != null && !mSelectedFiles.isEmpty()) {
            int filesCount = mSelectedFiles.size();
            // A long sum of File.length values, so a missing file adds 0. E.g. two files of 1000
            // and 500 bytes give count "2" and 1500 bytes formatted short.
            long filesLength = 0;
            for (String s : mSelectedFiles) {
                File f = new File(s);
                filesLength = filesLength + f.length();
            }

            String lbl = getActivity().getResources().getString(
                R.string.lbl_files_to_upload_overview,
                String.valueOf(filesCount),
                HelperUtils.formatShortFileSize(getActivity(), filesLength));
            // The resource string is parsed as HTML, so markup in it is rendered.
            mTxtSelectedFilesOverview.setText(Html.fromHtml(lbl));

            mBtnDeleteSelectedFiles.setVisibility(View.VISIBLE);
            mBtnUpload.setEnabled(true);
        } else {
            mBtnUpload.setEnabled(false);
            mBtnDeleteSelectedFiles.setVisibility(View.GONE);
        }
    }
}
