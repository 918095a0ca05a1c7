// Stand-in for the app's analytics service: it logs each screen view instead of sending it.
package com.appyet.analytics;

import android.util.Log;

public class AnalyticsService {
    public void logScreen(String screen) {
        Log.i("Analytics", "screen " + screen);
    }
}
