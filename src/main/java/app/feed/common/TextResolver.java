package app.feed.common;

import android.content.Context;

public class TextResolver {
    /**
     * Resolves a "@string/name" reference to the app's string; any other text is returned as it is.
     */
    public static String resolve(Context context, String text) {
        if (text != null && text.startsWith("@string/")) {
            int id = context.getResources().getIdentifier(text.substring(8), "string", context.getPackageName());
            if (id != 0) return context.getString(id);
        }
        return text;
    }
}
