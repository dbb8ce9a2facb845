/*
 * Shows the options of one received shared folder, namely its title, its owner and two
 * notification checkboxes, and sends changes to those options to a background service. When the
 * activity is created, it reads the share id from the host activity's intent, starts a service to
 * fetch the folder's options and flips to the progress view. While resumed, it listens for local
 * broadcasts. On a finish broadcast it fills the title, owner and checkboxes, or shows a toast and
 * closes the activity if the fetch failed. Share id, title and owner are saved in instance state,
 * so a recreated screen that already has a title skips the fetch.
 */
package com.dalrera.is.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.common.base.Strings;
import com.dalrera.is.R;
import com.dalrera.is.service.RcvdShareOptionsService;
import com.dalrera.is.service.UpdateRcvdShareService;
import com.dalrera.is.utils.IsLog;

import java.util.ArrayList;
import java.util.List;

public class RcvdShareOptionsFragment extends SherlockFragment {

    private static final String TAG = "RcvdShareOptionsFragment";

    public static final String EXTRA_SHARE_ID = "com.dalrera.is.EXTRA_SHARE_ID";
    public static final String EXTRA_SHARE_ABS_PATH = "com.dalrera.is.EXTRA_SHARE_ABS_PATH";

    public static final String EXTRA_TITLE = "com.dalrera.is.EXTRA_TITLE";
    public static final String EXTRA_OWNER = "com.dalrera.is.EXTRA_OWNER";

    public static final String EXTRA_SELECTED_RCVRS = "com.dalrera.is.EXTRA_SELECTED_RCVRS";

    // Share folder stuff
    private CheckBox mChbxNotif1, mChbxNotif2;
    /**
     * mShareId is first read from the host intent and then replaced by the saved value on
     * recreation; mTitle and mOwner are set only from a successful broadcast or from saved state.
     */
    private String mShareId, mTitle, mOwner;

    private List<Rcvr> mSelectedRcvrs = new ArrayList<Rcvr>();

    // Layout stuff
    private TextView mTxtShareName, mTxtShareOwner;
    private ViewFlipper mViewFlipper;
    private LinearLayout mLayoutRcvrs;
    private LayoutInflater mLayoutInflater;

    /**
     * Created anew in every onResume and unregistered in onPause, so broadcasts are handled only
     * while the fragment is resumed.
     */
    private BroadcastReceiver mBroadcastReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;

    /*
     * ------------------------------------------------------------------------------------------
     * Life cycle
     * ------------------------------------------------------------------------------------------
     */

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_rcvd_share_options, container, false);
        setupLayout(root);
        return root;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get intent extras...
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            // Every service request and update below is keyed by this id, sent as
            // "EXTRA_SHARE_DIR_ID".
            mShareId = intent.getStringExtra(EXTRA_SHARE_ID);
        }

        // Request this folder's options from the service, also after recreation when no title was
        // saved (under EXTRA_TITLE): the result may have been sent while the screen was paused.
        if (!Strings.isNullOrEmpty(mShareId)
                && (savedInstanceState == null || savedInstanceState.getString(EXTRA_TITLE) == null)) {
            // The result does not come back here; it arrives as
            // "ACTION_RCVD_SHARE_OPTIONS_SERVICE_FINISHED" and is handled by the receiver
            // registered in onResume.
            Intent i = new Intent(getActivity(), RcvdShareOptionsService.class);
            i.putExtra("EXTRA_SHARE_DIR_ID", mShareId);
            getActivity().startService(i);
            showProgress();
        }

        // Restore previous state (if there is one)
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString(EXTRA_TITLE);
            mOwner = savedInstanceState.getString(EXTRA_OWNER);
            // This replaces the id taken from the intent, so a restored fragment keeps the id it
            // was showing.
            mShareId = savedInstanceState.getString(EXTRA_SHARE_ID);

            // Title
            if (!Strings.isNullOrEmpty(mTitle)) {
                // The folder name is inserted into a formatted string resource, not shown as it
                // is; the broadcast handler formats it the same way.
                String lblTitle = getString(R.string.activity_title_share_options2, mTitle);
                mTxtShareName.setText(lblTitle);
            }
            // Owner
            if (!Strings.isNullOrEmpty(mOwner)) {
                mTxtShareOwner.setText(mOwner);
            }

            // TODO: get notification settings?
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // putParcelableArrayList needs an ArrayList, so the List field is copied into one. Rcvr
        // implements Parcelable for this.
        outState.putParcelableArrayList(EXTRA_SELECTED_RCVRS, new ArrayList<Rcvr>(mSelectedRcvrs));
        outState.putString(EXTRA_TITLE, mTitle);
        outState.putString(EXTRA_OWNER, mOwner);
        outState.putString(EXTRA_SHARE_ID, mShareId);

        super.onSaveInstanceState(outState);
    }

    /*
     * ------------------------------------------------------------------------------------------
     * Layout
     * ------------------------------------------------------------------------------------------
     */
    private void setupLayout(View root) {
        mTxtShareName = (TextView) root.findViewById(R.id.share_folder_title);
        mTxtShareOwner = (TextView) root.findViewById(R.id.share_folder_owner);
        mViewFlipper = (ViewFlipper) root.findViewById(R.id.view_flipper);
        mLayoutRcvrs = (LinearLayout) root.findViewById(R.id.layout_rcvrs);
        mLayoutInflater = getActivity().getLayoutInflater();

        mChbxNotif1 = (CheckBox) root.findViewById(R.id.chbx_enable_notif_1);
        mChbxNotif2 = (CheckBox) root.findViewById(R.id.chbx_enable_notif_2);
        // This listener runs on every change of the checked state, including the setChecked call
        // in the options broadcast handler, and not only on user taps.
        mChbxNotif1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent i = new Intent(getActivity(), UpdateRcvdShareService.class);
                // The update service takes the flag as the string "1" for on or "0" for off, not
                // as a boolean.
                i.putExtra("EXTRA_SHARE_NOTIF_1", isChecked ? "1" : "0");
                i.putExtra("EXTRA_SHARE_DIR_ID", mShareId);
                i.putExtra("EXTRA_EXTRA_UPDATE_TYPE", UpdateRcvdShareService.UPDATE_TYPE_RCVD_SHARE);
                getActivity().startService(i);
            }
        });
        // A click is handled after CompoundButton has toggled the box, so isChecked() already
        // gives the new state.
        mChbxNotif1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                boolean checked = checkBox.isChecked();

                Intent i = new Intent(getActivity(), UpdateRcvdShareService.class);
                i.putExtra("EXTRA_SHARE_NOTIF_1", checked ? "1" : "0");
                i.putExtra("EXTRA_SHARE_DIR_ID", mShareId);
                i.putExtra("EXTRA_EXTRA_UPDATE_TYPE", UpdateRcvdShareService.UPDATE_TYPE_RCVD_SHARE);
                getActivity().startService(i);
            }
        });

        // The second box has only a click listener, so setting it from the broadcast does not
        // start an update.
        mChbxNotif2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                boolean checked = checkBox.isChecked();

                Intent i = new Intent(getActivity(), UpdateRcvdShareService.class);
                i.putExtra("EXTRA_SHARE_NOTIF_2", checked ? "1" : "0");
                i.putExtra("EXTRA_SHARE_DIR_ID", mShareId);
                i.putExtra("EXTRA_EXTRA_UPDATE_TYPE", UpdateRcvdShareService.UPDATE_TYPE_RCVD_SHARE);
                getActivity().startService(i);
            }
        });
    }

    /*
     * ------------------------------------------------------------------------------------------
     * Other business
     * ------------------------------------------------------------------------------------------
     */
    @Override
    public void onResume() {
        IsLog.v(TAG, "@@@ onResume()");
        super.onResume();

        // Register to receive broadcasts from the share options service...
        IntentFilter broadcastFilter = new IntentFilter(
                "ACTION_RCVD_SHARE_OPTIONS_SERVICE_STARTED");
        // The STARTED action is part of the filter, but onReceive acts only on FINISHED, so a
        // STARTED broadcast changes nothing.
        broadcastFilter.addAction("ACTION_RCVD_SHARE_OPTIONS_SERVICE_FINISHED");

        // The application context is captured for resource lookups inside the receiver.
        final Context c = getActivity().getApplicationContext();
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null)
                    return;

                if ("ACTION_RCVD_SHARE_OPTIONS_SERVICE_FINISHED".equals(intent
                        .getAction())) {
                    // Hide progress
                    hideProgress();

                    // Parse service response
                    final boolean successful = intent.getBooleanExtra(
                            "EXTRA_SHARE_OPTIONS_SUCCESS",
                            false);
                    if (successful) {
                        // Share folder name
                        String shareName = intent.getStringExtra("EXTRA_SHARED_FOLDER_NAME");
                        // A null or empty name leaves the current title and mTitle as they were,
                        // so earlier restored values stay in place.
                        if (!Strings.isNullOrEmpty(shareName)) {
                            mTitle = shareName;
                            String lblTitle = c.getString(R.string.activity_title_share_options2,
                                    shareName);
                            mTxtShareName.setText(lblTitle);
                        }

                        // Share owner
                        String owner = intent.getStringExtra("EXTRA_SHARED_FOLDER_OWNER");
                        if (!Strings.isNullOrEmpty(owner)) {
                            mOwner = owner;
                            mTxtShareOwner.setText(owner);
                        }

                        // Notification settings
                        boolean notif = intent.getBooleanExtra("EXTRA_SHARED_FOLDER_NOTIF_1",
                                false);
                        boolean notif2 = intent
                                .getBooleanExtra("EXTRA_SHARED_FOLDER_NOTIF_2", false);
                        mChbxNotif1.setChecked(notif);
                        mChbxNotif2.setChecked(notif2);
                    } else {

                        // Inform user & finish activity
                        Toast.makeText(getActivity(), R.string.toast_failed_to_display_options,
                                Toast.LENGTH_LONG).show();
                        // This closes the whole host activity, not only this fragment, because the
                        // options could not be shown.
                        getActivity().finish();
                    }
                }
            }
        };

        // LocalBroadcastManager delivers only within this process, so the service must send its
        // result through the same manager.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, broadcastFilter);
    }

    @Override
    public void onPause() {
        IsLog.v(TAG, "@@@ onPause()");
        super.onPause();

        // This guard skips unregistering when no receiver has been created yet.
        if (mBroadcastReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        }
    }

    /*
     * ------------------------------------------------------------------------------------------
     * Helpers
     * ------------------------------------------------------------------------------------------
     */
    private void showProgress() {
        // Child index 1 of the flipper is the view shown while the fetch runs.
        mViewFlipper.setDisplayedChild(1);
    }

    private void hideProgress() {
        // Child index 0 is the options content, shown once the FINISHED broadcast arrives.
        mViewFlipper.setDisplayedChild(0);
    }

    /**
     * Maps the access codes "1", "2" and "3" to label strings. Any other value, including null,
     * leaves the label text unchanged.
     */
    private void setAccessRightsForLbl(final String accessRights, final TextView lbl) {
        if ("1".equals(accessRights)) {
            lbl.setText(R.string.lbl_access_read_only);
        } else if ("2".equals(accessRights)) {
            lbl.setText(R.string.lbl_access_write);
        } else if ("3".equals(accessRights)) {
            lbl.setText(R.string.lbl_access_write_and_delete);
        }
    }

    /*
     * ------------------------------------------------------------------------------------------
     * Classes, Interfaces and Enums
     * ------------------------------------------------------------------------------------------
     */
    // TODO: does this belong in Share model(s)??
    public static final class Rcvr implements Parcelable {
        /**
         * All three fields are public, can be changed and may be null; Parcel.writeString and
         * readString carry null values through.
         */
        public String email;
        public String access;
        public String status;

        public Rcvr(final String email, final String access, final String status) {
            this.email = email;
            this.access = access;
            this.status = status;
        }

        /*
         * Parcelable interface...
         */

        @Override
        public int describeContents() {
            // Returns 0 because the fields are plain strings and hold no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The write order email, access, status must match the read order in the Parcel
            // constructor, or the fields come back mixed up.
            out.writeString(email);
            out.writeString(access);
            out.writeString(status);
        }

        /**
         * Android rebuilds Rcvr objects from a Parcel through this static CREATOR, for example
         * when the saved list is restored from a Bundle.
         */
        public static final Parcelable.Creator<Rcvr> CREATOR = new Parcelable.Creator<Rcvr>() {
            @Override
            public Rcvr createFromParcel(Parcel in) {
                return new Rcvr(in);
            }

            @Override
            public Rcvr[] newArray(int size) {
                return new Rcvr[size];
            }
        };

        /**
         * Reads the fields in the same order writeToParcel writes them.
         */
        protected Rcvr(Parcel in) {
            email = in.readString();
            access = in.readString();
            status = in.readString();
        }
    }
}
