package com.appyet.metadata;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.Hashtable;
import java.util.List;

/** Feeds and their metadata as the article lists last loaded them, and the FeedQuery lists. */
public class MetadataCache {
    private final ApplicationContext appContext;
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<>();

    public MetadataCache(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The items the module's metadata SQL selects (MetadataModuleFeedSqls, by module id). */
    public List<FeedItem> getFeedQueryItems(Module module, long limit, long offset) {
        return appContext.repository.getFeedItemsByModule(module.getModuleId(), limit, offset);
    }
}
