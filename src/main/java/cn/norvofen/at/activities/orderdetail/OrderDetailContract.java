/*
 * Pairs the view and presenter interfaces of the order detail screen. The view supplies the token
 * and API client and renders loading, the order with its recordings, the pay page, file viewing
 * and sharing, and closing with a result. The presenter receives the user's actions: refresh, pay,
 * delete, view all results, and SRT or TXT result handling.
 */
package cn.norvofen.at.activities.orderdetail;

import cn.norvofen.at.BasePresenter;
import cn.norvofen.at.BaseView;
import cn.norvofen.at.api.ApiClient;
import cn.norvofen.at.models.OrderDetailEntity;
import cn.norvofen.at.models.OrderEntity;

import java.io.File;
import java.util.List;

public final class OrderDetailContract {
    interface OrderDetailView extends BaseView<OrderDetailPresenter> {
        String getToken();

        ApiClient getApiClient();

        void showLoading();

        /**
         * totalTime arrives as a ready string, and the view formats it into the translating
         * description.
         */
        void showOrderDetail(OrderEntity orderEntity, List<OrderDetailEntity> orderDetailList,
                             String totalTime);

        void openPayPage(OrderEntity order);

        void finishWithResult();

        void hideLoading();

        void openFile(File file);

        void shareFile(File file);

    }

    interface OrderDetailPresenter extends BasePresenter {
        void refreshOrder(String orderId);

        void payOrder(OrderEntity order);

        void deleteOrder(String orderId);

        void viewAllResults(OrderEntity order, List<OrderDetailEntity> orderDetailList);

        /**
         * The fragment passes isShare as false from a row's view-result control and as true from
         * its share control, and makes the same split for handleTxtResult.
         */
        void handleSrtResult(OrderDetailEntity orderDetail, boolean isShare);

        void handleTxtResult(OrderDetailEntity orderDetail, boolean isShare);
    }
}
