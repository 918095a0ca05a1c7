/*
 * Starts the image library, then builds the app's shared services once per process in onCreate and
 * keeps them in public fields that activities reach by casting getApplicationContext(). The order
 * matters where one service reads another: Settings and ThemeManager read metadata, and Repository
 * reads metadata while seeding a new database and reads settings on every list query, so metadata
 * and settings come first. Sync is started only after every field has been set.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.analytics.AnalyticsService;
import com.appyet.data.Repository;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.MediaManager;
import com.appyet.manager.SyncManager;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataCache;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import app.core.data.forum.AccountManager;
import app.core.data.forum.ForumRepository;
import app.core.data.forum.ForumState;

/**
 * The application: creates and holds the app's services.
 */
public class ApplicationContext extends Application {
    public String broadcastAction;
    public RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    public boolean placeholdersDisabled = false;
    public Long playingFeedItemId;
    public int playState;

    public Metadata metadata;
    public MetadataCache metadataCache;
    public Repository repository;
    public SyncManager syncManager;
    public MediaManager mediaManager;
    public Settings settings;
    public Settings layoutSettings;
    public ThemeManager themeManager;
    public ForumRepository forumRepository;
    public AccountManager accountManager;
    public ForumState forumState;
    public AnalyticsService analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco is set to Java-only paths: buffer memory chunks, the Java transcoder and native
        // code turned off.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        // Fresco must be initialized before any of its image views is inflated, so this runs
        // first.
        Fresco.initialize(this, config, null, false);

        // The action for feed-update broadcasts carries the package name, which keeps it distinct
        // from other apps' actions.
        broadcastAction = getPackageName() + ".FEED_UPDATED";
        metadata = Metadata.load(this);
        settings = new Settings(this, metadata);
        // layoutSettings is the same object as settings, so a change made through either shows
        // through both.
        layoutSettings = settings;
        themeManager = new ThemeManager(metadata.MetadataTheme);
        // Repository opens the database in its constructor and seeds it from metadata on a first
        // run, so metadata must already be loaded.
        repository = new Repository(this);
        metadataCache = new MetadataCache(this);
        syncManager = new SyncManager(this);
        mediaManager = new MediaManager(this);
        ExoDownLoadManger.init(this);
        forumRepository = new ForumRepository(this);
        accountManager = new AccountManager(this);
        forumState = new ForumState();
        analytics = new AnalyticsService();
        // Started last, once every service field above holds its object.
        syncManager.start();
    }

    public int getRunningSyncCount() {
        return syncManager.getRunningSyncCount();
    }

    public void clearCache() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /** The fragments start activities from this context, outside any task. */
    @Override
    public void startActivity(Intent intent) {
        // Android refuses to start an activity from a non-activity context without
        // FLAG_ACTIVITY_NEW_TASK, so every Intent passed here gets it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
