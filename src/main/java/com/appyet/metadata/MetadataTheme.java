/*
 * Theme section, filled by Gson; names follow the JSON keys.
 */
package com.appyet.metadata;

public class MetadataTheme {
    public boolean IsDark;
    public String ActionBarBgColor;
}
