/*
 * Orders tab that hosts four order-list child fragments (all, wait to pay, translating, finished)
 * in a ViewPager tied to a TabLayout. The pager does not mark its pages visible, so this class
 * calls setUserVisibleHint(true) on the current page in three cases: when a page is selected, when
 * this tab itself becomes visible, and after activity creation if the tab is already visible. A
 * not-logged-in overlay with a login button is shown whenever the host's token is empty and hidden
 * otherwise. The host is captured as an OrderListHost in onAttach, and the visibility paths do
 * nothing until it is set.
 */
package cn.norvofen.at.fragments.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.norvofen.at.R;
import cn.norvofen.at.adapters.FilePagerAdapter;
import cn.norvofen.at.activities.LoginActivity;
import cn.norvofen.at.interfaces.OrderListHost;
import cn.norvofen.at.fragments.orders.AllOrdersFragment;
import cn.norvofen.at.fragments.orders.FinishedOrdersFragment;
import cn.norvofen.at.fragments.orders.TranslatingOrdersFragment;
import cn.norvofen.at.fragments.orders.WaitToPayOrdersFragment;
import cn.norvofen.at.models.OrderEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * <h3>订单列表</h3>
 * <ul>
 * <li>使用ViewPager和TabLayout配合Fragment实现不同状态的订单列表</li>
 * </ul>
 */
public class OrdersFragment extends Fragment implements View.OnClickListener {

    private static final String tag = OrdersFragment.class.getSimpleName();

    private List<OrderEntity> orders = new ArrayList<>();

    private View rootView;

    /**
     * Page order must match the titles array, because tab i is labelled titles[i].
     */
    private ArrayList<Fragment> fragments;
    FilePagerAdapter pagerAdapter;

    public OrdersFragment() {
        // Required empty public constructor
    }

    private ViewPager viewPager;

    private OrderListHost callback;

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_orders, container, false);

        rootView.findViewById(R.id.tv_login).setOnClickListener(this);

        String[] titles = {
                getString(R.string.all_orders),
                getString(R.string.wait_to_pay),
                getString(R.string.translating),
                getString(R.string.finished)
        };

        // Double-brace initialisation adds the four pages in tab order: index 0 all, 1 wait to
        // pay, 2 translating, 3 finished.
        fragments = new ArrayList<Fragment>() {{
            add(new AllOrdersFragment());
            add(new WaitToPayOrdersFragment());
            add(new TranslatingOrdersFragment());
            add(new FinishedOrdersFragment());
        }};

        TabLayout tabLayout = rootView.findViewById(R.id.tablayout_orders);
        viewPager = rootView.findViewById(R.id.viewpager_orders);

        // The child fragment manager makes the order pages children of this fragment rather than
        // of the activity.
        pagerAdapter = new FilePagerAdapter(getChildFragmentManager(), fragments);

        viewPager.setAdapter(pagerAdapter);

        tabLayout.setTabRippleColor(null);

        // setupWithViewPager creates the tabs from the adapter, so the titles are applied
        // afterwards; the loop's bound of 4 matches the four pages and four titles.
        tabLayout.setupWithViewPager(viewPager, true);

        for (int i = 0; i < 4; i++) {
            tabLayout.getTabAt(i).setText(titles[i]);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {

                // Example: swiping to index 2 hints TranslatingOrdersFragment as visible.
                pagerAdapter.getItem(position).setUserVisibleHint(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@SuppressWarnings("NullableProblems") Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without the host there is no token, so neither the overlay nor the current page is
        // updated.
        if (callback == null) return;

        // This runs after onCreateView, so rootView, viewPager and pagerAdapter exist; it repeats
        // the visibility work for a tab that was already marked visible when created.
        if (getUserVisibleHint()) {
            updateLoginLayoutVisibility();
            pagerAdapter.getItem(viewPager.getCurrentItem()).setUserVisibleHint(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Same guard as onActivityCreated: hints that arrive before onAttach are recorded by super
        // but cause no updates.
        if (callback == null) return;

        if (isVisibleToUser) {
            updateLoginLayoutVisibility();
            // The current page is hinted as well, so returning to this tab also refreshes the
            // order list already on screen.
            pagerAdapter.getItem(viewPager.getCurrentItem()).setUserVisibleHint(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void updateLoginLayoutVisibility() {
        // The overlay is looked up from rootView on each call rather than kept in a field.
        ConstraintLayout loginLayout = rootView.findViewById(R.id.layout_not_login);

        if ("".equals(callback.getToken())) {
            loginLayout.setVisibility(View.VISIBLE);
        } else {
            loginLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            callback = (OrderListHost) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the overlay's login button is registered with this listener.
        if (v.getId() == R.id.tv_login)
            startActivity(new Intent(getActivity(), LoginActivity.class));
    }

}
