/*
 * Home-page panel for audio-to-text with a machine upload button and a human upload button. Each
 * tap first logs an analytics event through MobclickAgent, named by the button. It then sends the
 * user to LoginActivity if the host's token is empty, or otherwise opens ChooseFileActivity with a
 * convertType picked by the button and productType 1. The host is captured as an OrderListHost in
 * onAttach and is read on each click.
 */
package cn.norvofen.at.fragments.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.norvofen.at.AtApplication;
import cn.norvofen.at.R;
import cn.norvofen.at.activities.ChooseFileActivity;
import cn.norvofen.at.activities.LoginActivity;
import cn.norvofen.at.interfaces.OrderListHost;

import com.umeng.analytics.MobclickAgent;

/**
 * <h3>音频转文字首页模块</h3>
 */
@SuppressWarnings("CheckResult")
public final class RecordingsToDocumentFragment extends Fragment implements View.OnClickListener {

    /**
     * Host set in onAttach; its token is read at click time to decide between the login screen and
     * file choice.
     */
    private OrderListHost callback;

    public RecordingsToDocumentFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_homepage_recordings_to_document, container, false);

        rootView.findViewById(R.id.tv_machine_trans_upload_file).setOnClickListener(this);
        rootView.findViewById(R.id.tv_human_trans_upload_file).setOnClickListener(this);

        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast needs the hosting activity to implement OrderListHost; when it does not,
            // the exception is printed and callback keeps its previous value.
            callback = (OrderListHost) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_machine_trans_upload_file:
            case R.id.tv_human_trans_upload_file:

                // The event is logged before the login check, so taps are counted whether or not
                // the user is logged in.
                if (v.getId() == R.id.tv_human_trans_upload_file) {
                    MobclickAgent.onEvent(AtApplication.instance, "clickHomeManualUpload");
                } else {
                    MobclickAgent.onEvent(AtApplication.instance, "clickHomeMachineUpload");
                }

                // An empty token means no user is logged in
                if ("".equals(callback.getToken())) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                } else {
                    // Example: the human button sends convertType 1 and the machine button 0;
                    // productType 1 marks this audio-to-text entry, while the caption panel sends
                    // 2.
                    startActivity(new Intent(getActivity(), ChooseFileActivity.class)
                            .putExtra("convertType", (v.getId() == R.id.tv_human_trans_upload_file ? 1 : 0))
                            .putExtra("productType", 1));
                }
                break;
        }

    }

}
