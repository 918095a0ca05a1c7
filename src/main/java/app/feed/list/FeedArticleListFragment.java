/*
 * Shows a pageable list of feed articles for a module, a search, a saved query, a feed group, the
 * download list, all articles, or a feed link opened for preview, and lets the user open, star,
 * mark read, toggle played, delete and download them. Each action runs as a BackgroundTask that
 * requests the delayed spinner first, does repository work in doInBackground, then updates the
 * adapter if the fragment is still added. RefreshTask rebuilds the whole list, ReloadTask patches
 * shown items in place, and LoadMoreTask appends pages when the EndlessScrollListener asks. Every
 * list given to the adapter starts with a null slot and carries null placeholder slots spaced by
 * applyPlaceholdersTo; setupLayout picks item layouts and a GridLayoutManager span count from the
 * module layout and the screen width. onResume and onPause pair the download receiver, the bottom
 * sheet callback and the one-second visible-item refresh.
 */
package app.feed.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.classic.cartoons.R;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import app.feed.common.BackgroundTask;
import app.feed.common.Dimensions;
import app.feed.common.TextResolver;
import app.feed.common.ViewUtils;
import app.feed.core.Constants;
import app.feed.data.ConfigurationHelper;
import app.feed.list.adapter.FeedItemAdapter;
import app.feed.model.FeedGroupData;
import app.feed.reader.parser.AtomParser;
import app.feed.reader.parser.ParseResult;
import app.feed.reader.parser.RdfParser;
import app.feed.reader.parser.RssParser;
import app.feed.receiver.BroadcastListener;
import app.feed.receiver.UpdateReceiver;
import app.feed.util.ColorUtils;
import app.feed.util.ErrorLogger;
import app.feed.widget.HostCallbacks;
import app.feed.widget.MenuBottomSheetDialog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment is itself the listener for the SearchView, the SwipeRefreshLayout, the
 * ObservableRecyclerView scroll callbacks, the download receiver and the LayoutPickerDialog, so
 * those components call back into the methods below on this same instance.
 */
public class FeedArticleListFragment extends Fragment implements
        BroadcastListener,
        SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener,
        SearchView.OnCloseListener,
        SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks,
        HostCallbacks, LayoutPickerDialog.OnLayoutSelectedListener {

    /**
     * Used only by onRefresh, to force the swipe spinner off one second after a pull, whatever the
     * tasks are doing.
     */
    public final Handler mHandler = new Handler();
    /**
     * Set from the "ModuleId" argument in onActivityCreated. Bundle.getLong yields 0 when that key
     * is absent, so this is non-null whenever a DisplayType argument was passed, and stays null
     * only for the All list.
     */
    public Long moduleId = null;
    public TextView emptyView;
    public MultiSwipeRefreshLayout swipeRefresh;
    public Module module;
    /**
     * Both tables are filled by RefreshTask. feedsById is the same Hashtable object that
     * RefreshTask stores in appContext.metadataCache.feedsById, so the preview feed put there is
     * visible through this field too.
     */
    public Hashtable<Long, Module> modulesById;
    public Hashtable<Long, Feed> feedsById;

    /**
     * Chooses which repository query RefreshTask, LoadMoreTask and DeleteItemsTask run; it is set
     * once from the arguments in onActivityCreated.
     */
    public Constants.DisplayType displayType;
    public ObservableRecyclerView recyclerView;
    public FeedItemAdapter adapter;
    public AppBarLayout appBarLayout;
    public TextView appBarSearchView;
    public ArticleOpenListener listener;
    /**
     * Kept so reloadItems and loadLatestItems can refuse to start a second task of the same kind
     * while one is running; each task clears its own field at the end of onPostExecute.
     */
    public RefreshTask refreshTask;
    public ReloadTask reloadTask;
    /**
     * Replaced by onLoadMore only when no task exists or the last one reports PENDING or FINISHED,
     * so one page request runs at a time.
     */
    public LoadMoreTask loadMoreTask = null;
    public String searchTerm;
    public SearchView searchView;
    /**
     * Read from the "HideTabStrip" argument; when true, onActivityCreated hides the activity's tab
     * strip.
     */
    public boolean hideTabStrip = true;

    public EndlessScrollListener scrollListener;
    public ApplicationContext appContext;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;

    /**
     * Thumbnail width in pixels, 150 dp on tablets and 130 dp otherwise, computed in onCreate.
     */
    public int thumbnailWidth;
    public MenuItem searchMenuItem = null;
    public UpdateReceiver downloadReceiver;

    /**
     * Paging state: pageIndex counts pages appended by LoadMoreTask since the last refresh,
     * pageSize is how many rows the refresh loaded from offset 0, and endReached stops further
     * page queries once a page comes back short or empty.
     */
    public int pageIndex = 0;
    public long pageSize;
    public boolean endReached = true;

    /**
     * Preview fields come from the "PreviewLink", "PreviewTitle" and "PreviewImages" arguments;
     * the link is parsed live instead of read from the repository, and the title and first image
     * decorate the synthetic preview feed.
     */
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;

    /**
     * Set to dpToPx(0) in onCreate; it is added twice to the 660 dp and 980 dp width thresholds
     * used to pick one, two or three columns.
     */
    public int horizontalPadding;
    public int itemSpacing;

    public static final Uri placeholderUri = Uri.parse("assets://html/pixel.webp");

    /**
     * Id of the first fully visible article, recorded in onConfigurationChanged;
     * restoreScrollPosition scrolls back to it and then clears it.
     */
    public Long firstVisibleItemId;
    public MainActivity mainActivity;

    /**
     * Set in onPause; onResume uses it to run loadLatestItems once after the fragment was paused,
     * then clears it.
     */
    public boolean paused = false;
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;

    /**
     * onResume posts the first refreshRunnable through this handler and onPause removes everything
     * queued on it.
     */
    public Handler refreshHandler = new Handler();
    /**
     * Non-zero means a task asked for the spinner and no task has finished since;
     * showRefreshDelayed increments it and scheduleRefreshReset sets it back to 0.
     */
    public int refreshCount = 0;
    /**
     * Number of articles loaded by RefreshTask before placeholder and header slots are added;
     * after a page is appended it holds the adapter's full count instead.
     */
    public int itemCount = 0;
    /**
     * Saved GridLayoutManager state, taken in onPause, onSaveInstanceState and on orientation
     * change; setupLayout restores it into the next layout manager it builds and then drops it.
     */
    public Parcelable listState;

    /**
     * -1 until onActivityCreated reads the current orientation; onConfigurationChanged and
     * onResume compare against it to detect a rotation.
     */
    public int orientation = -1;

    /**
     * Implemented by the host activity (onAttach casts to it). The list passed is the adapter's
     * own list, including the null header and placeholder slots, and articleIndex is the raw
     * adapter position, so the reader must skip nulls itself.
     */
    public interface ArticleOpenListener {
        void openArticles(List<FeedItem> items, Module module,
                          Constants.DisplayType displayType, String searchTerm, int pageIndex,
                          boolean endReach, int articleIndex, Long moduleId);
    }

    /**
     * Called 500 ms after scheduleRefreshReset; it only turns the spinner off if it is still
     * showing.
     */
    private void stopRefreshIndicator() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Inserts null placeholder slots into items so they appear after the first row of articles and
     * then after every interval articles. itemCount is the index of the first slot and interval
     * the number of articles between slots, both derived from the column count and the module
     * layout. With removeExistingPlaceholders every null is stripped first, including the header
     * slot, so callers add the header back. With addLastPlaceholders the list is a new page, and
     * the first slot is offset to continue the spacing already in the adapter.
     */
    public final void applyPlaceholdersTo(List<FeedItem> items, boolean removeExistingPlaceholders, boolean addLastPlaceholders) {
        // remove placeholders
        if (removeExistingPlaceholders) {
            // Removal goes through the iterator so entries can be dropped while walking the list.
            Iterator<FeedItem> x = items.iterator();
            while (x.hasNext()) {
                FeedItem item = x.next();
                if (item == null) {
                    x.remove();
                }
            }
        }

        // Default gap of 10 articles between slots, kept for LIST and the plain magazine layouts.
        int interval = 10;

        // Width in dp is the pixel width divided by density; for example, 1080 px at density 2.75
        // is about 393 dp, below 660 dp, so one column is used.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        // itemCount here means the index of the first placeholder, one full row of articles; it is
        // not the itemCount field.
        int itemCount = 1;
        int columnCount = 1;
        if (getActivity() != null) {
            // With horizontalPadding at 0 this needs 660 dp of width; from 980 dp there are 3
            // columns.
            if (dpWidth >= horizontalPadding * 2 + 320 * 2 + 20) {
                columnCount = 2;
                itemCount = 2;
            }
            if (dpWidth >= horizontalPadding * 2 + 320 * 3 + 20) {
                columnCount = 3;
                itemCount = 3;
            }
        }

        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }

            // Grid layouts place the first slot after one row and later slots every five rows,
            // matching the span counts in setupLayout. With one column, GRID gives itemCount 3 and
            // interval 15, TILE gives 2 and 10; with three columns, GRID gives 9 and 45.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                itemCount = columnCount * 3;
                interval = itemCount * 5;
                if (module.getLayout().equals("TILE")) {
                    itemCount = columnCount * 2;
                    interval = itemCount * 5;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                // The X2 and X3 magazine variants follow the same rule with rows of columnCount
                // times 2 or 3; plain CARD_MAGAZINE and CARD_MAGAZINE_FLAT keep itemCount at
                // columnCount and interval at 10.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        itemCount = columnCount * 2;
                        interval = itemCount * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        itemCount = columnCount * 3;
                        interval = itemCount * 5;
                    }
                }
                else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                    itemCount = columnCount * 2;
                    interval = itemCount * 5;
                }
                else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                    itemCount = columnCount * 3;
                    interval = itemCount * 5;
                }
            }
        }

        // already applied
        if (addLastPlaceholders && !removeExistingPlaceholders) {
            // Continues the spacing of the adapter list. Example with LIST on one column: the
            // adapter holds 56 slots (header, 50 articles, 5 placeholders), so (56 - 1 - 2) % 11 =
            // 9 articles already follow the last slot, and the first new slot goes at page index
            // 10 - 9 = 1, after one more article.
            int itemCount2 = (adapter.getItems().size() - itemCount - 2) % (interval + 1);
            if (items != null) {
                for (int i = interval - itemCount2; i <= items.size(); i = i + interval + 1) {
                    items.add(i, null);
                }
            }
        } else {
            if (items != null) {
                // Indexes count slots already inserted, so exactly interval articles sit between
                // slots. Example: 30 articles, itemCount 1, interval 10 gives nulls at 1, 12 and
                // 23 (33 entries); the loop stops at 34, past the end.
                for (int i = itemCount; i <= items.size(); i = i + interval + 1) {
                    items.add(i, null);
                }
            }
        }
    }

    /**
     * Full rebuild of the list through RefreshTask; a call while one is still running is ignored.
     * Sorting, hide-read changes, broadcasts and task completions all come through here.
     */
    public void reloadItems() {
        try {
            if (refreshTask == null || refreshTask.getStatus() == BackgroundTask.Status.FINISHED) {
                refreshTask = new RefreshTask();
                refreshTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Lighter update through ReloadTask, which refreshes the fields of the items already shown
     * without changing list length; used after the fragment resumes from pause.
     */
    public void loadLatestItems() {
        try {
            if (reloadTask == null || reloadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                reloadTask = new ReloadTask();
                reloadTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Title priority is the search term, then the preview title, then the module name resolved
     * through TextResolver. Nothing happens until onResume has found the app bar search view,
     * since appBarSearchView is the guard.
     */
    public void updateAppBarTitle() {
        try {
            // update app bar
            if (appBarSearchView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    // search module
                    mainActivity.setAppBarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    // preview module
                    mainActivity.setAppBarTitle(previewTitle);
                } else if (module != null) {
                    // feed
                    String moduleName = TextResolver.resolve(appContext, module.getName());
                    mainActivity.setAppBarTitle(moduleName);
                }

            }
        } catch (Exception e) {
            // Exceptions without a message are dropped silently; others are logged.
            if (e.getMessage() != null) {
                ErrorLogger.logException(e);
            }
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is turned off after one second regardless of the sync below, which runs on
        // its own and reaches the list through later reloads.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        reloadItems();

        // Preview lists have no stored feed to sync. A "Feed" module syncs only itself; every
        // other list starts a sync of everything, unless a sync is already running, in which case
        // only the toast is shown.
        if (displayType != Constants.DisplayType.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                refreshModule();
            } else {
                if (appContext.getRunningSyncCount() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncManager.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Binds the activity's searchable configuration to the SearchView so recent-query suggestions
     * appear, and registers this fragment for query, close and suggestion callbacks.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext
                .getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            SearchableInfo searchableInfo = searchManager
                    .getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Shows the spinner only if the count is still non-zero 500 ms later, so tasks that finish
     * within that time never flash it.
     */
    public final void showRefreshDelayed() {
        // show refresh
        refreshCount++;
        swipeRefresh.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (refreshCount > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500);
    }

    /**
     * The chosen index is stored in settings, and the list is rebuilt with a new adapter.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] entries = getResources().getTextArray(
                    R.array.sortarticleby_entries);
            new MaterialAlertDialogBuilder(getActivity()).setSingleChoiceItems(entries,
                    appContext.settings.getSortArticlesBy(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            appContext.settings.setSortArticlesBy(item);
                            // Clearing adapter and detaching it makes RefreshTask's onPostExecute
                            // take the setupLayout(true, ...) branch, which builds a fresh adapter
                            // for the new order.
                            adapter = null;
                            recyclerView.setAdapter(null);
                            reloadItems();
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception exp) {
            ErrorLogger.logException(exp);
        }
    }

    /**
     * Sync is forced (second argument true) for the current module only.
     */
    public final void refreshModule() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    /**
     * Each of these wrappers only starts its task; errors thrown while starting it are logged, not
     * rethrown.
     */
    public final void startTogglePlayedAt(int position) {

        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public final void markRead(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public final void markStar(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Hands the full adapter list plus paging state to the host, so the reader can keep paging
     * where the list stopped.
     */
    public final void openArticle(int position) {
        // show
        listener.openArticles(adapter.getItems(), module, displayType, searchTerm, pageIndex,
                endReached, position, moduleId);
    }

    /**
     * Builds and shows a bottom sheet menu for one article. Menu entries are hidden by id
     * according to delete permission, the module type, download state and the podcast-download
     * setting. Nothing is shown for module-less lists (All, Search), for previews, for null slots,
     * or for an item with an enclosure while ExoDownLoadManger.getSingle() returns null.
     */
    public final void showItemMenu(final int position) {

        if (module == null) {
            return;
        }

        if (displayType == Constants.DisplayType.Preview) {
            return;
        }

        // getItemPosition returns its argument unchanged, so the adapter position is used as is.
        final FeedItem feedItem = getFeedItem(getItemPosition(position));
        if (feedItem == null) {
            return;
        }
        MetadataModuleFeed metadataFeed = appContext.metadataCache.metadataFeedsById.get(feedItem
                .getFeed().getFeedId());

        // menu
        int theme = appContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark
                : R.style.BottomSheetDialogLight;

        //create dialog
        final MenuBottomSheetDialog dialog = new MenuBottomSheetDialog(getActivity(), theme);
        MenuSheetView menuView = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The sheet is closed before the action runs, so actions that start tasks or
                // refresh items work on a dismissed dialog.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    markStar(position);
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    markRead(position);
                } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    loadModuleAt(position);
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    startTogglePlayedAt(position);
                } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                } else if (item.getItemId() == R.id.menu_media_download) {
                    downloadItem(position);
                } else if (item.getItemId() == R.id.menu_delete) {
                    // Delete, resume and pause act through the media manager, then redraw just
                    // this item.
                    appContext.mediaManager.deleteDownload(feedItem);
                    adapter.refreshItem(feedItem);
                } else if (item.getItemId() == R.id.menu_resume) {
                    appContext.mediaManager.resumeDownload(feedItem);
                    adapter.refreshItem(feedItem);
                } else if (item.getItemId() == R.id.menu_pause) {
                    appContext.mediaManager.pauseDownload(feedItem);
                    adapter.refreshItem(feedItem);
                }
                return true;
            }
        }, appContext.themeManager.isDarkTheme());

        // Ids collected here are hidden when the menu is inflated; duplicates are harmless because
        // the list is only used as a set of ids.
        List<Integer> hiddenItems = new ArrayList<>();
        if (metadataFeed != null) {
            // Delete is hidden when either this feed's metadata or the global setting forbids it;
            // with no feed metadata the global flag is not consulted here.
            if (!metadataFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete) {
                hiddenItems.add(R.id.feeditem_context_menu_delete);
            }
        }

        // "Go to channel" only makes sense in lists that mix feeds, so it is offered only for
        // FeedQuery and FeedGroup modules.
        if (!module.getType().equals("FeedQuery")
                && !module.getType().equals("FeedGroup")) {
            // context menu
            hiddenItems.add(R.id.feeditem_context_menu_goto_channel);
        }

        // Enclosure items get download controls based on the tracked download for their media URL;
        // items without an enclosure lose all download entries and the played toggle.
        if (feedItem.getEnclosureLink() != null) {
            if (null == ExoDownLoadManger.getSingle()) return;
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());

            // context menu
            if (download == null) {
                hiddenItems.add(R.id.menu_resume);
                hiddenItems.add(R.id.menu_pause);
                hiddenItems.add(R.id.menu_delete);
            } else {
                hiddenItems.add(R.id.menu_media_download);

                // A running download can only be paused or deleted; failed, stopped or queued ones
                // cannot be paused; completed ones can only be deleted.
                if (download.state == Download.STATE_DOWNLOADING) {
                    // context menu
                    hiddenItems.add(R.id.menu_resume);
                }

                // failed cannot pause
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    // context menu
                    hiddenItems.add(R.id.menu_pause);
                }

                if (download.state == Download.STATE_COMPLETED) {
                    // context menu
                    hiddenItems.add(R.id.menu_resume);
                    hiddenItems.add(R.id.menu_pause);
                }

            }
        } else {
            hiddenItems.add(R.id.menu_resume);
            hiddenItems.add(R.id.menu_pause);
            hiddenItems.add(R.id.menu_delete);
            hiddenItems.add(R.id.menu_media_download);
            hiddenItems.add(R.id.feeditem_context_menu_toggle_played);
        }

        //menu download
        boolean isAllowDownload = true;
        if (feedItem.getEnclosureLink() != null) {
            if (null == ExoDownLoadManger.getSingle()) return;
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
            if (download == null) {
                isAllowDownload = false;
            }
        }
        if (isAllowDownload) {
            hiddenItems.add(R.id.menu_download);
        }

        //hide features
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            hiddenItems.add(R.id.menu_resume);
            hiddenItems.add(R.id.menu_pause);
            hiddenItems.add(R.id.menu_delete);
            hiddenItems.add(R.id.menu_media_download);
        }

        menuView.inflateMenu(R.menu.feeditem_context_menu, hiddenItems);

        if (appContext.themeManager.isDarkTheme()) {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }
        // Opens the sheet fully expanded and skips the collapsed state, so a single swipe down
        // dismisses it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog sheetDialog = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = sheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setContentView(menuView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();

    }

    public final FeedItem getFeedItem(int position) {
        return adapter.getItem(position);
    }

    /**
     * Identity mapping between list position and item position; every menu and context handler
     * passes through it.
     */
    public final int getItemPosition(int position) {
        return position;
    }

    /**
     * Pairs with registerDownloadReceiver in onResume; it is called from onPause.
     */
    public final void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * Asks for confirmation, then runs UnsubscribeTask; cancel only dismisses the dialog.
     */
    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog yDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            yDialog.setContentText(getResources().getString(R.string.confirm_message));
            yDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            yDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            yDialog.setCancelable(true);
            yDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {

                    new UnsubscribeTask().execute();

                    sweetAlertDialog.dismiss();
                }
            });
            yDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            yDialog.show();
        } catch (Exception exp) {
            ErrorLogger.logException(exp);
        }
    }

    /**
     * Marks the current module unsubscribed, lets the repository clean up, then pops this screen
     * off the back stack.
     */
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.repository.setModuleSubscribed(moduleId, false);
            appContext.repository.cleanUp();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;

            // Popping the back stack returns the user to the previous screen, since this list no
            // longer has a subscribed module.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Receives broadcasts sent with appContext.broadcastAction; the receiver is given this
     * fragment as its BroadcastListener, and onBroadcast reloads the list.
     */
    public final void registerDownloadReceiver() {
        downloadReceiver = new UpdateReceiver(this);
        final IntentFilter intentFilter = new IntentFilter(appContext.broadcastAction);
        getActivity().registerReceiver(downloadReceiver, intentFilter);
    }

    /**
     * Starts an ExoPlayer download of the item's media only when none is tracked for its URL,
     * shows a six-second snackbar, and notifies the activity. Repeated taps on the same item do
     * nothing once a download exists.
     */
    public void downloadItem(int position) {
        final FeedItem item = getFeedItem(position);
        if (item == null) {
            return;
        }
        if (null == ExoDownLoadManger.getSingle()) return;
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

        if (downloadTracker.getDownload(item.getMediaUrl()) == null) {
            // The download id is the feed item id as text; loadDownloadIds parses these ids back
            // into longs to filter the Download list.
            downloadTracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();

            mainActivity.onContentAction();
        }
    }

    /**
     * Vertical offset in pixels for the swipe spinner: toolbar height 48 dp in landscape or 56 dp
     * in portrait, plus 46 dp when nested in a parent fragment. For example, portrait inside a
     * parent gives dpToPx(102).
     */
    public int getToolbarOffset() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return (Dimensions.dpToPx(appContext, 46 + 48));
            } else {
                return (Dimensions.dpToPx(appContext, 48));
            }
        } else {
            if (getParentFragment() != null) {
                return (Dimensions.dpToPx(appContext, 46 + 56));
            } else {
                return (Dimensions.dpToPx(appContext, 56));
            }
        }
    }

    /**
     * Flips an enclosure item between played and unplayed by moving its stored playback position,
     * and keeps the read flag in step. The item is looked up in onPreExecute, written in
     * doInBackground, and redrawn in onPostExecute.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
            try {
                // The lookup happens before the background step, so the item is fixed even if the
                // list changes while the task runs.
                item = getFeedItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Played means the position equals a positive duration. Example: duration 300 and
                // position 300 become position 0 and unread.
                if (item.getEnclosureCurrentPosition() != null
                        && item.getEnclosureDuration() != null
                        && item.getEnclosureDuration() > 0
                        && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    // mark unplayed
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.repository.setFeedItemRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.repository.setEnclosurePosition(
                            item.getFeedItemId(), item.getEnclosureCurrentPosition());
                } else {
                    // mark played
                    if (item.getEnclosureDuration() != null
                            && item.getEnclosureDuration() != 0) {
                        item.setEnclosureCurrentPosition(item
                                .getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.repository.setFeedItemRead(item, true);
                        }
                    } else if (item.getEnclosureCurrentPosition() != null
                            && item.getEnclosureCurrentPosition() > 0) {
                        // Without a duration, a position above 0 counts as played, so it is reset
                        // to 0 and the item marked unread.
                        item.setEnclosureCurrentPosition(0);
                        // mark unplayed
                        if (item.getIsRead()) {
                            item.setIsRead(false);
                            appContext.repository.setFeedItemRead(item, false);
                        }
                    } else {
                        // Without a duration or a position, 1 is stored as a minimal played marker
                        // and the item is marked read.
                        item.setEnclosureCurrentPosition(1);
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.repository.setFeedItemRead(item, true);
                        }
                    }
                    // Only this branch and the first one write the position back; the read flag is
                    // written inside each case only when it actually changes.
                    appContext.repository.setEnclosurePosition(
                            item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Skipped when the fragment was detached while the task ran; otherwise the spinner is
            // reset, the single item redrawn, and the activity's counts refreshed.
            if (!isAdded()) return;
            scheduleRefreshReset();
            adapter.refreshItem(item);
            mainActivity.refreshCounts();
        }

    }

    /**
     * Marks every article of the current list read, then rebuilds the list and refreshes counts.
     * Stored modules are marked by module id, FeedQuery modules by their SQL query, and all other
     * lists by the items currently in the adapter.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The All and Search lists have no module: they mark their shown items below.
                if (module != null && (module.getType().equals("Feed")
                        || module.getType().equals("Media") ||
                        module.getType().equals("FeedGroup"))) {
                    appContext.repository.markModuleRead(
                            moduleId);
                } else if (module != null && module.getType().equals("FeedQuery")) {
                    // Finds the query for this module: the metadata module whose Id equals the
                    // query's ModuleId and whose Guid equals the module's Guid. Only the first
                    // match is used; with no match nothing is marked.
                    for (MetadataModuleFeedSql mf : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule m : appContext.metadata.MetadataModules) {
                            if (m.Id == mf.ModuleId && m.Guid.equals(module.getGuid())) {
                                appContext.repository.markReadByQuery(
                                        mf.Query);
                                return null;
                            }
                        }
                    }

                } else {
                    // all feed sql
                    List<FeedItem> items = adapter.getItems();
                    // Only loaded items are marked, so articles beyond the pages already fetched
                    // stay unread.
                    appContext.repository.markFeedItemsRead(
                            items);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;
            // A full rebuild follows because read state may hide items when hide-read is on.
            reloadItems();
            scheduleRefreshReset();
            mainActivity.refreshCounts();
        }

    }

    /**
     * Clears the counter at once so pending showRefreshDelayed runnables do nothing, and hides the
     * spinner 500 ms later.
     */
    public final void scheduleRefreshReset() {
        refreshCount = 0;
        swipeRefresh.postDelayed(() -> stopRefreshIndicator(), 500);
    }

    /**
     * Asks for confirmation only when the confirm setting is on; only the positive button starts
     * the task.
     */
    public void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {

                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        new MarkAllReadTask().execute();
                    }
                }
            };

            if (appContext.settings.isConfirmMarkAllRead()) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), listener)
                        .setNegativeButton(getString(R.string.cancel), listener)
                        .show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception exp) {
            ErrorLogger.logException(exp);
        }
    }

    /**
     * hasRead limits deletion to read articles. Confirmation starts a DeleteItemsTask that fetches
     * the list itself and offers undo.
     */
    public void confirmDeleteItems(boolean hasRead) {
        try {
            SweetAlertDialog yDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            yDialog.setContentText(getResources().getString(R.string.confirm_message));
            yDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            yDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            yDialog.setCancelable(true);
            yDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {

                    new DeleteItemsTask(null, true, hasRead).execute();

                    sweetAlertDialog.dismiss();
                }
            });
            yDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            yDialog.show();
        } catch (Exception exp) {
            ErrorLogger.logException(exp);
        }
    }

    /**
     * Deletes many items at once. Without a list it fetches up to 50,000 items of the current view
     * and keeps only deletable ones; with a list, as in undo, it passes that list straight to the
     * repository.
     */
    public class DeleteItemsTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public boolean onlyRead;
        public int deletedCount = 0;
        public boolean listProvided;
        public final boolean showUndo;
        public List<FeedItem> fetchedItems;

        /**
         * listProvided records whether items came from the caller; the fetch and filter step runs
         * only when it is false.
         */
        public DeleteItemsTask(List<FeedItem> items, boolean showUndo, boolean hasRead) {
            this.showUndo = showUndo;
            if (items == null) {
                this.items = new ArrayList<>();
                this.onlyRead = hasRead;
                this.listProvided = false;
            } else {
                this.items = items;
                this.onlyRead = hasRead;
                this.listProvided = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshDelayed();
            } catch (Exception exp) {
                ErrorLogger.logException(exp);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (!listProvided) {
                    switch (displayType) {
                        case Module:
                        case Media:
                            // 50,000 rows at offset 0 stands in for the whole list, independent of
                            // how many pages are loaded on screen.
                            fetchedItems = appContext.repository.getFeedItemsByModule(
                                    moduleId, 50000, 0);
                            break;
                        case All:
                            fetchedItems = appContext.repository.getAllFeedItems(
                                    50000, 0);
                            break;
                        case Search:
                            fetchedItems = appContext.repository.searchFeedItems(
                                    searchTerm, 50000, 0);
                            break;
                        case FeedQuery:
                            fetchedItems = appContext.metadataCache.getFeedQueryItems(module,
                                    50000, 0);
                            break;
                        case FeedGroup: {
                            // A FeedGroup module stores its feed ids as JSON in jsonData; the
                            // query runs only when that yields at least one id.
                            FeedGroupData feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (feedGroup != null) {
                                List<Long> feedsId = feedGroup.feedIds;

                                if (feedsId != null && feedsId.size() > 0) {
                                    fetchedItems = appContext.repository.getFeedItemsByGroup(
                                            feedGroup, 50000, 0);
                                }
                            }
                            break;
                        }
                        case Download:
                            // The Download view lists undeleted enclosure items whose ids appear
                            // among the ExoPlayer downloads.
                            fetchedItems = appContext.repository.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", loadDownloadIds(), 50000, 0);
                            break;
                        default:
                            break;
                    }
                    // Keeps an item only if it matches the read filter, is not starred, and its
                    // feed either has no metadata or allows deletion.
                    for (FeedItem item : fetchedItems) {
                        if (!onlyRead || item.getIsRead()) {
                            // star article can't be deleted
                            if (!item.getIsStar()) {
                                MetadataModuleFeed metadataFeed = appContext.metadataCache.metadataFeedsById
                                        .get(item.getFeed().getFeedId());
                                if (metadataFeed == null
                                        || metadataFeed.IsAllowDelete) {
                                    items.add(item);
                                }
                            }
                        }
                    }
                }
                // The repository returns how many items it deleted; the snackbar shows that
                // number.
                if (items != null) {
                    deletedCount = appContext.repository.deleteFeedItems(
                            items, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                // With undo a snackbar offers reversal for six seconds; without it the list is
                // only rebuilt and the counts refreshed.
                if (showUndo) {
                    reloadItems();
                    scheduleRefreshReset();
                    mainActivity.refreshCounts();
                    final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.styleSnackbar(snackbar);

                    snackbar.setAction(R.string.undo, (view) -> undoDelete(view));
                    snackbar.show();

                    mainActivity.onContentAction();
                } else {
                    reloadItems();
                    mainActivity.refreshCounts();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        /**
         * Undo runs a second task over the same item list with showUndo false and the same read
         * filter.
         */
        private void undoDelete(View v) {
            new DeleteItemsTask(items, false, onlyRead).execute();
        }
    }

    /**
     * Toggles the star on the item at a position. Starring also marks the item unread when the
     * mark-unread-on-star setting is on; unstarring leaves the read flag alone.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
            try {
                item = getFeedItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception exp) {
                ErrorLogger.logException(exp);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item == null) {
                    return null;
                }
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.repository.setFeedItemStar(
                            item
                                    .getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.repository.setFeedItemStar(
                            item
                                    .getFeedItemId(), true);

                    if (appContext.settings.isMarkUnreadOnStar()) {
                        item.setIsRead(false);
                        appContext.repository.setFeedItemRead(
                                item, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only the one item is redrawn, not the whole list, and the counts are not refreshed
            // here.
            if (!isAdded()) return;
            scheduleRefreshReset();
            adapter.refreshItem(item);
        }
    }

    /**
     * Flips the read flag of the item at a position in memory and in the repository, then redraws
     * that item and refreshes the counts.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem item;
        public int position;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
            try {
                item = getFeedItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception exp) {
                ErrorLogger.logException(exp);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.repository.setFeedItemRead(
                            item, false);
                } else {
                    item.setIsRead(true);
                    appContext.repository.setFeedItemRead(
                            item, true);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
            scheduleRefreshReset();
            adapter.refreshItem(item);
            mainActivity.refreshCounts();
        }
    }

    /**
     * Deletes one item, honoring the feed's IsAllowDelete metadata. With showUndo the item is
     * removed from the adapter at once and a snackbar offers undo; without it the list is reloaded
     * after 500 ms.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public final boolean showUndo;

        public DeleteItemTask(FeedItem item, boolean showUndo) {
            this.item = item;
            this.showUndo = showUndo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed metadataFeed = appContext.metadataCache.metadataFeedsById
                        .get(item.getFeed().getFeedId());
                // With no metadata for the feed, deletion is allowed.
                if (metadataFeed == null || metadataFeed.IsAllowDelete) {
                    appContext.repository.deleteFeedItem(
                            item, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;
            if (showUndo) {
                // The item is removed through the adapter and then again from its backing list, so
                // it disappears without waiting for a reload.
                adapter.removeItem(item);
                List<FeedItem> items = adapter.getItems();
                if (appContext.metadataCache != null && items != null) {
                    items.remove(item);
                }
                final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.styleSnackbar(snackbar);

                snackbar.setAction(R.string.undo, (view) -> undoDelete(view));
                snackbar.show();

                mainActivity.onContentAction();

            } else {
                // The delay gives the repository change time to land before RefreshTask reads the
                // list again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadItems();
                    }
                }, 500);
            }
            scheduleRefreshReset();
            mainActivity.refreshCounts();
        }

        /**
         * Undo starts another DeleteItemTask for the same item with showUndo false, which ends in
         * a list reload.
         */
        private void undoDelete(View v) {
            new DeleteItemTask(item, false).execute();
        }
    }

    /**
     * Flags the item deleted before starting the task, so a second request for the same item is
     * ignored while the first runs.
     */
    public void deleteItem(int position) {
        final FeedItem item = getFeedItem(position);
        if (item == null) {
            return;
        }
        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);
            new DeleteItemTask(item, true).execute();
        }
    }

    /**
     * Refreshes the shown items without changing the list: it reads fresh copies of the adapter's
     * items, matches them by id, and copies changes into the shown objects. Only when something
     * differs is the adapter notified.
     */
    public class ReloadTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Fresh copies are indexed by feed item id so each shown item finds its copy in
                // one lookup.
                items = appContext.repository.reloadFeedItems(adapter.getItems());
                itemsById = new Hashtable<>();
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    // Null slots and items with a negative id have no stored copy, so they are
                    // skipped.
                    if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                        FeedItem itemCompare = itemsById.get(item.getFeedItemId());
                        // compare returning false means the stored copy differs; applyChange then
                        // updates the shown object in place, so positions and placeholders stay
                        // put.
                        if (itemCompare != null && !itemCompare.compare(item, appContext)) {
                            item.applyChange(itemCompare);
                            changed = true;
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;

                scheduleRefreshReset();

                if (!(getParentFragment() instanceof TabHostFragment)) {
                    updateAppBarTitle();
                }

                // A single data-set notification covers all changed items; when nothing changed
                // the adapter is left alone.
                if (adapter != null && recyclerView.getAdapter() != null && changed) {
                    adapter.notifyDataSetChanged();
                }

                // Lists built by RefreshTask always start with one null slot, so a count of 1 is
                // taken as no articles and shows the empty text.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // Called without a new adapter; it only re-applies background and layout, and
                // builds a layout manager if none is set.
                setupLayout(false, null, false, false);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            reloadTask = null;
        }
    }

    /**
     * Rebuilds the list from scratch: reloads modules, feeds and feed metadata, queries the items
     * for the display type, adds placeholders and the leading null slot, and hands the list to the
     * adapter or creates one through setupLayout. Paging restarts at page 0.
     */
    public class RefreshTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            showRefreshDelayed();

            // Resetting paging here means LoadMoreTask will continue after the block this refresh
            // loads.
            pageIndex = 0;
            endReached = false;
            if (scrollListener != null) {
                scrollListener.reset();
            }
            // keep the current page size when more items are already loaded
            if (adapter != null && adapter.getItemCount() > 50) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // load modules
                List<Module> modules = appContext.repository.getModules();
                // Modules are stored by id; a null result from the repository empties the table.
                if (FeedArticleListFragment.this.modulesById == null) {
                    FeedArticleListFragment.this.modulesById = new Hashtable<Long, Module>();
                }
                if (modules != null) {
                    for (Module module : modules) {
                        FeedArticleListFragment.this.modulesById.put(
                                module.getModuleId(), module);
                    }
                } else {
                    FeedArticleListFragment.this.modulesById.clear();
                }

                // The current module is looked up again on every refresh so changes such as its
                // layout are picked up.
                if (moduleId != null) {
                    module = FeedArticleListFragment.this.modulesById
                            .get(moduleId);
                } else {
                    module = null;
                }

                // load feeds
                List<Feed> feeds = appContext.repository.getFeeds();
                // The feed list is also stored on the shared metadata cache for other screens.
                appContext.metadataCache.feeds = feeds;
                if (feedsById == null) {
                    feedsById = new Hashtable<>();
                }

                // load metadata
                if (appContext.metadataCache.metadataFeedsById == null) {
                    // The feed metadata table is rebuilt from scratch so entries for removed feeds
                    // do not survive.
                    appContext.metadataCache.metadataFeedsById = new Hashtable<>();
                } else {
                    appContext.metadataCache.metadataFeedsById.clear();
                }

                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);

                        // Feeds are matched to metadata by Guid; the first match wins.
                        for (MetadataModuleFeed mm : appContext.metadata.MetadataModuleFeeds) {
                            if (mm.Guid.equals(feed.getGuid())) {
                                appContext.metadataCache.metadataFeedsById.put(feed.getFeedId(),
                                        mm);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }

                // Shares this table with the cache, so the preview feed added below is also
                // visible here.
                appContext.metadataCache.feedsById = feedsById;

                // load items
                switch (displayType) {
                    case Module:
                    case Media:
                        // With pageIndex reset to 0 this loads pageSize rows from offset 0.
                        items = appContext.repository.getFeedItemsByModule(
                                moduleId, pageSize * (pageIndex + 1), 0);
                        break;
                    case All:
                        items = appContext.repository.getAllFeedItems(
                                pageSize * (pageIndex + 1), 0);
                        break;

                    case Download:
                        items = appContext.repository.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", loadDownloadIds(), pageSize * (pageIndex + 1), 0);
                        break;

                    case Search:
                        items = appContext.repository.searchFeedItems(
                                searchTerm, pageSize * (pageIndex + 1), 0);
                        break;

                    case FeedQuery:
                        items = appContext.metadataCache.getFeedQueryItems(module,
                                pageSize * (pageIndex + 1), 0);
                        break;

                    case FeedGroup: {
                        FeedGroupData feedGroup = new Gson().fromJson(
                                module.getJsonData(), FeedGroupData.class);
                        if (feedGroup != null) {
                            List<Long> feedsId = feedGroup.feedIds;

                            if (feedsId != null && feedsId.size() > 0) {
                                items = appContext.repository.getFeedItemsByGroup(
                                        feedGroup, pageSize * (pageIndex + 1), 0);
                            }
                        }

                        break;
                    }
                    // Previews parse the link directly, trying RSS first, then Atom if RSS
                    // returned null or Failed, then RDF; the format that succeeds is recorded on
                    // the parsed feed.
                    case Preview: {
                        Feed feed = new Feed();
                        feed.setLink(previewLink);
                        try {
                            ParseResult result;
                            // try rss
                            result = new RssParser(
                                    appContext).parse(feed);
                            if (result != null
                                    && result.getStatus() == ParseResult.Status.Success) {
                                // update feed type
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            //Atom
                            if (result == null
                                    || result.getStatus() == ParseResult.Status.Failed) {
                                result = new AtomParser(
                                        appContext).parse(feed);
                                if (result != null
                                        && result.getStatus() == ParseResult.Status.Success) {
                                    // update feed type
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            //RDF
                            if (result == null
                                    || result.getStatus() == ParseResult.Status.Failed) {
                                result = new RdfParser(
                                        appContext)
                                        .parse(feed);
                                if (result != null
                                        && result.getStatus() == ParseResult.Status.Success) {
                                    // update feed type
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            // Returning from doInBackground here skips the empty-list, placeholder
                            // and header steps below, so items stays null and onPostExecute
                            // receives no list.
                            if (result == null
                                    || result.getStatus() == ParseResult.Status.Failed) {
                                return null;
                            }
                            if (result.getFeed() == null
                                    || result.getFeed().getFeedItems() == null) {
                                return null;
                            }
                            // NoChange also counts as nothing to show.
                            if (result.getStatus() == ParseResult.Status.NoChange) {
                                return null;
                            }
                            items = result.getFeed().getFeedItems();
                            // A blank Module replaces the current one, so setupLayout later fills
                            // in the default layout.
                            module = new Module();

                            Feed previewFeed = new Feed();
                            // The synthetic feed uses id -1 so it cannot clash with stored feeds;
                            // it is registered in feedsById before the items are prepared.
                            previewFeed.setFeedId(-1L);
                            previewFeed.setLink(previewLink);
                            previewFeed.setTitle(previewTitle);
                            if (previewImages != null && previewImages.size() > 0) {
                                previewFeed.setImageLink(previewImages.get(0));
                            }
                            appContext.metadataCache.feedsById.put(
                                    previewFeed.getFeedId(), previewFeed);

                            // Preview items get ids 0, 1, 2 and so on in parse order, so id-based
                            // lookups in the list and in ReloadTask work on them.
                            long i = 0;
                            for (FeedItem item : items) {
                                item.setFeed(previewFeed);
                                item.setFeedItemId(i);

                                appContext.syncManager.prepareFeedItem(previewFeed, item);
                                i++;
                            }

                            appContext.syncManager.prepareFeedItems(
                                    items, false);
                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                        }
                        break;
                    }
                    default:
                        break;
                }

                // An unknown display type or a FeedGroup without ids leaves items null; it becomes
                // an empty list so the empty view shows.
                if (items == null) {
                    items = new ArrayList<>();
                }
                // Counted before placeholders and the header are added, so this is the article
                // count only.
                itemCount = items.size();
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Flags are cleared on every loaded item before display.
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }
                // add placeholders
                if (!appContext.placeholdersDisabled) {
                    applyPlaceholdersTo(items, false, false);
                }
                // The leading null slot is added after placeholders, so placeholder positions
                // shift by one in the adapter.
                items.add(0, null);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                scheduleRefreshReset();

                if (!(getParentFragment() instanceof TabHostFragment)) {
                    updateAppBarTitle();
                }

                // An attached adapter just takes the new list; otherwise setupLayout builds a new
                // adapter around it.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(items);
                } else {
                    setupLayout(true, items, false, false);
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // Clearing the field lets the next reloadItems call start immediately, even before the
            // task's status reads FINISHED.
            refreshTask = null;
        }
    }

    /**
     * Collects the numeric ids of every tracked ExoPlayer download; downloadItem registers these
     * ids as feed item ids, so the Download view can select its items by them.
     */
    public final List<Long> loadDownloadIds() {
        ArrayList<Long> downloadIds = new ArrayList<>();
        Map<Uri, Download> downloads = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads();
        for (Map.Entry<Uri, Download> entry : downloads.entrySet()) {
            Download downloadFile = entry.getValue();
            if (downloadFile != null) {
                if (downloadFile.request != null)
                    downloadIds.add(Long.valueOf(downloadFile.request.id));
            }
        }
        return downloadIds;
    }

    /**
     * Fetches the next page of 50 rows after those already loaded, adds placeholder slots that
     * continue the current spacing, and appends the page to the adapter.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> pageItems;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // pageIndex rises even when endReached is set and no query runs.
                pageIndex++;

                if (adapter != null && !endReached) {
                    switch (displayType) {
                        case Module:
                        case Media:
                            // The offset skips the refresh block and earlier pages: with pageSize
                            // 50, page 1 starts at 50 and page 2 at 100; with pageSize 120 they
                            // start at 120 and 170.
                            pageItems = appContext.repository
                                    .getFeedItemsByModule(moduleId,
                                            50,
                                            pageSize + (pageIndex - 1) * 50L);

                            break;
                        case All:
                            pageItems = appContext.repository.getAllFeedItems(
                                    50,
                                    pageSize + (pageIndex - 1) * 50L);

                            break;
                        case Download:
                            pageItems = appContext.repository.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", loadDownloadIds(), 50, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Search:
                            pageItems = appContext.repository
                                    .searchFeedItems(searchTerm,
                                            50,
                                            pageSize + (pageIndex - 1) * 50L);
                            break;
                        case FeedQuery:
                            pageItems = appContext.metadataCache.getFeedQueryItems(module,
                                    50,
                                    pageSize + (pageIndex - 1) * 50L);

                            break;
                        case FeedGroup: {
                            FeedGroupData feedGroup = new Gson().fromJson(
                                    module.getJsonData(), FeedGroupData.class);
                            if (feedGroup != null) {
                                List<Long> feedsId = feedGroup.feedIds;

                                if (feedsId != null && feedsId.size() > 0) {
                                    pageItems = appContext.repository.getFeedItemsByGroup(
                                            feedGroup,
                                            50,
                                            pageSize + (pageIndex - 1) * 50L);
                                }
                            }

                            break;
                        }
                        default:
                            break;
                    }
                }

                // Placeholders go in before the size check in onPostExecute, so that size includes
                // the null slots.
                if (!appContext.placeholdersDisabled) {
                    applyPlaceholdersTo(pageItems, false, true);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;

                // Fewer than 50 entries, or none at all, ends paging until the next refresh.
                if (pageItems != null && pageItems.size() != 0) {
                    adapter.addItems(pageItems);
                    itemCount = adapter.getItemCount();
                    if (pageItems.size() < 50L) {
                        endReached = true;
                    }
                } else {
                    endReached = true;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Installs the endless-scroll listener on the grid layout manager, which setupLayout always
     * sets. When a listener already existed, paging is also restarted so the next page follows the
     * articles currently shown.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener(
                        (GridLayoutManager) recyclerView.getLayoutManager()) {

                    @Override
                    public void onLoadMore(int current_page) {
                        // A page request is ignored while another LoadMoreTask is still running.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.Status.PENDING || loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };

            } else {
                scrollListener = new EndlessScrollListener(
                        (GridLayoutManager) recyclerView.getLayoutManager()) {

                    @Override
                    public void onLoadMore(int current_page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.Status.PENDING || loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
                // Paging restarts after the articles shown: pageSize counts them, without the
                // header and placeholder slots, once more than 50 are shown.
                int articleCount = adapter == null || adapter.getItems() == null ? 0
                        : adapter.getItemCount() - Collections.frequency(adapter.getItems(), null);
                pageIndex = 0;
                if (articleCount > 50) {
                    pageSize = articleCount;
                } else {
                    pageSize = 50;
                }
            }
        }

        // Removing every other scroll listener first keeps exactly one EndlessScrollListener
        // attached.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Removes decorations one at a time from index 0 until none remain.
     */
    public final void removeItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Applies the module layout: background color, item layouts for a new adapter when
     * recreateAdapter is set, and a GridLayoutManager whose span count follows the layout and
     * screen width. The layout manager, scroll listener and click listeners are rebuilt only when
     * none is set or forceRefresh is true; otherwise only the background and, if asked, the
     * adapter change.
     */
    public final void setupLayout(boolean recreateAdapter, List<FeedItem> items, boolean showAnimation, boolean forceRefresh) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        // Span count uses the same width thresholds as applyPlaceholdersTo, so placeholder rows
        // line up with grid rows.
        int spanCount = 2;

        FragmentActivity contextActivity = getActivity();
        if (contextActivity != null) {
            // With horizontalPadding 0, two spans start at 660 dp and three at 980 dp; without an
            // activity the count is 1.
            if (dpWidth >= horizontalPadding * 2 + 320 * 2 + 20) {
                spanCount = 2;
            } else {
                spanCount = 1;
            }

            if (dpWidth >= horizontalPadding * 2 + 320 * 3 + 20) {
                spanCount = 3;
            }
        } else {
            spanCount = 1;
        }

        // A module without a layout gets the default from settings, and that choice is stored on
        // the module.
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }

            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // Grid layouts split each column into three spans (TILE into two), so a phone of
                // about 393 dp shows three grid cells per row and a 1000 dp tablet shows nine.
                int large = spanCount * 3;
                int layout = R.layout.feeditem_grid_item_classic_simple;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    layout = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    layout = R.layout.feeditem_tile_item_classic_simple;
                    large = spanCount * 2;
                }

                // The last argument is the span total plus one.
                if (recreateAdapter) {
                    adapter = new FeedItemAdapter(
                            appContext, items, module, feedsById, modulesById,
                            layout, -1, Dimensions.dpToPx(appContext, 6), true, false, module.getLayout(), mainActivity.getListItemOptions(),
                            large + 1);
                    adapter.setHasStableIds(false);
                }

                // Building a manager only when none is set keeps the scroll position across simple
                // reloads; rotation and layout changes detach the old manager so this runs again.
                if (recyclerView.getLayoutManager() == null || forceRefresh) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(
                            appContext, large);
                    final int finalLarge = large;
                    gridLayoutManager
                            .setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                                @Override
                                public int getSpanSize(int position) {
                                    // Before an adapter exists every position takes one span.
                                    if (adapter == null) {
                                        return 1;
                                    }
                                    // these view types fill the whole row
                                    switch (adapter.getItemViewType(position)) {
                                        case -2:
                                        case -1:
                                        case 0:
                                            return finalLarge;
                                        default:
                                            return 1;
                                    }
                                }

                            });

                    // Saved scroll state is restored into the new manager once and then dropped,
                    // so later rebuilds start fresh.
                    if (listState != null) {
                        gridLayoutManager
                                .onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView
                            .setLayoutManager(gridLayoutManager);

                    // The scroll listener needs the new layout manager, so it is installed only
                    // after the manager is set.
                    setupScrollListener();
                    removeItemDecorations();
                    getToolbarOffset();

                    setupItemClickListeners();
                    // restore scroll position
                    if (showAnimation) {
                        restoreScrollPosition(large);

                    }
                }
            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                // LIST and LIST_RICH use one span per column, so each row holds spanCount items;
                // LIST_RICH picks the extended item layout.
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                if (recreateAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById,
                            modulesById,
                            module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich, R.layout.feeditem_list_item_classic_rich_3thumb, Dimensions.dpToPx(appContext,
                            4), false, true, module.getLayout(),
                            mainActivity.getListItemOptions(), spanCount + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || forceRefresh) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(
                            appContext, spanCount);
                    final int finalSpanCount = spanCount;
                    gridLayoutManager
                            .setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                                @Override
                                public int getSpanSize(int position) {
                                    if (adapter == null) {
                                        return 1;
                                    }
                                    switch (adapter.getItemViewType(position)) {
                                        case -2:
                                        case -1:
                                        case 0:
                                            return finalSpanCount;
                                        default:
                                            return 1;
                                    }
                                }

                            });

                    if (listState != null) {
                        gridLayoutManager
                                .onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView
                            .setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    getToolbarOffset();

                    setupItemClickListeners();

                    // restore scroll position
                    if (showAnimation) {
                        restoreScrollPosition(0);

                    }
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // Magazine layouts multiply the span count by 2 or 3 for the X2 and X3 variants,
                // e.g. one column becomes 3 spans for CARD_MAGAZINE_X3, matching the row sizes
                // applyPlaceholdersTo uses. FLAT variants use flat card layouts.
                int layout;
                int layout3Thumb;

                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layout3Thumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        spanCount = spanCount * 2;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        layout3Thumb = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        spanCount = spanCount * 3;
                    } else {
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layout3Thumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        layout = R.layout.feeditem_list_item_classic_mg_card_light;
                        layout3Thumb = R.layout.feeditem_list_item_classic_mg_card_light;
                        spanCount = spanCount * 2;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        layout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        layout3Thumb = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        spanCount = spanCount * 3;
                    } else {
                        layout = R.layout.feeditem_list_item_classic_mg_card_light;
                        layout3Thumb = R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                }
                if (recreateAdapter) {
                    adapter = new FeedItemAdapter(
                            appContext, items, module, feedsById, modulesById,
                            layout,
                            layout3Thumb
                            , Dimensions.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getListItemOptions(),
                            spanCount + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || forceRefresh) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(
                            appContext, spanCount);
                    final int finalSpanCount = spanCount;
                    gridLayoutManager
                            .setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                                @Override
                                public int getSpanSize(int position) {
                                    if (adapter == null) {
                                        return 1;
                                    }
                                    switch (adapter.getItemViewType(position)) {
                                        case -2:
                                        case -1:
                                        case 0:
                                            return finalSpanCount;
                                        default:
                                            return 1;
                                    }
                                }

                            });

                    if (this.listState != null) {
                        gridLayoutManager
                                .onRestoreInstanceState(this.listState);
                        this.listState = null;
                    }

                    recyclerView
                            .setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    getToolbarOffset();

                    setupItemClickListeners();
                    // restore scroll position
                    if (showAnimation) {
                        restoreScrollPosition(1);
                    }
                }
            } else if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // CARD_FLAT uses stroked flat card layouts with one span per column.
                if (recreateAdapter) {
                    adapter = new FeedItemAdapter(
                            appContext,
                            items,
                            module,
                            feedsById, modulesById,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
                            Dimensions.dpToPx(appContext, 4),
                            false,
                            false,
                            module.getLayout(), mainActivity.getListItemOptions(),
                            spanCount + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || forceRefresh) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(
                            appContext, spanCount);
                    final int finalSpanCount = spanCount;
                    gridLayoutManager
                            .setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                                @Override
                                public int getSpanSize(int position) {
                                    if (adapter == null) {
                                        return 1;
                                    }
                                    switch (adapter.getItemViewType(position)) {
                                        case -2:
                                        case -1:
                                        case 0:
                                            return finalSpanCount;
                                        default:
                                            return 1;
                                    }
                                }

                            });

                    if (this.listState != null) {
                        gridLayoutManager
                                .onRestoreInstanceState(this.listState);
                        this.listState = null;
                    }

                    recyclerView
                            .setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    getToolbarOffset();

                    setupItemClickListeners();

                    // restore scroll position
                    if (showAnimation) {
                        restoreScrollPosition(1);
                    }
                }
            } else {
                // Any other layout name falls back to the plain list item layouts, passing the
                // module's layout name to the adapter.
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (recreateAdapter) {
                    adapter = new FeedItemAdapter(
                            appContext,
                            items,
                            module,
                            feedsById, modulesById,
                            R.layout.feeditem_list_item_classic_nice,
                            R.layout.feeditem_list_item_classic_nice_3thumb,
                            Dimensions.dpToPx(appContext, 4), false,
                            true, module != null ? module.getLayout()
                            : "LIST", mainActivity.getListItemOptions(),
                            spanCount + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || forceRefresh) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(
                            appContext, spanCount);
                    final int finalSpanCount = spanCount;
                    gridLayoutManager
                            .setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                                @Override
                                public int getSpanSize(int position) {
                                    if (adapter == null) {
                                        return 1;
                                    }
                                    switch (adapter.getItemViewType(position)) {
                                        case -2:
                                        case -1:
                                        case 0:
                                            return finalSpanCount;
                                        default:
                                            return 1;
                                    }
                                }

                            });

                    if (this.listState != null) {
                        gridLayoutManager
                                .onRestoreInstanceState(this.listState);
                        this.listState = null;
                    }

                    recyclerView
                            .setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    getToolbarOffset();
                    setupItemClickListeners();

                    // restore scroll position
                    if (showAnimation) {
                        restoreScrollPosition(1);
                    }
                }
            }
        } else {
            // Without a module the same plain list layout is used with layout name "LIST".
            if (appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }

            if (recreateAdapter) {
                adapter = new FeedItemAdapter(
                        appContext, items, module, feedsById, modulesById,
                        R.layout.feeditem_list_item_classic_nice,
                        R.layout.feeditem_list_item_classic_nice_3thumb,
                        Dimensions.dpToPx(appContext, 4), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getListItemOptions(),
                        spanCount + 1);
                adapter.setHasStableIds(false);
            }

            if (recyclerView.getLayoutManager() == null || forceRefresh) {
                GridLayoutManager gridLayoutManager = new GridLayoutManager(
                        appContext, spanCount);
                final int finalSpanCount = spanCount;
                gridLayoutManager
                        .setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                            @Override
                            public int getSpanSize(int position) {
                                if (adapter == null) {
                                    return 1;
                                }
                                switch (adapter.getItemViewType(position)) {
                                    case -2:
                                    case -1:
                                    case 0:
                                        return finalSpanCount;
                                    default:
                                        return 1;
                                }
                            }

                        });

                if (this.listState != null) {
                    gridLayoutManager
                            .onRestoreInstanceState(this.listState);
                    this.listState = null;
                }

                recyclerView
                        .setLayoutManager(gridLayoutManager);
                setupScrollListener();
                removeItemDecorations();
                getToolbarOffset();

                setupItemClickListeners();

                // restore scroll position
                if (showAnimation) {
                    restoreScrollPosition(1);
                }
            }
        }
    }

    /**
     * Scrolls so the remembered article appears space positions below the top. For example, a
     * match at position 20 in a three-span grid scrolls to 17. The loop checks every item, so the
     * last match wins.
     */
    public final void restoreScrollPosition(int space) {
        try {
            if (firstVisibleItemId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item != null && item.getFeedItemId().equals(firstVisibleItemId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - space);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } finally {
            // Cleared whether or not a match was found, so a stale id is never reused.
            firstVisibleItemId = null;
        }
    }

    /**
     * Opens the module of the item's feed; used by the "go to channel" menu entry.
     */
    public final void loadModuleAt(int position) {
        new LoadModuleTask(position).execute();
    }

    /**
     * Resolves the module that owns the item's feed and asks the main activity to open it.
     */
    public class LoadModuleTask extends BackgroundTask<Void, Void, Void> {
        public final int position;

        /**
         * This field shadows the fragment's module; only the task's own copy is set and read here.
         */
        public Module module;

        public LoadModuleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshDelayed();
            } catch (Exception exp) {
                ErrorLogger.logException(exp);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                FeedItem item = adapter.getItem(position);
                if (item != null && item.getFeed() != null) {
                    // The feed is resolved through feedsById to get its module id, which the list
                    // item's own feed reference may not supply.
                    Feed feed = feedsById.get(item.getFeed().getFeedId());
                    if (feed != null) {
                        module = appContext.repository.getModule(feed
                                .getModuleId());
                    }
                }
            } catch (Exception exp) {
                ErrorLogger.logException(exp);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;

                if (this.module != null) {
                    mainActivity.openModule(this.module.getType(),
                            this.module.getModuleId(), this.module.getGuid(),
                            true, true);
                }

            } catch (Exception exp) {
                ErrorLogger.logException(exp);
            }
        }

    }

    /**
     * Returning false lets the SearchView handle typing; nothing is filtered live.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    /**
     * A submitted query is saved to the recent-suggestion provider, whose authority is the package
     * name plus ".suggestion.provider", and a new list fragment in Search mode replaces the main
     * content. The current module id, when set, is passed along. Returning true tells the
     * SearchView the query was handled, so it does not run its default search action.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // save to search suggestion
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
                getActivity(), getActivity().getPackageName()
                + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment newFragment = new FeedArticleListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        if (moduleId != null) {
            args.putLong("ModuleId", moduleId);
        }
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);

        newFragment.setArguments(args);
        // The new fragment instance is kept across configuration changes, so its adapter survives
        // rotation and onActivityCreated takes the setupLayout branch instead of reloading.
        newFragment.setRetainInstance(true);

        // set transaction animation
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // show the search results in the content frame and add the
        // transaction to the back stack
        transaction.replace(R.id.main_content_frame, newFragment,
                "ContentFrameFragment");
        // Adding the transaction to the back stack lets Back return from the results to this list.
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commitAllowingStateLoss();

        // collapse search view
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
        }

        return true;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * Reads the suggestion text from the SearchView's cursor row at that position.
     */
    public final String getSuggestionText(int position) {
        // Get the cursor, positioned to the corresponding row in the result set
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        String suggestion = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
        return suggestion;
    }

    /**
     * setQuery with submit true sends the suggestion through onQueryTextSubmit, so a tapped
     * suggestion opens results like a typed query.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        // replace query with suggestion
        String suggestion = getSuggestionText(position);
        searchView.setQuery(suggestion, true);
        return true;
    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Scrolling up hides the bottom bar and the media player; scrolling down shows them, each only
     * when the bar is in the other state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

        if (scrollState == ScrollState.UP) {
            // hide tab
            if (mainActivity.isBottomBarShown()) {
                mainActivity.hideBottomBar(null);
                appContext.mediaManager.hidePlayer();
            }

        } else if (scrollState == ScrollState.DOWN) {
            // show tab
            if (!mainActivity.isBottomBarShown()) {
                mainActivity.showBottomBar(null);
                appContext.mediaManager.showPlayer();
            }
        }
    }

    /**
     * Tap opens the article at the position; long press shows the item menu and consumes the
     * event.
     */
    public final void setupItemClickListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView, position, v) -> {
            onItemClick(recyclerView, position, v);
        });
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((recyclerView, position, v) -> {
            return onItemLongClick(recyclerView, position, v);
        });
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    private void onItemClick(RecyclerView parent, int position, View view) {
        openArticle(position);
    }

    private boolean onItemLongClick(RecyclerView parent, int position, View view) {
        showItemMenu(position);
        return true;
    }

    /**
     * Restores the list state saved in onSaveInstanceState; setupLayout applies it when it next
     * builds a layout manager.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * Binds the views, reads the arguments into displayType and its related fields, and either
     * loads the list for the first time or, when a retained instance already has an adapter,
     * re-attaches it to the new views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View rootView = getView();
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);
            emptyView = rootView.findViewById(R.id.empty);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = rootView.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // The recycled view pool is shared through the application context, so item views can
            // be reused across list fragments.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefresh = rootView.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(FeedArticleListFragment.this);
            swipeRefresh.setColorSchemeResources(
                    android.R.color.holo_red_light,
                    android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light);
            // Lists the children the refresh layout checks for scrolling, so pull-to-refresh works
            // on the list and on the empty view.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container
                    , R.id.empty);

            // get arguments
            Bundle args = getArguments();
            if (args != null && args.containsKey("DisplayType")) {
                String displayTypeString = args.getString("DisplayType");
                // Read before the type switch, so every display type, including Search, gets a
                // module id (0 when not supplied).
                moduleId = args.getLong("ModuleId");
                if (displayTypeString.equals("Module")) {

                    displayType = Constants.DisplayType.Module;
                } else if (displayTypeString.equals("Search")) {
                    displayType = Constants.DisplayType.Search;
                    searchTerm = args.getString("SearchTerm");
                } else if (displayTypeString.equals("FeedQuery")) {
                    displayType = Constants.DisplayType.FeedQuery;
                } else if (displayTypeString.equals("Feed")) {
                    // "Feed" is shown the same way as "Module".
                    displayType = Constants.DisplayType.Module;
                } else if (displayTypeString.equals("FeedGroup")) {
                    displayType = Constants.DisplayType.FeedGroup;
                } else if (displayTypeString.equals("Preview")) {
                    displayType = Constants.DisplayType.Preview;
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");
                } else if (displayTypeString.equals("Download")) {
                    displayType = Constants.DisplayType.Download;
                } else if (displayTypeString.equals("Media")) {
                    displayType = Constants.DisplayType.Media;
                }
            } else {
                // Without arguments the fragment lists all articles.
                displayType = Constants.DisplayType.All;
            }
            if (args != null && args.containsKey("HideTabStrip")) {
                hideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }
            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // Under a TabHostFragment the parent manages the app bar, so the default one is shown
            // only for stand-alone lists.
            if (!(getParentFragment() instanceof TabHostFragment)) {
                mainActivity.showDefaultAppBar();

            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            appContext.analytics.logScreen("FeedArticleList");

            // Recorded so onResume and onConfigurationChanged can detect a later rotation.
            orientation = getActivity().getResources().getConfiguration().orientation;

            // A retained instance keeps its adapter, so the new views only need the layout and the
            // adapter re-attached.
            if (adapter == null) {
                reloadItems();
            } else {
                setupLayout(false, null, false, false);
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            paused = false;
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Fails fast with a clear message if the host does not implement ArticleOpenListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ArticleOpenListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement ArticleOpenListener");
        }
    }

    /**
     * Remembers the first fully visible article, and on rotation drops the layout manager and
     * re-lays placeholders for the new width, so setupLayout rebuilds spans for the new
     * orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ConfigurationHelper.apply(getActivity());

            if (recyclerView.getLayoutManager() != null && adapter != null) {
                // findFirstCompletelyVisibleItemPosition may point at a null slot, in which case
                // no id is remembered.
                FeedItem item = adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                if (item != null) {
                    firstVisibleItemId = item.getFeedItemId();
                }
            }

            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {

                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                // Detaching the manager forces setupLayout to build a new one with the new span
                // count; the saved state is restored into it.
                recyclerView.setLayoutManager(null);
                if (adapter != null && adapter.getItems() != null) {
                    if (!appContext.placeholdersDisabled) {
                        // All nulls, including the header, are stripped and placeholders re-spaced
                        // for the new column count before the header is re-added.
                        applyPlaceholdersTo(adapter.getItems(), true, false);
                        adapter.getItems().add(0, null);
                    }
                }
            }

            setupLayout(false, null, false, false);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Handles the classic context menu on the adapter position from the menu info; ids other than
     * the four toggles fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = getItemPosition(info.position);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                // mark starred
                markStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                // mark read
                markRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                // mark played
                startTogglePlayedAt(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            }
        } catch (Exception exp) {
            ErrorLogger.logException(exp);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Caches the application context and main activity; both casts assume the fragment is hosted
     * by MainActivity in this application.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext) getActivity()
                .getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        pageIndex = 0;
        endReached = false;
        firstVisibleItemId = null;

        setHasOptionsMenu(true);

        // update list setting
        appContext.settings.reload();

        // Converts the thumbnail width from dp to pixels using the display metrics.
        thumbnailWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130, appContext.getResources().getDisplayMetrics());
        horizontalPadding = Dimensions.dpToPx(appContext, 0);
        itemSpacing = Dimensions.dpToPx(appContext, 2);
    }

    /**
     * Titles the menu with the article title, and shows delete unless the feed's metadata forbids
     * it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            FeedItem item = getFeedItem(getItemPosition(info.position));
            if (item == null) {
                return;
            }
            if (item.getTitle() != null) {
                menu.setHeaderTitle(item.getTitle());
            }
            MetadataModuleFeed metadataFeed = appContext.metadataCache.metadataFeedsById
                    .get(item.getFeed().getFeedId());
            // context menu
            getActivity().getMenuInflater().inflate(
                    R.menu.feeditem_context_menu, menu);

            MenuItem deleteMenuItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (metadataFeed != null) {
                deleteMenuItem.setVisible(metadataFeed.IsAllowDelete);
            } else {
                deleteMenuItem.setVisible(true);
            }
        } catch (Exception exp) {
            ErrorLogger.logException(exp);
        }
    }

    /**
     * Places search according to the layout setting (1 shows the menu item) and tints its icon for
     * contrast with the action bar color.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            // Associate searchable configuration with the SearchView
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.layoutSettings.getSearchPosition() == 1) {
                // show search
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            // -1 is white, used on dark action bars
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == -1) {
                searchMenuItem.setIcon(R.drawable.magnify);
                ViewUtils.tintMenuItem(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                ViewUtils.tintMenuItem(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent; the container attaches the returned view.
        View rootView = inflater.inflate(R.layout.feeditem, null);
        return rootView;
    }

    /**
     * Detaching the adapter releases its hold on the RecyclerView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onLowMemory() {
        appContext.clearCache();
        super.onLowMemory();
    }

    /**
     * Every case falls through to the superclass result, so items are never reported as consumed
     * here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sortby:
                // sort by
                showSortDialog();
                break;

            case R.id.menu_layout:
                // layout
                showLayoutDialog();
                break;

            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;

            // Hide and show read both store the setting and rebuild the list so the filter
            // applies.
            case R.id.menu_hide_read:
                appContext.settings.setHideRead(
                        true);
                reloadItems();
                break;
            case R.id.menu_show_read:
                appContext.settings.setHideRead(
                        false);
                reloadItems();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;

            case R.id.menu_delete_all:
                confirmDeleteItems(false);
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;

            case R.id.menu_deleteallread:
                confirmDeleteItems(true);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes what onResume set up: the adapter goes inactive, the download receiver and bottom
     * sheet callback are removed, the search view collapses, and the list state is saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.setActive(false);
        }
        unregisterDownloadReceiver();

        // collapse search view
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
        }

        // Save list state @ onPause
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        paused = true;
        // Removes queued runnables posted through refreshHandler.
        refreshHandler.removeCallbacksAndMessages(null);
        BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(getActivity()
                .findViewById(R.id.bottom_sheet_frame));
        sheetBehavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    /**
     * Previews hide all list actions. Otherwise only one of show read and hide read is visible,
     * matching the current setting, and metadata flags can hide the read toggles, delete actions
     * and layout switcher. Unsubscribe is always hidden.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showread = menu.findItem(R.id.menu_show_read);
        MenuItem hideread = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem search = menu.findItem(R.id.menu_search);
        MenuItem markallread = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteall = menu.findItem(R.id.menu_delete_all);
        MenuItem deletealldread = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortBy = menu.findItem(R.id.menu_sortby);
        MenuItem layout = menu.findItem(R.id.menu_layout);

        if (displayType == Constants.DisplayType.Preview) {
            // hide
            showread.setVisible(false);
            hideread.setVisible(false);
            search.setVisible(false);
            markallread.setVisible(false);
            deleteall.setVisible(false);
            deletealldread.setVisible(false);
            sortBy.setVisible(false);
            unsubscribe.setVisible(false);
        } else {
            showread.setEnabled(true);
            hideread.setEnabled(true);
            if (appContext.settings.isHideRead()) {
                showread.setVisible(true);
                hideread.setVisible(false);
            } else {
                showread.setVisible(false);
                hideread.setVisible(true);
            }

            // metadata
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showread.setVisible(false);
                hideread.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteall.setVisible(false);
                deletealldread.setVisible(false);
            }

            unsubscribe.setVisible(false);
            // the layout switcher needs a module
            layout.setVisible(moduleId != null);

            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layout.setVisible(false);
            }

        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Registers this fragment with the activity, restores the app bar and search box, registers
     * the download receiver and bottom sheet callback, starts the one-second item refresh, and
     * re-lays the list if the orientation changed while paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        mainActivity.setActiveFragment(this);
        if (adapter != null) {
            adapter.setActive(true);
        }

        if (appContext.settings.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }
        setMenuVisibility(true);
        appBarLayout.setExpanded(true);
        if (mainActivity.isOverlayVisible()) {
            mainActivity.hideOverlay(null, false);

        }

        // The app bar search box opens the search action view; it is shown only for search
        // position 2, and never inside a ParentContainerFragment or for previews.
        appBarSearchView = getActivity().findViewById(R.id.app_bar_search);
        if (!(getParentFragment() instanceof ParentContainerFragment) && displayType != Constants.DisplayType.Preview) {
            if (appBarSearchView != null) {
                appBarSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });

                if (appContext.layoutSettings.getSearchPosition() == 2) {
                    appBarSearchView.setVisibility(View.VISIBLE);
                } else {
                    appBarSearchView.setVisibility(View.GONE);
                }
            }
        } else {
            appBarSearchView.setVisibility(View.GONE);
        }
        // Registered again on every resume to pair with the unregister in onPause.
        registerDownloadReceiver();
        // analytics
        appContext.analytics.logScreen(Constants.Screen.FeedArticleView);
        // A rotation while paused does not reach onConfigurationChanged here, so the state is
        // saved and the layout reapplied now.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            setupLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateAppBarTitle();

        // Coming back from pause only refreshes the shown items through ReloadTask instead of
        // rebuilding the list.
        if (paused) {

            loadLatestItems();
            paused = false;
        }
        BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(getActivity()
                .findViewById(R.id.bottom_sheet_frame));
        sheetBehavior.addBottomSheetCallback(bottomSheetCallback);
        // The first visible-item update runs one second after resume; updateVisibleItems then
        // reschedules itself.
        refreshHandler.postDelayed(refreshRunnable, 1000);

        // Adjust swipe refresh progress bar position
        final int defaultStart =
                getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        final int defaultEnd =
                getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The spinner's start and end positions are both shifted down by the toolbar height so it
        // appears below the app bar.
        int toolbarOffset = getToolbarOffset();

        swipeRefresh.setProgressViewOffset(false, defaultStart + toolbarOffset, defaultEnd + toolbarOffset);

        if (!appContext.placeholdersDisabled) {
            mainActivity.onContentAction();
        }

    }

    /**
     * Stores the chosen layout, re-spaces placeholders for it, and rebuilds both adapter and
     * layout manager around the current items.
     */
    @Override
    public void onLayoutSelected(String layout) {
        module.setLayout(layout);

        List<FeedItem> oldItems = adapter.getItems();
        // Placeholders are recomputed after the layout is set, so row sizes follow the new layout.
        if (!appContext.placeholdersDisabled) {
            applyPlaceholdersTo(oldItems, true, false);
            oldItems.add(0, null);
        }
        recyclerView.setAdapter(null);
        // Clearing both adapter and manager, then passing forceRefresh, makes setupLayout build
        // new ones.
        recyclerView.setLayoutManager(null);
        setupLayout(true, oldItems, false, true);
        if (adapter.getItemCount() == 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the pause flags and the layout manager's scroll state under the keys read back in
     * onActivityCreated and onViewStateRestored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    /**
     * Broadcast callback from the receiver registered in onResume; lists that are not visible
     * ignore it.
     */
    @Override
    public void onBroadcast(Intent data) {
        try {
            if (!isVisible()) return;

            reloadItems();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * The picker receives the module and this fragment as its listener, so a choice arrives in
     * onLayoutSelected.
     */
    public final void showLayoutDialog() {

        LayoutPickerDialog newFragment = LayoutPickerDialog.newInstance();
        newFragment.moduleId = moduleId;
        newFragment.module = module;
        newFragment.listener = this;
        newFragment.show(getActivity().getSupportFragmentManager(), "LayoutPickerDialog");
        newFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    /**
     * Reloads the list whenever the shared bottom sheet is hidden or collapsed.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                switch (newState) {
                    case BottomSheetBehavior.STATE_HIDDEN:
                        reloadItems();
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        reloadItems();
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }

    };

    /**
     * Forwards host actions to the main activity.
     */
    @Override
    public void onHostAction() {
        mainActivity.onFragmentAction();
    }

    /**
     * Redraws only the visible rows whose download progress, download state or playback state no
     * longer matches the app, then schedules itself again one second later. Each changed row is
     * notified with the item as payload.
     */
    public final void updateVisibleItems() {
        try {
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();

            for (int i = first; i <= last; i++) {
                FeedItem item = adapter.getItem(i);
                // Null slots and items with missing or negative ids are skipped.
                if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0) {
                    continue;
                }

                // check if download status changed
                if (item.getEnclosureLink() != null) {
                    if (downloadTracker != null) {

                        Download download = downloadTracker.getDownload(item.getMediaUrl());
                        if (download != null) {

                            // notify changed
                            if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                                // State and percent are copied onto the item before notifying, so
                                // the next pass sees no change until the download moves again.
                                item.DownloadState = download.state;
                                item.PercentDownloaded = download.getPercentDownloaded();
                                adapter.notifyItemChanged(i, item);
                                ErrorLogger.logMessage("mAdapter: " + i);
                            }
                        } else {

                            // With no tracked download the state becomes -1; items already at -1
                            // or -2 are left alone, so each is redrawn only once.
                            if (item.DownloadState != -2 && item.DownloadState != -1) {
                                // notify changed
                                item.DownloadState = -1;
                                adapter.notifyItemChanged(i, item);
                                ErrorLogger.logMessage("mAdapter: " + i);
                            }
                        }
                    }
                }

                // check if play status changed
                if ((!item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)) ||
                        (item.isPlaying && !item.getFeedItemId().equals(appContext.playingFeedItemId))) {
                    // Redraw when the item's playing flag disagrees with whether it is the app's
                    // current playing item.
                    adapter.notifyItemChanged(i, item);
                    ErrorLogger.logMessage("mAdapter: " + i);
                }
                // The playing item is also redrawn when its play state differs from the app's.
                if ((item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId) && item.playState != appContext.playState)) {
                    adapter.notifyItemChanged(i, item);
                    ErrorLogger.logMessage("mAdapter: " + i);
                }
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        // Rescheduling goes through the fragment's view, so the loop stops once no view exists.
        if (getView() != null) {
            getView().postDelayed(refreshRunnable, 1000);
        }
    }

    /**
     * Shared runnable so onResume can start the visible-item loop through refreshHandler and the
     * loop can repost itself.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleItems();
        }
    };

    @Override
    public boolean onClose() {
        return false;
    }

    public boolean k() {
        return false;
    }
}
