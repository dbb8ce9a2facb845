/*
 * Lists the rows of the favorites content provider through a CursorLoader that feeds a
 * FavoritesAdapter; the loader callbacks swap the adapter's cursor when results arrive and on
 * reset. Clicking a row reads its absolutePath column and opens FileDetailsActivity with that
 * path. Between onResume and onPause a local broadcast receiver is registered. For a
 * download-finished action its handler hides the progress dialog and either opens the file named
 * in the intent or shows an error toast.
 */
package com.dalrera.is.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.dalrera.is.R;
import com.dalrera.is.provider.FavoritesFileContract;
import com.dalrera.is.ui.FileDetailsActivity;
import com.dalrera.is.ui.adapter.FavoritesAdapter;
import com.dalrera.is.utils.DownloadUtils;
import com.dalrera.is.utils.IsLog;

import java.io.File;

/**
 * Lists the favourite files from the favorites provider. Home opens the file a download brings, so
 * the receiver here does not listen for a finished download.
 */
public class FavoritesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>{

    private static final String TAG = "FavoritesFragment";
    private Button mBtnSelectFile;
    private FavoritesAdapter mAdapter;
    private LocalBroadcastManager mLocalBroadcastManager;
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Loader id passed to initLoader; it only has to be unique within this fragment's
     * LoaderManager, and onCreateLoader does not look at it.
     */
    public static final int FAV_FILES_LOADER = 3;

    public FavoritesFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_favorites, container, false);
        setupLayout(root);

        return root;
    }

    private void setupLayout(View root) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IsLog.v(TAG, "@@@ onActivityCreated()");

        // Starts with no cursor, so the list stays empty until onLoadFinished swaps one in.
        mAdapter = new FavoritesAdapter(getActivity(), null, 0);
        setListAdapter(mAdapter);
        // initLoader reuses a loader kept across a configuration change and calls onCreateLoader
        // only when none exists for this id.
        getLoaderManager().initLoader(FAV_FILES_LOADER, null, this);
    }

    @Override
    public void onResume() {
        IsLog.v(TAG, "@@@ onResume()");
        super.onResume();
        IntentFilter broadcastFilter = new IntentFilter("ACTION_CREATE_DIRECTORY_SERVICE_FINISHED");
        // Registered in onResume and removed in onPause.
        mBroadcastReceiver  = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    if ("ACTION_DOWNLOAD_SERVICE_FINISHED".equals(intent.getAction())) {
                        // hideProgress commits with state loss allowed, so this works even after
                        // state was saved.
                        DialogProgress.hideProgress(getFragmentManager());

                        String absPath = intent.getStringExtra("EXTRA_DOWNLOADED_DESTIONATION");
                        File file = null;
                        // A null or empty path leaves file null, which falls to the error branch
                        // just like a missing file.
                        if ( ! Strings.isNullOrEmpty(absPath)) {
                            file = new File(absPath);
                        }
                        if (file != null && file.exists()) {
                            DownloadUtils.openFile(getActivity(), file);
                        } else {
                            // 0 is the default when the extra is absent; only a positive value is
                            // shown, used as a string resource id.
                            int errMsg = intent.getIntExtra("EXTRA_DOWNLOAD_ERR_MSG", 0);
                            if (errMsg > 0) {
                                Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        };
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver,
                broadcastFilter);
    }

    @Override
    public void onPause() {
        IsLog.v(TAG, "@@@ onPause()");
        super.onPause();
        // Each onResume creates a new receiver, so each one must be unregistered here or they
        // would pile up in the LocalBroadcastManager.
        if (mBroadcastReceiver != null)
            mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The list item is cast to a Cursor and read at its current row; getColumnIndexOrThrow
        // throws IllegalArgumentException if the query has no absolutePath column.
        Cursor c = (Cursor) l.getItemAtPosition(position);
        String path = c.getString(c.getColumnIndexOrThrow("absolutePath"));

        IsProviderUtils.getFileForAbsPath(getActivity(), path);

        Intent i = new Intent(getActivity(), FileDetailsActivity.class);
        // The details screen receives the path under the EXTRAS_FILE_PATH key.
        i.putExtra("EXTRAS_FILE_PATH", path);
        startActivity(i);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.
        String where = null;
        String[] selectionArgs = null;
        // Null selection, projection and sort order ask the provider for every row and column in
        // its default order.
        Uri baseUri = FavoritesFileContract.Favorites.CONTENT_URI;

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        return new CursorLoader(getActivity(), baseUri,
                null, where, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor hands back the old cursor without closing it, because the loader owns and
        // closes its cursors.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor reference before the loader closes it, so the list never reads a closed
        // cursor.
        mAdapter.swapCursor(null);
    }
}
