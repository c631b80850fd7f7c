package cn.norvofen.at.activities;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.widget.TextView;

import cn.norvofen.at.R;
import cn.norvofen.at.util.AppVersion;

public class AboutUsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() is non-null here because a toolbar was set on the line above.
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        TextView versionNameText = findViewById(R.id.tv_version_name);
        // Shows "V" plus the version name, then a fixed build label on a second line. For version
        // "1.2" the first line reads "V1.2".
        versionNameText.setText("V" + AppVersion.getVersionName() + "\nRelease_57c2bf6_190828-122517");
    }

    /**
     * The toolbar's up arrow acts as back. Returning true marks the navigation as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
