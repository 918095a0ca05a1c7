package app.feed.receiver;

import android.content.Intent;

/** Receives the app's broadcasts (appContext.broadcastAction) through an UpdateReceiver. */
public interface BroadcastListener {
    void onBroadcast(Intent data);
}
