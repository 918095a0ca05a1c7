/*
 * Records which feed item is playing in the shared application context and shows, collapses or
 * hides the player's bottom sheet through the activity last passed to play. The download methods
 * reach the tracker's DownloadManager through the static ExoDownLoadManger singleton, so
 * ExoDownLoadManger.init must have run before any of them, or getSingle returns null. Downloads
 * are addressed by the feed item id as a string, except the state check in resumeDownload, which
 * looks the download up by the item's media Uri, the key the tracker stores under.
 */
package com.appyet.manager;

import android.app.Activity;
import android.widget.TextView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.classic.cartoons.R;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.lang.ref.WeakReference;

/**
 * Downloads of enclosures (through the tracker's DownloadManager; the request id is the feed item
 * id) and the player stand-in, a plain renderer: the playing item's title in MainActivity's bottom
 * sheet.
 */
public class MediaManager {
    private final ApplicationContext appContext;
    /**
     * Weak so this manager does not keep an activity alive after it is destroyed; it starts empty,
     * so hidePlayer and showPlayer before the first play change nothing.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);

    public MediaManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public void play(Activity activity, FeedItem item) {
        this.activity = new WeakReference<>(activity);
        // The id set here is what showPlayer checks, so the sheet can only come back after
        // something has been played.
        appContext.playingFeedItemId = item.getFeedItemId();
        appContext.playState = Player.STATE_READY;
        ((TextView) activity.findViewById(R.id.player_title)).setText(item.getTitle());
        setPlayerState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void hidePlayer() {
        setPlayerState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public void showPlayer() {
        // A null id means nothing was played yet, so the sheet stays hidden instead of collapsing
        // to an empty player.
        if (appContext.playingFeedItemId != null) {
            setPlayerState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    private void setPlayerState(int state) {
        // Once the activity is gone the sheet change is silently dropped.
        Activity a = activity.get();
        if (a != null) {
            BottomSheetBehavior.from(a.findViewById(R.id.bottom_sheet_frame)).setState(state);
        }
    }

    public void pauseDownload(FeedItem item) {
        // Any nonzero stop reason halts the download in DownloadManager; 1 is the pause value
        // here, and resumeDownload clears it with STOP_REASON_NONE.
        downloads().setStopReason(item.getFeedItemId().toString(), 1);
    }

    /** Clears a pause; a failed download is queued again from its start. */
    public void resumeDownload(FeedItem item) {
        Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
        // Clearing the stop reason does not restart a failed download, so its stored request is
        // added again instead; a null download, one never queued or already removed, takes the
        // stop-reason path.
        if (download != null && download.state == Download.STATE_FAILED) {
            downloads().addDownload(download.request);
        } else {
            downloads().setStopReason(item.getFeedItemId().toString(), Download.STOP_REASON_NONE);
        }
    }

    public void deleteDownload(FeedItem item) {
        downloads().removeDownload(item.getFeedItemId().toString());
    }

    private static DownloadManager downloads() {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker().downloadManager;
    }
}
