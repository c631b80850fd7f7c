/*
 * Shows a swipe-refreshable, paged list of the orders the server returns for orderState 40, ten
 * per request, and appends a page whenever the user scrolls to the last row. The orders list is
 * shared with the adapter and holds a trailing null as a loading row while a request is in flight.
 * The loading, reachedEnd and pageIndex fields decide whether another request may start. refresh
 * clears this state and loads from page 0; it is reached from the error page button, a swipe, or a
 * reload result from the order detail screen. The first load happens when the fragment becomes
 * visible with an empty list, using a token from the host activity.
 */
package cn.norvofen.at.fragments.orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;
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
import cn.norvofen.at.api.response.JsonArrayDataResponse;
import cn.norvofen.at.interfaces.OrderListHost;
import cn.norvofen.at.models.OrderEntity;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TranslatingOrdersFragment extends Fragment {

    private Context context;
    /**
     * The same instance is handed to the adapter, so each change here is followed by an adapter
     * notify call; a null element is the loading row.
     */
    List<OrderEntity> orders = new ArrayList<>();
    /**
     * Starts true, so swipe-to-refresh, scroll paging and detail-screen reloads are ignored until
     * the first request's callback clears it.
     */
    boolean loading = true;
    /**
     * Set once a page comes back empty while orders are already shown; it stops scroll paging
     * until refresh resets it.
     */
    boolean reachedEnd = false;


    private View rootView;
    private View errorView;
    private OrderListAdapter adapter;
    private RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    private OrderListHost listener;
    private ApiClient apiClient;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_orders_traslating, container, false);

        errorView = rootView.findViewById(R.id.error_page_layout);
        final View errorRefreshBtn = errorView.findViewById(R.id.tv_refresh_page);
        errorRefreshBtn.setOnClickListener(v -> refresh());

        recyclerView = rootView.findViewById(R.id.list_layout)
                .findViewById(R.id.recyclerview_order_list);

        refreshLayout = rootView.findViewById(R.id.list_layout)
                .findViewById(R.id.layout_swipe_refresh);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);


        // Rows whose order state is 80 or 30 do not open; the others open the detail screen with
        // the id as a string and request code 2, whose result onActivityResult handles.
        adapter = new OrderListAdapter(orders, order -> {
            if (order.getOrderState() == 80 || order.getOrderState() == 30) {
                return;
            }

            Intent intent = new Intent(TranslatingOrdersFragment.this.getActivity(), OrderDetailActivity.class);
            intent.putExtra("orderId", "" + order.getId());
            startActivityForResult(intent, 2);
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
                LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                // Paging only starts once the list holds at least one full page; a first page of 7
                // orders, for example, never triggers another request.
                if (!loading && !reachedEnd && orders.size() >= pageSize) {
                    // With 10 orders the last index is 9, so the next page loads as soon as row 9
                    // is fully visible.
                    if (layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == orders.size() - 1) {
                        //bottom of list!
                        loadOrders();
                    }
                }
            }
        });


        refreshLayout.setOnRefreshListener(() -> {
            // A request is already running, so the spinner is stopped instead of starting a second
            // request.
            if (loading) {
                refreshLayout.setRefreshing(false);
                return;
            }

            TranslatingOrdersFragment.this.refresh();
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 555 from the detail screen asks for a reload; it is skipped while a load
        // runs so two requests never overlap.
        if (requestCode == 2) {
            if (resultCode == 555) {
                //the order detail asks for a reload
                if (!loading) {
                    refresh();
                }
            }
        }
    }


    private final static String TAG = TranslatingOrdersFragment.class.getSimpleName();

    /**
     * Empties the list and goes back to page 0 before loading, so the first page replaces the old
     * rows instead of being appended to them.
     */
    final void refresh() {
        errorView.setVisibility(View.GONE);

        orders.clear();
        adapter.notifyDataSetChanged();
        reachedEnd = false;
        pageIndex = 0;
        loadOrders();
    }

    private final int pageSize = 10;
    private int pageIndex = 0;


    private void hideList() {
        recyclerView.setVisibility(View.GONE);
    }


    /**
     * The null row goes at the end and marks a request in flight; both callbacks remove it again.
     */
    private void addLoadingItem() {
        loading = true;
        orders.add(null);
        adapter.notifyItemInserted(orders.size() - 1);
    }

    final void loadOrders() {
        recyclerView.setVisibility(View.VISIBLE);
        addLoadingItem();

        Map<String, Object> map = new HashMap<>();

        map.put("convertType", "");
        map.put("orderState", 40);
        map.put("pageIndex", pageIndex);
        map.put("pageSize", pageSize);
        map.put("sourceFileName", "");

        // Serializes the map to JSON; the type and file name fields are sent as empty strings.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), new JSONObject(map).toString());

        // The token comes from the host stored in onAttach.
        Call<JsonArrayDataResponse> c = apiClient.getOrders(listener.getToken(), body);
        c.enqueue(new Callback<JsonArrayDataResponse>() {
            // Retrofit delivers this on the main thread; the loading row is removed first, and
            // since it was last, the size after removal is its index, e.g. 10 orders plus the null
            // give 11 entries and index 10 is reported removed.
            @Override
            public void onResponse(Call<JsonArrayDataResponse> call, Response<JsonArrayDataResponse> response) {
                //remove the loading indicator.
                if (orders.remove(null)) adapter.notifyItemRemoved(orders.size());

                loading = false;
                refreshLayout.setRefreshing(false);

                // Success needs a body with code 0; a missing body or any other code shows the
                // error page and leaves pageIndex unchanged.
                if (response.body() != null && response.body().getCode() == 0) {
                    // A JSON null payload hides the list and returns before pageIndex advances or
                    // the error page is hidden.
                    if (response.body().getData() instanceof JsonNull) {
                        hideList();
                        return;
                    }

                    errorView.setVisibility(View.GONE);

                    List<OrderEntity> loaded = new Gson().fromJson(response.body().getData(),
                            new TypeToken<List<OrderEntity>>() {
                            }.getType());

                    // Appended after the loading row was removed, so rows stay in the order pages
                    // arrive.
                    if (loaded.size() > 0) {
                        //if there are more orders, and the response is OK
                        orders.addAll(loaded);
                        adapter.notifyDataSetChanged();
                    } else {
                        // An empty page ends paging when rows exist, or hides the list when
                        // nothing has been loaded.
                        if (orders.size() > 0) {
                            //there're some orders
                            //but there's no more now
                            reachedEnd = true;
                        } else {
                            //if there's no order inserted
                            hideList();
                        }
                    }

                    // Advances after every successful non-null page, including an empty one.
                    pageIndex++;
                } else errorView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onFailure(Call<JsonArrayDataResponse> call, Throwable t) {
                Log.d(TAG, "getOrders onFailure: " + t);
                //remove the loading indicator.
                if (orders.remove(null)) adapter.notifyItemRemoved(orders.size());

                loading = false;
                refreshLayout.setRefreshing(false);

                errorView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // listener is null before onAttach or when the host is not an OrderListHost.
        if (listener == null) return;


        // An empty token clears the list and paging state without sending a request.
        if ("".equals(listener.getToken())) {
            orders.clear();
            adapter.notifyDataSetChanged();
            reachedEnd = false;
            pageIndex = 0;
            return;
        }

        // Loads only when the page is shown with no rows, so returning to it keeps pages already
        // loaded.
        if (isVisibleToUser && orders.size() == 0) {
            loadOrders();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The stored context is later used for the layout manager; both it and the client exist
        // before onCreateView runs.
        apiClient = new ApiClient(this.context);
        try {
            // If the host does not implement OrderListHost the exception is printed and listener
            // stays null.
            listener = (OrderListHost) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
}
