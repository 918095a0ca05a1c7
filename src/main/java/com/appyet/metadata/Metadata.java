/*
 * Maps assets/metadata.json onto public fields with Gson, which matches JSON keys to field names
 * exactly, so these capitalised names must stay as the file spells them.
 */
package com.appyet.metadata;

import android.content.Context;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The app's configuration, read from assets/metadata.json.
 */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public MetadataTheme MetadataTheme;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;

    public static Metadata load(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Metadata.class);
        } catch (Exception e) {
            // Any open or parse failure is rethrown unchecked, so a broken asset surfaces at load
            // rather than as a half-filled object.
            throw new IllegalStateException("metadata.json cannot be read", e);
        }
    }
}
