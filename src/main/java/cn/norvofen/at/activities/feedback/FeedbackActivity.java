/*
 * Hosts the feedback screen: it sets up the toolbar with an up button and an empty title, places a
 * FeedbackFragment in contentFrame, and wires a FeedbackPresenter to it. The presenter's
 * constructor calls setPresenter on the fragment, and this must happen before the fragment's
 * onResume calls start().
 */
package cn.norvofen.at.activities.feedback;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import cn.norvofen.at.R;
import cn.norvofen.at.activities.BaseActivity;
import cn.norvofen.at.util.FragmentUtils;

public class FeedbackActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        FeedbackFragment feedbackFragment = (FeedbackFragment)getSupportFragmentManager()
                .findFragmentById(R.id.contentFrame);
        // After recreation, the fragment manager restores the earlier fragment, so a new one is
        // added only on first creation. A new presenter is still built on every onCreate, since
        // none is stored here.
        if (feedbackFragment == null) {
            feedbackFragment = FeedbackFragment.newInstance();
            FragmentUtils.addFragment(getSupportFragmentManager(), feedbackFragment);
        }
        new FeedbackPresenter(feedbackFragment);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
