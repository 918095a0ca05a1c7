package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.feed.util.ErrorLogger;

/** The downloads of ExoPlayer's DownloadManager by media Uri, kept current by its listener. */
public class DownloadTracker implements DownloadManager.Listener {
    public final DownloadManager downloadManager;
    private final Map<Uri, Download> downloads = new ConcurrentHashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(this);
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public Download getDownload(Uri uri) {
        return downloads.get(uri);
    }

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    /**
     * Queues the media for download; the request id is the caller's id (the feed item id). An enclosure
     * is one progressive file, so no tracks are picked: the fragment manager, extension and renderers
     * are not needed.
     */
    public void download(FragmentManager fragmentManager, String id, String title, Uri uri, String ext,
                         RenderersFactory renderersFactory) {
        downloadManager.addDownload(new DownloadRequest.Builder(id, uri).setData(Util.getUtf8Bytes(title)).build());
    }

    @Override
    public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
        downloads.put(download.request.uri, download);
    }

    @Override
    public void onDownloadRemoved(DownloadManager manager, Download download) {
        downloads.remove(download.request.uri);
    }
}
