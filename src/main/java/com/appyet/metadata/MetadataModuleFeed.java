package com.appyet.metadata;

public class MetadataModuleFeed {
    /** The feed's FeedId in the database (FeedGroup modules list these ids). */
    public long Id;
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public boolean IsAllowDelete;
}
