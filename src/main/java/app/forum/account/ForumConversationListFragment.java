/*
 * Shows a paged list of forum conversations for one module, fetching pages in the background and
 * appending each one as the user scrolls to the bottom. onCreate captures the application context,
 * and onActivityCreated reads the module id, wires the list with a spacer header and a loading
 * footer, and starts the first ConversationLoadTask. That task asks for page + 1 and, on success,
 * advances page, creates or extends the shared adapter and removes the footer once a short page
 * arrives. The fields page, hasMore, loadTask and adapter are shared by the task, the scroll
 * listener and the two refresh paths, which reset page to -1 and re-add the footer before loading
 * again. Tapping a row stores the conversation in shared forum state and reports it to the host
 * activity.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.classic.cartoons.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.core.api.ForumApi.ApiResult;
import app.feed.common.BackgroundTask;
import app.feed.common.ViewUtils;
import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumModule;
import app.feed.util.ColorUtils;
import app.core.util.DateUtils;
import app.feed.common.Dimensions;
import app.feed.util.ErrorLogger;

public class ForumConversationListFragment extends Fragment {
    
    /**
     * Set in onAttach from the host activity; openConversation reports every tapped conversation
     * through it.
     */
    public OnConversationSelectedListener listener;
    
    /**
     * Created on the first successful page and then extended with addAll; onActivityCreated
     * re-attaches it when the view is rebuilt and the fragment object still holds it.
     */
    public ConversationAdapter adapter;
    public ConversationLoadTask loadTask;
    
    public long moduleId;
    public ForumModule session;
    /**
     * Index of the last page loaded, with -1 meaning none, so the first request asks for page 0.
     * After two successful loads it is 1 and the next request asks for page 2.
     */
    public int page = -1;
    /**
     * A page returning fewer items than this marks the end of the list.
     */
    public int pageSize = 20;
    /**
     * Cleared when a short page arrives; it gates scroll loading and tracks whether the loading
     * footer is currently attached.
     */
    public boolean hasMore = true;
    public TextView emptyView;
    public ListView listView;
    public View footerView;
    /**
     * Set back to false after a successful page; the scroll listener needs it false and the
     * previous task finished before it starts another load.
     */
    public boolean loading = false;
    
    public ApplicationContext appContext;
    
    // Container Activity must implement this interface
    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }
    
    /**
     * Resolves the actionBarSize theme attribute through the activity into pixels, giving -1 if
     * the attribute has no value. The TypedArray is recycled once the value is read.
     */
    public int getActionBarHeight() {
        TypedValue typedValue = new TypedValue();
        int[] attrs = new int[]{androidx.appcompat.R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, attrs);
        int height = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return height;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Keeps this fragment's options menu items shown each time it resumes.
        setMenuVisibility(true);
    }
    
    
    /**
     * Fetches one page off the main thread; onPreExecute hides the empty view and shows the
     * spinner before the request starts.
     */
    public class ConversationLoadTask extends BackgroundTask<Void, Void, ApiResult<ConversationPage>> {

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public ApiResult<ConversationPage> doInBackground(Void... params) {
            try {
                // Asks for page + 1 without changing page, so page advances only in onPostExecute
                // on success and a failed load retries the same page.
                return appContext.forumRepository.getConversations(moduleId, page + 1, pageSize);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // A thrown exception becomes a null result, which onPostExecute handles as a failure
            // with the generic error message.
            return null;
        }

        @Override
        public void onProgressUpdate(Void... progress) {

        }

        @Override
        public void onPostExecute(ApiResult<ConversationPage> convPage) {
            
            // The fragment may have been detached while loading; getString and the view fields
            // would not be usable then.
            if (!isAdded()) return;
            
            if (convPage != null && convPage.success && convPage.data != null && convPage.data.conversations != null 
                    && convPage.data.conversations.size() >= 0) {
                page = page + 1;
                // The first page's list becomes the adapter's backing list, and the adapter keeps
                // that same list object in its conversations field, so items appended later by
                // addAll are the ones getView reads. The theme picks the row layout.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, convPage.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, convPage.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(convPage.data.conversations);
                    // After a refresh or a rebuilt view the adapter can exist without being set on
                    // the list.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }
                
                // With pageSize 20, a page of 7 items sets hasMore false, the footer is removed
                // and the scroll listener stops requesting pages.
                if (convPage.data.conversations.size() < pageSize) {
                    hasMore = false;
                }
                
                // update hasMore status
                if (hasMore == false) {
                    // remove footer
                    listView.removeFooterView(footerView);
                }
                
                // The list is shown only when the adapter holds at least one conversation;
                // otherwise the empty view replaces it.
                if (adapter != null && adapter.getCount() != 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                
                // if first page loaded
                if (page == 0) {
                    // After the first page, the list moves to the first conversation just below
                    // the spacer header.
                    listView.setSelectionAfterHeaderView();
                }
                
                loading = false;
                hideProgress();
            } else {
                // Failure path: the server's message is shown when it is non-empty, otherwise the
                // standard error string, as a long toast; page and hasMore are left unchanged.
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                String error = "";
                // get error result
                if (convPage != null && convPage.message != null && convPage.message.length() > 0) {
                    error = convPage.message;
                } else {
                    error = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
            // Runs after both paths, so the spinner fades out whether the load succeeded or
            // failed.
            hideProgress();
        }
        
    }

    /**
     * Holds a row's child views in the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    public class ConversationViewHolder {
        public  SimpleDraweeView avatarView;
        public  TextView titleView;
        public  TextView contentView;
        public  TextView authorView;
        public  TextView timeView;
    }
    
    /**
     * Renders rows with layoutResId; the resource passed to the superclass is not used by getView.
     */
    public class ConversationAdapter extends ArrayAdapter<Conversation> {
        public List<Conversation> conversations;
        public LayoutInflater inflater;
        public ApplicationContext appContext;
        public int layoutResId;

        public ConversationAdapter(Context context, int resource, List<Conversation> objects, int layoutResId) {
            super(context, resource, objects);

            // The context's application context must be an ApplicationContext, because the theme
            // manager is read from it; the fragment passes appContext.
            this.appContext = (ApplicationContext)context.getApplicationContext();
            this.conversations = objects;
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            ConversationViewHolder holder = null;
            View rowView = convertView;
            
            try {
                if (convertView == null) {
                    // A new row is inflated only when the list offers no recycled view; recycled
                    // rows reuse the holder stored in the tag.
                    rowView = this.inflater.inflate(layoutResId, null, false);
                    holder = new ConversationViewHolder();
                    holder.authorView = rowView.findViewById(R.id.conversationauthor);
                    holder.timeView = rowView.findViewById(R.id.conversationtime);
                    holder.titleView = rowView.findViewById(R.id.conversationtitle);
                    holder.contentView = rowView.findViewById(R.id.shortcontent);
                    holder.avatarView = rowView.findViewById(R.id.usericon);
                    rowView.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) rowView.getTag();
                }

                Conversation conversation = conversations.get(position);
                
                // get user avatar
                String avatarUrl = null;
                String author = null;
                // participants maps an author id to a map whose "icon_url" entry is a string and
                // whose "username" entry is raw bytes.
                if (conversation.participants != null) {
                    if (conversation.participants.containsKey(conversation.authorId)) {
                        HashMap<String, Object> participant = (HashMap<String, Object>)conversation.participants.get(conversation.authorId);
                        if (participant.containsKey("icon_url")) {
                            avatarUrl = (String)participant.get("icon_url");
                        }
                        if (participant.containsKey("username")) {
                            // The username bytes are decoded with the platform default charset.
                            author = new String((byte[])participant.get("username"));
                        }
                    }
                    if (avatarUrl != null && avatarUrl.length() > 0) {
                        Uri imageUri = Uri.parse(avatarUrl);
                        // Passing the recycled view's old controller lets Fresco reuse it instead
                        // of building a fresh one for each bind.
                        DraweeController controller = Fresco.newDraweeControllerBuilder().
                                setUri(imageUri).
                                setAutoPlayAnimations(true).
                                setOldController(holder.avatarView.getController()).
                                build();
                        holder.avatarView.setController(controller);
                    } else {
                        // With no avatar url, the default avatar that matches the theme is shown.
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                        }
                    }
                }

                // fall back to the author id
                if (author == null) {
                    author = conversation.authorId;
                }

                holder.authorView.setText(author);

                // set conversation time
                if (conversation.time != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // Conversations from today show only the time, older ones show date and time,
                    // both in the device time zone.
                    if (DateUtils.isSameDay(conversation.time, new Date())) {
                        holder.timeView.setText(DateUtils.formatTime(appContext, conversation.time, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateUtils.formatDateTime(appContext, conversation.time, TimeZone.getDefault()));
                    }
                } else {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // An empty text clears the time a recycled row may still show from an earlier
                    // conversation.
                    holder.timeView.setText("");
                }

                // change color based on theme
                if (appContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // A null or empty title hides the title view, and the row shows no title line.
                if (conversation.title != null && conversation.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // Any binding error is logged and the row is returned as far as it was bound.
                ErrorLogger.logException(ex);
            }
            return rowView;
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        View viewRoot = this.getView();
        try {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            
            // The module id comes from the "ARG_MODULE_ID" argument and is used to look up the
            // forum module used for the sign-in check.
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            session = appContext.forumRepository.getModule(moduleId);
            
            emptyView = viewRoot.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }
            
            listView = viewRoot.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            // add a spacer header so the first item is not covered by the action bar
            View empty = new View(getActivity());
            // Height is the action bar height plus 2 dp: with a 168 px bar and 2 dp equal to 6 px,
            // the spacer is 174 px tall.
            empty.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + Dimensions.dpToPx(appContext, 2.0f)));
            empty.setMinimumHeight(getActionBarHeight());
            // Being clickable, the spacer handles taps itself instead of having them reported as
            // an item click at position 0.
            empty.setClickable(true);
            listView.addHeaderView(empty);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position counts the header, and openConversation subtracts one from it;
                    // the footer was added as not selectable.
                    openConversation(position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // No need
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // totalItemCount includes the header and the footer: with first 10, visible 8
                    // and total 18, the last row is on screen and a load may start.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && 
                            firstVisibleItem + visibleItemCount == totalItemCount) {
                        // load more data when the user reaches the bottom of the list
                        // and no load task is running
                        if (loading == false && loadTask != null
                                && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadTask = new ConversationLoadTask();
                            loadTask.execute();
                        }
                    }
                }
            });

            // add footer view to display loading progress
            if (hasMore) {
                footerView =  LayoutInflater.from(getActivity())
                        .inflate(R.layout.footer_loading, listView, false);
                // Added only while more pages may exist; the success path removes it, and both
                // refresh paths add it back.
                listView.addFooterView(footerView, null, false); // Add footer before adding adapter; not tappable
            }
            
            // display data if it's already loaded
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    // update conversation list
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        // A finished task with no adapter means the first load failed, so the
                        // empty view is shown.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // start load task
                loadTask = new ConversationLoadTask();
                // The first visit starts loading page 0, since page is still -1.
                loadTask.execute();
            }	
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }
    
    
    /**
     * Shows the spinner with id progress in this fragment's view; any failure to find it is
     * logged.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }
    
    /**
     * Fades the spinner out and then hides it through HideProgressListener; nothing is done once
     * the view is gone.
     */
    public final void hideProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }
    
    /**
     * An animation does not change a view's visibility, so the listener sets GONE when the fade
     * ends to keep the spinner from reappearing.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;
        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // do nothing
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
    
    /**
     * Tapping the first conversation gives position 1 because the header is at 0, so item 0 is
     * read.
     */
    public final void openConversation(int position) {
        // get selected item, skipping the header view
        Conversation conversation = adapter.getItem(position - 1);
        
        // keep selected conversation in app context
        appContext.forumState.currentConversation = conversation;
        
        // The conversation is stored in shared state before the callback, so the screen the
        // activity opens next can read it.
        listener.onConversationSelected(moduleId, conversation.id);
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.forum_conversation_box, null);
        return view;
    }
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
        
        try {
            MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
            MenuItem newConversationMenu = menu.findItem(R.id.menu_new_conversation);
            // White icons on a dark action bar background, grey ones otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == -1) 
            {
                refreshMenu.setIcon(R.drawable.refresh);
                ViewUtils.tintMenuItem(appContext, refreshMenu, R.color.white);
                
                newConversationMenu.setIcon(R.drawable.pencil_outline);
                ViewUtils.tintMenuItem(appContext, newConversationMenu, R.color.white);
            } else {
                refreshMenu.setIcon(R.drawable.refresh);
                ViewUtils.tintMenuItem(appContext, refreshMenu, R.color.grey600);
                
                newConversationMenu.setIcon(R.drawable.pencil_outline);
                ViewUtils.tintMenuItem(appContext, newConversationMenu, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh stays enabled; onOptionsItemSelected ignores it while a load is still running.
        menu.findItem(R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_refresh:
                // Ignored while a task runs. Otherwise the list is emptied and paging restarts
                // from page 0.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    // clear conversation list
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // With page at -1, the new task requests page 0.
                    page = -1;
                    // paging starts again, with the loading footer that the last page removed
                    if (!hasMore) {
                        hasMore = true;
                        listView.addFooterView(footerView, null, false);
                    }
                    loadTask = new ConversationLoadTask();
                    loadTask.execute();
                }
                break;
                
            case R.id.menu_new_conversation:  
                
                // A signed-out user is sent to sign-in with the module id, and no conversation is
                // started.
                if (!session.isSignedIn()) {
                    // not signed in, go to sign in page
                    Intent signInIntent = new Intent(appContext, ForumSignInActivity.class);
                    signInIntent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(signInIntent);
                } else {
                    // signed in, new conversation
                    Intent i = new Intent(appContext, ForumNewConversationActivity.class);
                    i.putExtra("ARG_MODULE_ID", moduleId);
                    // Request code 8 is the one onActivityResult handles to reload the list.
                    getActivity().startActivityForResult(i, 8);
                }
                break;
        }

        // All items return the superclass result, whether or not this fragment handled them.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // getting back from new conversation activity, refresh the list
            case 8:
                // Result code 1 from the new-conversation screen triggers the same reset as
                // refresh: clear, page -1, footer back, reload.
                if (resultCode == 1) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    page = -1;
                    if (!hasMore) {
                        hasMore = true;
                        listView.addFooterView(footerView, null, false);
                    }
                    loadTask = new ConversationLoadTask();
                    loadTask.execute();
                }
                break;
        }
    }
    
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
