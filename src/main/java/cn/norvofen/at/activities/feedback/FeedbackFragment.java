/*
 * Feedback form view: it collects the feedback text and three optional contact fields and forwards
 * them to its presenter on submit. The presenter arrives through setPresenter, which the
 * FeedbackPresenter constructor calls. Because start() runs in every onResume, a presenter must be
 * set before the fragment resumes. The submit button stays disabled until the feedback text has
 * non-whitespace content. The fragment also reports page start and end to MobclickAgent and
 * supplies the user token and a fresh ApiClient for the presenter's request.
 */
package cn.norvofen.at.activities.feedback;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.norvofen.at.R;
import cn.norvofen.at.api.ApiClient;
import cn.norvofen.at.util.UserPreferences;

import com.google.common.base.Preconditions;
import com.umeng.analytics.MobclickAgent;

public class FeedbackFragment extends Fragment implements FeedbackContract.FeedbackView {
    private TextView submitButton;
    private EditText feedbackInput;
    private EditText mobileInput;
    private EditText qqInput;
    private EditText wechatInput;

    /**
     * Set only through setPresenter and null until then.
     */
    private FeedbackContract.FeedbackActions presenter;

    @Override
    public final void setPresenter(@NonNull FeedbackContract.FeedbackActions presenter)
    {
        this.presenter = Preconditions.checkNotNull(presenter);
    }

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View mContentView = inflater.inflate(R.layout.fragment_feedback, container, false);
        submitButton = mContentView.findViewById(R.id.tv_send_feedback);
        // Disabled at first because the feedback field starts empty; the text watcher below
        // enables it.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All four fields are read at click time. They are assigned below, before the view
                // is returned, so they exist by the time a click arrives.
                presenter.submit(feedbackInput.getText().toString(), mobileInput.getText().toString(), qqInput.getText().toString(),
                        wechatInput.getText().toString());
            }
        });
        feedbackInput = mContentView.findViewById(R.id.et_feedback);
        feedbackInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming keeps the button disabled for whitespace-only text. For example, "  "
                // trims to "", so the button is disabled.
                if (s.toString().trim().equals("")){
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(true);
                }
            }
        });
        mobileInput = mContentView.findViewById(R.id.et_mobile_number);
        qqInput = mContentView.findViewById(R.id.et_qq_number);
        wechatInput = mContentView.findViewById(R.id.et_wechat_number);
        return mContentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.presenter.start();
        // This page start pairs with the page end in onPause, and both use the same class name as
        // the key.
        MobclickAgent.onPageStart(FeedbackFragment.class.getSimpleName());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd(FeedbackFragment.class.getSimpleName());
    }

    @Override
    public final void showSubmitSuccess() {
        Toast.makeText(submitButton.getContext(), R.string.submit_success, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void showEmptyError() {
        Toast.makeText(getActivity(), getString(R.string.feedback_empty_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void showSubmitError() {
        Toast.makeText(submitButton.getContext(), R.string.failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final String getToken() {
        return UserPreferences.getInstance(getActivity().getApplicationContext()).getUserToken();
    }

    @Override
    public final ApiClient getApiClient() {
        // A new ApiClient is built on every call, using the hosting activity.
        return new ApiClient(getActivity());
    }
}
