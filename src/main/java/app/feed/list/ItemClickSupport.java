/*
 * A single click listener and a single long-click listener are set on each row view of one
 * RecyclerView as the row attaches to the window. Each listener turns the tapped view into its
 * adapter position before calling the registered callback. The instance stores itself in the
 * RecyclerView's tag, so addTo returns the same one on later calls, and setting a listener
 * replaces the previous one. Taps on rows whose position is NO_POSITION are dropped.
 */
package app.feed.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.classic.cartoons.R;

/** Taps and long presses on the rows of a RecyclerView, reported with the row's adapter position. */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position is read when the tap happens rather than when the row is bound, so a
            // row moved since binding reports where it is now.
            int position = recyclerView.getChildAdapterPosition(v);
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    private final View.OnLongClickListener onLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            // The press is consumed only when a listener is set, the position is known and the
            // listener returns true; returning false leaves the press to the view's normal
            // handling.
            return longClickListener != null && position != RecyclerView.NO_POSITION
                    && longClickListener.onItemLongClicked(recyclerView, position, v);
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // addTo finds this instance through this tag, which keeps a second set of listeners off
        // the same list.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // The listeners are set again on every attach, because recycled views are
                // reattached. Detaching leaves them in place.
                view.setOnClickListener(onClick);
                view.setOnLongClickListener(onLongClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /** The support attached to the RecyclerView, attached now if it has none. */
    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        ItemClickSupport support = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(recyclerView);
    }

    /**
     * Passing null stops tap reports. The method returns this, so calls can be chained.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
        return this;
    }
}
