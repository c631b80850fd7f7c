/*
 * Lets the user pick a service for one file received through an Intent: transcribe a recording, or
 * add captions to a video. onCreate turns the incoming Uri into a local File and fills three
 * panels with the same file header. Only the service panel is visible at first. nextStep first
 * swaps in the record or caption panel, and then launches UploadFileActivity with the chosen
 * product and conversion type. selectCard keeps at most one card of each pair selected and keeps
 * the next-step button in step with that. onBackPressed steps back from a second panel to the
 * service panel. An upload that returns RESULT_OK opens the order detail screen.
 */
package cn.norvofen.at.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.norvofen.at.R;
import cn.norvofen.at.activities.orderdetail.OrderDetailActivity;
import cn.norvofen.at.util.DisplayFormatter;
import cn.norvofen.at.util.RecordingFiles;
import cn.norvofen.at.util.UserPreferences;

import java.io.File;

public class LandingPageActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Local file resolved from the incoming Uri; its name, size and modification time fill every
     * panel header, and nextStep checks again that it still exists.
     */
    private File selectedFile;
    /**
     * The visibility of this panel acts as the step state: visible means the first step, and gone
     * means the record or caption panel is showing.
     */
    private View serviceLayout;
    private CardView recordCard;
    private CardView captionCard;

    private View recordLayout;
    private CardView machineTransCard;
    private CardView humanTransCard;

    private View captionLayout;
    private CardView machineAddCaptionCard;
    private CardView humanAddCaptionCard;

    private TextView toolbarTitle;
    private TextView nextStepButton;
    /**
     * Kept after onCreate so that nextStep can read the media duration from the Uri itself rather
     * than from the path.
     */
    private Uri fileUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing_page);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setTitle("");
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);

        // A Uri in the intent data wins; otherwise the Uri is taken from the EXTRA_STREAM extra,
        // which share intents use.
        fileUri = getIntent().getData() != null ? getIntent().getData() : (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
        Log.d("LandingPageActivity", "onCreate: " + fileUri);
        String fileName = RecordingFiles.getPathFromUri(this, fileUri);
        // When the helper gives no path, a content Uri is resolved through the media store's DATA
        // column, and any other scheme falls back to the Uri's path part.
        if (fileName == null) {
            if (fileUri != null && ContentResolver.SCHEME_CONTENT.equals(fileUri.getScheme())) {
                Cursor cursor = this.getContentResolver().query(fileUri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                // Reads the first column of the first row only, and gives null for an empty or
                // null cursor; the cursor is closed right after.
                String imagePath = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
                if (cursor != null) cursor.close();
                fileName = imagePath;
            } else {
                fileName = fileUri.getPath();
            }
        }

        if (fileName != null) {
            selectedFile = new File(fileName);
            if (selectedFile.exists()) {
                // A result of -1 from getFileIcon means the extension is not supported, so the
                // screen shows a toast and closes before any view is wired.
                if (RecordingFiles.getFileIcon(selectedFile.getName()) == -1) {
                    Toast.makeText(this, getString(R.string.file_not_support), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                // All three panels include the same header block, so each one is filled with
                // identical icon, name, size and date values.
                serviceLayout = findViewById(R.id.layout_landing_service);
                ((ImageView) serviceLayout.findViewById(R.id.iv_file_type)).setImageDrawable(ContextCompat.getDrawable(this, RecordingFiles.getFileIcon(selectedFile.getName())));
                ((TextView) serviceLayout.findViewById(R.id.tv_file_name)).setText(selectedFile.getName());
                ((TextView) serviceLayout.findViewById(R.id.tv_file_duration)).setText(RecordingFiles.formatSize(selectedFile.length()));
                ((TextView) serviceLayout.findViewById(R.id.tv_file_updated_time)).setText(DisplayFormatter.formatDate(selectedFile.lastModified()));
                recordCard = serviceLayout.findViewById(R.id.cardview_landing_record);
                captionCard = serviceLayout.findViewById(R.id.cardview_landing_caption);
                recordCard.setOnClickListener(this);
                captionCard.setOnClickListener(this);

                recordLayout = findViewById(R.id.layout_landing_record);
                ((ImageView) recordLayout.findViewById(R.id.iv_file_type)).setImageDrawable(ContextCompat.getDrawable(this, RecordingFiles.getFileIcon(selectedFile.getName())));
                ((TextView) recordLayout.findViewById(R.id.tv_file_name)).setText(selectedFile.getName());
                ((TextView) recordLayout.findViewById(R.id.tv_file_duration)).setText(RecordingFiles.formatSize(selectedFile.length()));
                ((TextView) recordLayout.findViewById(R.id.tv_file_updated_time)).setText(DisplayFormatter.formatDate(selectedFile.lastModified()));
                machineTransCard = recordLayout.findViewById(R.id.cardview_landing_machine_trans);
                humanTransCard = recordLayout.findViewById(R.id.cardview_landing_human_trans);
                machineTransCard.setOnClickListener(this);
                humanTransCard.setOnClickListener(this);

                captionLayout = findViewById(R.id.layout_landing_caption);
                ((ImageView) captionLayout.findViewById(R.id.iv_file_type)).setImageDrawable(ContextCompat.getDrawable(this, RecordingFiles.getFileIcon(selectedFile.getName())));
                ((TextView) captionLayout.findViewById(R.id.tv_file_name)).setText(selectedFile.getName());
                ((TextView) captionLayout.findViewById(R.id.tv_file_duration)).setText(RecordingFiles.formatSize(selectedFile.length()));
                ((TextView) captionLayout.findViewById(R.id.tv_file_updated_time)).setText(DisplayFormatter.formatDate(selectedFile.lastModified()));
                machineAddCaptionCard = captionLayout.findViewById(R.id.cardview_landing_machine_add_caption);
                humanAddCaptionCard = captionLayout.findViewById(R.id.cardview_landing_human_add_caption);
                machineAddCaptionCard.setOnClickListener(this);
                humanAddCaptionCard.setOnClickListener(this);

                // Starts on the service choice, and the second-step panels stay hidden until
                // nextStep.
                serviceLayout.setVisibility(View.VISIBLE);
                recordLayout.setVisibility(View.GONE);
                captionLayout.setVisibility(View.GONE);

                toolbarTitle = findViewById(R.id.toolbar_title);
                nextStepButton = findViewById(R.id.tv_landing_next_step);
                // Stays disabled until selectCard selects some card.
                nextStepButton.setEnabled(false);
                nextStepButton.setOnClickListener(this);
            } else {
                // finish does not stop onCreate, so the content is hidden and the method returns
                // without wiring any listener.
                finish();
                findViewById(R.id.layout_landing_content).setVisibility(View.GONE);
                Toast.makeText(this, "获取失败: " + fileName, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            finish();
            findViewById(R.id.layout_landing_content).setVisibility(View.GONE);
            Toast.makeText(this, "获取失败: " + fileUri.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the upload launched in nextStep, and only a RESULT_OK result
        // carries an orderId to open.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String orderId = data.getStringExtra("orderId");
            Intent i = new Intent(this, OrderDetailActivity.class);
            i.putExtra("orderId", orderId);
            startActivity(i);
        }
    }

    /**
     * Toggles target. Selecting it clears its partner and enables the button. Deselecting it
     * disables the button only if the partner is also unselected. Example: with record selected,
     * tapping caption selects caption, clears record and leaves the button enabled; tapping
     * caption again leaves both unselected and disables the button.
     */
    private void selectCard(CardView target, CardView unTarget) {
        target.setSelected(!target.isSelected());
        if (target.isSelected()) {
            unTarget.setSelected(false);
            nextStepButton.setEnabled(true);
        } else if (!unTarget.isSelected()) {
            nextStepButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        // Each card tap passes its own pair to selectCard, so the two cards of a panel act like
        // radio buttons that can also both be off.
        switch (view.getId()) {
            case R.id.cardview_landing_record:
                selectCard(recordCard, captionCard);
                break;
            case R.id.cardview_landing_caption:
                selectCard(captionCard, recordCard);
                break;
            case R.id.cardview_landing_machine_trans:
                selectCard(machineTransCard, humanTransCard);
                break;
            case R.id.cardview_landing_human_trans:
                selectCard(humanTransCard, machineTransCard);
                break;
            case R.id.cardview_landing_machine_add_caption:
                selectCard(machineAddCaptionCard, humanAddCaptionCard);
                break;
            case R.id.cardview_landing_human_add_caption:
                selectCard(humanAddCaptionCard, machineAddCaptionCard);
                break;
            case R.id.tv_landing_next_step:
                nextStep();
                break;
        }
    }

    private void nextStep() {
        // Does nothing if the file was removed after the screen opened.
        if (!selectedFile.exists()) {
            return;
        }
        int type, category;
        // First step. Exactly one of the two cards is selected here, because the button is enabled
        // only then; choices left in the target panel are cleared so it starts empty.
        if (serviceLayout.getVisibility() == View.VISIBLE) {
            if (recordCard.isSelected()) {
                machineTransCard.setSelected(false);
                humanTransCard.setSelected(false);
                recordLayout.setVisibility(View.VISIBLE);
                toolbarTitle.setText(getString(R.string.record_to_text));
            } else if (captionCard.isSelected()) {
                machineAddCaptionCard.setSelected(false);
                humanAddCaptionCard.setSelected(false);
                captionLayout.setVisibility(View.VISIBLE);
                toolbarTitle.setText(getString(R.string.video_add_caption));
            }
            serviceLayout.setVisibility(View.GONE);
            // Disabled again until a card in the new panel is selected.
            nextStepButton.setEnabled(false);
        } else {
            // Second step. type is 1 when the record panel is showing and 2 for the caption panel.
            // category is 0 for the machine card and 1 otherwise. Example: caption panel with the
            // human card selected gives type 2 and category 1.
            type = recordLayout.getVisibility() == View.VISIBLE ? 1 : 2;
            category = type == 1
                    ? (machineTransCard.isSelected() ? 0 : 1)
                    : (machineAddCaptionCard.isSelected() ? 0 : 1);

            // A token equal to the empty string counts as not logged in. The login screen opens,
            // and the user must tap next step again after logging in.
            if ("".equals(UserPreferences.getInstance(getApplicationContext()).getUserToken())) {
                // 未登录
                startActivity(new Intent(this, LoginActivity.class));
                return;
            }

            // Passes the absolute path, the duration read from the original Uri, and the two codes
            // as convertType and productType.
            Intent intent = new Intent(this, UploadFileActivity.class);
            intent.putExtra("filePath", selectedFile.getAbsolutePath());
            intent.putExtra("fileDuration", RecordingFiles.getDurationMillis(this, fileUri));
            intent.putExtra("convertType", category);
            intent.putExtra("productType", type);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onBackPressed() {
        // On the service panel, back leaves the screen as usual; from a second panel it hides both
        // panels and clears the service choice so the first step starts fresh.
        if (serviceLayout.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else {
            captionLayout.setVisibility(View.GONE);
            recordLayout.setVisibility(View.GONE);
            captionCard.setSelected(false);
            recordCard.setSelected(false);
            nextStepButton.setEnabled(false);

            serviceLayout.setVisibility(View.VISIBLE);
            toolbarTitle.setText(getString(R.string.choose_service));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up in the toolbar behaves exactly like back, so it also steps between panels.
        onBackPressed();
        return true;
    }
}
