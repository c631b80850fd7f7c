/*
 * Shows a text file whose path comes in the "filePath" intent extra. The file name goes into the
 * toolbar title, and the whole file, decoded as UTF-8, goes into one TextView. A read failure is
 * logged and shown as a toast, and the screen stays open with only the title filled.
 */
package cn.norvofen.at.activities;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import cn.norvofen.at.R;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class TextReaderActivity extends BaseActivity {
    static final String TAG = TextReaderActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_reader);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The extra must be present, because new File(null) throws NullPointerException.
        File file = new File(getIntent().getStringExtra("filePath"));
        ((TextView) findViewById(R.id.toolbar_title)).setText(file.getName());
        // Reads the entire file into memory on the main thread in one call, so very large files
        // cost memory and time here.
        try {
            ((TextView) findViewById(R.id.tv_content)).setText(FileUtils.readFileToString(file, "UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "readFileToString: ", e);
            Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts like the back button.
        onBackPressed();
        return true;
    }
}
