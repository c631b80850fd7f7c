package cn.norvofen.at;

import android.widget.TextView;

import cn.norvofen.at.activities.MainActivity;

import com.google.android.material.tabs.TabLayout;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

/** The README's start: AtApplication, then MainActivity with its four tabs, against the stand-in server. */
public class AppStartTest extends ServerTestCase {

    /**
     * Runs the whole start-up path: application init, then MainActivity with four tabs and its
     * first fragment attached.
     */
    @Test
    public void startsOnMainActivityWithFourTabs() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(AtApplication.instance);
        // Application init must already have set automatic page tracking and passed the configured
        // app key.
        assertEquals(MobclickAgent.PageMode.AUTO, MobclickAgent.pageMode);
        assertEquals("YOUR_UMENG_APP_KEY", UMConfigure.appKey);

        TabLayout tabs = activity.findViewById(R.id.tablayout_main);
        assertEquals(4, tabs.getTabCount());
        StringBuilder shown = new StringBuilder("EchoScribe started, against " + server.baseUrl() + ", tabs:");
        // Titles are looked up by resource name, so changing a string's text does not break this
        // test.
        String[] titles = {"trans_text", "add_caption", "tab_orders", "tab_me"};
        for (int i = 0; i < 4; i++) {
            String title = ((TextView) tabs.getTabAt(i).getCustomView().findViewById(android.R.id.text1)).getText().toString();
            assertEquals(activity.getString(activity.getResources().getIdentifier(titles[i], "string", activity.getPackageName())), title);
            shown.append(" ").append(title);
        }
        assertSame(activity, activity.getSupportFragmentManager().getFragments().get(0).getActivity());
        // Printed only for the test log.
        System.out.println(shown);
    }
}
