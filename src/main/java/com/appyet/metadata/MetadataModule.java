/*
 * Gson target for one module entry; names match the JSON keys.
 */
package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Type;
    public String Name;
    public String Layout;
    public String JsonData;
}
