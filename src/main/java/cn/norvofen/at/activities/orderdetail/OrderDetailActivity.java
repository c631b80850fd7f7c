/*
 * Hosts the order detail screen. It sets up the toolbar with an empty title and an up arrow, and
 * reads the "orderId" extra from the launching intent. It reuses the fragment already in the
 * content frame or adds a new one, then builds an OrderDetailPresenter from the order id and that
 * fragment.
 */
package cn.norvofen.at.activities.orderdetail;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import cn.norvofen.at.R;
import cn.norvofen.at.activities.BaseActivity;
import cn.norvofen.at.util.FragmentUtils;

public class OrderDetailActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setTitle("");
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        Intent intent = getIntent();
        String orderNumber = intent.getStringExtra("orderId");

        // After recreation the fragment manager restores the earlier fragment, so a new one is
        // added only when none is found, which avoids stacking two copies in the content frame.
        OrderDetailFragment contentFragment = (OrderDetailFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        if (null == contentFragment) {
            contentFragment = OrderDetailFragment.newInstance();
            FragmentUtils.addFragment(getSupportFragmentManager(), contentFragment);
        }

        new OrderDetailPresenter(orderNumber, contentFragment);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation is routed through the back press so both leave the screen the same way.
        onBackPressed();
        return true;
    }

}
