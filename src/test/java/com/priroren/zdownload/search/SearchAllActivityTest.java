/*
 * Opens the multi-site search screen with a query and two sites in its intent, posts one result
 * for the second site through NotificationCenter, then taps that site's menu row and checks the
 * pager position, the row's count label and the page's list.
 */
package com.priroren.zdownload.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.rss.RssItem;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The search screen over several sites. */
@RunWith(RobolectricTestRunner.class)
public class SearchAllActivityTest {

    @Test
    public void pagesShowTheResultsSentForTheirSite() {
        ArrayList<SiteItem> sites = new ArrayList<SiteItem>(Arrays.asList(
                new SiteItem("1", "one", "Site one", "http://127.0.0.1/one"), new SiteItem("2", "two", "Site two", "http://127.0.0.1/two")));
        SearchAllActivity activity = Robolectric.buildActivity(SearchAllActivity.class, new Intent()
                .putExtra("search_text", "linux").putExtra("items", sites)).setup().get();
        assertEquals("linux", activity.searchText);
        assertEquals(2, activity.viewPager.getAdapter().getCount());

        RssItem found = new RssItem();
        found.title = "linux.iso";
        // The result is addressed by the site's second SiteItem field, "two", which is how it
        // reaches the second page.
        NotificationCenter.getInstance().postNotification(SearchConstants.SEARCH_RESULT_NOTIFICATION,
                new SearchResult("two", new ArrayList<RssItem>(Arrays.asList(found))));
        // Lets the main looper deliver the posted notification before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        activity.menuList.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.viewPager.getCurrentItem());
        // The row label is the site title followed by its number of results in brackets.
        assertEquals("Site two (1)", ((TextView) activity.menuList.findViewHolderForAdapterPosition(1).itemView).getText().toString());
        ListView page = (ListView) activity.getSupportFragmentManager().getFragments().get(1).getView();
        assertEquals("linux.iso", page.getAdapter().getItem(0));
    }
}
