/*
 * Converts dp to whole pixels, rounding; 10dp at density 1.5 gives 15.
 */
package app.feed.common;

import android.content.Context;

public class Dimensions {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
