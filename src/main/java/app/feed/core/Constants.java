/*
 * Names of the article list's display kinds and of a screen.
 */
package app.feed.core;

public class Constants {
    public enum DisplayType { Module, Media, All, Search, FeedQuery, FeedGroup, Download, Preview }

    public static class Screen {
        public static final String FeedArticleView = "FeedArticleView";
    }
}
