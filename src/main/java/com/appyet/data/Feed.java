/*
 * Plain data holder for a feed; Repository.getFeeds fills its package-private fields directly,
 * while the public getters and setters expose most of them. feedItems is set only through
 * setFeedItems, so feeds read from the database carry none.
 */
package com.appyet.data;

import java.util.List;

/** A subscribed feed (a row of table Feed), or a parsed feed holding its items. */
public class Feed {
    /**
     * Stored in the FeedType column by name and read back with valueOf, so renaming a constant
     * makes rows already stored fail to load.
     */
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    Long feedId, moduleId;
    String guid, title, link, imageLink;
    FeedTypeEnum feedType;
    /**
     * Null for feeds read by Repository.getFeeds, which never sets it.
     */
    List<FeedItem> feedItems;

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public FeedTypeEnum getFeedType() {
        return feedType;
    }

    public void setFeedType(FeedTypeEnum feedType) {
        this.feedType = feedType;
    }

    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    public void setFeedItems(List<FeedItem> feedItems) {
        this.feedItems = feedItems;
    }
}
