/*
 * Uploads one local media file to the server in chunks, lets the user choose machine or human
 * processing options for a recording or caption order, shows the server's price and submits the
 * order. onCreate hashes the file on a worker thread into identifier, and the check call,
 * UploadTask's chunk requests and its merge request all reuse that hash. UploadTask counts chunks
 * that are already on the server or newly uploaded, and requests a merge only when every chunk has
 * been counted. onUploadFinished stores the file info whose id requestPrice and the order body
 * need, and it sets the finished label that the submit handler checks for. Option clicks in
 * onClick update the fields that buildMachineParams and buildHumanParams turn into JSON bodies.
 */
package cn.norvofen.at.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.norvofen.at.AtApplication;
import cn.norvofen.at.R;
import cn.norvofen.at.api.ApiClient;
import cn.norvofen.at.api.request.ProgressRequestBody;
import cn.norvofen.at.api.response.DefaultResponse;
import cn.norvofen.at.api.response.JsonObjectDataResponse;
import cn.norvofen.at.extendview.CommonDialog;
import cn.norvofen.at.models.FileInfoEntity;
import cn.norvofen.at.util.DisplayFormatter;
import cn.norvofen.at.util.EventTracker;
import cn.norvofen.at.util.FileNameEncoder;
import cn.norvofen.at.util.Md5Util;
import cn.norvofen.at.util.RecordingFiles;
import cn.norvofen.at.util.UserPreferences;

import com.google.gson.JsonNull;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for most option views and dialog buttons, and as the
 * ProgressRequestBody callback receiver, so each chunk's write progress reaches onProgressUpdate.
 */
public class UploadFileActivity extends BaseActivity
        implements View.OnClickListener, ProgressRequestBody.UploadCallbacks {

    public static final String TAG = "UploadFileActivity";

    private ApiClient apiClient = new ApiClient(this);

    /**
     * Number of pieces that RecordingFiles.splitFile produced; written on UploadTask's worker
     * thread and read on the UI thread by onProgressUpdate and onPostExecute.
     */
    private int chunkTotal = 0;

    /**
     * Chunks counted as done, whether the server reported them present or they were uploaded now;
     * reset to 0 at the start of each doInBackground and compared with chunkTotal to decide on the
     * merge.
     */
    private int uploadedChunks = 0;

    /**
     * Replaced with the info parsed in onUploadFinished; requestPrice does nothing while its id is
     * null, and both param builders send that id as a one-element fileIds array.
     */
    FileInfoEntity fileInfo = new FileInfoEntity();

    /**
     * Built from the filePath extra; its name, length and extension describe the whole upload in
     * every chunk and merge request.
     */
    private File sourceFile;
    // the file's md5, hashed once off the UI thread for the check and reused by the upload
    private String identifier;

    ProgressBar uploadProgressBar;

    /**
     * Its text doubles as upload state: the submit handler builds an order only when it equals the
     * finished string that onUploadFinished sets.
     */
    TextView uploadProgressText;

    /**
     * Disabled with a waiting label in onCreate; enabled in onUploadFinished or in the human
     * branch of requestPrice.
     */
    TextView submitOrderText;

    /**
     * Cancelled on back press and on a confirmed upload cancel when non-null; a cancelled
     * AsyncTask does not run onPostExecute, so no merge is requested.
     */
    UploadTask uploadTask;

    private TextView unitPriceText, totalPriceText;

    /**
     * Hidden until a price response with data arrives.
     */
    private ConstraintLayout priceLayout;

    private View machineLayout;
    /**
     * Chinese or English picker for machine orders; its radios are reset from languageTypeText
     * before each show and applied only on confirm.
     */
    Dialog languageDialog;
    private RadioButton chineseRadio, englishRadio;
    private ConstraintLayout chineseMachineLayout, simpleTransLayout, standardTransLayout, premiumTransLayout;
    private TextView simpleSampleText, standardSampleText, premiumSampleText;
    private ConstraintLayout englishMachineLayout, englishSimpleTransLayout;
    private ConstraintLayout chooseLanguageLayout;
    private TextView languageTypeText;
    /**
     * Holds four presets and a custom field; tapping a preset only stores defaultWordLimit, and
     * the confirm button commits either that preset or the custom value to wordLimit.
     */
    Dialog wordLimitDialog;
    private TextView limit14Text, limit16Text, limit18Text, limit20Text;
    private EditText customRangeInput;
    private LinearLayout customRangeLayout;
    /**
     * Shown when the premium Chinese tier is picked; taps set selectedSpeakerNum and the confirm
     * button copies it to speakerNum.
     */
    private Dialog peopleAmountDialog;
    private TextView onePersonText, twoPeopleText, threePeopleText, fourPeopleText, morePeopleText, confirmPeopleText;
    Dialog sampleDialog;

    /**
     * 0 selects the machine layouts, price endpoint and order fields, 1 the human ones; read from
     * the intent with 0 as default.
     */
    int convertType;

    /**
     * 1 shows the record layouts; any other value shows the caption layouts and adds
     * srtLineWordCnt to the order.
     */
    private int productType;
    /**
     * Committed characters per caption line, sent as srtLineWordCnt; custom values must lie
     * between 10 and 40.
     */
    private int wordLimit = 18;
    /**
     * Preset picked in the word limit dialog but not yet confirmed.
     */
    private int defaultWordLimit = 18;
    /**
     * zh or en for machine requests; set by selectChineseGear or by the English confirm path.
     */
    private String languageCode;
    /**
     * Machine tier 1 to 3; English always uses 1, and only tier 3 adds speakerNum to the order.
     */
    private int audioGear = 1;
    /**
     * Confirmed speaker count sent with tier 3 orders; selectedSpeakerNum below is the pending tap
     * in the dialog, where 5 is the five-or-more option.
     */
    int speakerNum = 2;
    private int selectedSpeakerNum = 2;
    /**
     * Set once a human record domain is chosen, the last of the four human record steps; after
     * that, changing an earlier step refetches the price, and onUploadFinished can price and
     * enable submit at once.
     */
    boolean paramsReady = false;

    private View humanRecordLayout;
    /**
     * Human options stay 0 until picked; the click handlers store langType 1 to 3, recordType and
     * talkerType 1 or 2, and domainType 1 or 3.
     */
    private int langType = 0, recordType = 0, talkerType = 0, domainType = 0;
    private TextView humanLangText1, humanLangText2, humanLangText3;
    private ConstraintLayout recordTypeLayout, talkerTypeLayout, domainTypeLayout;
    private TextView recordTypeText1, recordTypeText2,
            talkerTypeText1, talkerTypeText2, domainTypeText1, domainTypeText2;

    private View machineCaptionLayout, humanCaptionLayout;
    private ConstraintLayout machineWordCountLayout, humanWordCountLayout,
            simpleCaptionLayout, humanDomainLayout, docGenTypeLayout;
    private TextView machineWordCountText, humanWordCountText,
            humanCaptionLangText1, humanCaptionLangText2, humanCaptionLangText3,
            humanDomainText1, humanDomainText2, docGenTypeText1, docGenTypeText2;
    /**
     * True once a human caption document type is chosen; it gates price requests for caption
     * orders the way paramsReady does for record orders.
     */
    boolean docGenChanged = false;
    /**
     * 0 until picked, then 1 or 3; the caption order maps 1 to docGenType 3 and any other value to
     * 2.
     */
    private int docGenType = 0;

    /**
     * Amounts from the price response, stored as whole numbers from getAsInt and shown divided by
     * 100.
     */
    private double unitPrice = 0, totalPrice = 0;

    // Clears the preset word limit selection.
    static void clearPresetWordLimit(UploadFileActivity activity) {
        // Option 4 matches no case in selectWordLimitOption, so all four presets end deselected
        // and defaultWordLimit keeps its last value.
        activity.selectWordLimitOption(4);
    }

    /**
     * Wires every view and dialog, starts hashing the file and sending the check request off the
     * UI thread, then shows one of four option layouts chosen by productType and convertType.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_file);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        Intent intent = getIntent();
        String filePath = intent.getStringExtra("filePath");
        // filePath must be present; every upload and merge field is derived from this file.
        sourceFile = new File(filePath);

        submitOrderText = findViewById(R.id.tv_submit_order);
        submitOrderText.setOnClickListener(this);
        priceLayout = findViewById(R.id.layout_price);

        TextView fileNameText = findViewById(R.id.tv_file_name);
        fileNameText.setText(sourceFile.getName());

        TextView fileDurationText = findViewById(R.id.tv_file_duration);
        // The duration extra is in milliseconds and is formatted as whole seconds: 90500 becomes
        // 90.
        long duration = intent.getLongExtra("fileDuration", 0);
        fileDurationText.setText(DisplayFormatter.formatDuration(duration / 1000));

        uploadProgressBar = findViewById(R.id.pb_file_upload);
        uploadProgressText = findViewById(R.id.tv_file_upload_progress);
        unitPriceText = findViewById(R.id.tv_unit_price);
        totalPriceText = findViewById(R.id.tv_total_price);

        View cancelText = findViewById(R.id.iv_cancel_upload_file);
        cancelText.setOnClickListener(this);

        machineLayout = findViewById(R.id.layout_record_machine);
        languageTypeText = machineLayout.findViewById(R.id.tv_language_type);
        chooseLanguageLayout = machineLayout.findViewById(R.id.cl_choose_language);
        chineseMachineLayout = machineLayout.findViewById(R.id.cl_machine_chinese);
        simpleTransLayout = machineLayout.findViewById(R.id.cl_machine_chinese_simple_trans);
        standardTransLayout = machineLayout.findViewById(R.id.cl_machine_chinese_standard_trans);
        premiumTransLayout = machineLayout.findViewById(R.id.cl_machine_chinese_premium_trans);
        simpleSampleText = machineLayout.findViewById(R.id.tv_machine_chinese_simple_sample);
        standardSampleText = machineLayout.findViewById(R.id.tv_machine_chinese_standard_sample);
        premiumSampleText = machineLayout.findViewById(R.id.tv_machine_chinese_premium_sample);
        englishMachineLayout = machineLayout.findViewById(R.id.cl_machine_english);
        englishSimpleTransLayout = machineLayout.findViewById(R.id.cl_machine_english_simple_trans);

        englishSimpleTransLayout.setOnClickListener(this);
        simpleTransLayout.setOnClickListener(this);
        standardTransLayout.setOnClickListener(this);
        premiumTransLayout.setOnClickListener(this);
        simpleSampleText.setOnClickListener(this);
        standardSampleText.setOnClickListener(this);
        premiumSampleText.setOnClickListener(this);
        chooseLanguageLayout.setOnClickListener(this);

        languageDialog = new Dialog(this);
        languageDialog.setContentView(R.layout.dialog_language_type);
        languageDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        languageDialog.setCanceledOnTouchOutside(false);

        chineseRadio = languageDialog.findViewById(R.id.rb_dialog_chinese);
        englishRadio = languageDialog.findViewById(R.id.rb_dialog_english);

        View closeDialog = languageDialog.findViewById(R.id.iv_dialog_delete);
        // The language, word limit and sample dialogs give their close buttons dedicated
        // listeners, so the iv_dialog_delete case in onClick receives only the people-count
        // dialog's close button.
        closeDialog.setOnClickListener(new LanguageDialogCloseListener(this));
        chineseRadio.setOnCheckedChangeListener(new LanguageCheckListener(this));
        View confirmLanguageText = languageDialog.findViewById(R.id.tv_confirm_language);
        confirmLanguageText.setOnClickListener(this);

        wordLimitDialog = new Dialog(this);
        wordLimitDialog.setContentView(R.layout.dialog_result_word_limit);
        wordLimitDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        wordLimitDialog.setCanceledOnTouchOutside(false);

        View closeWordLimitDialog = wordLimitDialog.findViewById(R.id.iv_dialog_delete);
        closeWordLimitDialog.setOnClickListener(new WordLimitDialogCloseListener(this));
        View confirmWordLimitText = wordLimitDialog.findViewById(R.id.tv_confirm_word_limit);
        confirmWordLimitText.setOnClickListener(this);

        limit14Text = wordLimitDialog.findViewById(R.id.tv_dialog_14);
        limit16Text = wordLimitDialog.findViewById(R.id.tv_dialog_16);
        limit18Text = wordLimitDialog.findViewById(R.id.tv_dialog_18);
        limit20Text = wordLimitDialog.findViewById(R.id.tv_dialog_20);
        customRangeInput = wordLimitDialog.findViewById(R.id.et_dialog_custom_range);
        customRangeLayout = wordLimitDialog.findViewById(R.id.layout_dialog_custom_range);

        limit14Text.setOnClickListener(this);
        limit16Text.setOnClickListener(this);
        limit18Text.setOnClickListener(this);
        limit20Text.setOnClickListener(this);

        customRangeLayout.setOnFocusChangeListener(new CustomRangeFocusListener(this));

        peopleAmountDialog = new Dialog(this);
        peopleAmountDialog.setContentView(R.layout.dialog_people_amount);
        peopleAmountDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        peopleAmountDialog.setCanceledOnTouchOutside(false);

        onePersonText = peopleAmountDialog.findViewById(R.id.tv_one_person);
        twoPeopleText = peopleAmountDialog.findViewById(R.id.tv_two_people);
        threePeopleText = peopleAmountDialog.findViewById(R.id.tv_three_people);
        fourPeopleText = peopleAmountDialog.findViewById(R.id.tv_four_people);
        morePeopleText = peopleAmountDialog.findViewById(R.id.tv_more_than_five_people);
        confirmPeopleText = peopleAmountDialog.findViewById(R.id.tv_confirm_people);
        View closePeopleDialog = peopleAmountDialog.findViewById(R.id.iv_dialog_delete);

        closePeopleDialog.setOnClickListener(this);

        peopleAmountDialog.setOnDismissListener(new PeopleAmountDismissListener(this));

        onePersonText.setOnClickListener(this);
        twoPeopleText.setOnClickListener(this);
        threePeopleText.setOnClickListener(this);
        fourPeopleText.setOnClickListener(this);
        morePeopleText.setOnClickListener(this);
        confirmPeopleText.setOnClickListener(this);

        // default is 2 people;
        twoPeopleText.setSelected(true);

        sampleDialog = new Dialog(this);
        sampleDialog.setContentView(R.layout.dialog_sample_recording);
        sampleDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        sampleDialog.setCanceledOnTouchOutside(false);
        sampleDialog.setOnDismissListener(new SampleDialogDismissListener(this));
        View closeSampleDialog = sampleDialog.findViewById(R.id.iv_dialog_delete);
        closeSampleDialog.setOnClickListener(new SampleDialogCloseListener(this));

        samplePlayButton = sampleDialog.findViewById(R.id.iv_sample_recording_play_button);
        sampleRecordingText = sampleDialog.findViewById(R.id.tv_sample_recording_text);
        sampleRecordingText.setMovementMethod(new ScrollingMovementMethod());
        previewContainer = sampleRecordingText;
        previewResultLayout = sampleDialog.findViewById(R.id.layout_preview_result);
        previewResultLayout.setOnClickListener(new PreviewResultClickListener(this));

        humanRecordLayout = findViewById(R.id.layout_record_human);

        humanLangText1 = humanRecordLayout.findViewById(R.id.tv_language_type_1);
        humanLangText2 = humanRecordLayout.findViewById(R.id.tv_language_type_2);
        humanLangText3 = humanRecordLayout.findViewById(R.id.tv_language_type_3);
        humanLangText1.setOnClickListener(this);
        humanLangText2.setOnClickListener(this);
        humanLangText3.setOnClickListener(this);

        recordTypeLayout = humanRecordLayout.findViewById(R.id.cl_record_type);
        recordTypeText1 = humanRecordLayout.findViewById(R.id.tv_record_type_1);
        recordTypeText2 = humanRecordLayout.findViewById(R.id.tv_record_type_2);
        recordTypeText1.setOnClickListener(this);
        recordTypeText2.setOnClickListener(this);

        talkerTypeLayout = humanRecordLayout.findViewById(R.id.cl_talker_type);
        talkerTypeText1 = humanRecordLayout.findViewById(R.id.tv_talker_type_1);
        talkerTypeText2 = humanRecordLayout.findViewById(R.id.tv_talker_type_2);
        talkerTypeText1.setOnClickListener(this);
        talkerTypeText2.setOnClickListener(this);

        domainTypeLayout = humanRecordLayout.findViewById(R.id.cl_domain_type);
        domainTypeText1 = humanRecordLayout.findViewById(R.id.tv_domain_type_1);
        domainTypeText2 = humanRecordLayout.findViewById(R.id.tv_domain_type_2);
        domainTypeText1.setOnClickListener(this);
        domainTypeText2.setOnClickListener(this);

        machineCaptionLayout = findViewById(R.id.layout_caption_machine);
        machineWordCountLayout = machineCaptionLayout.findViewById(R.id.cl_single_line_word_count);
        machineWordCountText = machineCaptionLayout.findViewById(R.id.tv_word_count);
        machineWordCountLayout.setOnClickListener(this);
        simpleCaptionLayout = machineCaptionLayout.findViewById(R.id.cl_caption_machine_simple);

        humanCaptionLayout = findViewById(R.id.layout_caption_human);
        humanWordCountLayout = humanCaptionLayout.findViewById(R.id.cl_single_line_word_count);
        humanWordCountText = humanCaptionLayout.findViewById(R.id.tv_word_count);
        humanWordCountLayout.setOnClickListener(this);
        humanCaptionLangText1 = humanCaptionLayout.findViewById(R.id.tv_language_type_1);
        humanCaptionLangText2 = humanCaptionLayout.findViewById(R.id.tv_language_type_2);
        humanCaptionLangText3 = humanCaptionLayout.findViewById(R.id.tv_language_type_3);

        humanCaptionLangText1.setOnClickListener(this);
        humanCaptionLangText2.setOnClickListener(this);
        humanCaptionLangText3.setOnClickListener(this);

        humanDomainLayout = humanCaptionLayout.findViewById(R.id.cl_domain_type);
        humanDomainText1 = humanCaptionLayout.findViewById(R.id.tv_domain_type_1);
        humanDomainText2 = humanCaptionLayout.findViewById(R.id.tv_domain_type_2);
        humanDomainText1.setOnClickListener(this);
        humanDomainText2.setOnClickListener(this);

        docGenTypeLayout = humanCaptionLayout.findViewById(R.id.cl_doc_generate_type);
        docGenTypeText1 = humanCaptionLayout.findViewById(R.id.tv_doc_generate_type_1);
        docGenTypeText2 = humanCaptionLayout.findViewById(R.id.tv_doc_generate_type_2);
        docGenTypeText1.setOnClickListener(this);
        docGenTypeText2.setOnClickListener(this);

        // Submit stays disabled and the price stays hidden until the upload finishes and a price
        // is known.
        submitOrderText.setEnabled(false);
        submitOrderText.setText(getString(R.string.wait_file_upload));
        priceLayout.setVisibility(View.GONE);

        productType = intent.getIntExtra("productType", 1);
        convertType = intent.getIntExtra("convertType", 0);
        // If the file does not exist, nothing is hashed or checked, and identifier stays null.
        if (sourceFile.exists()) {
            // Hashing and the check request run on a plain thread; identifier is written here and
            // later read by UploadTask and by the merge request.
            new Thread(() -> {
                identifier = Md5Util.fileMd5(sourceFile);
                apiClient.fileApi.checkFile(getDeviceToken(), identifier, convertType)
                        .enqueue(new CheckFileCallback(this));
            }).start();
        }

        if (productType == 1) {
            if (convertType == 0) {
                TextView toolbarTitle = findViewById(R.id.toolbar_title);
                toolbarTitle.setText(R.string.machine_trans);
                machineLayout.setVisibility(View.VISIBLE);
                humanRecordLayout.setVisibility(View.GONE);
                machineCaptionLayout.setVisibility(View.GONE);
                humanCaptionLayout.setVisibility(View.GONE);
                findViewById(R.id.sv_upload_choice)
                        .setBackgroundColor(ContextCompat.getColor
                                (this, R.color.colorBackgroundLightGrey));

                //翻译 默认 中文 标准翻版
                languageTypeText.setText(getString(R.string.chinese));
                // Selects the standard tier; the price request inside returns early while fileInfo
                // has no id.
                selectChineseGear(2);
            } else {
                TextView toolbarTitle = findViewById(R.id.toolbar_title);
                toolbarTitle.setText(R.string.human_trans);
                machineLayout.setVisibility(View.GONE);
                humanRecordLayout.setVisibility(View.VISIBLE);
                machineCaptionLayout.setVisibility(View.GONE);
                humanCaptionLayout.setVisibility(View.GONE);
                findViewById(R.id.sv_upload_choice)
                        .setBackgroundColor(ContextCompat.getColor
                                (this, R.color.colorBackgroundWhite));
            }
        } else {
            // 字幕 默认 18字
            selectWordLimitOption(2);
            if (convertType == 0) {
                TextView toolbarTitle = findViewById(R.id.toolbar_title);
                toolbarTitle.setText(R.string.machine_add_caption);
                machineLayout.setVisibility(View.GONE);
                humanRecordLayout.setVisibility(View.GONE);
                machineCaptionLayout.setVisibility(View.VISIBLE);
                humanCaptionLayout.setVisibility(View.GONE);
                findViewById(R.id.sv_upload_choice)
                        .setBackgroundColor(ContextCompat.getColor
                                (this, R.color.colorBackgroundLightGrey));

                //字幕 默认 机器字幕 简版
                simpleCaptionLayout.setSelected(true);
            } else {
                TextView toolbarTitle = findViewById(R.id.toolbar_title);
                toolbarTitle.setText(R.string.human_add_caption);
                machineLayout.setVisibility(View.GONE);
                humanRecordLayout.setVisibility(View.GONE);
                machineCaptionLayout.setVisibility(View.GONE);
                humanCaptionLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.sv_upload_choice)
                        .setBackgroundColor(ContextCompat.getColor
                                (this, R.color.colorBackgroundWhite));
            }
        }
    }

    /**
     * Keeps the screen on while the activity is in the foreground; onStop clears the flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the sample player's native media resources and drops the reference.
        if (samplePlayer != null) {
            samplePlayer.release();
            samplePlayer = null;
        }
    }

    MediaPlayer samplePlayer;
    ImageView samplePlayButton;
    TextView sampleRecordingText;
    LinearLayout previewResultLayout;
    View previewContainer;

    /**
     * Loads the sample clip and text for tier 1 to 3, binds the play button to that player and
     * shows the sample dialog; tier 1 plays at 20% volume, and tier 3 also marks the preview
     * result selected and reveals the text.
     */
    private void playSampleGear(final int gear) {
        if (gear == 1) {
            samplePlayer = MediaPlayer.create(getApplicationContext(), R.raw.sample_025);
            samplePlayer.setVolume(0.2f, 0.2f);
            sampleRecordingText.setText(getString(R.string.sample_text_gear_1));
        } else if (gear == 2) {
            samplePlayer = MediaPlayer.create(getApplicationContext(), R.raw.sample_040);
            sampleRecordingText.setText(getString(R.string.sample_text_gear_2));
        } else if (gear == 3) {
            samplePlayer = MediaPlayer.create(getApplicationContext(), R.raw.sample_050);
            sampleRecordingText.setText(getString(R.string.sample_text_gear_3));
            previewResultLayout.setSelected(true);
            sampleRecordingText.setVisibility(View.VISIBLE);
        }

        // The button's selected flag tracks play state: a tap while unselected starts playback and
        // logs the tier's price label, and the next tap pauses.
        samplePlayButton.setOnClickListener(v -> {
            v.setSelected(!v.isSelected());
            if (v.isSelected()) {
                EventTracker.sendEvent("clickMachineSamplePlay",
                        EventTracker.buildParams("priceType",
                                gear == 1 ? "0.25" : gear == 2 ? "0.4" : "0.5"));
                samplePlayer.start();
            } else samplePlayer.pause();
        });

        sampleDialog.show();
    }

    /**
     * Base body for machine price and order requests; the order path adds convertType, source,
     * docGenType and, for captions, lang and srtLineWordCnt.
     */
    private Map<String, Object> buildMachineParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("fileIds", new Long[]{fileInfo.getId()});
        params.put("audioGear", audioGear);
        params.put("productType", productType);
        params.put("lang", languageCode);
        return params;
    }

    /**
     * Sends every human option, including captionDocGenType as the raw 0, 1 or 3; order submission
     * adds its own mapped docGenType.
     */
    private Map<String, Object> buildHumanParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("fileIds", new Long[]{fileInfo.getId()});
        params.put("productType", productType);
        params.put("langType", langType);
        params.put("recordType", recordType);
        params.put("talkerType", talkerType);
        params.put("domainType", domainType);
        params.put("captionDocGenType", docGenType);
        return params;
    }

    /**
     * Posts the current options as JSON to the machine or human price endpoint. On a success code
     * with non-null data it shows both prices; a non-zero code shows the server message, and a
     * network failure is only logged.
     */
    final void requestPrice() {
        // With no uploaded file id there is nothing to price yet.
        if (fileInfo.getId() == null) return;
        if (convertType == 0) {
            String json = new JSONObject(buildMachineParams()).toString();
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
            apiClient.orderApi.getMachineTotalPrice(getDeviceToken(), body)
                    .enqueue(new Callback<JsonObjectDataResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<JsonObjectDataResponse> call,
                                               @NonNull Response<JsonObjectDataResponse> response) {
                            if (response.body() != null) {
                                if (response.body().getCode() != 0) {
                                    Toast.makeText(UploadFileActivity.this, response.body().getMessage(),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    // A JSON null data field leaves the previous prices on screen.
                                    if (!(response.body().getData() instanceof JsonNull)) {
                                        unitPrice = response.body().getData().getAsJsonObject()
                                                .get("unitPrice").getAsInt();
                                        totalPrice = response.body().getData().getAsJsonObject()
                                                .get("totalPrice").getAsInt();
                                        // Prices arrive in hundredths: unitPrice 40 shows as 0.40
                                        // and totalPrice 1250 as 12.50.
                                        unitPriceText.setText(getString(R.string.unit_price) + String
                                                .format(Locale.getDefault(), " %.2f", unitPrice / 100.0)
                                                + getString(R.string.cost_unit));
                                        totalPriceText.setText(getString(R.string.order_amount) + String
                                                .format(Locale.getDefault(), " %.2f", totalPrice / 100.0)
                                                + getString(R.string.dollar));
                                        priceLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<JsonObjectDataResponse> call,
                                              @NonNull Throwable t) {
                            Log.e(TAG, "getUnitPrice onFailure: ", t);
                        }
                    });
        } else {
            // The human branch enables submit as soon as it asks for a price, before any response
            // arrives.
            submitOrderText.setEnabled(true);
            String json = new JSONObject(buildHumanParams()).toString();
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
            apiClient.orderApi.getHumanTotalPrice(getDeviceToken(), body)
                    .enqueue(new Callback<JsonObjectDataResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<JsonObjectDataResponse> call,
                                               @NonNull Response<JsonObjectDataResponse> response) {
                            if (response.body() != null) {
                                if (response.body().getCode() != 0) {
                                    Toast.makeText(UploadFileActivity.this, response.body().getMessage(),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    if (!(response.body().getData() instanceof JsonNull)) {
                                        unitPrice = response.body().getData().getAsJsonObject()
                                                .get("unitPrice").getAsInt();
                                        totalPrice = response.body().getData().getAsJsonObject()
                                                .get("totalPrice").getAsInt();
                                        unitPriceText.setText(getString(R.string.unit_price) + String
                                                .format(Locale.getDefault(), " %.2f", unitPrice / 100.0)
                                                + getString(R.string.cost_unit));
                                        totalPriceText.setText(getString(R.string.order_amount) + String
                                                .format(Locale.getDefault(), " %.2f", totalPrice / 100.0)
                                                + getString(R.string.dollar));
                                        priceLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<JsonObjectDataResponse> call,
                                              @NonNull Throwable t) {
                            Log.e(TAG, "getUnitPrice onFailure: ", t);
                        }
                    });
        }
    }

    /**
     * Resumable chunked upload run off the UI thread: it splits the file, asks the server per
     * chunk whether that chunk is needed, uploads only the missing ones in order and
     * synchronously, then requests a merge from the UI thread once every chunk is counted.
     */
    @SuppressLint("StaticFieldLeak")
    final class UploadTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "onPreExecute: ");
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            Log.d(TAG, "doInBackground: ");
            // The outer catch covers splitting and every chunk check, so an IOException there ends
            // the whole loop; upload IOExceptions are caught per chunk and only skip that chunk.
            try {
                List<File> files = RecordingFiles.splitFile(sourceFile);
                chunkTotal = files.size();
                uploadedChunks = 0;
                for (int i = 0; i < files.size(); i++) {
                    // Chunks are numbered from 1 on the wire, so index i is chunk i + 1.
                    DefaultResponse response = apiClient.fileApi.getChunk(
                            getDeviceToken(), identifier, i + 1).execute().body();
                    if (response != null) {
                        Log.d(TAG, "checkChunk onSuccess: i " + i);
                        // Only code -1000 means the chunk must be uploaded; any other code counts
                        // it as already on the server.
                        if (response.getCode() != -1000) {
                            uploadedChunks += 1;
                        } else {
                            File file = files.get(i);
                            // A missing chunk file is skipped without an error and is not counted,
                            // which blocks the merge.
                            if (file.exists()) {
                                try {
                                    // The content type is guessed from the original file name, not
                                    // the chunk, and this activity receives progress callbacks
                                    // while the body is written.
                                    ProgressRequestBody progressFileBody = new ProgressRequestBody(file,
                                            MediaType.get(
                                                    URLConnection.guessContentTypeFromName(sourceFile.getName())),
                                            UploadFileActivity.this);
                                    MultipartBody.Part requestFile =
                                            MultipartBody.Part.createFormData("file",
                                                    FileNameEncoder.encode(sourceFile.getName()), progressFileBody);

                                    // Form fields in order: chunk number, nominal chunk size, this
                                    // chunk's actual length, whole file size, identifier, file
                                    // name, chunk count and extension, then the file part.
                                    DefaultResponse resource = apiClient.fileApi.uploadChunk(
                                            getDeviceToken(),
                                            RequestBody.create(MultipartBody.FORM, String.valueOf(i + 1)),
                                            RequestBody.create(MultipartBody.FORM, String.valueOf(RecordingFiles.CHUNK_SIZE)),
                                            RequestBody.create(MultipartBody.FORM, "" + file.length()),
                                            RequestBody.create(MultipartBody.FORM, "" + sourceFile.length()),
                                            RequestBody.create(MultipartBody.FORM, identifier),
                                            RequestBody.create(MultipartBody.FORM, sourceFile.getName()),
                                            RequestBody.create(MultipartBody.FORM, "" + chunkTotal),
                                            RequestBody.create(MultipartBody.FORM,
                                                    RecordingFiles.getExtension(sourceFile.getName())),
                                            requestFile).execute().body();

                                    // A failure shows a toast and moves on to the next chunk, and
                                    // the uncounted chunk blocks the merge: with 5 chunks and
                                    // chunk 3 failing, 4/5 are counted and no merge is sent.
                                    if (resource == null) {
                                        showUploadError();
                                    } else if (resource.getCode() == 0) {
                                        Log.d(TAG, "chunkUpload onSuccess: chunkNumber " + (i + 1));
                                        uploadedChunks += 1;
                                    } else {
                                        Log.d(TAG, "chunkUpload onFailure: "
                                                + resource.getCode() + resource.getMessage());
                                        showUploadError();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    showUploadError();
                                }
                            }
                        }
                    } else {
                        // An empty check response also leaves the chunk uncounted.
                        Log.d(TAG, "checkChunk onFailure: empty response");
                        showUploadError();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                showUploadError();
            }

            return null;
        }

        /**
         * Runs on the UI thread and only after a run that was not cancelled; the merge request
         * names the file by identifier together with its name, size, extension and convertType.
         */
        @Override
        protected void onPostExecute(Object o) {
            Log.d(TAG, "onPostExecute: " + uploadedChunks + "/" + chunkTotal);
            // Equality holds only when every chunk was either present already or uploaded in this
            // run.
            if (uploadedChunks == chunkTotal) {
                Map<String, Object> params = new HashMap<>();
                params.put("identifier", identifier);
                params.put("fileName", sourceFile.getName());
                params.put("sourceSize", sourceFile.length());
                params.put("sourceExt", RecordingFiles.getExtension(sourceFile.getName()));
                params.put("convertType", convertType);

                String json = new JSONObject(params).toString();
                final RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
                apiClient.fileApi.mergeFile(getDeviceToken(), body)
                        .enqueue(new MergeFileCallback(UploadFileActivity.this));
            }
        }
    }

    // Marks the upload as finished and applies the file info from the response.
    static void onUploadFinished(UploadFileActivity activity, String fileInfoJson) {
        // The submit handler compares against this text, so it must match the finished string
        // exactly.
        activity.uploadProgressText.setText(activity.getString(R.string.finished));
        activity.uploadProgressBar.setProgress(100);
        activity.fileInfo = RecordingFiles.parseFileInfo(fileInfoJson);
        // Machine orders are priced and enabled at once; human orders only if their last choice
        // was made during the upload, otherwise the later domain or document type click does it.
        if (activity.convertType == 0 || activity.docGenChanged || activity.paramsReady) {
            activity.requestPrice();
            activity.submitOrderText.setEnabled(true);
        }
        // The label changes even when submit stays disabled.
        activity.submitOrderText.setText(activity.getString(R.string.submit_order));
    }

    /**
     * Posts the toast to the UI thread, so UploadTask's worker thread can call it.
     */
    final void showUploadError() {
        runOnUiThread(() -> Toast.makeText(UploadFileActivity.this,
                getString(R.string.upload_failed), Toast.LENGTH_SHORT).show());
    }

    /**
     * Every request carries the stored user token.
     */
    private String getDeviceToken() {
        return UserPreferences.getInstance(getApplicationContext()).getUserToken();
    }

    /**
     * Sets Chinese with the given tier, highlights that tier's layout (none for values outside 1
     * to 3) and refreshes the price.
     */
    private void selectChineseGear(int gear) {
        audioGear = gear;
        languageCode = "zh";
        simpleTransLayout.setSelected(false);
        standardTransLayout.setSelected(false);
        premiumTransLayout.setSelected(false);
        switch (gear) {
            case 1:
                simpleTransLayout.setSelected(true);
                break;
            case 2:
                standardTransLayout.setSelected(true);
                break;
            case 3:
                premiumTransLayout.setSelected(true);
                break;
        }
        requestPrice();
    }

    /**
     * Highlights one of the five count options in the people dialog; it changes only the views,
     * not selectedSpeakerNum or speakerNum.
     */
    final void selectSpeakerCount(int count) {
        onePersonText.setSelected(false);
        twoPeopleText.setSelected(false);
        threePeopleText.setSelected(false);
        fourPeopleText.setSelected(false);
        morePeopleText.setSelected(false);
        switch (count) {
            case 1:
                onePersonText.setSelected(true);
                break;
            case 2:
                twoPeopleText.setSelected(true);
                break;
            case 3:
                threePeopleText.setSelected(true);
                break;
            case 4:
                fourPeopleText.setSelected(true);
                break;
            case 5:
                morePeopleText.setSelected(true);
                break;
        }
    }

    /**
     * Maps options 0 to 3 to the presets 14, 16, 18 and 20, highlights that preset and takes focus
     * from the custom field, which makes the confirm button use the preset; any other option only
     * clears the highlights.
     */
    final void selectWordLimitOption(int option) {
        limit14Text.setSelected(false);
        limit16Text.setSelected(false);
        limit18Text.setSelected(false);
        limit20Text.setSelected(false);
        switch (option) {
            case 0:
                defaultWordLimit = 14;
                limit14Text.setSelected(true);
                customRangeInput.clearFocus();
                break;
            case 1:
                defaultWordLimit = 16;
                limit16Text.setSelected(true);
                customRangeInput.clearFocus();
                break;
            case 2:
                defaultWordLimit = 18;
                limit18Text.setSelected(true);
                customRangeInput.clearFocus();
                break;
            case 3:
                defaultWordLimit = 20;
                limit20Text.setSelected(true);
                customRangeInput.clearFocus();
                break;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Cancels a running upload with interruption before leaving, so that task will not request
        // a merge.
        if (uploadTask != null) uploadTask.cancel(true);
        super.onBackPressed();
    }

    /**
     * Single dispatcher for option rows, dialog buttons and the cancel and submit actions. Several
     * ids occur in both the human record and the human caption layouts, so those cases branch on
     * productType to update the right views.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_cancel_upload_file:
                // 机器翻译页面 取消文件上传
                // 人工翻译页面 取消文件上传
                if (convertType == 1)
                    MobclickAgent.onEvent(AtApplication.instance, "clickManualCancelUpload");
                else MobclickAgent.onEvent(AtApplication.instance, "clickMachineCancelUpload");

                // Confirming cancels the task, asks the server to delete the file by hash and
                // closes the dialog; the other buttons only close it.
                CommonDialog cancelDialog = new CommonDialog(this);
                cancelDialog.setTitleText(R.string.confirm_cancel_upload);
                cancelDialog.setConfirmText(R.string.confirm);
                cancelDialog.setCancelText();
                cancelDialog.setCancelListener(view1 -> cancelDialog.dismiss());
                cancelDialog.setConfirmListener(view1 -> {
                    if (uploadTask != null) uploadTask.cancel(true);
                    // The hash is computed again on a worker thread instead of reading identifier,
                    // so this request does not depend on the onCreate hash having finished.
                    new Thread(() -> apiClient.fileApi.deleteFile(getDeviceToken(), Md5Util.fileMd5(sourceFile))
                            .enqueue(new CancelUploadCallback(this))).start();
                    cancelDialog.dismiss();
                });
                cancelDialog.setDeleteListener(view12 -> cancelDialog.dismiss());
                cancelDialog.show();
                break;
            case R.id.tv_submit_order:
                if (convertType == 1)
                    MobclickAgent.onEvent(AtApplication.instance, "clickManualSubmitOrder");
                else EventTracker.sendEvent("clickMachineSubmitOrder", EventTracker.buildParams(
                        "priceType", audioGear == 1 ? "0.25" : audioGear == 2 ? "0.4" : "0.5"));

                // Builds an order only after onUploadFinished has set the finished text; otherwise
                // it shows a wait toast.
                if (uploadProgressText.getText().equals(getString(R.string.finished))) {
                    Map<String, Object> params = new HashMap<>();
                    if (productType == 1) {
                        if (convertType == 1) {
                            params = buildHumanParams();
                            params.put("convertType", 1);
                            params.put("source", 2);
                            params.put("lang", "zh");
                            params.put("docGenType", 1);
                        } else if (convertType == 0) {
                            params = buildMachineParams();
                            params.put("convertType", 0);
                            params.put("source", 2);
                            params.put("docGenType", 1);
                            // speakerNum is sent only for tier 3, the tier that opens the people
                            // dialog.
                            if (audioGear == 3) {
                                params.put("speakerNum", speakerNum);
                            }
                        }
                    } else {
                        if (convertType == 1) {
                            params = buildHumanParams();
                            params.put("convertType", 1);
                            params.put("source", 2);
                            params.put("lang", "zh");
                            params.put("srtLineWordCnt", wordLimit);
                            // Maps the human caption choice: docGenType 1 orders type 3, while 3
                            // or no choice orders type 2.
                            params.put("docGenType", docGenType != 1 ? 2 : 3);
                        } else if (convertType == 0) {
                            params = buildMachineParams();
                            params.put("convertType", 0);
                            params.put("source", 2);
                            params.put("lang", "zh");
                            params.put("srtLineWordCnt", wordLimit);
                            params.put("docGenType", 2);
                        }
                    }

                    String json = new JSONObject(params).toString();
                    final RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
                    apiClient.orderApi.createOrderRecord(getDeviceToken(), body)
                            .enqueue(new CreateOrderCallback(this));
                } else Toast.makeText(this,
                        getString(R.string.uploading_please_wait), Toast.LENGTH_SHORT).show();

                break;

            // 机器翻译 中文简版
            case R.id.cl_machine_chinese_simple_trans:
                selectChineseGear(1);
                break;
            // 机器翻译 中文 标准版
            case R.id.cl_machine_chinese_standard_trans:
                selectChineseGear(2);
                break;
            // 机器翻译 中文 高级版
            case R.id.cl_machine_chinese_premium_trans:
                MobclickAgent.onEvent(AtApplication.instance, "showMachineSpeakerPop");
                selectChineseGear(3);
                peopleAmountDialog.show();
                break;
            // 机器翻译 英文简版
            case R.id.cl_machine_english_simple_trans:
                // English has only the simple tier.
                englishSimpleTransLayout.setSelected(true);
                requestPrice();
                audioGear = 1;
                break;
            // 机器翻译 中文简版 试听
            case R.id.tv_machine_chinese_simple_sample:
                EventTracker.trackMachineSample("0.25");
                playSampleGear(1);
                break;
            // 机器翻译 中文标准版 试听
            case R.id.tv_machine_chinese_standard_sample:
                EventTracker.trackMachineSample("0.4");
                playSampleGear(2);
                break;
            // 机器翻译 中文高级版 试听
            case R.id.tv_machine_chinese_premium_sample:
                EventTracker.trackMachineSample("0.5");
                playSampleGear(3);
                break;
            // 机器翻译 选择识别语言
            case R.id.cl_choose_language:
                // The radios are reset from the committed label on every opening, so unconfirmed
                // radio changes from a previous opening are discarded.
                if (languageTypeText.getText().equals(getString(R.string.chinese))) {
                    chineseRadio.setChecked(true);
                    englishRadio.setChecked(false);
                } else {
                    englishRadio.setChecked(true);
                    chineseRadio.setChecked(false);
                }
                languageDialog.show();
                break;
            // 机器翻译 选择人数 关闭窗口
            case R.id.iv_dialog_delete:
                // Closing the people dialog here keeps the previous speakerNum.
                MobclickAgent.onEvent(AtApplication.instance, "clickMachineSpeakerPopClose");
                peopleAmountDialog.dismiss();
                break;
            // 机器翻译 选择人数 一人
            case R.id.tv_one_person:
                selectedSpeakerNum = 1;
                selectSpeakerCount(selectedSpeakerNum);
                break;
            // 机器翻译 选择人数 两人
            case R.id.tv_two_people:
                selectedSpeakerNum = 2;
                selectSpeakerCount(selectedSpeakerNum);
                break;
            // 机器翻译 选择人数 三人
            case R.id.tv_three_people:
                selectedSpeakerNum = 3;
                selectSpeakerCount(selectedSpeakerNum);
                break;
            // 机器翻译 选择人数 四人
            case R.id.tv_four_people:
                selectedSpeakerNum = 4;
                selectSpeakerCount(selectedSpeakerNum);
                break;
            // 机器翻译 选择人数 五人及以上
            case R.id.tv_more_than_five_people:
                selectedSpeakerNum = 5;
                selectSpeakerCount(selectedSpeakerNum);
                break;
            // 机器翻译 选择人数 提交
            case R.id.tv_confirm_people:
                // Only this button copies the pending count into speakerNum.
                speakerNum = selectedSpeakerNum;
                EventTracker.sendEvent("clickMachineSpeakerPopConfirm",
                        EventTracker.buildParams("speakerNum", speakerNum + ""));
                peopleAmountDialog.dismiss();
                break;
            // 机器翻译 确认识别语言
            case R.id.tv_confirm_language:
                if (chineseRadio.isChecked()) {
                    languageTypeText.setText(getString(R.string.chinese));
                    MobclickAgent.onEvent(AtApplication.instance, "clickMachineChinese");
                    chineseMachineLayout.setVisibility(View.VISIBLE);
                    englishMachineLayout.setVisibility(View.GONE);
                    // Reapplies the highlighted tier so that languageCode returns to zh and the
                    // price refreshes; with no tier highlighted nothing is recomputed.
                    if (simpleTransLayout.isSelected()) selectChineseGear(1);
                    else if (standardTransLayout.isSelected()) selectChineseGear(2);
                    else if (premiumTransLayout.isSelected()) selectChineseGear(3);
                } else { // English selected
                    languageTypeText.setText(getString(R.string.english));
                    chineseMachineLayout.setVisibility(View.GONE);
                    englishMachineLayout.setVisibility(View.VISIBLE);
                    englishSimpleTransLayout.setSelected(true);
                    // English always orders tier 1.
                    languageCode = "en";
                    audioGear = 1; // English 只用简版
                    requestPrice();
                }
                languageDialog.dismiss();
                break;
            // 设置 限制文本字数
            case R.id.tv_confirm_word_limit:
                // Focus on the custom field decides the source: selectWordLimitOption clears that
                // focus, so tapping a preset after typing switches back to the preset.
                if (customRangeInput.isFocused()) {
                    int newRange = 0;
                    try {
                        // Non-numeric text leaves 0, which fails the range check: 25 is accepted,
                        // while abc, 9 or 45 show the range error and keep the dialog open.
                        newRange = Integer.parseInt(customRangeInput.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    if (newRange <= 40 && newRange >= 10) {
                        wordLimit = newRange;
                        humanWordCountText.setText(String.valueOf(newRange));
                        machineWordCountText.setText(String.valueOf(newRange));
                        wordLimitDialog.dismiss();
                    } else
                        Toast.makeText(this, getString(R.string.word_limit_range_error), Toast.LENGTH_SHORT).show();
                } else {
                    // Without custom focus, the confirmed preset (18 by default) is committed to
                    // both caption labels.
                    wordLimit = defaultWordLimit;
                    humanWordCountText.setText("" + wordLimit);
                    machineWordCountText.setText("" + wordLimit);
                    wordLimitDialog.dismiss();
                }

                break;
            case R.id.tv_dialog_14:
                selectWordLimitOption(0);
                break;
            case R.id.tv_dialog_16:
                selectWordLimitOption(1);
                break;
            case R.id.tv_dialog_18:
                selectWordLimitOption(2);
                break;
            case R.id.tv_dialog_20:
                selectWordLimitOption(3);
                break;
            // 人工字幕 文档生成方式
            case R.id.tv_doc_generate_type_1:
                // The first document option stores 1 and the second stores 3; either one sets
                // docGenChanged, so later caption choices refetch the price.
                docGenType = 1;
                docGenTypeText1.setSelected(true);
                docGenTypeText2.setSelected(false);
                docGenChanged = true;
                requestPrice();
                break;
            case R.id.tv_doc_generate_type_2:
                docGenType = 3;
                docGenTypeText1.setSelected(false);
                docGenTypeText2.setSelected(true);
                docGenChanged = true;
                requestPrice();
                break;
            // 人工 说话人类型
            case R.id.tv_talker_type_1:
                EventTracker.trackManualSpeakerType("0");
                talkerType = 1;
                talkerTypeText1.setSelected(true);
                talkerTypeText2.setSelected(false);
                // Talker choice reveals the domain step, the last step before paramsReady.
                domainTypeLayout.setVisibility(View.VISIBLE);
                if (paramsReady) requestPrice();
                break;
            case R.id.tv_talker_type_2:
                EventTracker.trackManualSpeakerType("1");
                talkerType = 2;
                talkerTypeText1.setSelected(false);
                talkerTypeText2.setSelected(true);
                domainTypeLayout.setVisibility(View.VISIBLE);
                if (paramsReady) requestPrice();
                break;
            // 人工 领域类型
            case R.id.tv_domain_type_1:
                EventTracker.trackManualProfessionType("0");
                domainType = 1;
                // This id exists in both human layouts; for record orders the domain is the final
                // step, so it sets paramsReady and always requests a price.
                if (productType == 1) {
                    domainTypeText1.setSelected(true);
                    domainTypeText2.setSelected(false);
                    paramsReady = true;
                    requestPrice();
                } else {
                    humanDomainText1.setSelected(true);
                    humanDomainText2.setSelected(false);
                    // For captions, the domain reveals the document type step, and the price
                    // refreshes only after a document type has been chosen.
                    docGenTypeLayout.setVisibility(View.VISIBLE);
                    if (docGenChanged) requestPrice();
                }

                break;
            case R.id.tv_domain_type_2:
                EventTracker.trackManualProfessionType("1");
                // The second domain option stores 3, not 2.
                domainType = 3;
                if (productType == 1) {
                    domainTypeText1.setSelected(false);
                    domainTypeText2.setSelected(true);
                    paramsReady = true;
                    requestPrice();
                } else {
                    humanDomainText1.setSelected(false);
                    humanDomainText2.setSelected(true);
                    docGenTypeLayout.setVisibility(View.VISIBLE);
                    if (docGenChanged) requestPrice();
                }
                break;
            // 人工 录音类型
            case R.id.tv_record_type_1:
                EventTracker.trackManualRecordType("0");
                recordType = 1;
                recordTypeText1.setSelected(true);
                recordTypeText2.setSelected(false);
                // Record type reveals the talker step; before paramsReady no price is requested.
                talkerTypeLayout.setVisibility(View.VISIBLE);
                if (paramsReady) requestPrice();
                break;
            case R.id.tv_record_type_2:
                EventTracker.trackManualRecordType("1");
                recordType = 2;
                recordTypeText1.setSelected(false);
                recordTypeText2.setSelected(true);
                talkerTypeLayout.setVisibility(View.VISIBLE);
                if (paramsReady) requestPrice();
                break;
            // 人工 语言类型
            case R.id.tv_language_type_1:
                EventTracker.trackManualLanguage("0");
                langType = 1;
                // Record orders update the record layout and reveal record type; caption orders
                // update the caption layout and reveal domain.
                if (productType == 1) {
                    humanLangText1.setSelected(true);
                    humanLangText2.setSelected(false);
                    humanLangText3.setSelected(false);
                    recordTypeLayout.setVisibility(View.VISIBLE);
                    if (paramsReady) requestPrice();
                } else {
                    humanCaptionLangText1.setSelected(true);
                    humanCaptionLangText2.setSelected(false);
                    humanCaptionLangText3.setSelected(false);
                    humanDomainLayout.setVisibility(View.VISIBLE);
                    if (docGenChanged) requestPrice();
                }
                break;
            case R.id.tv_language_type_2:
                EventTracker.trackManualLanguage("1");
                langType = 2;
                if (productType == 1) {
                    humanLangText1.setSelected(false);
                    humanLangText2.setSelected(true);
                    humanLangText3.setSelected(false);
                    recordTypeLayout.setVisibility(View.VISIBLE);
                    if (paramsReady) requestPrice();
                } else {
                    humanCaptionLangText1.setSelected(false);
                    humanCaptionLangText2.setSelected(true);
                    humanCaptionLangText3.setSelected(false);
                    humanDomainLayout.setVisibility(View.VISIBLE);
                    if (docGenChanged) requestPrice();
                }
                break;
            case R.id.tv_language_type_3:
                EventTracker.trackManualLanguage("2");
                langType = 3;
                if (productType == 1) {
                    humanLangText1.setSelected(false);
                    humanLangText2.setSelected(false);
                    humanLangText3.setSelected(true);
                    recordTypeLayout.setVisibility(View.VISIBLE);
                    if (paramsReady) requestPrice();
                } else {
                    humanCaptionLangText1.setSelected(false);
                    humanCaptionLangText2.setSelected(false);
                    humanCaptionLangText3.setSelected(true);
                    humanDomainLayout.setVisibility(View.VISIBLE);
                    if (docGenChanged) requestPrice();
                }

                break;
            // 字幕 单行字数
            case R.id.cl_single_line_word_count:
                // Both caption layouts share this id, so either one opens the same dialog.
                wordLimitDialog.show();
                break;
        }
    }

    /**
     * Called while a chunk body is written; combines finished chunks with the current chunk's
     * percentage into overall progress and updates the views on the UI thread.
     */
    @Override
    public void onProgressUpdate(int percentage) {
        runOnUiThread(() -> {
            // Each chunk is worth 100/chunkTotal percent: with 4 chunks, 1 counted and the current
            // one at 50, this gives 25 + 12.5 = 37.5, rounded to 38.
            int progress = (int) Math.round(100.0 / chunkTotal * uploadedChunks
                    + (double) percentage / chunkTotal);
            uploadProgressBar.setProgress(progress);
            uploadProgressText.setText(progress + "%");
        });
    }

    @Override
    public void onError() {
        // Errors while writing a chunk body reuse the same upload-failed toast.
        showUploadError();
    }

    /**
     * Chunk completion is counted from the upload response in doInBackground, so nothing happens
     * here.
     */
    @Override
    public void onFinish() {

    }
}
