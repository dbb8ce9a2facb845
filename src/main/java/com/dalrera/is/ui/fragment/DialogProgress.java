/*
 * Shows an indeterminate progress dialog whose text comes from a string resource id, under a fixed
 * tag. Both showDialog methods remove an earlier instance found under that tag before showing a
 * new one. The one taking a Fragment also makes it the target, so a user cancel travels from
 * onCancel through cancel() to that fragment if it implements ProgressCancelListener. hideProgress
 * removes the dialog by its tag.
 */
package com.dalrera.is.ui.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dalrera.is.utils.IsLog;

public class DialogProgress extends DialogFragment {
    private static final String TAG = "DialogProgress";

    private static final String BUNDLE_MESSAGE = "BUNDLE_MESSAGE";

    /**
     * No target fragment is set, so a cancel from this dialog reaches no listener.
     */
    public static void showDialog(FragmentManager fm, final int message) {
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(TAG);
        if (prev != null) {
            ft.remove(prev);
        }

        // Create and show the dialog.
        DialogFragment newFragment = DialogProgress.newInstance(message);
        newFragment.show(ft, TAG);
    }

    public static void showDialog(Fragment f, final int message) {
        FragmentManager fm = f.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(TAG);
        if (prev != null) {
            ft.remove(prev);
        }

        // Create and show the dialog.
        DialogFragment newFragment = DialogProgress.newInstance(message);
        // The target must live in the same FragmentManager, which holds because fm comes from f;
        // request code 0 is not read here.
        newFragment.setTargetFragment(f, 0);
        newFragment.show(ft, TAG);
    }

    /**
     * Does nothing when no dialog carries TAG. commitAllowingStateLoss lets callers, such as a
     * broadcast receiver, remove it even after the activity has saved its state.
     */
    public static void hideProgress(FragmentManager fm) {
        Fragment prev = fm.findFragmentByTag(TAG);
        if (prev != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(prev);
            ft.commitAllowingStateLoss();
        }
    }

    public static DialogProgress newInstance(final int message) {
        DialogProgress f = new DialogProgress();

        Bundle args = new Bundle();
        args.putInt(BUNDLE_MESSAGE, message);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int message = getArguments().getInt(BUNDLE_MESSAGE);
        // message must be a valid string resource id; getString throws Resources.NotFoundException
        // otherwise, for example for 0.
        String strMessage = getActivity().getResources().getString(message);

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(strMessage);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        IsLog.v(TAG, "@@@ onCancel()");
        cancel();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        IsLog.v(TAG, "@@@ onDismiss()");
    }

    private void cancel() {
        IsLog.v(TAG, "@@@ cancel()");
        Fragment f = getTargetFragment();
        // instanceof is false for a null target, so a dialog shown without a target fragment
        // reports nothing.
        if (f instanceof ProgressCancelListener) {
            ProgressCancelListener l = (ProgressCancelListener) f;
            if (l != null) {
                l.onCancel();
            }
        }
    }

    /**
     * Implemented by the target fragment to learn that the user cancelled the progress dialog.
     */
    public interface ProgressCancelListener {
        public void onCancel();
    }
}
