package app.feed.util;

import android.graphics.Color;

public class ColorUtils {
    /**
     * The colour that reads on the given background: white (-1) on a dark colour, black otherwise.
     */
    public static int getContrastColor(String color) {
        int c = Color.parseColor(color);
        double luminance = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
        return luminance < 150 ? Color.WHITE : Color.BLACK;
    }
}
