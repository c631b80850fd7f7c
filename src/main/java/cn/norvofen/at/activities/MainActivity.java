/*
 * Hosts the home screen: a ViewPager of four fragments under a TabLayout with custom tab views.
 * The icon, title and fragment arrays are matched by index, so position 0 is the recording-to-text
 * tab and position 3 is the me tab. The window draws behind a transparent status bar. Tab
 * selections log analytics events. When the page changes and on resume, the current fragment is
 * marked user-visible. As an OrderListHost, the activity gives hosted fragments the stored login
 * token.
 */
package cn.norvofen.at.activities;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.view.View;

import cn.norvofen.at.AtApplication;
import cn.norvofen.at.R;
import cn.norvofen.at.adapters.FilePagerAdapter;
import cn.norvofen.at.interfaces.OrderListHost;
import cn.norvofen.at.fragments.main.AddCaptionFragment;
import cn.norvofen.at.fragments.main.MeFragment;
import cn.norvofen.at.fragments.main.OrdersFragment;
import cn.norvofen.at.fragments.main.RecordingsToDocumentFragment;
import cn.norvofen.at.models.OrderEntity;
import cn.norvofen.at.util.UserPreferences;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements OrderListHost{
    FilePagerAdapter pagerAdapter;

    private ArrayList<Fragment> fragments;
    private ViewPager viewPager;
    private List<OrderEntity> orders = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Adds to the flags already set on the decor view instead of replacing them.
        int uiFlags = getWindow().getDecorView().getSystemUiVisibility();
        // Dark status bar icons are available only from Android M, so the light-status-bar flag is
        // added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        // Together with LAYOUT_FULLSCREEN and the transparent colour below, this lets the content
        // draw under the status bar.
        uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // Index i of ids, titles and fragments must describe the same tab, and the loop below
        // expects exactly four of each.
        int[] ids = new int[]{
                R.drawable.selector_icon_record_tab,
                R.drawable.selector_icon_caption_tab,
                R.drawable.selector_icon_orders,
                R.drawable.selector_icon_me
        };
        String[] titles = new String[]{
                getString(R.string.trans_text),
                getString(R.string.add_caption),
                getString(R.string.tab_orders),
                getString(R.string.tab_me)
        };
        fragments = new ArrayList<Fragment>() {
            {
                add(new RecordingsToDocumentFragment());
                add(new AddCaptionFragment());
                add(new OrdersFragment());
                add(new MeFragment());
            }
        };

        TabLayout tabLayout = findViewById(R.id.tablayout_main);
        viewPager = findViewById(R.id.viewpager_main);
        // The adapter holds the fragment list, and getItem(i) returns these same instances for the
        // visibility calls below.
        pagerAdapter = new FilePagerAdapter(getSupportFragmentManager(), this.fragments);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setTabRippleColor(null);
        // setupWithViewPager creates the tabs from the adapter, so the custom views can only be
        // applied after this call.
        tabLayout.setupWithViewPager(viewPager, true);
        // Gives each of the four tabs the custom layout, then sets its selector icon and title.
        for (int i = 0; i < 4; i++) {
            //添加自定义布局并设置
            tabLayout.getTabAt(i).setCustomView(R.layout.item_home_tab);
            tabLayout.getTabAt(i).setIcon(ids[i]);
            tabLayout.getTabAt(i).setText(titles[i]);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only the first, third and fourth tabs log an event; position 1 logs nothing.
                switch (tab.getPosition()) {
                    case 0:
                        MobclickAgent.onEvent(AtApplication.instance, "clickHome");
                        break;
                    case 1:
                        break;
                    case 2:
                        MobclickAgent.onEvent(AtApplication.instance, "clickOrder");
                        break;
                    case 3:
                        MobclickAgent.onEvent(AtApplication.instance, "clickMine");
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Marks the newly selected fragment as visible.
                pagerAdapter.getItem(i).setUserVisibleHint(true);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the visibility call for the current page when the activity comes back to the
        // foreground.
        pagerAdapter.getItem(viewPager.getCurrentItem()).setUserVisibleHint(true);
    }

    @Override
    public final String getToken() {
        return UserPreferences.getInstance(getApplicationContext()).getUserToken();
    }
}
