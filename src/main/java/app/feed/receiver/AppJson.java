package app.feed.receiver;

import android.content.Intent;

/** Receives the app's broadcasts (appContext.broadcastAction) through an UpdateReceiver. */
public interface AppJson {
    void onBroadcast(Intent data);
}
