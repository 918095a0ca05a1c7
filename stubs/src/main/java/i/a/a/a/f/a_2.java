// Stand-in for cardslib's CardWithList (written as i.a.a.a.f.a_2 by its callers): a header and one row per list object.
package i.a.a.a.f;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.prototypes.LinearListView;

import java.util.List;

public abstract class a_2 extends i.a.a.a.e.a_2 {
    protected i.a.a.a.e.d_2 mHeader;
    protected List<d_2> mChildren;

    /** ListObject */
    public interface d_2 {
    }

    /** OnItemClickListener */
    public interface e {
        void a(LinearListView parent, View view, int position, d_2 object);
    }

    /** DefaultListObject */
    public class b_2 implements d_2 {
        protected e mListener;

        public b_2(i.a.a.a.e.a_2 parentCard) {
        }

        /** setOnItemClickListener */
        public void b(e listener) {
            mListener = listener;
        }
    }

    public a_2(Context context) {
        super(context);
    }

    /** initCard */
    public abstract void M();

    /** getChildLayoutId */
    public abstract int E();

    /** initCardHeader */
    public abstract i.a.a.a.e.d_2 N();

    /** initChildren */
    public abstract List<d_2> O();

    /** setupChildView */
    public abstract View V(int position, d_2 object, View convertView, ViewGroup parent);

    /** init: builds the header and the children. */
    public void L() {
        mHeader = N();
        mChildren = O();
        M();
    }

    @Override
    public View buildView(ViewGroup parent) {
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        if (mHeader != null) {
            root.addView(mHeader.buildView(root));
        }
        final LinearListView list = new LinearListView(mContext);
        for (int i = 0; i < mChildren.size(); i++) {
            final int position = i;
            final d_2 object = mChildren.get(i);
            View row = V(i, object, LayoutInflater.from(mContext).inflate(E(), list, false), list);
            if (object instanceof b_2 && ((b_2) object).mListener != null) {
                row.setOnClickListener(v -> ((b_2) object).mListener.a(list, v, position, object));
            }
            list.addView(row);
        }
        root.addView(list);
        return root;
    }
}
