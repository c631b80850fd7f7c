/*
 * Renders one order and its recordings and forwards user actions to the presenter it receives
 * through setPresenter. onCreateView looks up the views and builds the loading dialog and the
 * reusable SRT/TXT format dialog. The presenter is started on every resume, and the other contract
 * methods let it show loading, the order, the pay page and result files. showOrderDetail chooses
 * header text and footer buttons by order state (10, 40 or 60), fills the summary fields and
 * rebuilds one row per recording, with only the first row visible until the list is expanded. When
 * the pay screen returns RESULT_OK, the order is refreshed.
 */
package cn.norvofen.at.activities.orderdetail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.core.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.norvofen.at.AtApplication;
import cn.norvofen.at.R;
import cn.norvofen.at.activities.PayActivity;
import cn.norvofen.at.activities.TextReaderActivity;
import cn.norvofen.at.api.ApiClient;
import cn.norvofen.at.models.OrderDetailEntity;
import cn.norvofen.at.models.OrderEntity;
import cn.norvofen.at.util.DisplayFormatter;
import cn.norvofen.at.util.UserPreferences;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.URLConnection;
import java.util.List;

public class OrderDetailFragment extends Fragment implements OrderDetailContract.OrderDetailView {
    private TextView stateText;
    private TextView stateDescriptionText;
    private TextView leftButton;
    private TextView rightButton;
    private ConstraintLayout footLayout;
    private TextView numberText;
    private TextView typeText;
    private TextView languageText;
    private TextView amountText;
    private TextView totalTimeText;
    private TextView createdDateText;
    private LinearLayout recordingsList;
    private TextView countText;
    private ImageButton listToggleButton;
    private ConstraintLayout listToggleLayout;
    private Dialog loadingDialog;

    /**
     * One format dialog is shared by every row's view and share controls; its confirm listener is
     * replaced each time a row opens it, so confirming acts on the row clicked last.
     */
    Dialog formatDialog;
    RadioButton srtRadio;
    private RadioButton txtRadio;

    /**
     * A new confirmation dialog is built on each left-button click; it is kept in a field so its
     * inner listeners can dismiss it.
     */
    Dialog commonDialog;

    /**
     * Must be set before onResume, which calls start on it without a null check.
     */
    OrderDetailContract.OrderDetailPresenter presenter;

    @Override
    public final void setPresenter(@NonNull OrderDetailContract.OrderDetailPresenter presenter) {
        // checkNotNull throws NullPointerException on null, so this method cannot leave the
        // presenter unset.
        this.presenter = Preconditions.checkNotNull(presenter);
    }

    public static OrderDetailFragment newInstance() {
        return new OrderDetailFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_detail, container, false);
        stateText = v.findViewById(R.id.tv_order_detail_state);
        stateDescriptionText = v.findViewById(R.id.tv_order_detail_state_description);
        leftButton = v.findViewById(R.id.tv_order_detail_foot_left_button);
        rightButton = v.findViewById(R.id.tv_order_detail_foot_right_button);
        footLayout = v.findViewById(R.id.layout_order_detail_foot);
        numberText = v.findViewById(R.id.tv_order_detail_number_value);
        typeText = v.findViewById(R.id.tv_order_detail_type_value);
        languageText = v.findViewById(R.id.tv_order_detail_language_value);
        amountText = v.findViewById(R.id.tv_order_detail_amount_value);
        totalTimeText = v.findViewById(R.id.tv_order_detail_total_time_value);
        createdDateText = v.findViewById(R.id.tv_order_detail_created_data_value);
        recordingsList = v.findViewById(R.id.layout_recordings_list);
        countText = v.findViewById(R.id.tv_order_detail_list_count);
        listToggleButton = v.findViewById(R.id.ib_order_detail_list_open);
        listToggleLayout = v.findViewById(R.id.cl_order_detail_list_open);

        // Built once per view creation and made non-cancelable by back or outside touch, so only
        // hideLoading closes it.
        loadingDialog = new Dialog(getActivity());
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        // The image's background must be an AnimationDrawable, or the cast on the next line throws
        // ClassCastException; the animation is started once here rather than on each show.
        ImageView ivLoading = loadingDialog.findViewById(R.id.iv_loading_animation);
        ((AnimationDrawable) ivLoading.getBackground()).start();

        formatDialog = new Dialog(getActivity());
        formatDialog.setContentView(R.layout.dialog_caption_result_format);
        formatDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The format dialog can still be closed with back, since setCancelable is left at its
        // default, but not by touching outside it.
        formatDialog.setCanceledOnTouchOutside(false);
        srtRadio = formatDialog.findViewById(R.id.rb_caption_result_format_srt);
        txtRadio = formatDialog.findViewById(R.id.rb_caption_result_format_txt);
        formatDialog.findViewById(R.id.iv_dialog_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                formatDialog.dismiss();
            }
        });
        // Only the SRT radio has a listener: its checked state shows the SRT check icon, and its
        // unchecked state, for example after the user picks TXT, shows the TXT icon.
        srtRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    formatDialog.findViewById(R.id.iv_dialog_caption_result_format_srt_check).setVisibility(View.VISIBLE);
                    formatDialog.findViewById(R.id.iv_dialog_caption_result_format_txt_check).setVisibility(View.GONE);
                } else {
                    formatDialog.findViewById(R.id.iv_dialog_caption_result_format_srt_check).setVisibility(View.GONE);
                    formatDialog.findViewById(R.id.iv_dialog_caption_result_format_txt_check).setVisibility(View.VISIBLE);
                }
            }
        });
        // Setting SRT checked here fires the listener above, so SRT is the default with its icon
        // visible; because the dialog is reused, the last choice carries over to the next open.
        srtRadio.setChecked(true);

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the pay screen started in openPayPage; on RESULT_OK the returned
        // intent is expected to carry "orderId", which is passed on for a refresh.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            presenter.refreshOrder(data.getStringExtra("orderId"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // start runs on every resume, including returns from the pay screen, the reader or a
        // chooser, not only on first display.
        presenter.start();
        // Analytics page timing opens here and is closed by onPageEnd in onPause under the same
        // class-name key.
        MobclickAgent.onPageStart(OrderDetailFragment.class.getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(OrderDetailFragment.class.getSimpleName());
    }

    @Override
    public final String getToken() {
        // Reads the stored token through the application context; the fragment must be attached,
        // or getActivity returns null.
        return UserPreferences.getInstance(getActivity().getApplicationContext()).getUserToken();
    }

    @Override
    public final ApiClient getApiClient() {
        // Each call builds a fresh ApiClient bound to the current activity; none is cached.
        return new ApiClient(getActivity());
    }

    @Override
    public final void showLoading() {
        // A detached fragment has no window to show the dialog in, so the call is ignored.
        if (null == getActivity()) {
            return;
        }
        loadingDialog.show();
    }

    @Override
    public final void openPayPage(OrderEntity order) {
        if (null == getActivity()) {
            return;
        }

        Intent i = new Intent(getContext(), PayActivity.class);
        // The whole order goes to PayActivity as a Gson JSON string under "orderEntityJsonStr",
        // and request code 1 routes its result to onActivityResult.
        i.putExtra("orderEntityJsonStr", new Gson().toJson(order));
        startActivityForResult(i, 1);
    }

    @Override
    public final void finishWithResult() {
        if (null == getActivity()) {
            return;
        }

        // The caller receives result code 555 with no data intent, and the activity then closes.
        getActivity().setResult(555);
        getActivity().finish();
    }

    @Override
    public final void showOrderDetail(final OrderEntity order, final List<OrderDetailEntity> orderDetailList,
                                      String totalTime) {
        // A detached fragment cannot resolve strings or inflate rows, so rendering is skipped.
        if (null == getContext()) {
            return;
        }

        // State 60 offers delete and all results, 40 hides the footer and shows a translating
        // note, and 10 offers cancel and pay; any other state leaves the header and footer as a
        // previous call set them.
        switch (order.getOrderState()) {
            case 60:
                showActionButtons(getString(R.string.finished),
                        getString(R.string.order_trans_complete_description),
                        getString(R.string.delete_order),
                        getString(R.string.all_result));
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(AtApplication.instance, "clickOrderDetailShowResult");
                        presenter.viewAllResults(order, orderDetailList);
                    }
                });
                break;
            case 40:
                String state = getString(R.string.translating);
                // The description string's placeholder receives totalTime exactly as the caller
                // passed it.
                String description = String.format(getString(R.string.order_translating_description), totalTime);
                stateText.setText(state);
                stateDescriptionText.setText(description);
                footLayout.setVisibility(View.GONE);
                break;
            case 10:
                showActionButtons(getString(R.string.wait_to_pay),
                        getString(R.string.order_not_paid_description),
                        getString(R.string.cancel_order),
                        getString(R.string.pay_immediately)
                );
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.payOrder(order);
                    }
                });
                break;
            default:
                break;
        }

        // States 10 and 60 both use this left button, so cancelling an unpaid order and deleting a
        // finished one go through the same confirmation and the same deleteOrder call.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appending "" turns the numeric id into the string the presenter expects, for
                // example 42 becomes "42".
                final String orderId = order.getId() + "";
                commonDialog = new Dialog(getActivity());
                commonDialog.setContentView(R.layout.dialog_common);
                commonDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                commonDialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commonDialog.dismiss();
                    }
                });
                commonDialog.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirm only forwards the deletion; it does not dismiss the dialog
                        // itself.
                        presenter.deleteOrder(orderId);
                    }
                });
                commonDialog.findViewById(R.id.iv_dialog_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commonDialog.dismiss();
                    }
                });
                commonDialog.show();
            }
        });

        String orderNumber = order.getOrderNum();
        String docGenTypeStr = DisplayFormatter.getDocGenTypeName(order.getDocGenType());
        String convertTypeStr = DisplayFormatter.getConvertTypeName(order.getConvertType());
        // Combines the two display names as "docGen(convert)", for example "A(B)".
        String typeText = docGenTypeStr + "(" + convertTypeStr + ")";
        String lang = "";
        // Only "zh" and "en" map to labels, and any other code leaves the language empty; getLang
        // must not be null, because a switch on a null String throws NullPointerException.
        switch (order.getLang()) {
            case "zh":
                lang = "中文";
                break;
            case "en":
                lang = "英文";
                break;
            default:
                break;
        }
        String totalPrice = DisplayFormatter.formatPrice(order.getTotalPrice());
        String fmtTotalTime = DisplayFormatter.formatDuration(order.getTotalTime());
        String fmtCreatedDate = DisplayFormatter.formatDate(order.getCreateDate());
        numberText.setText(orderNumber);
        // The field is qualified with this because a local string of the same name shadows it in
        // this method.
        this.typeText.setText(typeText);
        languageText.setText(lang);
        amountText.setText(totalPrice);
        totalTimeText.setText(fmtTotalTime);
        createdDateText.setText(fmtCreatedDate);

        // Rows from an earlier call are cleared first, so a refresh rebuilds the list instead of
        // appending duplicates.
        recordingsList.removeAllViews();
        // The count appears only for two or more recordings, for example 3 recordings show "(3)".
        if (orderDetailList.size() > 1) {
            countText.setVisibility(View.VISIBLE);
            countText.setText("(" + orderDetailList.size() + ")");
        } else {
            countText.setVisibility(View.GONE);
        }
        for (final OrderDetailEntity orderDetail : orderDetailList) {
            int orderState = order.getOrderState();
            // Inflating with a null parent drops the root's layout_* attributes, so each row takes
            // default layout params when it is added to the list.
            View v = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_recording, null
            );
            TextView fileName = v.findViewById(R.id.tv_item_recording_file_name);
            TextView fileTime = v.findViewById(R.id.tv_item_recording_file_time);
            TextView transState = v.findViewById(R.id.tv_item_recording_trans_state);
            TextView fileTimeFinished = v.findViewById(R.id.tv_item_recording_file_time_finished);
            ConstraintLayout viewResultLayout = v.findViewById(R.id.cl_item_recording_view_result);
            ConstraintLayout shareLayout = v.findViewById(R.id.cl_item_recording_share);

            fileName.setText(orderDetail.getOrderItem().getSourceName());
            fileTime.setText(DisplayFormatter.formatDuration(orderDetail.getOrderItem().getTimeLength()));
            // In state 40 each row shows a translating label; in state 60 the duration moves to
            // the finished text and the view and share controls appear; other states show only the
            // name and duration.
            if (orderState == 40) {
                transState.setText(getString(R.string.translating));
            } else if (orderState == 60) {
                fileTimeFinished.setText(
                        DisplayFormatter.formatDuration(orderDetail.getOrderItem().getTimeLength())
                );
                fileTime.setVisibility(View.GONE);
                viewResultLayout.setVisibility(View.VISIBLE);
                shareLayout.setVisibility(View.VISIBLE);
                viewResultLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(
                                AtApplication.instance, "clickOrderDetailShowResult"
                        );

                        // these results come in two formats; let the user pick SRT or TXT first
                        if (orderDetail.getOrderItem().getConvertType() == 0 && orderDetail.getOrderItem().getProductType() == 2) {
                            // The confirm listener is rebound on every open so that it captures
                            // this row's orderDetail and not the row that opened the dialog last.
                            formatDialog.findViewById(R.id.tv_confirm_language).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // SRT is checked unless the user switched to TXT, because
                                    // onCreateView selects it as the default.
                                    if (srtRadio.isChecked()) {
                                        presenter.handleSrtResult(orderDetail, false);
                                    } else {
                                        presenter.handleTxtResult(orderDetail, false);
                                    }
                                    formatDialog.dismiss();
                                }
                            });
                            formatDialog.show();
                        } else {
                            // Every other item goes straight to SRT handling with no format
                            // choice.
                            presenter.handleSrtResult(orderDetail, false);
                        }
                    }
                });

                shareLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(
                                AtApplication.instance, "clickOrderDetailShareResult"
                        );
                        // Same format rule as the view-result control, with isShare set to true so
                        // the file is shared instead of opened.
                        if (orderDetail.getOrderItem().getConvertType() == 0 && orderDetail.getOrderItem().getProductType() == 2) {
                            formatDialog.findViewById(R.id.tv_confirm_language).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (srtRadio.isChecked()) {
                                        presenter.handleSrtResult(orderDetail, true);
                                    } else {
                                        presenter.handleTxtResult(orderDetail, true);
                                    }
                                    formatDialog.dismiss();
                                }
                            });
                            formatDialog.show();
                        } else {
                            presenter.handleSrtResult(orderDetail, true);
                        }
                    }
                });
            }
            recordingsList.addView(v);
        }
        // Collapses the list so that only the first row stays visible, for example with 3 rows the
        // rows at index 1 and 2 are hidden.
        for (int i = 1; i < recordingsList.getChildCount(); i++) {
            recordingsList.getChildAt(i).setVisibility(View.GONE);
        }

        // The toggle is reset to its unselected, collapsed state to match the rows just hidden,
        // even if the user had expanded the list before a refresh.
        listToggleButton.setSelected(false);
        // The toggle row appears only when there is more than one recording to expand.
        listToggleLayout.setVisibility(orderDetailList.size() > 1 ? View.VISIBLE : View.GONE);
        listToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the selected state first, then shows every row after the first when
                // selected and hides them when not.
                listToggleButton.setSelected(!listToggleButton.isSelected());
                if (listToggleButton.isSelected()) {
                    for (int i = 1; i < recordingsList.getChildCount(); i++) {
                        recordingsList.getChildAt(i).setVisibility(View.VISIBLE);
                    }
                } else {
                    for (int i = 1; i < recordingsList.getChildCount(); i++) {
                        recordingsList.getChildAt(i).setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * States 10 and 60 use this helper; it makes the footer visible again because state 40 hides
     * it.
     */
    private void showActionButtons(String state, String description,
                                   String leftButtonText, String rightButtonText) {
        stateText.setText(state);
        stateDescriptionText.setText(description);
        leftButton.setText(leftButtonText);
        rightButton.setText(rightButtonText);

        footLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public final void hideLoading() {
        // Does nothing if onCreateView has not yet created the dialog.
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public final void openFile(File file) {
        if (null == getActivity()) {
            return;
        }
        // A null file means the result could not be produced, so a failure toast is shown and
        // nothing is opened.
        if (null == file) {
            Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // .srt and .txt files open in the in-app reader by absolute path; other types go to an
        // external viewer through a chooser.
        if (file.getName().endsWith(".srt") || file.getName().endsWith(".txt")) {
            Intent i = new Intent(getActivity(), TextReaderActivity.class);
            i.putExtra("filePath", file.getAbsolutePath());
            startActivity(i);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file must lie under a path configured for this FileProvider authority, or
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(
                getActivity(), "cn.norvofen.at.provider", file
        );
        // The receiving app gets temporary read access to the content URI and has no file-system
        // permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The MIME type is guessed from the file name's extension only; the contents are not read.
        intent.setDataAndType(uri, URLConnection.guessContentTypeFromName(file.getName()));
        startActivity(Intent.createChooser(intent, getString(R.string.view_result)));
    }

    @Override
    public final void shareFile(File file) {
        if (null == getActivity()) {
            return;
        }
        if (null == file) {
            Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent share = new Intent();
        // .srt files are shared as text/plain, and every other file uses the type guessed from its
        // name.
        if (file.getName().endsWith(".srt")) {
            share.setType("text/plain");
        } else {
            share.setType(URLConnection.guessContentTypeFromName(file.getName()));
        }
        share.setAction(Intent.ACTION_SEND);
        // The file is sent as a content URI from the same provider authority that openFile uses.
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                getActivity(), "cn.norvofen.at.provider", file));
        startActivity(Intent.createChooser(share, getString(R.string.share)));
    }

}
