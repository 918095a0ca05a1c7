// Stand-in for cardslib's CardHeader: inflates its inner layout and lets setupInnerViewElements() bind it.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
    protected Context mContext;
    protected int mInnerLayout;
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Binds the inflated inner layout. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    public View buildView(ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(mInnerLayout, parent, false);
        setupInnerViewElements(parent, view);
        return view;
    }
}
