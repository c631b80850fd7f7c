/*
 * Drives an order detail screen: it loads the order from the server, then lets the screen pay,
 * delete, or open and share result documents. The view is injected once and supplies the API
 * client and token for every request, and it receives every result. Downloaded documents are
 * cached in a fixed external storage folder under a name built from ids and a type code, and a
 * file already there is reused without a request. Except for deletion, each request shows loading
 * before it is enqueued and hides it in both callbacks.
 */
package cn.norvofen.at.activities.orderdetail;

import android.os.Environment;
import androidx.annotation.NonNull;

import cn.norvofen.at.api.response.DefaultResponse;
import cn.norvofen.at.api.response.JsonObjectDataResponse;
import cn.norvofen.at.models.OrderDetailEntity;
import cn.norvofen.at.models.OrderEntity;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 订单详情页Presenter。
 *
 * 处理订单具体逻辑。
 */

public final class OrderDetailPresenter implements OrderDetailContract.OrderDetailPresenter {

    /**
     * The screen this presenter drives; it also supplies the API client and auth token for each
     * call.
     */
    private final OrderDetailContract.OrderDetailView view;
    /**
     * Id loaded by start; refreshOrder fetches its own argument and leaves this field unchanged.
     */
    private @NonNull String orderId;

    /**
     * Registers itself with the view, so the view must already exist. A null view makes
     * checkNotNull throw NullPointerException with the given message before setPresenter runs;
     * orderId is not checked.
     */
    public OrderDetailPresenter(@NonNull String orderId, @NonNull OrderDetailContract.OrderDetailView orderDetailView) {
        this.orderId = orderId;
        this.view = Preconditions.checkNotNull(orderDetailView, "orderDetailView cannot be null!");
        this.view.setPresenter(this);
    }

    @Override
    public final void start() {
        // Loads details for the id given at construction.
        fetchOrderDetails(orderId);
    }

    @Override
    public final void payOrder(OrderEntity order) {
        // Hands the order to the view's pay screen; no request is sent here.
        view.openPayPage(order);
    }

    @Override
    public final void deleteOrder(String orderId) {
        // Only a body whose code is 0 closes the screen with a result. A non-zero code, an empty
        // body or a network failure leaves the screen as it is, and no loading indicator is shown
        // for this call.
        Call<DefaultResponse> call = view.getApiClient().deleteOrder(view.getToken(), orderId);
        call.enqueue(new Callback<DefaultResponse>() {
            @Override
            public final void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {
                if (response.body() != null && response.body().getCode() == 0) {
                    view.finishWithResult();
                }
            }

            @Override
            public final void onFailure(Call<DefaultResponse> call, Throwable t) {

            }
        });
    }

    @Override
    public final void viewAllResults(final OrderEntity orderEntity, final List<OrderDetailEntity> orderDetailList) {
        // Values become strings by concatenation, so a null value turns into the text null instead
        // of throwing.
        String orderNum = orderEntity.getOrderNum() + "";
        final String orderId = orderEntity.getId() + "";
        // Exactly one item reuses the single-item name; for example, order id 42, number 1001 and
        // type 1 give 42_1001, then the marker, then .docx. Zero or several items give the order
        // number, the marker and .zip, without the id prefix.
        final String fileName = orderDetailList.size() == 1 ?
                buildFileName(orderId, orderNum, orderDetailList.get(0).getOrderItem().getDocGenType()) :
                orderNum + "(回声速记录音转文字APP).zip";

        File file = new File(DOWNLOAD_DIR, fileName);
        // A file already saved under this name is opened directly, so it is not replaced by a
        // fresh download.
        if (file.exists()) {
            view.openFile(file);
        } else {
            view.showLoading();
            view.getApiClient().dashboardApi.getOrderDoc(view.getToken(), orderId).enqueue(new Callback<ResponseBody>() {
                @Override
                public final void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.body() != null) {
                        // The body bytes are written to disk before the file is opened; saveStream
                        // yields null if the write fails.
                        File file = saveStream(response.body().byteStream(), fileName);
                        view.openFile(file);
                    }
                    // Runs whether or not a body arrived, so an error response still clears the
                    // indicator.
                    view.hideLoading();
                }

                @Override
                public final void onFailure(Call<ResponseBody> call, Throwable t) {
                    view.hideLoading();
                }
            });
        }
    }

    @Override
    public final void handleSrtResult(final OrderDetailEntity orderDetailEntity, final boolean onlyShare) {
        final String orderNum = orderDetailEntity.getOrderItem().getOrderNum() + "";
        final String orderId = orderDetailEntity.getOrderItem().getOrderId() + "";
        final String itemId = orderDetailEntity.getOrderItem().getId() + "";
        // Uses the item's own doc type code to pick the extension, giving the same name that the
        // single-item case of viewAllResults builds.
        final String fileName = buildFileName(orderId, orderNum, orderDetailEntity.getOrderItem().getDocGenType());

        File file = new File(DOWNLOAD_DIR, fileName);
        if (file.exists()) {
            // onlyShare chooses sharing over opening, both for a cached file and after a download.
            if (onlyShare) {
                view.shareFile(file);
            } else {
                view.openFile(file);
            }
        } else {
            view.showLoading();
            // Downloads only this item's document, addressed by both order id and item id.
            view.getApiClient().dashboardApi.getItemDoc(view.getToken(), orderId, itemId).enqueue(new Callback<ResponseBody>() {
                @Override
                public final void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.body() != null) {
                        File file = saveStream(response.body().byteStream(), fileName);
                        if (onlyShare) {
                            view.shareFile(file);
                        } else {
                            view.openFile(file);
                        }
                    }
                    view.hideLoading();
                }

                @Override
                public final void onFailure(Call<ResponseBody> call, Throwable t) {
                    view.hideLoading();
                }
            });
        }
    }

    @Override
    public final void handleTxtResult(final OrderDetailEntity orderDetailEntity, final boolean onlyShare) {
        final String orderNum = orderDetailEntity.getOrderItem().getOrderNum() + "";
        final String orderId = orderDetailEntity.getOrderItem().getOrderId() + "";
        final String itemId = orderDetailEntity.getOrderItem().getId() + "";
        // Type 3 falls into buildFileName's default branch, so the name ends in .txt whatever the
        // item's doc type is.
        final String fileName = buildFileName(orderId, orderNum, 3);  // txt

        File file = new File(DOWNLOAD_DIR, fileName);
        if (file.exists()) {
            if (onlyShare) {
                view.shareFile(file);
            } else {
                view.openFile(file);
            }
        } else {
            view.showLoading();
            // Unlike the other downloads, this endpoint takes only the item id.
            view.getApiClient().dashboardApi.getCaptionTxt(view.getToken(), itemId).enqueue(new Callback<ResponseBody>() {
                @Override
                public final void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.body() != null) {
                        File file = saveStream(response.body().byteStream(), fileName);
                        if (onlyShare) {
                            view.shareFile(file);
                        } else {
                            view.openFile(file);
                        }
                    }
                    view.hideLoading();
                }

                @Override
                public final void onFailure(Call<ResponseBody> call, Throwable t) {
                    view.hideLoading();
                }
            });
        }
    }

    /**
     * Writes the stream to DOWNLOAD_DIR under fileName, letting FileUtils create missing parent
     * folders and overwrite an existing file. It returns null for a null name; on IOException it
     * deletes any partial file and returns null.
     */
    private static File saveStream(InputStream inputStream, String fileName) {
        File file = null;
        try {
            if (fileName != null) {
                file = new File(DOWNLOAD_DIR, fileName);
                FileUtils.copyInputStreamToFile(inputStream, file);
            }
        } catch (IOException e) {
            e.printStackTrace();
            FileUtils.deleteQuietly(file);
            file = null;
        }
        return file;
    }

    /**
     * Maps type 1 to .docx, type 2 to .srt and any other value to .txt, then joins the id, the
     * optional number, the fixed marker and the extension. For example, ("42", "1001", 2) gives
     * 42_1001, the marker, then .srt; a null number gives 42, the marker, then .srt.
     */
    private static String buildFileName(String orderId, String orderNum, int type) {
        String fileName;
        String midString = "(回声速记录音转文字APP)";
        String suffix;
        if (type == 1) {
            suffix = ".docx";
        } else if (type == 2) {
            suffix = ".srt";
        } else {
            suffix = ".txt";
        }

        if (orderNum == null) {
            fileName = orderId + midString + suffix;
        } else {
            fileName = orderId + "_" + orderNum + midString + suffix;
        }

        return fileName;
    }

    /**
     * Computed once when the class loads, from the external storage root plus a fixed folder;
     * every cache lookup and save uses it.
     */
    private static final String DOWNLOAD_DIR = Environment.getExternalStorageDirectory().getPath() + "/" + "EchoScribe";

    @Override
    public final void refreshOrder(String orderId) {
        // Fetches the given id, which may differ from the one held in the field.
        fetchOrderDetails(orderId);
    }

    /**
     * Success needs a body with code 0. The data object is then read as a details array, a
     * doneDate string and an order object, and the view receives all three together.
     */
    private void fetchOrderDetails(String orderId) {
        view.showLoading();
        Call<JsonObjectDataResponse> call = view.getApiClient().getOrder(view.getToken(), orderId);
        call.enqueue(new Callback<JsonObjectDataResponse>() {
            @Override
            public final void onResponse(Call<JsonObjectDataResponse> call, Response<JsonObjectDataResponse> response) {
                if (response.body() != null && response.body().getCode() == 0) {
                    JsonArray detailsElement = ((JsonObject) response.body().getData()).getAsJsonArray("details");
                    Gson gson = new Gson();
                    // The TypeToken keeps the element type, so Gson builds OrderDetailEntity
                    // objects rather than generic maps.
                    List<OrderDetailEntity> detailEntityList = gson.fromJson(detailsElement, new TypeToken<List<OrderDetailEntity>>(){}.getType());
                    String finishTime = ((JsonObject)response.body().getData()).get("doneDate").getAsString();
                    JsonObject orderElement = ((JsonObject)response.body().getData()).getAsJsonObject("order");
                    OrderEntity orderEntity = new Gson().fromJson(orderElement, OrderEntity.class);
                    view.showOrderDetail(orderEntity, detailEntityList, finishTime);
                }
                // Hidden even when the code is non-zero; in that case the view keeps what it
                // showed before.
                view.hideLoading();
            }

            @Override
            public final void onFailure(Call<JsonObjectDataResponse> call, Throwable t) {
                view.hideLoading();
            }
        });
    }

}
