package com.appyet.manager;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.feed.reader.parser.AtomParser;
import app.feed.reader.parser.ParseResult;
import app.feed.reader.parser.RdfParser;
import app.feed.reader.parser.RssParser;
import app.feed.util.ErrorLogger;

/**
 * Sync: on a background thread (one sync at a time), downloads and parses each feed's link, stores
 * the items the database does not hold yet, then broadcasts appContext.broadcastAction.
 */
public class SyncManager {
    private final ApplicationContext appContext;
    private final AtomicInteger running = new AtomicInteger();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sync");
        t.setDaemon(true);
        return t;
    });

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The first-start sync: everything, when the database has just been created. */
    public void start() {
        if (appContext.repository.created) syncAll(false);
    }

    public int getRunningSyncCount() {
        return running.get();
    }

    /** Syncs every feed; a manual sync broadcasts even when nothing new came. */
    public void syncAll(boolean manual) {
        sync(null, manual);
    }

    /** Syncs the feeds of one module. */
    public void syncModule(Long moduleId, boolean manual) {
        sync(moduleId, manual);
    }

    private void sync(Long moduleId, boolean manual) {
        running.incrementAndGet();
        executor.execute(() -> {
            int added = 0;
            try {
                for (Feed feed : appContext.repository.getFeeds()) {
                    if (moduleId == null || moduleId.equals(feed.getModuleId())) added += syncFeed(feed);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            if (added > 0 || manual) {
                new Handler(Looper.getMainLooper()).post(() -> appContext.sendBroadcast(new Intent(appContext.broadcastAction)));
            }
            running.decrementAndGet();
        });
    }

    /** Parses the feed with the parser of its type (each in turn while the type is unknown); stores new items. */
    private int syncFeed(Feed feed) {
        ParseResult result = null;
        for (Feed.FeedTypeEnum type : Feed.FeedTypeEnum.values()) {
            if (feed.getFeedType() != null && feed.getFeedType() != type) continue;
            RssParser parser = type == Feed.FeedTypeEnum.RSS ? new RssParser(appContext)
                    : type == Feed.FeedTypeEnum.ATOM ? new AtomParser(appContext) : new RdfParser(appContext);
            result = parser.parse(feed);
            if (result.getStatus() == ParseResult.Status.Success) {
                if (feed.getFeedType() == null) appContext.repository.setFeedType(feed.getFeedId(), type);
                break;
            }
        }
        if (result == null || result.getStatus() != ParseResult.Status.Success) return 0;
        List<FeedItem> items = feed.getFeedItems();
        for (FeedItem item : items) prepareFeedItem(feed, item);
        prepareFeedItems(items, true);
        appContext.repository.addFeedItems(feed, items);
        return items.size();
    }

    /** Ties a parsed item to its feed; fills a missing Guid (link, else title) and date (now). */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        if (item.getGuid() == null || item.getGuid().isEmpty()) {
            item.setGuid(item.getLink() != null ? item.getLink() : item.getTitle());
        }
        if (item.getPubDate() == 0) item.setPubDate(System.currentTimeMillis());
    }

    /**
     * Items of one feed, prepared: for storing (stored true) the items the database already holds and
     * repeated Guids are dropped; for showing only (a preview) they are put in the list's sort order.
     */
    public void prepareFeedItems(List<FeedItem> items, boolean stored) {
        if (stored) {
            if (items.isEmpty()) return;
            Set<String> guids = appContext.repository.getGuids(items.get(0).getFeed().getFeedId());
            items.removeIf(item -> !guids.add(item.getGuid()));
        } else {
            int sort = appContext.settings.getSortArticlesBy();
            Comparator<FeedItem> order = sort == 2
                    ? Comparator.comparing(item -> item.getTitle() == null ? "" : item.getTitle(), String.CASE_INSENSITIVE_ORDER)
                    : Comparator.comparingLong(FeedItem::getPubDate);
            items.sort(sort == 0 ? order.reversed() : order);
        }
    }
}
