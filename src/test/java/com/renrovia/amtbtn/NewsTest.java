/*
 * Exercises the news tab of Main under Robolectric against the local StubServer. Before each test
 * the server starts and Phone.start wipes sdcard/, runs LoadPage with storage granted and follows
 * it into Main. The first test clicks the headline and checks the URL loaded into the marquee
 * WebView. It then pops back and walks the expandable category tree down to one item's detail
 * fields. The second test removes the network and checks that the headline click only shows a
 * toast.
 */
package com.renrovia.amtbtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrovia.amtbtn.fragment_tab.Tab_news;
import com.renrovia.amtbtn.host.Phone;
import com.renrovia.amtbtn.host.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private Main main;

    @Before
    public void start() {
        StubServer.start();
        main = Phone.start();
    }

    @Test
    public void headlineAndCategoryTreeOpenTheirPages() {
        TextView headline = main.findViewById(R.id.newstitle);
        assertEquals("淨空法師無量壽經講座即將開講", headline.getText().toString());
        headline.performClick();
        // Draining the main looper lets the fragment transaction started by the click finish
        // before the WebView is looked up.
        Taps.idle();
        WebView page = main.findViewById(R.id.web_marquee);
        assertEquals("http://www.service.example/news.php?id=1&lang=tw", shadowOf(page).getLastLoadedUrl());
        // Popping the headline page puts the tab's own views, including the category tree, back in
        // the hierarchy.
        main.getSupportFragmentManager().popBackStackImmediate();
        Taps.idle();

        ExpandableListView tree = main.findViewById(R.id.expand_webtitle);
        assertTrue(tree.isGroupExpanded(0) && tree.isGroupExpanded(1));
        assertEquals("最新消息", ((Map<?, ?>) tree.getExpandableListAdapter().getChild(0, 0)).get("child_name"));
        // With group 0 expanded, flat position 0 is its header and position 1 is its first child,
        // the category checked just above.
        Taps.item(tree, 1);
        ListView items = main.findViewById(R.id.list_news_child);
        assertEquals(Arrays.asList("學會網站改版上線", "無量壽經共修通知", "圖書流通處開放時間"), Taps.names(items));
        Taps.item(items, 1);
        assertEquals("無量壽經共修通知", ((TextView) main.findViewById(R.id.text_child_title)).getText().toString());
        assertEquals("發布日期：2026-11-22", ((TextView) main.findViewById(R.id.txt_release_date)).getText().toString());
        assertEquals("瀏覽率：18人次", ((TextView) main.findViewById(R.id.txt_reservation)).getText().toString());
        WebView body = main.findViewById(R.id.web_news);
        // Only the markup inside the loaded data is checked, which shows the body goes in as HTML
        // data with a base URL rather than as a URL.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("<b>無量壽經</b>"));
    }

    @Test
    public void headlineWithoutNetworkStays() {
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.findViewById(R.id.newstitle).performClick();
        Taps.idle();
        assertEquals("無網路連線請檢查網路狀態", ShadowToast.getTextOfLatestToast());
        // The content fragment is still Tab_news, so the click pushed no page.
        assertTrue(Taps.page(main) instanceof Tab_news);
    }
}
