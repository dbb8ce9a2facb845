/*
 * Shows the delete confirmation as a support DialogFragment and passes the result back through a
 * Message rather than a callback interface. showDialog stores the Message in the fragment's
 * arguments, and onCreateDialog reads it back each time the dialog is built.
 */
package com.dalrera.is.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dalrera.is.R;

/**
 * Dialog that asks to confirm a file deletion; on Delete the caller's Message is sent. Cancel only
 * closes the dialog.
 */
public class DialogDeleteFile extends DialogFragment {
	/**
	 * Serves both as the tag the dialog is shown under and as the key for finding an earlier copy.
	 */
	private static final String TAG = "DialogDeleteFile";

	private static final String BUNDLE_RESULT_MSG = "BUNDLE_RESULT_MSG";

	private Message mResultMsg;


	public static void showDialog(final Fragment f, Message resultMessage) {
		FragmentManager fm = f.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Removing an earlier copy in the same transaction that shows the new one keeps at most
		// one dialog under TAG.
		Fragment prev = fm.findFragmentByTag(TAG);
		if (prev != null) {
			ft.remove(prev);
		}

		DialogDeleteFile newFragment = new DialogDeleteFile();
		Bundle args = new Bundle();
		args.putParcelable(BUNDLE_RESULT_MSG, resultMessage);
		newFragment.setArguments(args);
		newFragment.show(ft, TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read here rather than once in showDialog, so the field is set again whenever the
		// fragment is re-created.
		mResultMsg = getArguments().getParcelable(BUNDLE_RESULT_MSG);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_delete_file_title);
		builder.setMessage(R.string.dialog_delete_file_msg);
		builder.setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A Message restored from a parcel has no target handler and is not sent.
				if (mResultMsg != null && mResultMsg.getTarget() != null) {
					mResultMsg.sendToTarget();
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		Dialog dialog = builder.create();
		// Only a tap outside is ignored; Back still cancels the dialog without sending the
		// Message.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}
}
