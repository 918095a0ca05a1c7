// Stand-in for cardslib's CardHeader (written as i.a.a.a.e.d_2 by its callers): inflates its inner layout and lets m() bind it.
package i.a.a.a.e;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class d_2 {
    protected Context mContext;
    protected int mInnerLayout;
    /** mTitle */
    protected String f_4;

    public d_2(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    /** setTitle */
    public void h(String title) {
        f_4 = title;
    }

    /** setupInnerViewElements: binds the inflated inner layout. */
    public void m(ViewGroup parent, View view) {
    }

    public View buildView(ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(mInnerLayout, parent, false);
        m(parent, view);
        return view;
    }
}
