// Stand-in for cardslib's CardWithList: a header and one row per list object.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {
    protected CardHeader mHeader;
    protected List<ListObject> mChildren;

    public interface ListObject {
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public class DefaultListObject implements ListObject {
        protected OnItemClickListener mListener;

        /**
         * The parent card is ignored in this stub, unlike cardslib's DefaultListObject, which
         * keeps it.
         */
        public DefaultListObject(Card parentCard) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mListener = listener;
        }
    }

    public CardWithList(Context context) {
        super(context);
    }

    public abstract void initCard();

    public abstract int getChildLayoutId();

    public abstract CardHeader initCardHeader();

    public abstract List<ListObject> initChildren();

    public abstract View setupChildView(int position, ListObject object, View convertView, ViewGroup parent);

    /** Builds the header and the children. */
    public void init() {
        mHeader = initCardHeader();
        mChildren = initChildren();
        initCard();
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
            final ListObject object = mChildren.get(i);
            View row = setupChildView(i, object, LayoutInflater.from(mContext).inflate(getChildLayoutId(), list, false), list);
            if (object instanceof DefaultListObject && ((DefaultListObject) object).mListener != null) {
                row.setOnClickListener(v -> ((DefaultListObject) object).mListener.onItemClick(list, v, position, object));
            }
            list.addView(row);
        }
        root.addView(list);
        return root;
    }
}
