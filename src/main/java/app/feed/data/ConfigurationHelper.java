package app.feed.data;

import android.content.res.Resources;

import androidx.fragment.app.FragmentActivity;

public final class ConfigurationHelper {
    /** Applies the current configuration to the activity's resources, so metrics read next match it. */
    public static void apply(FragmentActivity activity) {
        Resources res = activity.getResources();
        res.updateConfiguration(res.getConfiguration(), res.getDisplayMetrics());
    }
}
