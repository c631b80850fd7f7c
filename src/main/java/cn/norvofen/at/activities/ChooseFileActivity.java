/*
 * Lets the user pick an audio file for upload. A root list of known folders that exist on external
 * storage is shown first. Tapping a folder runs ScanTask in the background to fill fileItems, and
 * tapping a file opens a preview dialog whose MediaPlayer, seek bar and progressUpdater work
 * together. Confirming the preview starts UploadFileActivity with request code 1, and a successful
 * result opens OrderDetailActivity with the returned orderId. Back from a scanned folder returns
 * straight to the root list, tracked by currentFolder holding "ROOT".
 */
package cn.norvofen.at.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.norvofen.at.AtApplication;
import cn.norvofen.at.R;
import cn.norvofen.at.adapters.FileListAdapter;
import cn.norvofen.at.activities.orderdetail.OrderDetailActivity;
import cn.norvofen.at.util.DisplayFormatter;
import cn.norvofen.at.util.EventTracker;
import cn.norvofen.at.util.RecordingFiles;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseFileActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = ChooseFileActivity.class.getSimpleName();

    private static final String storageRoot = Environment.getExternalStorageDirectory().getPath();
    private static final String wechatPath = Environment.getExternalStorageDirectory().getPath() + "/tencent/MicroMsg";
    private static final String qqPath = Environment.getExternalStorageDirectory().getPath() + "/tencent/QQfile_recv";
    public static final String downloadPath = Environment.getExternalStorageDirectory().getPath() + "/Download";

    /**
     * Holds "ROOT" while the root list is shown and otherwise the name of the last opened folder.
     * onBackPressed only tests for "ROOT", so deeper levels are not tracked and back from any
     * folder returns to the root list.
     */
    private String currentFolder = "ROOT";
    private RecyclerView fileList;
    private Dialog loadingDialog;
    Dialog previewDialog;
    ImageView playPauseButton;
    TextView timeText;
    TextView durationText;
    SeekBar seekBar;
    /**
     * Replaced by a new instance each time a file is tapped. The preview dismiss listener releases
     * it, and onDestroy releases it and sets it to null.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    Handler handler = new Handler();

    /**
     * Copies the player position into the seek bar and time label, then reposts itself every 100
     * ms until the dismiss listener removes it. For example, a position of 83500 ms is shown as
     * formatTime(83).
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                long elapsedTime = mediaPlayer.getCurrentPosition();
                timeText.setText(DisplayFormatter.formatTime(elapsedTime / 1000));
            }
            handler.postDelayed(this, 100);
        }
    };
    /**
     * Shared between ScanTask's background fill and its UI-thread sort. It is cleared at the start
     * of each scan and handed directly to the adapter.
     */
    List<Map<String, Object>> fileItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_file);

        setSupportActionBar(findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Defaults to 1, and only the value 2 switches the toolbar title to the track prompt. Both
        // productType and convertType are later forwarded to UploadFileActivity.
        productType = getIntent().getIntExtra("productType", 1);

        ((TextView) findViewById(R.id.toolbar_title)).setText(getString(productType == 2 ? R.string.choose_audio_track : R.string.choose_audio_file));
        convertType = getIntent().getIntExtra("convertType", 0);
        fileList = findViewById(R.id.rv_file_browser);
        fileList.setLayoutManager(new LinearLayoutManager(this));

        // Non-cancelable so the user cannot dismiss it mid-scan; ScanTask shows it in onPreExecute
        // and dismisses it in onPostExecute.
        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        AnimationDrawable loadingAnimation = (AnimationDrawable) loadingDialog.findViewById(R.id.iv_loading_animation).getBackground();
        loadingAnimation.start();

        previewDialog = new Dialog(this);
        previewDialog.setContentView(R.layout.dialog_preview_audio_file);
        previewDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        previewDialog.setCanceledOnTouchOutside(false);

        previewDialog.findViewById(R.id.tv_cancel).setOnClickListener(this);
        previewDialog.findViewById(R.id.iv_dialog_delete).setOnClickListener(this);

        playPauseButton = previewDialog.findViewById(R.id.iv_play_pause);
        timeText = previewDialog.findViewById(R.id.tv_player_time);
        durationText = previewDialog.findViewById(R.id.tv_player_duration);
        seekBar = previewDialog.findViewById(R.id.sb_media_player);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Seeks only on user drags, where b is true. The setProgress calls made by
                // progressUpdater arrive with b false, so they do not seek the player back to its
                // own position.
                if (mediaPlayer != null && b) {
                    mediaPlayer.seekTo(i);
                    if (mediaPlayer != null) {
                        long elapsedTime = mediaPlayer.getCurrentPosition();
                        timeText.setText(DisplayFormatter.formatTime(elapsedTime / 1000));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        playPauseButton.setOnClickListener(this);
        // Cancel, the close icon, confirm and onPause all close the dialog through here. Playback
        // stops, the updater loop ends and the controls reset each time the preview closes.
        previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mediaPlayer.release();
                playPauseButton.setSelected(false);
                handler.removeCallbacks(progressUpdater);
                seekBar.setProgress(0);

            }
        });

        fileList.setAdapter(new FileListAdapter(buildRootItems(), itemClickListener));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Static, so the values set by the latest onCreate are shared by all instances and read later
     * by the preview confirm handler.
     */
    static int productType;

    static int convertType;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the upload started in the confirm handler, and only RESULT_OK
        // leads on to the order detail screen.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String orderId = data.getStringExtra("orderId");
            Intent intent = new Intent(ChooseFileActivity.this, OrderDetailActivity.class);
            intent.putExtra("orderId", orderId);
            startActivity(intent);
        }
    }


    /**
     * Builds the root list in a fixed order: recording folders and call-recording folders first
     * with scan type 1, then three fixed folders and the storage root with scan type 0. A
     * candidate is added only if it exists and is a directory, so the list can be empty. The
     * storage root entry gets date 0 and a different icon.
     */
    private List<Map<String, Object>> buildRootItems() {
        List<Map<String, Object>> dataList = new ArrayList<>();
        for (String path : RecordingFiles.recordingDirs) {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                dataList.add(createFileItem(1, getString(R.string.recorder), path, null, R.drawable.record_ico_file, file.lastModified(), null));
            }
        }

        for (String path : RecordingFiles.callRecordingDirs) {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                dataList.add(createFileItem(1, getString(R.string.call_record), path, null, R.drawable.record_ico_file, file.lastModified(), null));
            }
        }

        File wechatDir = new File(wechatPath);
        if (wechatDir.exists() && wechatDir.isDirectory()) {
            dataList.add(createFileItem(0, getString(R.string.wechat), wechatPath, null, R.drawable.record_ico_file, wechatDir.lastModified(), null));
        }

        File qqDir = new File(qqPath);
        if (qqDir.exists() && qqDir.isDirectory()) {
            dataList.add(createFileItem(0, getString(R.string.QQ), qqPath, null, R.drawable.record_ico_file, qqDir.lastModified(), null));
        }
        File downloadDir = new File(downloadPath);
        if (downloadDir.exists() && downloadDir.isDirectory()) {
            dataList.add(createFileItem(0, getString(R.string.download), downloadPath, null, R.drawable.record_ico_file, downloadDir.lastModified(), null));
        }


        File storageDir = new File(storageRoot);
        if (storageDir.exists() && storageDir.isDirectory()) {
            dataList.add(createFileItem(0, getString(R.string.all_files), storageRoot, null, R.drawable.record_ico_check, 0, null));
        }

        return dataList;
    }

    /**
     * scanType picks how a tapped folder is scanned: 0 is recursive, any other value lists one
     * directory. itemType carries a drawable resource id, and file_type is always stored as null.
     * itemSize is a preformatted string or null.
     */
    static Map<String, Object> createFileItem(int scanType, String itemName, String filePath, String parentPath, int itemType, long fileDate, String itemSize) {
        Map<String, Object> map = new HashMap<>();
        map.put("scan_type", scanType);
        map.put("item_name", itemName);
        map.put("file_path", filePath);
        map.put("parent_path", parentPath);
        map.put("file_type", null);
        map.put("item_type", itemType);
        map.put("file_date", fileDate);
        map.put("item_size", itemSize);
        return map;
    }

    private FileListAdapter.OnItemClickListener itemClickListener = new FileListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(Map<String, Object> item) {
            String path = (String) item.get("file_path");
            // The unboxing relies on every item coming from createFileItem, which always stores an
            // int scan type.
            int scanType = (Integer) item.get("scan_type");

            File file = new File(path);

            // An item whose path no longer exists is ignored without any message.
            if (!file.exists()) {
                return;
            }

            if (file.isDirectory()) {
                currentFolder = file.getName();
                // The scan runs asynchronously, so the list is swapped in onPostExecute and not
                // here.
                new ScanTask(path, scanType).execute();
                if (path.equals(storageRoot)) {
                    MobclickAgent.onEvent(AtApplication.instance, "clickSearchAllFile");
                }
                return;
            } else {

                // The previous player is released and a fresh one is created for each file,
                // because a released or already prepared MediaPlayer cannot take a new data
                // source. The play button stays disabled until onPrepared, so start cannot be
                // called before preparation.
                mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
                playPauseButton.setEnabled(false);
                try {
                    mediaPlayer.setDataSource(file.getAbsolutePath());
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            playPauseButton.setSelected(false);
                        }
                    });
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            playPauseButton.setEnabled(true);
                            // The duration comes from RecordingFiles through a content URI for the
                            // file, not from the player, and it sets the seek bar range in
                            // milliseconds. For example, 125000 ms gives max 125000 and the label
                            // "/" + formatTime(125).
                            long mills = RecordingFiles.getDurationMillis(ChooseFileActivity.this, FileProvider.getUriForFile(ChooseFileActivity.this, "cn.norvofen.at.provider", file));
                            seekBar.setMax((int) mills);
                            durationText.setText("/" + DisplayFormatter.formatTime(mills / 1000));
                            if (mediaPlayer != null) {
                                long elapsedTime = mediaPlayer.getCurrentPosition();
                                timeText.setText(DisplayFormatter.formatTime(elapsedTime / 1000));
                            }
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "prepareMediaPlayer: ", e);
                    // If setting the data source fails, the preview dialog is never shown.
                    return;
                }

                TextView nameView = previewDialog.findViewById(R.id.tv_file_name);
                nameView.setText(file.getName());

                // The confirm listener is rebound on every tap so that it captures the file just
                // tapped.
                previewDialog.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        EventTracker.sendEvent("clickAudioSelectConfirm", EventTracker.buildParams("path", file.getAbsolutePath()));

                        previewDialog.dismiss();
                        Intent intent = new Intent(ChooseFileActivity.this, UploadFileActivity.class);
                        intent.putExtra("filePath", file.getAbsolutePath());
                        intent.putExtra("fileDuration", RecordingFiles.getDurationMillis(ChooseFileActivity.this, FileProvider.getUriForFile(ChooseFileActivity.this, "cn.norvofen.at.provider", file)));
                        intent.putExtra("convertType", convertType);
                        intent.putExtra("productType", productType);
                        startActivityForResult(intent, 1);
                    }
                });

                previewDialog.show();
            }


        }
    };

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through onBackPressed, so from a folder it returns to the root list before
        // leaving the activity.
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
            case R.id.iv_dialog_delete:
                previewDialog.dismiss();
                break;
            case R.id.iv_play_pause:
                // The selected state serves as the playing flag, with selected meaning playing.
                // onCompletion and the dismiss listener clear it.
                v.setSelected(!v.isSelected());
                if (v.isSelected()) {
                    mediaPlayer.start();
                    handler.post(progressUpdater);
                    MobclickAgent.onEvent(AtApplication.instance, "clickAudioPlayBtn");
                } else {
                    mediaPlayer.pause();
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the preview when the activity leaves the foreground releases the player through
        // the dismiss listener.
        if (previewDialog != null) {
            previewDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Only the root and one scanned level exist. Back from any folder rebuilds the root list,
        // which re-checks which folders exist.
        if (currentFolder.equals("ROOT")) {
            super.onBackPressed();
        } else {
            currentFolder = "ROOT";
            fileList.setAdapter(new FileListAdapter(this.buildRootItems(), this.itemClickListener));
            // Undoes the GONE that onPostExecute sets for an empty scan.
            fileList.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Raw AsyncTask: onPreExecute and onPostExecute run on the UI thread and scanFiles runs on a
     * background thread. The result value is always null and is not used.
     */
    final class ScanTask extends AsyncTask {
        private String path;
        private int scanType;

        public ScanTask(String path, int scanType) {
            this.path = path;
            this.scanType = scanType;
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
            super.onPreExecute();
        }

        private String scanFiles() {
            try {
                fileItems.clear();
                // Type 0 walks the tree under path recursively, passing
                // RecordingFiles.allRecordingDirs; any other type lists only the given directory.
                // Each file found becomes an item with scan type 1.
                if (this.scanType == 0) {
                    RecordingFiles.scanRecursive(this.path, RecordingFiles.allRecordingDirs, new RecordingFiles.FileConsumer() {
                        @Override
                        public void accept(File file) {
                            fileItems.add(createFileItem(1, file.getName(), file.getPath(), file.getParent(), RecordingFiles.getFileIcon(file.getName()), file.lastModified(), RecordingFiles.formatSize(file.length())));
                        }
                    });
                } else {
                    RecordingFiles.scanDirectory(this.path, new RecordingFiles.FileConsumer() {
                        @Override
                        public void accept(File file) {
                            fileItems.add(createFileItem(1, file.getName(), file.getPath(), file.getParent(), RecordingFiles.getFileIcon(file.getName()), file.lastModified(), RecordingFiles.formatSize(file.length())));
                        }
                    });
                }
            } catch (FileNotFoundException e) {
                // A missing folder leaves fileItems holding whatever was added before the
                // exception, possibly nothing.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return scanFiles();
        }

        @Override
        protected void onPostExecute(Object o) {
            loadingDialog.dismiss();

            fileList.setAdapter(new FileListAdapter(fileItems, itemClickListener));
            // An empty result hides the list entirely.
            if (fileItems.isEmpty()) {
                fileList.setVisibility(View.GONE);
            } else {
                fileList.setVisibility(View.VISIBLE);
            }
            // Sorting ascending by file_date and then reversing puts the newest first. For
            // example, dates 100, 300, 200 end up as 300, 200, 100.
            Collections.sort(fileItems, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                    return Long.compare((Long) lhs.get("file_date"), (Long) rhs.get("file_date"));
                }
            });
            Collections.reverse(fileItems);
        }
    }
}
