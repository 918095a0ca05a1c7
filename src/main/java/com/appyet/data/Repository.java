/*
 * Opens feeds.db at version 1 in its constructor, so on a first install onCreate runs there and
 * seeds modules and feeds from the loaded metadata. Item lists go through query, which adds the
 * deleted and hide-read filters, the chosen sort and LIMIT/OFFSET, and then through read, which
 * maps rows to FeedItem and attaches each item's Feed from a fresh getFeeds map. moduleCondition
 * chooses what a module selects: a group's feed ids, a configured SQL query or the module's own
 * feeds. Arguments are collected in a list in the order of their placeholders; reads bind them as
 * strings, while updates pass them to execSQL as objects.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.feed.model.FeedGroupData;

/**
 * The feed database: tables Module, Feed (seeded from metadata.json when the database is created) and
 * FeedItem (filled by sync). Every list query leaves out deleted rows and honours the hide-read and
 * sort settings.
 */
public class Repository extends SQLiteOpenHelper {
    /**
     * This column order fixes the indexes that read uses, from 0 for FeedItemId to 12 for
     * IsDeleted; changing one means changing the other.
     */
    private static final String ITEM_COLUMNS = "FeedItemId, FeedId, Guid, Title, Link, Description, PubDate, "
            + "EnclosureLink, EnclosureDuration, EnclosureCurrentPosition, IsRead, IsStar, IsDeleted";
    /** By settings.getSortArticlesBy(): newest first, oldest first, title A-Z. */
    private static final String[] ORDER = {"PubDate DESC, FeedItemId DESC", "PubDate ASC, FeedItemId ASC",
            "Title COLLATE NOCASE ASC, FeedItemId DESC"};

    private final ApplicationContext appContext;
    /** True when the database was created (and seeded) in this run. */
    public boolean created;

    public Repository(ApplicationContext appContext) {
        // A null factory gives the default cursors; the version stays 1 while onUpgrade is empty.
        super(appContext, "feeds.db", null, 1);
        this.appContext = appContext;
        // Forces the open now, so onCreate and its seeding finish, and created is set, before the
        // constructor returns.
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IsSubscribed defaults to 1, so every seeded module starts subscribed.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Type TEXT, Name TEXT, Layout TEXT,"
                + " JsonData TEXT, SortOrder INTEGER, IsSubscribed INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT,"
                + " ImageLink TEXT, FeedType TEXT)");
        // With AUTOINCREMENT, SQLite does not reuse the ids of removed rows; the three flag
        // columns default to 0.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT,"
                + " Title TEXT, Link TEXT, Description TEXT, PubDate INTEGER, EnclosureLink TEXT, EnclosureDuration INTEGER,"
                + " EnclosureCurrentPosition INTEGER, IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0,"
                + " IsDeleted INTEGER NOT NULL DEFAULT 0)");
        // SortOrder follows the metadata list order, for example 2 for the third module, and
        // getModules sorts by it.
        int order = 0;
        for (MetadataModule m : appContext.metadata.MetadataModules) {
            ContentValues v = new ContentValues();
            // Ids are taken from metadata, so stored modules and feeds keep the ids the
            // configuration uses.
            v.put("ModuleId", m.Id);
            v.put("Guid", m.Guid);
            v.put("Type", m.Type);
            v.put("Name", m.Name);
            v.put("Layout", m.Layout);
            v.put("JsonData", m.JsonData);
            v.put("SortOrder", order++);
            db.insert("Module", null, v);
        }
        for (MetadataModuleFeed f : appContext.metadata.MetadataModuleFeeds) {
            ContentValues v = new ContentValues();
            v.put("FeedId", f.Id);
            v.put("ModuleId", f.ModuleId);
            v.put("Guid", f.Guid);
            v.put("Title", f.Title);
            v.put("Link", f.Link);
            // ImageLink and FeedType are left null here; setFeedType writes FeedType later.
            db.insert("Feed", null, v);
        }
        // Set only on this path, so it stays false when the database already existed.
        created = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        // Unsubscribed modules are left out, so getModule and moduleCondition do not see them
        // either.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT ModuleId, Guid, Type, Name, Layout, JsonData FROM Module"
                + " WHERE IsSubscribed = 1 ORDER BY SortOrder", null)) {
            while (c.moveToNext()) {
                Module m = new Module();
                m.moduleId = c.getLong(0);
                m.guid = c.getString(1);
                m.type = c.getString(2);
                m.name = c.getString(3);
                m.layout = c.getString(4);
                m.jsonData = c.getString(5);
                modules.add(m);
            }
        }
        return modules;
    }

    public Module getModule(Long moduleId) {
        for (Module m : getModules()) {
            // Rereads the whole table on every call; equals compares Long values, so equal ids in
            // separate objects match, and a null argument matches nothing and returns null.
            if (m.moduleId.equals(moduleId)) return m;
        }
        return null;
    }

    public void setModuleSubscribed(Long moduleId, boolean subscribed) {
        getWritableDatabase().execSQL("UPDATE Module SET IsSubscribed = ? WHERE ModuleId = ?",
                new Object[]{subscribed ? 1 : 0, moduleId});
    }

    /** Keeps the layout the user picked for the module's list. */
    public void setModuleLayout(Long moduleId, String layout) {
        getWritableDatabase().execSQL("UPDATE Module SET Layout = ? WHERE ModuleId = ?", new Object[]{layout, moduleId});
    }

    /** Removes the feeds and articles of unsubscribed modules. */
    public void cleanUp() {
        SQLiteDatabase db = getWritableDatabase();
        String feeds = "SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0)";
        // Items are deleted before feeds because this subquery finds them through the Feed rows;
        // the Module rows themselves stay.
        db.execSQL("DELETE FROM FeedItem WHERE FeedId IN (" + feeds + ")");
        db.execSQL("DELETE FROM Feed WHERE FeedId IN (" + feeds + ")");
    }

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT FeedId, ModuleId, Guid, Title, Link, ImageLink, FeedType"
                + " FROM Feed ORDER BY FeedId", null)) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.feedId = c.getLong(0);
                f.moduleId = c.getLong(1);
                f.guid = c.getString(2);
                f.title = c.getString(3);
                f.link = c.getString(4);
                f.imageLink = c.getString(5);
                // A NULL column stays null; any other text must be a FeedTypeEnum name or valueOf
                // throws.
                f.feedType = c.isNull(6) ? null : Feed.FeedTypeEnum.valueOf(c.getString(6));
                feeds.add(f);
            }
        }
        return feeds;
    }

    public void setFeedType(Long feedId, Feed.FeedTypeEnum type) {
        // type must be non-null, since name() is called on it.
        getWritableDatabase().execSQL("UPDATE Feed SET FeedType = ? WHERE FeedId = ?", new Object[]{type.name(), feedId});
    }

    /** The items of a module: a Feed/Media module's feeds, a FeedGroup's feeds or a FeedQuery's SQL. */
    public List<FeedItem> getFeedItemsByModule(Long moduleId, long limit, long offset) {
        List<Object> args = new ArrayList<>();
        return query(moduleCondition(moduleId, args), args, limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        return query(null, new ArrayList<>(), limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        List<Object> args = new ArrayList<>();
        // Bound twice, once for each LIKE; the term matches anywhere in the text, and any % or _
        // it contains acts as a wildcard.
        args.add("%" + term + "%");
        args.add("%" + term + "%");
        return query("Title LIKE ? OR Description LIKE ?", args, limit, offset);
    }

    public List<FeedItem> getFeedItemsByGroup(FeedGroupData group, long limit, long offset) {
        List<Object> args = new ArrayList<>();
        return query(groupCondition(group, args), args, limit, offset);
    }

    /** The items matching whereSql (used as given) among the given ids. */
    public List<FeedItem> getFeedItemsWhere(String whereSql, List<Long> ids, long limit, long offset) {
        // Only the ids are bound, so whereSql must contain no ? placeholders; an empty id list
        // gives IN (), which SQLite accepts and which matches no row.
        List<Object> args = new ArrayList<>(ids);
        return query("(" + whereSql + ") AND FeedItemId IN (" + placeholders(ids) + ")", args, limit, offset);
    }

    /** Fresh copies of the shown items; nulls and the preview feed's items (feed id -1) are skipped. */
    public List<FeedItem> reloadFeedItems(List<FeedItem> shown) {
        List<Object> ids = new ArrayList<>();
        for (FeedItem item : shown) {
            // Every negative feed id is skipped, not just -1, while items whose feed or feed id is
            // null are still reloaded.
            if (item != null && item.feedItemId != null && (item.feed == null || item.feed.feedId == null || item.feed.feedId >= 0)) {
                ids.add(item.feedItemId);
            }
        }
        // None of query's filters applies: deleted and read rows come back, with no sort and no
        // limit.
        return read("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE FeedItemId IN (" + placeholders(ids) + ")", ids);
    }

    public int countUnread(Long moduleId) {
        List<Object> args = new ArrayList<>();
        String sql = "SELECT COUNT(*) FROM FeedItem WHERE IsDeleted = 0 AND IsRead = 0";
        // A null module counts unread items across all feeds.
        if (moduleId != null) sql += " AND (" + moduleCondition(moduleId, args) + ")";
        try (Cursor c = getReadableDatabase().rawQuery(sql, strings(args))) {
            // COUNT yields one row; the 0 only covers a cursor with no row.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public void setFeedItemRead(FeedItem item, boolean read) {
        // An item with a null id matches no row, because = NULL is never true in SQL.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = ? WHERE FeedItemId = ?",
                new Object[]{read ? 1 : 0, item.feedItemId});
    }

    public void setFeedItemStar(Long feedItemId, boolean star) {
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsStar = ? WHERE FeedItemId = ?",
                new Object[]{star ? 1 : 0, feedItemId});
    }

    public void setEnclosurePosition(Long feedItemId, Integer position) {
        getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureCurrentPosition = ? WHERE FeedItemId = ?",
                new Object[]{position, feedItemId});
    }

    public void markModuleRead(Long moduleId) {
        List<Object> args = new ArrayList<>();
        String condition = moduleCondition(moduleId, args);
        // moduleCondition fills args; a FeedQuery condition binds nothing and runs its stored SQL
        // as given.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + condition, args.toArray());
    }

    /** Marks read the items whose ids the given SELECT (a FeedQuery's SQL, used as given) returns. */
    public void markReadByQuery(String query) {
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedItemId IN (" + query + ")");
    }

    public void markFeedItemsRead(List<FeedItem> items) {
        for (FeedItem item : items) {
            // One UPDATE per item, with no shared transaction, so an exception partway leaves the
            // earlier items marked read.
            if (item != null) setFeedItemRead(item, true);
        }
    }

    /** Sets IsDeleted of the items to the given value (false undoes a delete); returns the rows changed. */
    public int deleteFeedItems(List<FeedItem> items, boolean deleted) {
        int count = 0;
        SQLiteDatabase db = getWritableDatabase();
        for (FeedItem item : items) {
            if (item == null) continue;
            ContentValues v = new ContentValues();
            v.put("IsDeleted", deleted ? 1 : 0);
            // update returns the rows it changed, so an id missing from the table adds 0 to the
            // count.
            count += db.update("FeedItem", v, "FeedItemId = ?", new String[]{String.valueOf(item.feedItemId)});
        }
        return count;
    }

    public void deleteFeedItem(FeedItem item, boolean deleted) {
        List<FeedItem> items = new ArrayList<>();
        items.add(item);
        deleteFeedItems(items, deleted);
    }

    /** The Guids of the items already stored for a feed, deleted ones included. */
    public Set<String> getGuids(Long feedId) {
        // Guids that appear in several rows are kept once in the set.
        Set<String> guids = new HashSet<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT Guid FROM FeedItem WHERE FeedId = ?",
                new String[]{String.valueOf(feedId)})) {
            while (c.moveToNext()) guids.add(c.getString(0));
        }
        return guids;
    }

    public void addFeedItems(Feed feed, List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        // The batch runs in one transaction: the inserts are committed only if the loop ends
        // without an exception, and endTransaction rolls them back otherwise.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                ContentValues v = new ContentValues();
                v.put("FeedId", feed.feedId);
                v.put("Guid", item.guid);
                v.put("Title", item.title);
                v.put("Link", item.link);
                v.put("Description", item.description);
                v.put("PubDate", item.pubDate);
                v.put("EnclosureLink", item.enclosureLink);
                // insert returns the new row id, or -1 on failure, and that value is written back
                // to the caller's item.
                item.feedItemId = db.insert("FeedItem", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private String moduleCondition(Long moduleId, List<Object> args) {
        Module m = getModule(moduleId);
        if (m != null && "FeedGroup".equals(m.type)) {
            // A FeedGroup module keeps its feed ids as FeedGroupData JSON in JsonData.
            return groupCondition(new Gson().fromJson(m.jsonData, FeedGroupData.class), args);
        }
        if (m != null && "FeedQuery".equals(m.type)) {
            for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                // The first configured query for this module is used; its SQL binds no arguments.
                if (sql.ModuleId == moduleId) return "FeedItemId IN (" + sql.Query + ")";
            }
        }
        // Plain modules end here, and so do FeedQuery modules without a configured query and
        // unknown or unsubscribed ids; an id that no feed carries selects nothing.
        args.add(moduleId);
        return "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";
    }

    private static String groupCondition(FeedGroupData group, List<Object> args) {
        // The ids are added in the same order as the placeholders below; an empty group gives IN
        // (), which matches nothing.
        args.addAll(group.feedIds);
        return "FeedId IN (" + placeholders(group.feedIds) + ")";
    }

    private List<FeedItem> query(String condition, List<Object> args, long limit, long offset) {
        String sql = "SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE IsDeleted = 0";
        if (condition != null) sql += " AND (" + condition + ")";
        // Settings are read on each call, so a changed option applies from the next page loaded.
        if (appContext.settings.isHideRead()) sql += " AND IsRead = 0";
        int sort = appContext.settings.getSortArticlesBy();
        // Sort values out of range, such as 3 or -1, fall back to 0, newest first; the FeedItemId
        // tie-breaker keeps the order fixed between pages when dates or titles are equal.
        sql += " ORDER BY " + ORDER[sort >= 0 && sort < ORDER.length ? sort : 0] + " LIMIT ? OFFSET ?";
        // limit and offset are added last because their placeholders end the statement; for
        // example, limit 20 with offset 40 gives the third page of 20.
        args.add(limit);
        args.add(offset);
        return read(sql, args);
    }

    private List<FeedItem> read(String sql, List<Object> args) {
        Map<Long, Feed> feeds = new HashMap<>();
        // Every read loads all feeds; an item whose FeedId has no Feed row gets a null feed.
        for (Feed f : getFeeds()) feeds.put(f.feedId, f);
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, strings(args))) {
            while (c.moveToNext()) {
                FeedItem i = new FeedItem();
                i.feedItemId = c.getLong(0);
                i.feed = feeds.get(c.getLong(1));
                i.guid = c.getString(2);
                i.title = c.getString(3);
                i.link = c.getString(4);
                i.description = c.getString(5);
                i.pubDate = c.getLong(6);
                i.enclosureLink = c.getString(7);
                i.enclosureDuration = c.isNull(8) ? null : c.getInt(8);
                i.enclosureCurrentPosition = c.isNull(9) ? null : c.getInt(9);
                // A flag is true only when its column holds exactly 1.
                i.isRead = c.getInt(10) == 1;
                i.isStar = c.getInt(11) == 1;
                i.isDeleted = c.getInt(12) == 1;
                items.add(i);
            }
        }
        return items;
    }

    private static String placeholders(Collection<?> values) {
        StringBuilder s = new StringBuilder();
        // For example, three values give "?,?,?" and no values give an empty string.
        for (int i = 0; i < values.size(); i++) s.append(i == 0 ? "?" : ",?");
        return s.toString();
    }

    private static String[] strings(List<Object> args) {
        String[] s = new String[args.size()];
        // rawQuery takes only strings, so each argument is bound as its String.valueOf text.
        for (int i = 0; i < s.length; i++) s[i] = String.valueOf(args.get(i));
        return s;
    }
}
