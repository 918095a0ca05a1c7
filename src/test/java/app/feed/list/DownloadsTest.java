/*
 * Drives enclosure downloads end to end under Robolectric. A long press opens an episode's action
 * sheet, and its menu rows start, resume and delete a download while the test polls the download
 * tracker for each state change. The borrowed ArticleActionsTest instance opens modules and holds
 * the activity and application. The static helpers mark the network as validated, run a download
 * to completion and read its state. The feed servers start once for the class, before any test
 * launches the app.
 */
package app.feed.list;

import static app.feed.list.ArticleActionsTest.articles;
import static app.feed.list.ArticleActionsTest.longPress;
import static app.feed.list.ArticleActionsTest.position;
import static app.feed.list.ArticleActionsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.TextView;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.classic.cartoons.R;
import com.classic.cartoons.TestSupport;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Enclosure downloads against the stand-in feed server, the Downloads list and the player stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Borrowed helper instance: its open, select, later and stored calls, and its activity and app
     * fields, give every test here its running screen.
     */
    final ArticleActionsTest ui = new ArticleActionsTest();

    /**
     * Runs once per class, so the servers are already up when the first test starts the
     * application.
     */
    @BeforeClass
    public static void servers() {
        TestSupport.startServers();
    }

    /** The download manager waits for a validated network, which Robolectric's default one is not. */
    static void validatedNetwork() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Builds capabilities that carry both INTERNET and VALIDATED, then installs them on the
        // active network in the shadow ConnectivityManager.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Installing the capabilities does not by itself tell listeners that registered earlier,
        // so each registered callback is handed the change directly; a watcher waiting for a
        // validated network would otherwise keep queued downloads waiting.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
    }

    /**
     * Every helper and test reaches the same tracker through the download manager singleton.
     */
    static DownloadTracker tracker() {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }

    /**
     * Starts a download whose request id is the item id as a string, with the item's media URL and
     * the mp4 type, then blocks until the tracker reports it completed. Callers must call
     * validatedNetwork first, or the download stays queued and the wait cannot succeed.
     */
    static void downloaded(FeedItem item) {
        tracker().download(null, item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4", null);
        TestSupport.waitFor(() -> state(item) == Download.STATE_COMPLETED);
    }

    /**
     * Looks the download up by media URL, not by request id, and maps a missing download to -1 so
     * a test can wait for a deletion to finish.
     */
    static int state(FeedItem item) {
        Download download = tracker().getDownload(item.getMediaUrl());
        return download == null ? -1 : download.state;
    }

    /**
     * Checks the four download rows: each must be present exactly when its id is passed in shown,
     * so a call with no ids asserts that none appear. For example, assertSheet(sheet,
     * R.id.menu_delete) passes only when delete is shown and download, pause and resume are
     * absent.
     */
    static void assertSheet(Dialog sheet, int... shown) {
        int[] ids = {R.id.menu_media_download, R.id.menu_pause, R.id.menu_resume, R.id.menu_delete};
        for (int id : ids) {
            boolean expected = false;
            // Linear membership test over the expected ids; duplicates in shown change nothing.
            for (int s : shown) expected |= s == id;
            assertEquals(expected, sheet.findViewById(id) != null);
        }
    }

    @Test
    public void sheetDownloadsAnEpisodeAndResumesAndDeletesIt() {
        FeedArticleListFragment casts = ui.open(3);
        int position = position(casts, 0);
        FeedItem item = casts.adapter.getItem(position);
        Dialog sheet = longPress(casts, position);
        // With nothing downloaded yet, download is the only download row offered.
        assertSheet(sheet, R.id.menu_media_download);
        tap(sheet, R.id.menu_media_download);
        assertEquals("Downloading: " + item.getTitle(),
                ((TextView) ui.activity.findViewById(R.id.snackbar_text)).getText().toString());
        // The tracker stores the request under the item id even though lookups go by media URL.
        assertEquals(item.getFeedItemId().toString(), tracker().getDownload(item.getMediaUrl()).request.id);
        // No validated network has been set yet, so the download waits in the queued state instead
        // of running.
        assertEquals(Download.STATE_QUEUED, state(item));

        // Paused through the application's media manager. Once the download is stopped, the sheet
        // offers resume and delete.
        ui.app.mediaManager.pauseDownload(item);
        TestSupport.waitFor(() -> state(item) == Download.STATE_STOPPED);
        sheet = longPress(casts, position);
        assertSheet(sheet, R.id.menu_resume, R.id.menu_delete);
        tap(sheet, R.id.menu_resume);
        // Resuming puts it back in the queue, where it stays until the network is validated.
        TestSupport.waitFor(() -> state(item) == Download.STATE_QUEUED);

        // Only now can the queued download run; the completed size, 2048 bytes, is checked against
        // what the server sent.
        validatedNetwork();
        TestSupport.waitFor(() -> state(item) == Download.STATE_COMPLETED);
        assertEquals(2048, tracker().getDownload(item.getMediaUrl()).getBytesDownloaded());
        sheet = longPress(casts, position);
        // A completed download offers only delete.
        assertSheet(sheet, R.id.menu_delete);
        tap(sheet, R.id.menu_delete);
        // -1 means the tracker no longer holds the download at all.
        TestSupport.waitFor(() -> state(item) == -1);
    }

    @Test
    public void downloadsModuleListsTheDownloadedEpisodes() {
        // The episode is downloaded from module 3; module 7 must then list exactly that one item.
        FeedArticleListFragment casts = ui.open(3);
        validatedNetwork();
        FeedItem item = articles(casts).get(3);
        downloaded(item);
        FeedArticleListFragment downloads = ui.select(7);
        assertEquals(1, articles(downloads).size());
        assertEquals(item.getFeedItemId(), articles(downloads).get(0).getFeedItemId());
    }

    @Test
    public void everySecondTheShownRowsTakeTheirDownloadAndPlayState() {
        FeedArticleListFragment casts = ui.open(3);
        validatedNetwork();
        int position = position(casts, 0);
        FeedItem item = casts.adapter.getItem(position);
        downloaded(item);
        ui.later(1100);
        // The update writes the tracker state onto the FeedItem the adapter holds, so the object
        // read earlier sees it.
        assertEquals(Download.STATE_COMPLETED, item.DownloadState);
        TextView status = casts.recyclerView.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.feeditem_status);
        assertEquals("Downloaded", status.getText().toString());

        // Setting the playing id on the application is enough for the next tick to mark the row
        // playing.
        ui.app.playingFeedItemId = item.getFeedItemId();
        ui.later(1100);
        assertTrue(item.isPlaying);
        // startsWith, because the status text may carry more after the playing label.
        assertTrue(status.getText().toString().startsWith(ui.app.getString(R.string.feeditem_playing)));
    }

    @Test
    public void tappingAnEpisodePlaysItInTheBottomSheet() {
        FeedArticleListFragment casts = ui.open(3);
        int position = position(casts, 0);
        FeedItem item = casts.adapter.getItem(position);
        // A plain tap on an episode row starts playback in the player sheet instead of opening the
        // article.
        casts.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        ui.later(1000);
        assertEquals(item.getFeedItemId(), ui.app.playingFeedItemId);
        assertEquals(item.getTitle(), ((TextView) ui.activity.findViewById(R.id.player_title)).getText().toString());
        View sheet = ui.activity.findViewById(R.id.bottom_sheet_frame);
        // After playback starts, the player sheet is collapsed rather than expanded or hidden.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sheet).getState());
        // the list's sheet callback reloads it when the player collapses
        assertNotSame(item, casts.adapter.getItem(position));
    }

    @Test
    public void markPlayedAndUnplayedKeepsThePosition() {
        FeedArticleListFragment casts = ui.open(3);
        int position = position(casts, 0);
        FeedItem item = casts.adapter.getItem(position);
        // The first toggle stores position 1 with the read flag set, and the second resets the
        // position to 0. ui.stored reads the saved row, so these checks are against the stored
        // values.
        tap(longPress(casts, position), R.id.feeditem_context_menu_toggle_played);
        FeedItem stored = ui.stored(item);
        assertEquals(Integer.valueOf(1), stored.getEnclosureCurrentPosition());
        assertTrue(stored.getIsRead());
        tap(longPress(casts, position), R.id.feeditem_context_menu_toggle_played);
        stored = ui.stored(item);
        assertEquals(Integer.valueOf(0), stored.getEnclosureCurrentPosition());

        // With podcast downloads turned off in the metadata settings, no download row appears, but
        // the played toggle is still offered.
        ui.app.metadata.MetadataSetting.IsAllowPodcastDownload = false;
        Dialog sheet = longPress(casts, position);
        assertSheet(sheet);
        assertNotNull(sheet.findViewById(R.id.feeditem_context_menu_toggle_played));
    }
}
