// Stand-in for cardslib's Card: a card that builds its own view.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Card {
    protected Context mContext;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** The card's content, put into a CardViewNative. */
    public View buildView(ViewGroup parent) {
        return new FrameLayout(mContext);
    }
}
