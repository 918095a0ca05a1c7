/*
 * Checks, on the app that Robolectric starts for each test, what its article lists show once the
 * first sync has read the three test feeds from the local servers. The feeds are 60 RSS, 30 Atom
 * and 24 RDF items. One test calls each parser directly. The others go through the repository and
 * settings and check paging, hide read, sort order, feed groups, query modules and deletes. The
 * servers start once per class. Each test then waits for the sync to finish, so every count starts
 * from the same 114 unread items.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;
import com.classic.cartoons.TestSupport;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.feed.model.FeedGroupData;
import app.feed.reader.parser.AtomParser;
import app.feed.reader.parser.ParseResult;
import app.feed.reader.parser.RdfParser;
import app.feed.reader.parser.RssParser;

/** The rules under the article lists: the three parsers, sync, paging, hide read, sort, groups, deletes. */
@RunWith(RobolectricTestRunner.class)
public class FeedDataTest {
    ApplicationContext app;
    Repository repository;

    /**
     * Runs once for the class, before any setUp, so every test's sync finds the servers already
     * up.
     */
    @BeforeClass
    public static void servers() {
        TestSupport.startServers();
    }

    /**
     * Runs before each test and blocks until no sync is running, so the counts below start from a
     * finished first sync.
     */
    @Before
    public void firstSync() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        repository = app.repository;
        TestSupport.waitForSync();
    }

    /**
     * Builds a bare Feed whose only link is the served file. AtomParser and RdfParser are passed
     * in as RssParser, so they must extend it.
     */
    ParseResult parse(RssParser parser, String file) {
        Feed feed = new Feed();
        feed.setLink("http://localhost:18080/" + file);
        return parser.parse(feed);
    }

    @Test
    public void eachParserReadsItsFormatOnly() {
        List<FeedItem> rss = parse(new RssParser(app), "rss.xml").getFeed().getFeedItems();
        assertEquals(60, rss.size());
        assertEquals("cast-60", rss.get(0).getGuid());
        assertEquals("http://localhost:18080/episode.mp3?e=60", rss.get(0).getEnclosureLink());
        assertEquals(1709280000000L, rss.get(0).getPubDate()); // Fri, 01 Mar 2024 08:00:00 +0000

        List<FeedItem> atom = parse(new AtomParser(app), "atom.xml").getFeed().getFeedItems();
        assertEquals(30, atom.size());
        assertEquals("http://localhost:18080/news/30", atom.get(0).getLink());
        assertEquals(1709240400000L, atom.get(0).getPubDate()); // 2024-02-29T21:00:00Z

        List<FeedItem> rdf = parse(new RdfParser(app), "rdf.xml").getFeed().getFeedItems();
        assertEquals(24, rdf.size());
        assertEquals("http://localhost:18080/notes/24", rdf.get(0).getGuid());
        assertEquals("Note 24: rubber hose animation with Ollie", rdf.get(0).getTitle());

        // Each parser rejects the other formats and a missing file by returning the Failed status
        // rather than an empty feed.
        assertEquals(ParseResult.Status.Failed, parse(new RssParser(app), "atom.xml").getStatus());
        assertEquals(ParseResult.Status.Failed, parse(new AtomParser(app), "rdf.xml").getStatus());
        assertEquals(ParseResult.Status.Failed, parse(new RdfParser(app), "missing.xml").getStatus());
    }

    @Test
    public void syncStoresEachItemOnce() {
        // 114 is 60 + 30 + 24, the items of the three feeds, all unread after the first sync.
        assertEquals(114, repository.countUnread(null));
        assertEquals(Feed.FeedTypeEnum.RDF, repository.getFeeds().get(1).getFeedType());
        // A second sync of the same unchanged files must add no rows, so the unread count stays at
        // 114.
        app.syncManager.syncAll(false);
        TestSupport.waitForSync();
        assertEquals(114, repository.countUnread(null));
    }

    @Test
    public void pagesFollowEachOtherWithoutGapsOrRepeats() {
        List<FeedItem> pages = new ArrayList<>();
        // Offsets 0, 50 and 100 give pages of 50, 50 and 14, so 114 items in all.
        for (long offset = 0; offset < 150; offset += 50) pages.addAll(repository.getAllFeedItems(50, offset));
        List<FeedItem> whole = repository.getAllFeedItems(1000, 0);
        assertEquals(114, pages.size());
        for (int i = 0; i < whole.size(); i++) assertEquals(whole.get(i).getFeedItemId(), pages.get(i).getFeedItemId());
    }

    @Test
    public void hideReadLeavesOutReadItemsAndDeletedNeverShow() {
        // Module 3 holds the 60-item RSS feed.
        List<FeedItem> podcasts = repository.getFeedItemsByModule(3L, 100, 0);
        // Reading an item does not shrink the list until hide read is set.
        repository.setFeedItemRead(podcasts.get(0), true);
        assertEquals(60, repository.getFeedItemsByModule(3L, 100, 0).size());
        app.settings.setHideRead(true);
        assertEquals(59, repository.getFeedItemsByModule(3L, 100, 0).size());
        assertEquals(59, repository.countUnread(3L));

        // The null entry is skipped, so 2 rows are counted. With true the rows vanish from module
        // lists and from search; with false they come back, and unread returns to 59.
        assertEquals(2, repository.deleteFeedItems(Arrays.asList(null, podcasts.get(1), podcasts.get(2)), true));
        assertEquals(57, repository.getFeedItemsByModule(3L, 100, 0).size());
        assertEquals(0, repository.searchFeedItems(podcasts.get(1).getTitle(), 100, 0).size());
        repository.deleteFeedItems(Arrays.asList(podcasts.get(1), podcasts.get(2)), false);
        assertEquals(59, repository.countUnread(3L));
    }

    @Test
    public void sortOrdersNewestOldestOrByTitle() {
        List<FeedItem> newest = repository.getAllFeedItems(200, 0);
        // Setting 0, the default, orders items newest first by pubDate.
        for (int i = 1; i < newest.size(); i++) assertTrue(newest.get(i - 1).getPubDate() >= newest.get(i).getPubDate());
        // Setting 1 is oldest first, so its first item is the newest list's last item.
        app.settings.setSortArticlesBy(1);
        List<FeedItem> oldest = repository.getAllFeedItems(200, 0);
        assertEquals(newest.get(newest.size() - 1).getFeedItemId(), oldest.get(0).getFeedItemId());
        // Setting 2 orders items by title, ignoring case.
        app.settings.setSortArticlesBy(2);
        List<FeedItem> titles = repository.getAllFeedItems(200, 0);
        for (int i = 1; i < titles.size(); i++) {
            assertTrue(titles.get(i - 1).getTitle().compareToIgnoreCase(titles.get(i).getTitle()) <= 0);
        }
    }

    @Test
    public void feedGroupsAndQueriesSelectTheirFeedsAndRows() {
        FeedGroupData group = new FeedGroupData();
        // Feeds 1 and 2 give 54 items, which is 30 + 24, the Atom and RDF counts.
        group.feedIds = Arrays.asList(1L, 2L);
        Set<Long> feeds = new HashSet<>();
        for (FeedItem item : repository.getFeedItemsByGroup(group, 100, 0)) feeds.add(item.getFeed().getFeedId());
        assertEquals(new HashSet<>(group.feedIds), feeds);
        assertEquals(54, repository.getFeedItemsByGroup(group, 100, 0).size());

        // Marking module 4 read must leave module 3 at 60 unread.
        repository.markModuleRead(4L);
        assertEquals(0, repository.countUnread(4L));
        assertEquals(60, repository.countUnread(3L));

        // Module 5 lists the 22 rows that its stored query selects. Marking that query's rows read
        // then clears its unread count.
        assertEquals(22, app.metadataCache.getFeedQueryItems(repository.getModule(5L), 100, 0).size());
        repository.markReadByQuery(app.metadata.MetadataModuleFeedSqls.get(0).Query);
        assertEquals(0, repository.countUnread(5L));
    }
}
