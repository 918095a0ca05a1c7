/*
 * Checks the feed article list fragment as MainActivity shows it after the application's first
 * sync. It covers which items each display type loads, paging by fifty at the end of the list,
 * pull to refresh, search with saved suggestions, previewing a feed link, opening an article, and
 * updating rows after a pause. Most tests call start to launch and wait for the sync, find the
 * visible list through shown, and read it through articles. The adapter holds null placeholder
 * entries, so counts and id comparisons go through articles, which drops them.
 */
package app.feed.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.classic.cartoons.R;
import com.classic.cartoons.TestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.feed.core.Constants;

/** The article list's jobs, from MainActivity on the shipped metadata and the stand-in feed server. */
@RunWith(RobolectricTestRunner.class)
public class FeedArticleListTest {
    /**
     * Set by start, or directly by the tests that build the activity themselves.
     */
    ApplicationContext app;

    @BeforeClass
    public static void servers() {
        // before the application starts: its first-start sync downloads the feeds
        TestSupport.startServers();
    }

    /**
     * The sync is awaited after launch, so the list read afterwards already holds the synced rows.
     */
    MainActivity start() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        MainActivity activity = TestSupport.launch();
        TestSupport.waitForSync();
        return activity;
    }

    /**
     * A module opened on its own sits under the ContentFrameFragment tag; otherwise the list is
     * the first child fragment of the Home fragment. The cast fails if that fragment is not an
     * article list.
     */
    static FeedArticleListFragment shown(MainActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        if (f == null) {
            f = activity.getSupportFragmentManager().findFragmentByTag("Home").getChildFragmentManager().getFragments().get(0);
        }
        return (FeedArticleListFragment) f;
    }

    /**
     * Keeps the adapter order and drops the null placeholder entries.
     */
    static List<FeedItem> articles(FeedArticleListFragment list) {
        List<FeedItem> items = new ArrayList<>();
        for (FeedItem item : list.adapter.getItems()) if (item != null) items.add(item);
        return items;
    }

    /**
     * Selects the module through the Home TabHostFragment, settles, and only then reads which list
     * is shown.
     */
    FeedArticleListFragment selectModule(MainActivity activity, long moduleId) {
        ((TabHostFragment) activity.getSupportFragmentManager().findFragmentByTag("Home")).selectModule(moduleId, true);
        TestSupport.settle();
        return shown(activity);
    }

    @Test
    public void listsAllModuleGroupAndQueryArticles() {
        MainActivity activity = start();
        FeedArticleListFragment all = shown(activity);
        // Entries 0 and 2 are null placeholders, so the first article row sits at adapter position
        // 1.
        assertEquals(Constants.DisplayType.All, all.displayType);
        assertNull(all.adapter.getItems().get(0));
        assertNull(all.adapter.getItems().get(2)); // a placeholder after the first row
        // The list must hold exactly the repository's first N items in the same order, where N is
        // the number of articles shown.
        assertEquals(ids(app.repository.getAllFeedItems(articles(all).size(), 0)), ids(articles(all)));
        TextView firstTitle = all.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.feeditem_title);
        assertEquals(all.adapter.getItem(1).getTitle(), firstTitle.getText().toString());

        // Module 2 shows its items as grid cells, 24 of them on the first load.
        assertEquals(24, articles(selectModule(activity, 2)).size()); // GRID cells
        // Every item in module 3 comes from the one podcast feed and has an enclosure on the local
        // server.
        for (FeedItem item : articles(selectModule(activity, 3))) {
            assertEquals("Cartoon Cast", item.getFeed().getTitle());
            assertTrue(item.getEnclosureLink().startsWith("http://localhost:18080/episode.mp3"));
        }
        // The group module merges feeds 1 and 2, and its first load holds 50 items.
        List<FeedItem> group = articles(selectModule(activity, 4));
        assertEquals(50, group.size());
        for (FeedItem item : group) assertTrue(item.getFeed().getFeedId() == 1 || item.getFeed().getFeedId() == 2);
        // The query module keeps only titles that contain the marker text.
        List<FeedItem> query = articles(selectModule(activity, 5));
        assertEquals(22, query.size());
        for (FeedItem item : query) assertTrue(item.getTitle().contains("(classic)"));
    }

    /**
     * Item ids in list order, so two lists compare by content and order instead of by object
     * identity.
     */
    static List<Long> ids(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) ids.add(item.getFeedItemId());
        return ids;
    }

    @Test
    public void loadsFiftyMoreAtTheEndOfTheList() {
        MainActivity activity = start();
        FeedArticleListFragment all = shown(activity);
        int first = articles(all).size();
        assertFalse(all.swipeRefresh.canChildScrollUp()); // at the top a pull refreshes
        // Asks for at most three more pages. Each step expects the first count plus fifty per
        // page, capped at 114; for example, a first load of 50 would give 100 and then 114, and
        // the loop stops once endReached is set.
        for (int page = 1; page <= 3 && !all.endReached; page++) {
            // Scrolling to the last adapter position is what asks for the next page.
            all.recyclerView.scrollToPosition(all.adapter.getItemCount() - 1);
            TestSupport.settle();
            assertEquals(Math.min(first + 50 * page, 114), articles(all).size());
            if (page == 1) { // a rotation lays the list out again; paging goes on after the shown rows
                // Switching to landscape and calling onConfigurationChanged directly lays the same
                // fragment out again, so the later pages must continue from the rows already
                // shown.
                RuntimeEnvironment.setQualifiers("land");
                activity.onConfigurationChanged(activity.getResources().getConfiguration());
                TestSupport.settle();
            }
        }
        assertTrue(all.endReached);
        assertTrue(all.swipeRefresh.canChildScrollUp()); // further down it scrolls the list
        // Placeholder nulls keep appearing among the rows near the end of the list.
        assertNull(all.adapter.getItems().get(all.adapter.getItemCount() - 4)); // placeholders continue
        // Asks the repository for up to 200 items, more than can exist, so the list must hold the
        // complete stored set in order.
        assertEquals(ids(app.repository.getAllFeedItems(200, 0)), ids(articles(all)));
    }

    @Test
    public void pullToRefreshSyncsAndTheBroadcastReloads() {
        MainActivity activity = start();
        // Deleting feed 1's items straight from the database leaves the News module empty after
        // selection.
        app.repository.getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE FeedId = 1");
        FeedArticleListFragment news = selectModule(activity, 1);
        // A single adapter entry is all that remains once the articles are gone.
        assertEquals(1, news.adapter.getItemCount());
        // With nothing unread, the tab label is the plain module name with no count.
        activity.refreshCounts();
        assertEquals("News", activity.tabLayout.getTabAt(1).getText().toString());

        // onRefresh starts a sync; once it ends, the list is read again through shown and the tab
        // label gains the unread count in parentheses.
        news.onRefresh();
        TestSupport.waitForSync();
        assertEquals(30, app.repository.countUnread(1L));
        assertEquals(30, articles(shown(activity)).size());
        assertEquals("News (30)", activity.tabLayout.getTabAt(1).getText().toString());
    }

    @Test
    public void searchSavesTheQueryAndListsMatches() {
        MainActivity activity = start();
        // Submitting a query on the visible list replaces it with a Search display list whose
        // title is the query.
        shown(activity).onQueryTextSubmit("Tumble");
        TestSupport.settle();

        FeedArticleListFragment search = shown(activity);
        assertEquals(Constants.DisplayType.Search, search.displayType);
        assertEquals(15, articles(search).size());
        for (FeedItem item : articles(search)) assertTrue(item.getTitle().contains("Tumble"));
        assertEquals("Tumble", activity.getSupportActionBar().getTitle());
        Uri suggestions = Uri.parse("content://com.classic.cartoons.suggestion.provider/suggestions");
        // Polled until the first row of the suggestions provider is the submitted query;
        // try-with-resources closes the cursor on every attempt.
        TestSupport.waitFor(() -> {
            try (Cursor c = activity.getContentResolver().query(suggestions, new String[]{"query"}, null, null, null)) {
                return c.moveToFirst() && c.getString(0).equals("Tumble");
            }
        });

        // A new ACTION_SEARCH intent reaches the running activity through onNewIntent and runs the
        // search again with its term.
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Koko"));
        TestSupport.settle();
        assertEquals("Koko", shown(activity).searchTerm);
        assertEquals(Constants.DisplayType.Search, shown(activity).displayType);
    }

    @Test
    public void previewsAFeedLinkWithoutStoringIt() {
        TestSupport.startServers();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // A VIEW intent with a feed URL and a title opens that feed as a preview list instead of
        // the normal home screen.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:18080/rdf.xml"))
                .putExtra(Intent.EXTRA_TITLE, "Animation History");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        TestSupport.waitForSync();
        // The unread count is taken before the preview is read, so the final assert shows the
        // preview stored nothing.
        int stored = app.repository.countUnread(null);

        FeedArticleListFragment preview = shown(activity);
        assertEquals(Constants.DisplayType.Preview, preview.displayType);
        List<FeedItem> items = articles(preview);
        assertEquals(24, items.size());
        // Preview items carry feed id -1, since their feed is not in the database.
        assertEquals(-1L, (long) items.get(0).getFeed().getFeedId());
        // The first two preview items must be ordered newest first.
        assertTrue(items.get(0).getPubDate() >= items.get(1).getPubDate());
        assertEquals("Animation History", activity.getSupportActionBar().getTitle());
        assertEquals(stored, app.repository.countUnread(null));
    }

    @Test
    public void tapOpensTheArticleThroughMainActivity() {
        MainActivity activity = start();
        // Opens the News module on its own, so shown finds it under the ContentFrameFragment tag.
        activity.openModule("Feed", 1L, "m-news", true, true);
        TestSupport.settle();
        FeedArticleListFragment news = shown(activity);
        assertEquals("News", activity.getSupportActionBar().getTitle());
        news.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();

        // The tap hands the article link to an ACTION_VIEW intent, captured by the shadow
        // application instead of being launched.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(news.adapter.getItem(1).getLink(), opened.getDataString());
        // Reloading the item from the repository shows that the read flag was saved, not just set
        // on the shown object.
        assertTrue(app.repository.reloadFeedItems(Collections.singletonList(news.adapter.getItem(1))).get(0).getIsRead());
    }

    @Test
    public void returnFromPauseUpdatesTheShownRowsInPlace() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Built through a controller so the test can pause and resume the same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitForSync();
        FeedArticleListFragment all = shown(controller.get());
        FeedItem item = all.adapter.getItem(1);
        List<FeedItem> shownItems = all.adapter.getItems();

        controller.pause();
        // Changes are written to the repository while the activity is paused, so only the resume
        // path can show them.
        app.repository.setFeedItemRead(item, true);
        app.repository.setFeedItemStar(item.getFeedItemId(), true);
        controller.resume();
        TestSupport.settle();

        // The adapter keeps the same list and the same item object: the resume updates their
        // fields in place rather than loading new rows.
        assertSame(shownItems, all.adapter.getItems());
        assertSame(item, all.adapter.getItem(1));
        assertTrue(item.getIsRead() && item.getIsStar());
    }
}
