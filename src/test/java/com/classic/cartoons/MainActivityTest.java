/*
 * Launches MainActivity through TestSupport and checks that the home screen opens with an All tab
 * plus one tab per module. It also checks that the home frame is visible and that the article list
 * sits inside the home TabHostFragment.
 */
package com.classic.cartoons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.appyet.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.feed.list.FeedArticleListFragment;
import app.feed.list.TabHostFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnHomeWithAllTabAndATabPerModule() {
        MainActivity activity = TestSupport.launch();
        TabHostFragment home = (TabHostFragment) activity.getSupportFragmentManager().findFragmentByTag("Home");
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        // The extra tab is All, at index 0, ahead of the module tabs.
        assertEquals(1 + activity.appContext.repository.getModules().size(), tabs.getTabCount());
        assertTrue(tabs.getTabAt(0).getText().toString().startsWith("All"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tab_frame).getVisibility());
        assertTrue(home.getChildFragmentManager().findFragmentById(R.id.tab_host_frame) instanceof FeedArticleListFragment);
        // isShown is true only if the view and all of its ancestors are visible.
        assertTrue(activity.findViewById(R.id.swipe_container).isShown());
    }
}
