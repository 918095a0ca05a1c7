package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowDelete;
    public boolean IsAllowPodcastDownload;
    public boolean IsAllowHideRead;
    public boolean IsAllowSwitchLayout;
    /** 1: search in the action bar, 2: search field in the app bar. */
    public int SearchPosition;
    public String DefaultLayout;
}
