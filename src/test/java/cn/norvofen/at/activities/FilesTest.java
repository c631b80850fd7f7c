package cn.norvofen.at.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import cn.norvofen.at.R;
import cn.norvofen.at.ServerTestCase;
import cn.norvofen.at.activities.orderdetail.OrderDetailActivity;
import cn.norvofen.at.adapters.FileListAdapter;
import cn.norvofen.at.util.RecordingFiles;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** [files] The home tabs' upload buttons, ChooseFileActivity and LandingPageActivity on files in external storage. */
public class FilesTest extends ServerTestCase {
    /**
     * Writes zeroed content of the given size and stamps the file with that hour on the fixed day.
     */
    private static File file(String path, int bytes, int hour) throws IOException {
        File file = new File(SD, path);
        FileUtils.writeByteArrayToFile(file, new byte[bytes]);
        file.setLastModified(at(hour));
        return file;
    }

    private static long at(int hour) {
        // GregorianCalendar months are zero-based, so 2 is March: at(7) is 2024-03-05 07:20 in the
        // default time zone, as the rows show it.
        return new GregorianCalendar(2024, 2, 5, hour, 20).getTimeInMillis();
    }

    /**
     * Metadata is keyed by the data source the retriever is given, so the uri must be the one the
     * app opens.
     */
    private static void duration(Uri uri, String millis) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, millis);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * RecyclerView binds no children until measured and laid out; 5000 px is tall enough for every
     * row here. Each row reads "name duration time;", and folders leave the duration empty, hence
     * the double space.
     */
    private static String rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(text(row, R.id.tv_file_name)).append(' ').append(text(row, R.id.tv_file_duration)).append(' ')
                    .append(text(row, R.id.tv_file_updated_time)).append(';');
        }
        return rows.toString();
    }

    /**
     * Navigation swaps in a new adapter, possibly after a background listing, so the wait is on
     * the adapter identity.
     */
    private static void open(RecyclerView list, int row) {
        RecyclerView.Adapter<?> before = list.getAdapter();
        rows(list);
        list.getChildAt(row).performClick();
        waitFor(() -> list.getAdapter() != before);
    }

    /**
     * Consumes the next started intent. Extras are sorted by key through the TreeMap so the string
     * compares stably; no extras give "{}".
     */
    private static String started(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return extras(intent);
    }

    private static String extras(Intent intent) {
        Map<String, Object> extras = new TreeMap<>();
        for (String key : intent.getExtras() == null ? Collections.<String>emptySet() : intent.getExtras().keySet()) {
            extras.put(key, intent.getExtras().get(key));
        }
        return extras.toString();
    }

    @Test
    public void homeTabsOpenLoginOrChooseFile() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Runs work posted during setup before the first click.
        shadowOf(Looper.getMainLooper()).idle();
        // Logged out, the upload buttons lead to login instead.
        main.findViewById(R.id.tv_human_trans_upload_file).performClick();
        started(main, LoginActivity.class);

        loggedIn("13960000001");
        main.findViewById(R.id.tv_human_trans_upload_file).performClick();
        assertEquals("{convertType=1, productType=1}", started(main, ChooseFileActivity.class));
        main.findViewById(R.id.tv_machine_add_caption_upload_file).performClick();
        assertEquals("{convertType=0, productType=2}", started(main, ChooseFileActivity.class));
    }

    @Test
    public void choosesARecordingAndUploadsIt() throws Exception {
        File old = file("Recorder/old.wav", 100, 9);
        file("Recorder/NEW.MP3", 2048, 10);
        file("Recorder/notes.txt", 10, 11);
        file("Music/live/clip.mp4", 1536, 8);
        // Folder times are set after the files are written, since adding files changes a
        // directory's modified time.
        new File(SD, "Download").mkdirs();
        new File(SD, "Download").setLastModified(at(7));
        new File(SD, "Recorder").setLastModified(at(7));
        // Only old.wav gets a duration, registered under the FileProvider uri the chooser uses for
        // it.
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "cn.norvofen.at.provider", old);
        duration(uri, "3000");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseFileActivity.class)
                .putExtra("convertType", 1).putExtra("productType", 2);
        ChooseFileActivity activity = Robolectric.buildActivity(ChooseFileActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_file_browser);
        String folders = rows(list);
        // Three fixed rows: recorder, download, then all files, which has no time.
        assertEquals("录音机  2024-03-05 07:20;下载  2024-03-05 07:20;所有文件  ;", folders);

        open(list, 2);  // all files: recursive, leaving out the recorder folders listed on their own
        // notes.txt is left out and 1536 bytes shows as 1.5KB.
        assertEquals("clip.mp4 1.5KB 2024-03-05 08:20;", rows(list));
        activity.onBackPressed();
        assertEquals(folders, rows(list));
        // The empty Download folder hides the list, and back shows it again.
        open(list, 1);
        assertEquals(View.GONE, list.getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, list.getVisibility());
        open(list, 0);
        // Newest first, extensions matched in any case, and the duration column holding the size.
        assertEquals("NEW.MP3 2.0KB 2024-03-05 10:20;old.wav 100B 2024-03-05 09:20;", rows(list));

        list.getChildAt(1).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        // Lets the player read the duration: 3000 ms shows as /00:03.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("old.wav /00:03", text(preview.getWindow().getDecorView(), R.id.tv_file_name) + " "
                + text(preview.getWindow().getDecorView(), R.id.tv_player_duration));
        preview.findViewById(R.id.tv_confirm).performClick();
        ShadowActivity.IntentForResult upload = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UploadFileActivity.class.getName(), upload.intent.getComponent().getClassName());
        assertEquals("{convertType=1, fileDuration=3000, filePath=" + old + ", productType=2}", extras(upload.intent));

        // A successful upload returns the order id, which opens the order detail.
        shadowOf(activity).receiveResult(upload.intent, Activity.RESULT_OK, new Intent().putExtra("orderId", "42"));
        assertEquals("{orderId=42}", started(activity, OrderDetailActivity.class));
        activity.onBackPressed();
    }

    @Test
    public void aRecycledRowShowsThePathAndTimeOfItsNewFile() {
        // Binding the all-files item and then a file into the same holder checks that the second
        // bind sets path, time and visibility again rather than keeping the first item's.
        FileListAdapter adapter = new FileListAdapter(Arrays.asList(
                ChooseFileActivity.createFileItem(0, "所有文件", SD.getPath(), null, R.drawable.record_ico_check, 0, null),
                ChooseFileActivity.createFileItem(1, "a.wav", SD + "/a.wav", SD.getPath(), R.drawable.record_ico_file, at(9), "1B")), null);
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.tv_file_path).getVisibility());
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.tv_file_updated_time).getVisibility());
        assertEquals(SD.getPath() + " 2024-03-05 09:20", text(row.itemView, R.id.tv_file_path) + " "
                + text(row.itemView, R.id.tv_file_updated_time));
    }

    private static LandingPageActivity landing(Intent intent) {
        // setClass sets the component and keeps the action, data and extras.
        return Robolectric.buildActivity(LandingPageActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), LandingPageActivity.class)).setup().get();
    }

    @Test
    public void landingRefusesMissingOrUnsupportedFiles() throws Exception {
        File gone = new File(SD, "gone.wav");
        // A missing file finishes the page at once with a toast naming the path.
        assertTrue(landing(new Intent(Intent.ACTION_VIEW, Uri.fromFile(gone))).isFinishing());
        assertEquals("获取失败: " + gone.getPath(), ShadowToast.getTextOfLatestToast());

        Uri notes = Uri.fromFile(file("notes.txt", 10, 9));
        assertTrue(landing(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, notes)).isFinishing());
        assertEquals("不支持该文件格式", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void landingStepsThroughTheCardsToUpload() throws Exception {
        Uri talk = Uri.fromFile(file("talk.wav", 100, 9));
        duration(talk, "5000");
        LandingPageActivity activity = landing(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, talk));
        View next = activity.findViewById(R.id.tv_landing_next_step);
        activity.findViewById(R.id.cardview_landing_record).performClick();
        next.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_landing_record).getVisibility());
        assertEquals("录音转文字", text(activity.getWindow().getDecorView(), R.id.toolbar_title));
        // Back from a service page returns to the service cards.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_landing_service).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_landing_record).getVisibility());

        activity.findViewById(R.id.cardview_landing_caption).performClick();
        next.performClick();
        activity.findViewById(R.id.cardview_landing_human_add_caption).performClick();
        next.performClick();
        // Logged out, the last step leads to login; after logging in, the same button goes on to
        // upload.
        started(activity, LoginActivity.class);
        loggedIn("13960000002");
        next.performClick();
        assertEquals("{convertType=1, fileDuration=5000, filePath=" + SD + "/talk.wav, productType=2}",
                started(activity, UploadFileActivity.class));
    }

    @Test
    public void sizes() {
        // 1023 stays in bytes; 3L << 29 is 1.5 × 2^30 bytes.
        assertEquals("1023B 1.0KB 5.0MB 1.5GB", RecordingFiles.formatSize(1023) + " " + RecordingFiles.formatSize(1024)
                + " " + RecordingFiles.formatSize(5 * 1024 * 1024) + " " + RecordingFiles.formatSize(3L << 29));
    }
}
