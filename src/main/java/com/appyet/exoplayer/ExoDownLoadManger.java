package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/** Holds the app's download tracker; created at app start by init. */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;
    private final DownloadTracker tracker;

    private ExoDownLoadManger(DownloadTracker tracker) {
        this.tracker = tracker;
    }

    /** Opens the download index and media cache in the app's files and starts the manager. */
    public static void init(Context context) {
        ExoDatabaseProvider db = new ExoDatabaseProvider(context);
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), db);
        DownloadManager manager = new DownloadManager(context, db, cache, new DefaultHttpDataSource.Factory(), Runnable::run);
        manager.resumeDownloads();
        single = new ExoDownLoadManger(new DownloadTracker(manager));
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return tracker;
    }
}
