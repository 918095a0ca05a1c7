/*
 * Data holder for one article; Repository fills its package-private fields on read and sets
 * feedItemId on insert. The public fields carry the list's download and playback marks, which
 * Repository neither reads nor writes. compare and applyChange work as a pair over the same six
 * stored values: compare tells whether a freshly loaded copy differs from a shown item, and
 * applyChange then copies those values over. Both methods must list the same fields.
 */
package com.appyet.data;

import android.net.Uri;

import com.appyet.context.ApplicationContext;

import java.util.Objects;

/** An article (a row of table FeedItem), plus the list's live download and playback marks. */
public class FeedItem {
    public enum FlagEnum { None }

    /** Download state shown by the list: a Download.STATE_* value, -1 none, -2 not checked yet. */
    public int DownloadState = -2;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    Long feedItemId;
    Feed feed;
    String guid, title, link, description, enclosureLink;
    long pubDate;
    /**
     * Nullable: Repository.read turns a NULL column into null rather than 0.
     */
    Integer enclosureDuration, enclosureCurrentPosition;
    boolean isRead, isStar, isDeleted;
    /**
     * None is the only value, and the flag has no column in the FeedItem table.
     */
    FlagEnum flag = FlagEnum.None;

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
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

    public void setDescription(String description) {
        this.description = description;
    }

    /** Publication time in ms since the epoch, 0 when unknown. */
    public long getPubDate() {
        return pubDate;
    }

    public void setPubDate(long pubDate) {
        this.pubDate = pubDate;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    public Uri getMediaUrl() {
        // Null when there is no enclosure; Uri.parse does not validate, so any non-null string
        // yields a Uri.
        return enclosureLink == null ? null : Uri.parse(enclosureLink);
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }

    /** True when the stored state of the two items (what can change after loading) is the same. */
    public boolean compare(FeedItem other, ApplicationContext context) {
        // Objects.equals lets two null titles or durations match; only these six values count, so
        // items that differ in link, description, guid or pubDate still compare true.
        return Objects.equals(title, other.title) && isRead == other.isRead && isStar == other.isStar
                && isDeleted == other.isDeleted && Objects.equals(enclosureDuration, other.enclosureDuration)
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /** Takes over the stored state that compare checks. */
    public void applyChange(FeedItem from) {
        // If compare checked a field that is not copied here, the two items would keep differing
        // after every applyChange.
        title = from.title;
        isRead = from.isRead;
        isStar = from.isStar;
        isDeleted = from.isDeleted;
        enclosureDuration = from.enclosureDuration;
        enclosureCurrentPosition = from.enclosureCurrentPosition;
    }
}
