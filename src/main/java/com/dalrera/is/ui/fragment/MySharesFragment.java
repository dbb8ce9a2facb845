/*
 * Lists files flagged as shared in the content provider. A CursorLoader runs the query, and the
 * adapter's cursor is swapped in as results arrive and cleared when the loader resets. Tapping a
 * row reads its absolutePath column and, if the hosting activity implements NavigateListener,
 * hands the path to it. While mCurFilter is null the shared-only selection is queried, and once it
 * is set the provider's filter URI is used.
 */
package com.dalrera.is.ui.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.dalrera.is.R;
import com.dalrera.is.provider.IsFileContract;
import com.dalrera.is.provider.IsFileProvider;
import com.dalrera.is.ui.adapter.IsFilesCursorAdapter;
import com.dalrera.is.utils.HelperUtils;
import com.dalrera.is.utils.IsLog;

public class MySharesFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "MySharesFragment";

    /**
     * The loader id identifies the loader within this fragment's LoaderManager.
     */
    public static final int FILES_LOADER = 1;

    /**
     * When set, the filter is URI-encoded and appended to the filter URI, and no shared-only
     * selection is applied.
     */
    private String mCurFilter;

    private IsFilesCursorAdapter mAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        IsLog.v(TAG, "@@@ onCreate() [this:" + this +"]");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        IsLog.v(TAG, "@@@ onCreateView()");

        View root = inflater.inflate(R.layout.fragment_my_shares, container, false);

        setupLayout(root);

        return root;
    }

    private void setupLayout(View root){
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        IsLog.v(TAG, "@@@ onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        /*
         * Initialize the adapter for the browse files list view and create
         * and initialize the loader
         */
        mAdapter = new IsFilesCursorAdapter(getActivity(), null, 0);
        // The adapter starts with no cursor, and rows appear once onLoadFinished swaps one in.
        setListAdapter(mAdapter);

        // initLoader reuses an existing loader with this id after recreation and redelivers its
        // last cursor, and otherwise it calls onCreateLoader.
        getLoaderManager().initLoader(FILES_LOADER, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The list item is the adapter's cursor, already moved to the clicked row.
        Cursor c = (Cursor) l.getItemAtPosition(position);
        // getColumnIndexOrThrow throws if the projection has no absolutePath column.
        String path = c.getString(c.getColumnIndexOrThrow("absolutePath"));
        IsLog.v(TAG, "Click on file: " + path);

        // When the activity does not implement NavigateListener, the click is only logged.
        if (getActivity() instanceof NavigateListener) {
            NavigateListener nl = (NavigateListener) getActivity();
            nl.onNavigate(path);
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = null;
        String[] selectionArgs = null;
        Uri baseUri = null;

        if (mCurFilter != null) {
            // Uri.encode escapes the filter text so that characters such as a slash stay inside
            // one path segment.
            baseUri = Uri.withAppendedPath(IsFileContract.Files.CONTENT_FILTER_URI,
                    Uri.encode(mCurFilter));
        } else {

            baseUri = IsFileContract.Files.CONTENT_URI;
            // The flag value is bound as a parameter, as the string form of whatever booleanToInt
            // returns for true.
            selection = "isShared = ?";

            selectionArgs = new String[] {
                    String.valueOf(HelperUtils.booleanToInt(true)),
            };
        }

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        return new CursorLoader(getActivity(), baseUri, IsFileProvider.READ_FILE_PROJECTION,
                selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the previous cursor, because the loader owns and closes it.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its cursor here, so it holds no reference after the loader releases
        // the data.
        mAdapter.swapCursor(null);
    }
}
