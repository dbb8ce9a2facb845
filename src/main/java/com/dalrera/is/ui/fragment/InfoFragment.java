/*
 * Shows one of several fixed info screens, a title plus a main and a second message, chosen by an
 * integer type, with an OK button that finishes the hosting activity. newInstance puts the type
 * into the fragment arguments, onCreateView reads it back, and setupLayout maps it to string
 * resources.
 */
package com.dalrera.is.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalrera.is.R;
import com.dalrera.is.ui.InfoActivity;

/**
 * Info fragment
 *
 */
public class InfoFragment extends Fragment {

    private static final String EXTRA_TYPE = "EXTRA_TYPE";

    /**
     * Stays -1 when the fragment has no arguments.
     */
    private int mType = -1;

    private TextView mTxtTitle;
    private TextView mTxtMsgMain;
    private TextView mTxtMsgSecond;
    private Button mBtnOk;

    /**
     * The type travels in the arguments Bundle, which the framework restores when it recreates the
     * fragment through its no-argument constructor.
     */
    public static InfoFragment newInstance(int type) {
        InfoFragment f = new InfoFragment();

        // Supply the type as an argument.
        Bundle args = new Bundle();
        args.putInt(EXTRA_TYPE, type);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                 ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // getInt gives 0 when the key is absent from a non-null Bundle.
            mType = getArguments().getInt(EXTRA_TYPE);
        }
        View root = inflater.inflate(R.layout.fragment_info, container, false);
        setupLayout(root);
        return root;
    }

    private void setupLayout(View root) {

        mTxtTitle = (TextView) root.findViewById(R.id.fragment_info_title);
        mTxtMsgMain = (TextView) root.findViewById(R.id.fragment_info_txt_main_msg);
        mTxtMsgSecond = (TextView) root.findViewById(R.id.fragment_info_txt_second_msg);
        mBtnOk = (Button) root.findViewById(R.id.fragment_info_btn_ok);

        // The type is matched against InfoActivity constants; an unmatched type leaves whatever
        // text the layout defines.
        switch(mType) {
            case InfoActivity.FRAGMENT_UPLOAD_FAILED:
                mTxtTitle.setText(R.string.lbl_info_upload_failed_title);
                mTxtMsgMain.setText(R.string.lbl_info_upload_failed_msg_main);
                mTxtMsgSecond.setText(R.string.lbl_info_upload_failed_msg_second);
                break;
            case InfoActivity.FRAGMENT_LIMIT_80:
                mTxtTitle.setText(R.string.lbl_info_limit_80_title);
                mTxtMsgMain.setText(R.string.lbl_info_limit_80_msg_main);
                mTxtMsgSecond.setText(R.string.lbl_info_limit_80_msg_second);
                break;
            case InfoActivity.FRAGMENT_LIMIT_REACHED:
                mTxtTitle.setText(R.string.lbl_info_server_limit_reached_title);
                mTxtMsgMain.setText(R.string.lbl_info_server_limit_reached_msg_main);
                mTxtMsgSecond.setText(R.string.lbl_info_server_limit_reached_msg_second);
                break;
            case InfoActivity.FRAGMENT_FAILED_PAYMENT_3:
                mTxtTitle.setText(R.string.lbl_info_failed_payment_3_title);
                mTxtMsgMain.setText(R.string.lbl_info_failed_payment_3_msg_main);
                mTxtMsgSecond.setText(R.string.lbl_info_failed_payment_3_msg_second);
                break;
            case InfoActivity.FRAGMENT_FAILED_PAYMENT_4:
                mTxtTitle.setText(R.string.lbl_info_failed_payment_4_title);
                mTxtMsgMain.setText(R.string.lbl_info_failed_payment_4_msg_main);
                mTxtMsgSecond.setText(R.string.lbl_info_failed_payment_4_msg_second);
                break;
            default:
                break;
        }

        mBtnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // OK finishes the hosting activity rather than popping this fragment.
                getActivity().finish();
            }
        });
    }

}
