/*
 * Shows a paged list of every order for the host's token and loads ten orders per page from the
 * order API. The next page loads when the last row is scrolled fully into view, pull-to-refresh
 * reloads, and the error page's refresh link reloads too. Tapping an order in state 80 or 30 opens
 * a confirm dialog that deletes it and reloads; any other order opens a detail screen, and result
 * 555 from it reloads. The orders list is shared with the adapter, and isLoading, reachedEnd and
 * pageIndex decide when fetchOrders may run. onAttach must run first, since it sets apiClient and
 * session.
 */
package cn.norvofen.at.fragments.orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.norvofen.at.R;
import cn.norvofen.at.adapters.OrderListAdapter;
import cn.norvofen.at.activities.orderdetail.OrderDetailActivity;
import cn.norvofen.at.api.ApiClient;
import cn.norvofen.at.api.response.DefaultResponse;
import cn.norvofen.at.api.response.JsonArrayDataResponse;
import cn.norvofen.at.interfaces.OrderListHost;
import cn.norvofen.at.extendview.CommonDialog;
import cn.norvofen.at.models.OrderEntity;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class AllOrdersFragment extends Fragment {
    private final static String TAG = AllOrdersFragment.class.getSimpleName();

    private Context context;
    private View rootView;
    private RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    private OrderListAdapter adapter;
    View errorPageView;
    CommonDialog confirmDialog;

    /**
     * Passed to the adapter as the same instance, so every change here must be followed by a
     * notify call. While a page loads, the list ends with a null that addLoadingItem appends as
     * the loading row.
     */
    List<OrderEntity> orders = new ArrayList<>();
    /**
     * Starts true, so pull-to-refresh and the reload after the detail screen are ignored until a
     * first fetch has completed.
     */
    boolean isLoading = true;
    /**
     * Set when a later page comes back empty; it stops scroll paging until reload clears it.
     */
    boolean reachedEnd = false;
    /**
     * Zero-based page number sent with each request, advanced after each successful response whose
     * data is not JsonNull.
     */
    private int pageIndex = 0;
    private final int pageSize = 10;

    /**
     * Host activity cast in onAttach. It stays null if the context does not implement
     * OrderListHost, and then the visibility hooks return at once.
     */
    OrderListHost session;
    ApiClient apiClient;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_orders_all, container, false);

        errorPageView = rootView.findViewById(R.id.error_page_layout);
        errorPageView.findViewById(R.id.tv_refresh_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });

        // Set the RecyclerView
        recyclerView = rootView.findViewById(R.id.list_layout).findViewById(R.id.recyclerview_order_list);

        refreshLayout = rootView.findViewById(R.id.list_layout).findViewById(R.id.layout_swipe_refresh);

        // Set the LayoutManager
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        adapter = new OrderListAdapter(orders, new OrderListAdapter.OnOrderClickListener() {
            @Override
            public void onOrderClick(OrderEntity item) {
                // Orders in state 80 or 30 get delete confirmation instead of details. The confirm
                // listener is replaced on each tap, so orderId is always the one last tapped.
                if ((item.getOrderState() == 80) || (item.getOrderState() == 30)) {
                    final String orderId = item.getId() + "";

                    confirmDialog.setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Call<DefaultResponse> call = apiClient.deleteOrder(
                                    session.getToken(),
                                    orderId
                            );
                            call.enqueue(new Callback<DefaultResponse>() {
                                @Override
                                public void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {
                                    // A missing body, as with a non-2xx reply, goes through
                                    // onFailure to show the error page; a body with a nonzero code
                                    // does nothing.
                                    if (response.body() == null) onFailure(call, new HttpException(response));
                                    else if (response.body().getCode() == 0) reload();
                                }

                                @Override
                                public void onFailure(Call<DefaultResponse> call, Throwable t) {
                                    errorPageView.setVisibility(View.VISIBLE);
                                }
                            });
                            // Runs right after enqueue, without waiting for the reply. The reload
                            // on success calls dismiss again, but that has no effect on the shown
                            // count because the dialog is no longer visible.
                            confirmDialog.dismiss();
                        }
                    });

                    confirmDialog.show();
                } else {
                    Intent i = new Intent(getActivity(), OrderDetailActivity.class);
                    i.putExtra("orderId", item.getId() + "");
                    // Request code 2 is matched in onActivityResult.
                    startActivityForResult(i, 2);
                }
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Paging needs a full first page, at least 10 orders, and no fetch in flight. For
                // example, with 10 orders and no loading row, a fully visible row at index 9
                // fetches the page at the current pageIndex.
                if (!isLoading && !reachedEnd && (orders.size() >= pageSize)) {
                    if ((layoutManager != null) && (layoutManager.findLastCompletelyVisibleItemPosition() == orders.size() - 1)) {
                        fetchOrders();
                    }
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during a fetch only stops the spinner, so the request in flight is not
                // duplicated.
                if (isLoading) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                reload();
            }
        });

        // Created after the adapter listener that uses it, which is safe because that listener
        // only runs on a tap after onCreateView has returned.
        confirmDialog = new CommonDialog(context);
        confirmDialog.setTitleText(R.string.confirm_delete);

        confirmDialog.setConfirmText(R.string.confirm);
        confirmDialog.setCancelText();
        confirmDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only for request 2 with result 555 and no fetch running.
        if (requestCode == 2 && resultCode == 555) {
            if (!isLoading) reload();
        }
    }

    /**
     * Resets to page 0 and fetches again. It dismisses the confirm dialog because it also runs
     * after a delete succeeds.
     */
    final void reload() {
        errorPageView.setVisibility(View.GONE);
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        orders.clear();
        adapter.notifyDataSetChanged();
        reachedEnd = false;
        pageIndex = 0;
        fetchOrders();
    }

    private void hideList() {
        recyclerView.setVisibility(View.GONE);
    }

    private void addLoadingItem() {
        isLoading = true;
        // The null is the last element, so for 10 orders it is inserted at position 10.
        orders.add(null);
        adapter.notifyItemInserted(orders.size() - 1);
    }

    final void fetchOrders() {
        // 确保列表可见
        recyclerView.setVisibility(View.VISIBLE);

        addLoadingItem();

        Map<String, Object> map = new HashMap<>();
        map.put("convertType", "");
        map.put("orderState", "");
        // The JSON body carries pageIndex and pageSize, e.g. {"pageIndex":0,"pageSize":10,...},
        // with the other fields sent as empty strings.
        map.put("pageIndex", pageIndex);
        map.put("pageSize", pageSize);
        map.put("sourceFileName", "");

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"),
                (new JSONObject(map)).toString()
        );

        Call<JsonArrayDataResponse> call = apiClient.getOrders(
                session.getToken(),
                body
        );
        call.enqueue(new Callback<JsonArrayDataResponse>() {
            // The loading row is removed first. Because it was last, its old position equals the
            // new size: for example, 11 entries become 10, and position 10 is reported removed.
            // The loading flag and spinner are then cleared before the body is checked, on every
            // path.
            @Override
            public void onResponse(Call<JsonArrayDataResponse> call, Response<JsonArrayDataResponse> response) {
                // remove loading item
                if (orders.remove(null)) adapter.notifyItemRemoved(orders.size());

                isLoading = false;
                refreshLayout.setRefreshing(false);

                if (response.body() != null && response.body().getCode() == 0) {
                    // JsonNull data hides the list and leaves the error page and pageIndex
                    // unchanged.
                    if (response.body().getData() instanceof JsonNull) hideList();
                    else {
                        errorPageView.setVisibility(View.GONE);

                        Gson gson = new Gson();
                        Type collectionType = new TypeToken<List<OrderEntity>>() {}.getType();
                        List<OrderEntity> items = gson.fromJson(response.body().getData(), collectionType);

                        // A non-empty page is appended. An empty page after earlier data marks the
                        // end. An empty first page hides the list.
                        if (items.size() > 0) {
                            orders.addAll(items);
                            adapter.notifyDataSetChanged();
                        } else if (orders.size() > 0) reachedEnd = true;
                        else hideList();

                        // Advances even on an empty page; reachedEnd then stops further requests.
                        pageIndex += 1;
                    }
                } else errorPageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<JsonArrayDataResponse> call, Throwable t) {
                // Network or conversion failure: the same cleanup as onResponse, then the error
                // page is shown.
                Log.d(TAG, "getOrders onFailure: " + t);

                // remove loading item
                if (orders.remove(null)) adapter.notifyItemRemoved(orders.size());
                isLoading = false;
                refreshLayout.setRefreshing(false);

                errorPageView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no host there is no token to use, so nothing is done.
        if (session == null) {
            return;
        }

        // An empty token clears the list and paging state without fetching.
        if ("".equals(session.getToken())) {
            orders.clear();
            adapter.notifyDataSetChanged();
            reachedEnd = false;
            pageIndex = 0;
            return;
        }

        // Loads the first page only if the fragment is visible and has nothing yet.
        if ((getUserVisibleHint()) && (orders.size() == 0)) {
            fetchOrders();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Returns early when called before onAttach has set session.
        if (session == null) {
            return;
        }

        if ("".equals(session.getToken())) {
            orders.clear();
            adapter.notifyDataSetChanged();
            reachedEnd = false;
            pageIndex = 0;
            return;
        }

        // While a fetch runs, the null loading row makes the size 1, so returning to the tab does
        // not start a second request.
        if ((isVisibleToUser) && (orders.size() == 0)) {
            fetchOrders();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // fetchOrders depends on apiClient and session set here, so no fetch can work before
        // attach.
        apiClient = new ApiClient(this.context);

        try {
            // A failed cast is printed and swallowed, leaving session null.
            session = (OrderListHost) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
}
