// Stand-in for cardslib's Card (written as i.a.a.a.e.a_2 by its callers): a card that builds its own view.
package i.a.a.a.e;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class a_2 {
    protected Context mContext;

    public a_2(Context context) {
        mContext = context;
    }

    /** getContext */
    public Context q() {
        return mContext;
    }

    /** The card's content, put into a CardViewNative. */
    public View buildView(ViewGroup parent) {
        return new FrameLayout(mContext);
    }
}
