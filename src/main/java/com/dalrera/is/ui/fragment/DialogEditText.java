/*
 * Shows a dialog with one text field and hands the entered text back through an
 * android.os.Message. showDialog swaps zero button ids for the platform OK and Cancel labels,
 * removes any dialog already shown under the same tag and shows a new one built by newInstance,
 * which stores every value in the arguments Bundle. onCreateDialog reads that Bundle back and puts
 * the given string into the field as its starting text. On the positive button it stores the text
 * in the Message's obj and sends it.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.common.base.Strings;
import com.dalrera.is.R;

public class DialogEditText extends DialogFragment {
    private static final String TAG = "DialogEditText";

    /**
     * Keys for the arguments Bundle; newInstance writes them and onCreateDialog reads them back,
     * so both sides must use the same key.
     */
    private static final String BUNDLE_RESULT_MSG = "BUNDLE_RESULT_MSG";
    private static final String BUNDLE_EDIT_TEXT_HINT = "BUNDLE_EDIT_TEXT_HINT";
    private static final String BUNDLE_BTN_OK = "BUNDLE_BTN_OK";
    private static final String BUNDLE_BTN_CANCEL = "BUNDLE_BTN_CANCEL";
    private static final String BUNDLE_DIALOG_TITLE = "BUNDLE_DIALOG_TITLE";

    /**
     * Taken from the arguments in onCreateDialog and read later by the positive button's listener.
     */
    private Message mResultMsg;


    /**
     * f must be attached, since its FragmentManager hosts the dialog. Only the button ids get
     * defaults; title goes to setTitle as given.
     */
    public static void showDialog(final Fragment f, final String hint,
                            Message resultMessage,
                            final int title,
                            final int btnOk,
                            final int btnCancel) {
        // For example btnOk 0 becomes android.R.string.ok, while any other id is kept.
        int ok = (btnOk == 0) ? android.R.string.ok : btnOk;
        int cancel = (btnCancel == 0) ? android.R.string.cancel : btnCancel;
        FragmentManager fm = f.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Removing the old dialog in the same transaction that adds the new one makes a second
        // call replace the first dialog instead of stacking on it.
        Fragment prev = fm.findFragmentByTag(TAG);
        if (prev != null) {
            ft.remove(prev);
        }

        DialogFragment newFragment = DialogEditText.newInstance(hint, resultMessage, title, ok, cancel);
        newFragment.show(ft, TAG);
    }

    /**
     * Unlike showDialog, zero button ids are passed through unchanged. Keeping the values as
     * arguments lets them survive when the system recreates the fragment.
     */
    public static DialogEditText newInstance(final String hint, Message resultMessage,
                                             final int title,
                                             final int btnOk,
                                             final int btnCancel) {
        DialogEditText f = new DialogEditText();

        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_RESULT_MSG, resultMessage);
        args.putString(BUNDLE_EDIT_TEXT_HINT, hint);
        args.putInt(BUNDLE_BTN_OK, btnOk);
        args.putInt(BUNDLE_BTN_CANCEL, btnCancel);
        args.putInt(BUNDLE_DIALOG_TITLE, title);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mResultMsg = getArguments().getParcelable(BUNDLE_RESULT_MSG);
        // The value passed as hint becomes the field's initial text through setText.
        final String origName = getArguments().getString(BUNDLE_EDIT_TEXT_HINT);
        final int btnOk = getArguments().getInt(BUNDLE_BTN_OK);
        final int btnCancel = getArguments().getInt(BUNDLE_BTN_CANCEL);
        final int title = getArguments().getInt(BUNDLE_DIALOG_TITLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_edit_text, null);

        final EditText edtxtInput = (EditText) v.findViewById(R.id.edtxt_input);
        if ( ! Strings.isNullOrEmpty(origName)) {
            edtxtInput.setText(origName);
        }

        builder.setTitle(title);
        builder.setView(v);
        builder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing is sent when no Message was given, when it was restored from a parcel
                // (which keeps no target handler) or when the field is empty; Cancel only closes
                // the dialog.
                if (mResultMsg != null && mResultMsg.getTarget() != null) {
                    final String newName = edtxtInput.getText().toString();
                    if ( ! TextUtils.isEmpty(newName)) {
                        // The text rides in obj; sendToTarget delivers the Message to the Handler
                        // it targets.
                        mResultMsg.obj = newName;
                        mResultMsg.sendToTarget();
                    }
                }
            }
        });
        // The listener does nothing, yet AlertDialog still dismisses the dialog on the click, so
        // no Message is sent.
        builder.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        Dialog dialog = builder.create();
        // Touches outside no longer close the dialog; the Back key still cancels it because
        // cancelable is left unchanged.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
