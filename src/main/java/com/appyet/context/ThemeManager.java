/*
 * Wraps the configured theme for dark-or-light checks and colours snackbars to contrast with it.
 */
package com.appyet.context;

import android.graphics.Color;
import android.widget.TextView;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

/**
 * The theme of the app's configuration: dark or light, and the action bar colour.
 */
public class ThemeManager {
    public final MetadataTheme theme;

    public ThemeManager(MetadataTheme theme) {
        this.theme = theme;
    }

    public boolean isDarkTheme() {
        return theme.IsDark;
    }

    public MetadataTheme getTheme() {
        return theme;
    }

    public void styleSnackbar(Snackbar snackbar) {
        // Light grey on a dark theme and dark grey on a light one, so the snackbar stands apart
        // from the screen.
        snackbar.getView().setBackgroundColor(isDarkTheme() ? Color.rgb(224, 224, 224) : Color.rgb(50, 50, 50));
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        text.setTextColor(isDarkTheme() ? Color.BLACK : Color.WHITE);
        // The action text takes the colour just set on the message text, read back from that view.
        snackbar.setActionTextColor(text.getCurrentTextColor());
    }
}
