/*
 * Drives MainActivity under Robolectric against locally served feed data and checks the article
 * list's long-press sheet, options menu, scroll-driven bars and rotation, asserting both on the
 * on-screen list and on the repository. Each test builds a fresh activity with open, which waits
 * for the first sync before selecting a module tab; the helpers act through real clicks or menu
 * calls and then settle or idle the main looper, so queued UI work has run before any assertion.
 * Module ids used: 1 a News feed module, 2 a history module whose feed forbids deleting, 3 casts,
 * 4 a group, 5 a query.
 */
package app.feed.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.classic.cartoons.R;
import com.classic.cartoons.TestSupport;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The long-press sheet and the options menu of the article list, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ArticleActionsTest {
    /**
     * Set by open; a test that calls open twice gets a new activity, and tabs() and list() then
     * read that newer one.
     */
    ApplicationContext app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @BeforeClass
    public static void servers() {
        // Class-wide, since every test launches an activity whose first sync fetches from these
        // servers.
        TestSupport.startServers();
    }

    /** Starts the app and taps the module's tab. */
    FeedArticleListFragment open(long moduleId) {
        // The application object is the app's ApplicationContext, so tests change its repository,
        // settings and metadata directly.
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lists fill only after the first sync has stored items, so selecting a tab earlier would
        // show nothing.
        TestSupport.waitForSync();
        return select(moduleId);
    }

    /** Taps the module's tab (0: the All tab). */
    FeedArticleListFragment select(long moduleId) {
        TabLayout tabs = tabs();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            Module m = (Module) tabs.getTabAt(i).getTag();
            // The All tab carries no Module tag, so a null tag matches id 0; selecting the tab
            // loads its list into tab_host_frame.
            if (m == null ? moduleId == 0 : m.getModuleId() == moduleId) tabs.getTabAt(i).select();
        }
        TestSupport.settle();
        return list();
    }

    TabLayout tabs() {
        return activity.findViewById(R.id.home_tab_pager_tab);
    }

    FeedArticleListFragment list() {
        // The article list is a child fragment of the fragment in main_content_frame, so it is
        // found through the child manager.
        return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame)
                .getChildFragmentManager().findFragmentById(R.id.tab_host_frame);
    }

    static List<FeedItem> articles(FeedArticleListFragment list) {
        List<FeedItem> items = new ArrayList<>(list.adapter.getItems());
        // The adapter holds null entries for non-article slots whose position depends on the grid
        // span (see firstPlaceholder); dropping them makes indexes count real articles only.
        items.removeAll(Collections.singleton(null));
        return items;
    }

    static int position(FeedArticleListFragment list, int n) {
        // Maps the nth real article back to its adapter position, skipping any placeholders before
        // it.
        return list.adapter.getItems().indexOf(articles(list).get(n));
    }

    FeedItem stored(FeedItem item) {
        // Reads the item again from the database, so assertions see stored flags rather than the
        // adapter's in-memory copy.
        return app.repository.reloadFeedItems(Collections.singletonList(item)).get(0);
    }

    static Dialog longPress(FeedArticleListFragment list, int position) {
        // The position must be laid out on screen, since findViewHolderForAdapterPosition returns
        // null for one that is not.
        list.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        TestSupport.idle();
        // The sheet the long click opened is the latest dialog.
        return ShadowDialog.getLatestDialog();
    }

    static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        TestSupport.settle();
    }

    void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        TestSupport.settle();
    }

    boolean menuShows(int id) {
        // Item visibility is decided when the menu is rebuilt, so a settings change shows only
        // after invalidating and idling.
        activity.invalidateOptionsMenu();
        TestSupport.idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    void later(long millis) {
        // Advances the paused main looper's clock so posts delayed up to that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        TestSupport.settle();
    }

    @Test
    public void sheetReadsAndStarsAnArticleAndTheTabCountFollows() {
        FeedArticleListFragment news = open(1);
        FeedItem item = news.adapter.getItem(position(news, 0));
        BottomSheetDialog sheet = (BottomSheetDialog) longPress(news, position(news, 0));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getBehavior().getState());
        // Module 1's sheet has no go-to-channel entry, unlike group module 4, and no media
        // download entry.
        assertNull(sheet.findViewById(R.id.feeditem_context_menu_goto_channel));
        assertNull(sheet.findViewById(R.id.menu_media_download));
        tap(sheet, R.id.feeditem_context_menu_toggle_read);
        assertTrue(stored(item).getIsRead());
        // The tab title carries the unread count, which drops from 30 to 29 after reading one
        // article.
        assertEquals("News (29)", tabs().getTabAt(1).getText().toString());

        // With markUnreadOnStar, starring the article just read also clears its read flag.
        app.settings.markUnreadOnStar = true;
        tap(longPress(news, position(news, 0)), R.id.feeditem_context_menu_toggle_star);
        assertTrue(stored(item).getIsStar());
        assertFalse(stored(item).getIsRead());
    }

    @Test
    public void sheetDeleteIsUndoneAndForbiddenWhereTheFeedSaysSo() {
        FeedArticleListFragment news = open(1);
        FeedItem item = news.adapter.getItem(position(news, 0));
        tap(longPress(news, position(news, 0)), R.id.feeditem_context_menu_delete);
        assertFalse(news.adapter.getItems().contains(item));
        assertTrue(stored(item).getIsDeleted());

        // Undo clears the deleted flag; the clock is then run 600 ms so the list reload completes
        // and the article is back on top.
        activity.findViewById(R.id.snackbar_action).performClick();
        later(600);
        assertFalse(stored(item).getIsDeleted());
        assertEquals(item.getFeedItemId(), list().adapter.getItem(position(list(), 0)).getFeedItemId());

        FeedArticleListFragment history = open(2);
        // Module 2's feed forbids deleting, so its sheet offers no delete entry.
        assertNull(longPress(history, position(history, 0)).findViewById(R.id.feeditem_context_menu_delete));
    }

    @Test
    public void sheetGoesToTheChannelOfAGroupItem() {
        FeedArticleListFragment group = open(4);
        FeedItem item = group.adapter.getItem(position(group, 0));
        tap(longPress(group, position(group, 0)), R.id.feeditem_context_menu_goto_channel);
        // Go-to-channel opens the item's own feed module as ContentFrameFragment with the same
        // article on top.
        FeedArticleListFragment channel = (FeedArticleListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ContentFrameFragment");
        assertEquals(item.getFeed().getModuleId(), channel.moduleId);
        assertEquals(item.getFeedItemId(), channel.adapter.getItem(position(channel, 0)).getFeedItemId());
    }

    @Test
    public void sortDialogReordersTheList() {
        open(1);
        menu(R.id.menu_sortby);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choice 2 is the title sort, which prepareFeedItems orders case-insensitively; the loop
        // checks each adjacent pair.
        choices.performItemClick(null, 2, 2);
        TestSupport.settle();
        assertEquals(2, app.settings.getSortArticlesBy());
        List<FeedItem> items = articles(list());
        for (int i = 1; i < items.size(); i++) {
            assertTrue(items.get(i - 1).getTitle().compareToIgnoreCase(items.get(i).getTitle()) <= 0);
        }
    }

    @Test
    public void layoutPickerRedrawsTheListAndKeepsTheChoice() {
        FeedArticleListFragment news = open(1);
        menu(R.id.menu_layout);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Twelve layouts are offered and News starts on LIST; choice 0 is GRID, which gives 3
        // columns at the default test width.
        assertEquals(12, choices.getCount());
        assertEquals("LIST", LayoutPickerDialog.LAYOUTS[choices.getCheckedItemPosition()]);
        choices.performItemClick(null, 0, 0);
        TestSupport.settle();
        assertEquals("GRID", news.module.getLayout());
        // The choice is kept both on the fragment's module and in the repository.
        assertEquals("GRID", app.repository.getModule(1L).getLayout());
        assertEquals(3, ((GridLayoutManager) news.recyclerView.getLayoutManager()).getSpanCount());

        // Metadata flags are read when the menu is rebuilt, so flipping one takes effect without
        // restarting.
        app.metadata.MetadataSetting.IsAllowSwitchLayout = false;
        assertFalse(menuShows(R.id.menu_layout));
    }

    @Test
    public void hideReadAndShowRead() {
        FeedArticleListFragment news = open(1);
        for (int i = 0; i < 3; i++) app.repository.setFeedItemRead(articles(news).get(i), true);
        menu(R.id.menu_hide_read);
        // Three read of 30 leave 27 while read items are hidden; showing read brings back all 30.
        assertEquals(27, articles(list()).size());
        assertTrue(menuShows(R.id.menu_show_read));
        menu(R.id.menu_show_read);
        assertEquals(30, articles(list()).size());

        app.metadata.MetadataSetting.IsAllowHideRead = false;
        assertFalse(menuShows(R.id.menu_hide_read));
        assertFalse(menuShows(R.id.menu_show_read));
    }

    @Test
    public void markAllReadAsksThenMarksTheModule() {
        open(1);
        menu(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(0, app.repository.countUnread(1L));
        assertTrue(app.repository.countUnread(2L) > 0);
        // With no unread left the count suffix disappears from the tab title.
        assertEquals("News", tabs().getTabAt(1).getText().toString());
    }

    @Test
    public void markAllReadOfAQueryUsesItsSqlAndOfAllTheShownItems() {
        // Query module 5 marks read through its SQL: the loop shows it reaches every item whose
        // title contains (classic), in any module, and no other.
        open(5);
        app.settings.confirmMarkAllRead = false;
        menu(R.id.menu_mark_all_read);
        assertEquals(0, app.repository.countUnread(5L));
        // A null module id counts unread across all modules.
        int unread = app.repository.countUnread(null);
        assertTrue(unread > 0);
        for (FeedItem item : app.repository.getAllFeedItems(1000, 0)) {
            assertEquals(item.getTitle().contains("(classic)"), item.getIsRead());
        }

        int shownUnread = 0;
        for (FeedItem item : articles(select(0))) if (!item.getIsRead()) shownUnread++;
        app.settings.confirmMarkAllRead = false;
        menu(R.id.menu_mark_all_read);
        // From the All tab (0), mark-all-read covers the shown items only, so the total falls by
        // exactly the unread ones shown.
        assertEquals(unread - shownUnread, app.repository.countUnread(null));
    }

    @Test
    public void deleteAllReadAsksDeletesAndUndoRestores() {
        FeedArticleListFragment news = open(1);
        for (int i = 0; i < 2; i++) app.repository.setFeedItemRead(articles(news).get(i), true);
        menu(R.id.menu_deleteallread);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        TestSupport.settle();
        assertEquals(28, articles(list()).size());
        // Two read of 30 are deleted, leaving 28 in both the list and the repository; undo
        // restores all 30.
        assertEquals(28, app.repository.getFeedItemsByModule(1L, 100, 0).size());

        activity.findViewById(R.id.snackbar_action).performClick();
        TestSupport.settle();
        assertEquals(30, articles(list()).size());

        app.metadata.MetadataSetting.IsAllowDelete = false;
        assertFalse(menuShows(R.id.menu_delete_all));
        // With deleting disallowed, both delete entries are hidden.
        assertFalse(menuShows(R.id.menu_deleteallread));
    }

    @Test
    public void deleteAllKeepsStarredItemsAndFeedsThatForbidDeleting() {
        FeedArticleListFragment group = open(4);
        FeedItem starred = app.repository.getFeedItemsByModule(1L, 1, 0).get(0);
        app.repository.setFeedItemStar(starred.getFeedItemId(), true);
        int history = app.repository.getFeedItemsByModule(2L, 1000, 0).size();
        menu(R.id.menu_delete_all);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        TestSupport.settle();
        List<FeedItem> left = app.repository.getFeedItemsByModule(4L, 1000, 0);
        // Delete-all in group 4 keeps starred items and the items of feed 2, which forbids
        // deleting, so module 2's count plus the one starred item remain.
        assertEquals(history + 1, left.size());
        for (FeedItem item : left) {
            assertTrue(item.getFeed().getFeedId() == 2 || item.getFeedItemId().equals(starred.getFeedItemId()));
        }
    }

    @Test
    public void unsubscribeDropsTheModuleAndGoesBack() {
        open(1);
        // Unsubscribe is hidden when the module shows as a tab; openModule opens it alone as
        // ContentFrameFragment.
        assertFalse(menuShows(R.id.menu_unsubscribe));
        activity.openModule("Feed", 1L, "m-news", true, true);
        TestSupport.settle();
        ((FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment"))
                .confirmUnsubscribe();
        TestSupport.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        TestSupport.settle();
        // Unsubscribing pops the opened module and removes the module and its items from the
        // repository.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(app.repository.getModule(1L));
        assertEquals(0, app.repository.countUnread(1L));
    }

    void swipe(View view, float fromY, float toY) {
        // A drag at x 100 in four equal moves 20 ms apart, then a lift; 400 to 100 passes through
        // 325, 250, 175 and 100.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
        // Runs the clock a second so the bar and sheet animations finish.
        later(1000);
    }

    @Test
    public void scrollingUpHidesTheBottomBarAndPlayerAndDownShowsThem() {
        FeedArticleListFragment casts = open(3);
        // Playing collapses the player sheet into view.
        app.mediaManager.play(activity, articles(casts).get(0));
        later(1000);
        BottomSheetBehavior<View> player = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet_frame));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, player.getState());

        // A finger moving up scrolls on and hides the bottom bar and player; moving down brings
        // both back.
        swipe(casts.recyclerView, 400, 100);
        assertFalse(activity.isBottomBarShown());
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, player.getState());
        swipe(casts.recyclerView, 100, 400);
        assertTrue(activity.isBottomBarShown());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, player.getState());
    }

    static int firstPlaceholder(FeedArticleListFragment list) {
        // Searches from index 1 so a null at index 0 is not counted; with no null, -1 + 1 gives 0.
        return list.adapter.getItems().subList(1, list.adapter.getItemCount()).indexOf(null) + 1;
    }

    @Test
    public void rotationLaysTheListOutForTheNewWidth() {
        FeedArticleListFragment history = open(2);
        assertEquals(3, ((GridLayoutManager) history.recyclerView.getLayoutManager()).getSpanCount());
        // At the default width the history grid has 3 columns and the first placeholder after
        // index 0 sits at 4, after three articles.
        assertEquals(4, firstPlaceholder(history));

        RuntimeEnvironment.setQualifiers("w1000dp-h600dp-land");
        // Changing qualifiers alone does not reach the running activity; configurationChange
        // delivers the new configuration to it.
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        TestSupport.settle();
        assertSame(history, list());
        assertEquals(9, ((GridLayoutManager) history.recyclerView.getLayoutManager()).getSpanCount());
        // The same fragment survives and lays out 9 columns, moving the first placeholder to 10.
        assertEquals(10, firstPlaceholder(history));
    }
}
