package com.appyet.data;

/** A module of the app (a row of table Module): Feed, Media, FeedGroup, FeedQuery, Download or Forum. */
public class Module {
    Long moduleId;
    String guid, type, name, layout, jsonData;

    public Long getModuleId() {
        return moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getJsonData() {
        return jsonData;
    }
}
