/*
 * Binds a caller-owned, mutable list of FeedItem to rows. Null entries become plain tinted views,
 * sized by spacing for the header and by 8dp for placeholders. addItems and removeItem change that
 * list in place and send the matching notify call, so only the affected rows animate; setItems
 * swaps the list and rebinds everything. Binding also writes isPlaying and playState from the app
 * context onto each FeedItem, so those fields reflect its last bind. setActive rebinds all rows
 * when a list becomes active again.
 */
package app.feed.list.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Settings;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.classic.cartoons.R;
import com.google.android.exoplayer2.offline.Download;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import app.core.util.DateUtils;
import app.feed.common.Dimensions;

/**
 * The article list's adapter. Slot 0 is a null header (view type -2), other nulls are placeholders
 * (-1), both full width; articles (their row layout's id, as the lists share one view pool) show
 * title, feed and date, read (dimmed), star, and the download and playing marks. Of the list's layout arguments it needs the row layout, the spacing around rows
 * and the divider flag; the list's layout manager and click handling use the others.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These are negative so they cannot collide with the layout resource id used as the article
     * view type, since resource ids are positive.
     */
    private static final int HEADER = -2, PLACEHOLDER = -1;

    private final ApplicationContext appContext;
    private List<FeedItem> items;
    private final int layoutRes, spacing;
    private final boolean divider;
    /**
     * This starts true, so only a later change from false to true rebinds.
     */
    private boolean active = true;

    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module,
                           Hashtable<Long, Feed> feedsById, Hashtable<Long, Module> modulesById, int layoutRes,
                           int layout3ThumbRes, int spacing, boolean grid, boolean divider, String layout,
                           Settings listItemOptions, int spanCount) {
        this.appContext = appContext;
        this.items = items;
        this.layoutRes = layoutRes;
        this.spacing = spacing;
        this.divider = divider;
    }

    static class ArticleHolder extends RecyclerView.ViewHolder {
        final TextView title, info, star, status;

        ArticleHolder(View v) {
            super(v);
            title = v.findViewById(R.id.feeditem_title);
            info = v.findViewById(R.id.feeditem_info);
            star = v.findViewById(R.id.feeditem_star);
            status = v.findViewById(R.id.feeditem_status);
        }
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * The rows are appended to the same list object, and the inserted range starts at the old
     * size: 20 items plus 10 more are inserted at positions 20 to 29.
     */
    public void addItems(List<FeedItem> more) {
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public FeedItem getItem(int position) {
        // An out-of-range position returns null, which is also what header and placeholder slots
        // hold.
        return position >= 0 && position < getItemCount() ? items.get(position) : null;
    }

    public void refreshItem(FeedItem item) {
        // indexOf goes by FeedItem's equals and finds only the first match.
        int position = items.indexOf(item);
        if (position >= 0) notifyItemChanged(position, item); // a payload keeps the row, and the alpha it binds
    }

    public void removeItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /** A list that becomes active again rebinds its rows, so play and download marks are current. */
    public void setActive(boolean active) {
        // A rebind happens only on a change from inactive to active; repeated calls with true do
        // nothing.
        if (active && !this.active) notifyDataSetChanged();
        this.active = active;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A non-null item gives layoutRes, a null at position 0 gives HEADER, and a null anywhere
        // else gives PLACEHOLDER.
        return items.get(position) != null ? layoutRes : position == 0 ? HEADER : PLACEHOLDER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == layoutRes) {
            v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).setMargins(spacing, spacing, spacing, spacing);
            View line = v.findViewById(R.id.feeditem_divider);
            // Row layouts without a divider view ignore the flag.
            if (line != null) line.setVisibility(divider ? View.VISIBLE : View.GONE);
            return new ArticleHolder(v);
        }
        v = new View(parent.getContext());
        // The header is as tall as spacing, so a spacing of 12px leaves a 12px top gap;
        // placeholders are 8dp.
        int height = viewType == HEADER ? spacing : Dimensions.dpToPx(appContext, 8);
        v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        v.setBackgroundColor(0x14808080);
        return new RecyclerView.ViewHolder(v) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        // Header and placeholder slots have nothing to bind.
        if (item == null) return;
        ArticleHolder h = (ArticleHolder) holder;
        h.title.setText(item.getTitle());
        Feed feed = item.getFeed();
        // A pubDate of 0 or less gives an empty date string.
        String date = item.getPubDate() > 0
                ? DateUtils.formatDateTime(appContext, new Date(item.getPubDate()), TimeZone.getDefault()) : "";
        h.info.setText(feed != null && feed.getTitle() != null ? feed.getTitle() + " · " + date : date);
        // Alpha and star visibility are set on every bind, because a recycled view keeps whatever
        // values it had before.
        h.itemView.setAlpha(item.getIsRead() ? 0.5f : 1f);
        h.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);

        // The item is compared by its id with the playing id, and the result is written onto the
        // item itself.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingFeedItemId);
        item.playState = appContext.playState;
        String status = item.isPlaying ? appContext.getString(R.string.feeditem_playing) : "";
        String download = downloadText(item);
        // "Playing" and the download text are joined as "Playing · Downloaded"; if one part is
        // empty, the other shows alone.
        if (download != null) status = status.isEmpty() ? download : status + " · " + download;
        h.status.setText(status);
        // An empty status is hidden so it takes no space in the row.
        h.status.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private String downloadText(FeedItem item) {
        switch (item.DownloadState) {
            case Download.STATE_QUEUED:
                return appContext.getString(R.string.feeditem_download_waiting);
            case Download.STATE_STOPPED:
                return appContext.getString(R.string.feeditem_download_paused);
            case Download.STATE_DOWNLOADING:
                // Negative percentages show as 0, and others are rounded: -1 gives 0, 42.6 gives
                // 43.
                return appContext.getString(R.string.feeditem_downloading, Math.round(Math.max(item.PercentDownloaded, 0)));
            case Download.STATE_COMPLETED:
                return appContext.getString(R.string.feeditem_downloaded);
            case Download.STATE_FAILED:
                return appContext.getString(R.string.feeditem_download_failed);
            // Any other download state, such as removing or restarting, shows no download text.
            default:
                return null;
        }
    }
}
