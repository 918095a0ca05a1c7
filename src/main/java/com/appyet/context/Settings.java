/*
 * Reads four preferences from the private "settings" file into fields on construction and on each
 * reload, and serves the layout values straight from metadata. The sort and hide-read setters
 * update the field at once and write it back with apply, so reads right after see the new value.
 * The other two flags change only through reload, which rereads the stored values.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.metadata.Metadata;

/**
 * The list preferences the user sets, and the layout choices of the app's configuration.
 */
public class Settings {
    public final SharedPreferences prefs;
    public final Metadata metadata;
    public int sortArticlesBy;
    public boolean hideRead;
    public boolean confirmMarkAllRead;
    public boolean markUnreadOnStar;

    public Settings(Context context, Metadata metadata) {
        this.prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        this.metadata = metadata;
        reload();
    }

    public void reload() {
        sortArticlesBy = prefs.getInt("SortArticlesBy", 0);
        hideRead = prefs.getBoolean("HideRead", false);
        // ConfirmMarkAllRead defaults to true; the other flags default to false and the sort to 0,
        // which Repository maps to newest first.
        confirmMarkAllRead = prefs.getBoolean("ConfirmMarkAllRead", true);
        markUnreadOnStar = prefs.getBoolean("MarkUnreadOnStar", false);
    }

    public String getDefaultLayout() {
        // Falls back to "LIST" when the configuration names no default layout.
        return metadata.MetadataSetting.DefaultLayout != null ? metadata.MetadataSetting.DefaultLayout : "LIST";
    }

    public int getSearchPosition() {
        return metadata.MetadataSetting.SearchPosition;
    }

    public int getSortArticlesBy() {
        return sortArticlesBy;
    }

    public void setSortArticlesBy(int sortArticlesBy) {
        this.sortArticlesBy = sortArticlesBy;
        // apply writes in the background, while the field above already holds the new value.
        prefs.edit().putInt("SortArticlesBy", sortArticlesBy).apply();
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    public boolean isConfirmMarkAllRead() {
        return confirmMarkAllRead;
    }

    public boolean isMarkUnreadOnStar() {
        return markUnreadOnStar;
    }
}
