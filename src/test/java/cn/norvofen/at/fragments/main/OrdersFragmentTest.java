package cn.norvofen.at.fragments.main;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.norvofen.at.R;
import cn.norvofen.at.ServerTestCase;
import cn.norvofen.at.activities.LoginActivity;
import cn.norvofen.at.activities.MainActivity;
import cn.norvofen.at.activities.orderdetail.OrderDetailActivity;
import cn.norvofen.at.api.ApiClient;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: the Orders tab of MainActivity, its four lists against the stand-in server. */
public class OrdersFragmentTest extends ServerTestCase {

    @Test
    public void loggedOutAsksToLogIn() {
        MainActivity main = ordersTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_not_login).getVisibility());
        main.findViewById(R.id.tv_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void listsTheOrdersByStateDeletesClosedOnesAndOpensTheOthers() throws Exception {
        String token = loggedIn("13800000901");
        long a = placeOrder(token, 1, wav("a.wav", 30));
        long b = placeOrder(token, 2, wav("b.wav", 61));
        long c = placeOrder(token, 1, wav("c.wav", 90));
        long d = placeOrder(token, 1, wav("d.wav", 20));
        server.markPaid(b);
        server.markPaid(c);
        server.finishOrder(c);
        server.closeOrder(d, 30);
        MainActivity main = ordersTab();
        assertEquals(View.GONE, main.findViewById(R.id.layout_not_login).getVisibility());
        RecyclerView all = list(main, 0);
        waitFor(() -> rows(all).size() == 4);
        assertEquals(Arrays.asList("d.wav 文档(机器) 已关闭(超时) 0.25元 20秒 删除订单",
                "c.wav 文档(机器) 已完成 0.50元 1分30秒 查看详情",
                "b.wav 字幕(机器) 转写中 0.50元 1分1秒 查看详情",
                "a.wav 文档(机器) 待支付 0.25元 30秒 立即支付"), rows(all));

        String[] shown = {"a.wav", "b.wav", "c.wav"};
        for (int tab = 1; tab < 4; tab++) {
            RecyclerView list = list(main, tab);
            waitFor(() -> rows(list).size() == 1);
            assertEquals(shown[tab - 1], rows(list).get(0).split(" ")[0]);
        }

        RecyclerView again = list(main, 0);  // the All tab's views are made anew on coming back to it
        button(again, 0).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.confirm_delete), ((TextView) confirm.findViewById(R.id.tv_dialog_title)).getText());
        confirm.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> rows(again).size() == 3);
        assertEquals("c.wav", rows(again).get(0).split(" ")[0]);

        button(again, 1).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(b + "", detail.getStringExtra("orderId"));
        new ApiClient(main).deleteOrder(token, a + "").execute();
        shadowOf(main).receiveResult(detail, 555, null);
        waitFor(() -> rows(again).size() == 2);
    }

    @Test
    public void pagesTenAtATimeRefreshesOnPullAndHidesAnEmptyList() throws Exception {
        String token = loggedIn("13800000902");
        File recording = wav("old.wav", 10);
        for (int i = 0; i < 11; i++) placeOrder(token, 1, recording);
        MainActivity main = ordersTab();
        RecyclerView all = list(main, 0);
        waitFor(() -> loaded(all) == 10);

        all.scrollBy(0, 100000);
        assertEquals(-1, loaded(all));
        waitFor(() -> loaded(all) == 11);
        all.scrollBy(0, 100000);
        assertEquals(-1, loaded(all));
        waitFor(() -> loaded(all) == 11);
        all.scrollBy(0, -100000);
        all.scrollBy(0, 100000);
        assertEquals(11, loaded(all));

        placeOrder(token, 1, wav("new.wav", 10));
        all.scrollBy(0, -100000);
        swipeDown((SwipeRefreshLayout) all.getParent());
        waitFor(() -> loaded(all) == 10 && rows(all).get(0).startsWith("new.wav"));

        RecyclerView translating = list(main, 2);
        waitFor(() -> translating.getVisibility() == View.GONE);
    }

    @Test
    public void showsTheErrorPageWhenTheServerCannotBeReached() throws Exception {
        loggedIn("13800000903");
        String url = System.getProperty("echoscribe.api.url");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("echoscribe.api.url", "http://127.0.0.1:" + closed.getLocalPort() + "/api/");
        }
        try {
            MainActivity main = ordersTab();
            RecyclerView all = list(main, 0);
            View errorPage = ((View) all.getParent().getParent().getParent()).findViewById(R.id.error_page_layout);
            waitFor(() -> errorPage.getVisibility() == View.VISIBLE);
            errorPage.findViewById(R.id.tv_refresh_page).performClick();
            assertEquals(View.GONE, errorPage.getVisibility());
            assertEquals(1, all.getAdapter().getItemCount());
            waitFor(() -> errorPage.getVisibility() == View.VISIBLE);
        } finally {
            System.setProperty("echoscribe.api.url", url);
        }
    }

    @Test
    public void showsTheErrorPageWhenTheServerAnswersAnHttpError() throws Exception {
        String token = loggedIn("13800000904");
        server.closeOrder(placeOrder(token, 1, wav("refunded.wav", 10)), 80);
        MainActivity main = ordersTab();
        RecyclerView all = list(main, 0);
        waitFor(() -> rows(all).size() == 1);
        server.fail("DELETE dashboard/order/*", 500);
        button(all, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        View errorPage = ((View) all.getParent().getParent().getParent()).findViewById(R.id.error_page_layout);
        waitFor(() -> errorPage.getVisibility() == View.VISIBLE);

        server.fail("POST dashboard/order", 500);
        errorPage.findViewById(R.id.tv_refresh_page).performClick();
        assertEquals(View.GONE, errorPage.getVisibility());
        waitFor(() -> errorPage.getVisibility() == View.VISIBLE);
        for (int tab = 1; tab < 4; tab++) {
            View page = ((View) list(main, tab).getParent().getParent().getParent()).findViewById(R.id.error_page_layout);
            waitFor(() -> page.getVisibility() == View.VISIBLE);
        }
    }

    private static MainActivity ordersTab() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tablayout_main)).getTabAt(2).select();
        shadowOf(main.getMainLooper()).idle();
        return main;
    }

    private static RecyclerView list(MainActivity main, int tab) {
        ((TabLayout) main.findViewById(R.id.tablayout_orders)).getTabAt(tab).select();
        shadowOf(main.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof OrdersFragment) {
                Fragment list = ((OrdersFragment) f).pagerAdapter.getItem(tab);
                return list.getView().findViewById(R.id.recyclerview_order_list);
            }
        }
        throw new AssertionError("no OrdersFragment");
    }

    /** The orders listed, or -1 while a page is loading. */
    private static int loaded(RecyclerView list) {
        int count = list.getAdapter().getItemCount();
        return count > 0 && list.getAdapter().getItemViewType(count - 1) == 1 ? -1 : count;
    }

    /** Each laid-out order row as "file type state amount length button"; none while a page is loading. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; loaded(list) > 0 && i < loaded(list); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null) continue;
            StringBuilder row = new StringBuilder();
            for (int id : new int[]{R.id.tv_source_file_name, R.id.tv_convert_type, R.id.tv_order_state,
                    R.id.tv_total_price, R.id.tv_total_time, R.id.tv_order_button}) {
                row.append(row.length() > 0 ? " " : "").append(((TextView) holder.itemView.findViewById(id)).getText());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private static View button(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_order_button);
    }

    private static File wav(String name, int seconds) throws Exception {
        return writeWav(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), seconds);
    }

    /** Pulls the list down, as a finger does, and ends the spinner's animation, which Robolectric does not draw. */
    private static void swipeDown(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 400; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(layout.getChildAt(1));
    }
}
