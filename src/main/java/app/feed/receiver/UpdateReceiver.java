package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands each broadcast it receives to its listener. */
public class UpdateReceiver extends BroadcastReceiver {
    private final BroadcastListener listener;

    public UpdateReceiver(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onBroadcast(intent);
    }
}
