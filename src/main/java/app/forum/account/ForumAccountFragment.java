/*
 * Shows a forum's account screen as two cards: an account card whose rows depend on whether the
 * user is signed in, and a forum card with people and statistics links. After the host activity is
 * created, the module id from the arguments selects the shared ForumModule session, both cards are
 * hidden, and AccountLoadTask fetches any missing forum info and account data in the background.
 * When it finishes, it builds fresh cards on the main thread and fades the progress bar out. The
 * same task is rerun by the refresh menu item, by a result with request code 111, and after a
 * sign-out outside MainActivity. Row clicks dispatch on an action string to forum activities, and
 * the search view sends submitted queries to the forum search screen.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.classic.cartoons.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.core.data.forum.ForumModule;
import app.feed.util.ColorUtils;
import app.feed.util.ErrorLogger;
import app.feed.common.BackgroundTask;
import app.feed.common.ViewUtils;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both SearchView listeners itself so setupSearchView can register this fragment
 * directly. The public fields below are shared with the inner task and card classes.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Set in onCreate and read by nearly every other method and inner class for the theme,
     * repository and account manager, so nothing may use it before onCreate runs.
     */
    public ApplicationContext appContext;
    /**
     * Looked up once in onActivityCreated from moduleId. Reads go through getSession, so the
     * tasks, cards and sign-out handler all act on this one object.
     */
    public ForumModule session;
    /**
     * Passed as ARG_MODULE_ID to every launched forum activity and to the repository's load and
     * fetch calls.
     */
    public long moduleId;
    /**
     * Both card views are found in onActivityCreated and stay hidden until the first
     * AccountLoadTask reaches onPostExecute.
     */
    public CardViewNative accountCard;
    public CardViewNative forumCard;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit checks it before
     * collapsing.
     */
    public MenuItem searchItem = null;
    public SearchView searchView;
    /**
     * Holds the most recently started load; the refresh item starts another only when this is null
     * or finished.
     */
    public AccountLoadTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked.
        setHasOptionsMenu(true);

        // The cast requires the app's Application object to be an ApplicationContext; any other
        // class throws ClassCastException here.
        appContext = (ApplicationContext)getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is picked by theme; both layouts must hold the card_account, card_forum and
        // progress ids that later lookups expect.
        if (appContext.themeManager.isDarkTheme()) {
            // With a null parent, the root's layout parameters are not resolved against the
            // container.
            return inflater.inflate(R.layout.forum_account_dark, null);

        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments must be non-null; if the key is missing, getLong yields 0, which is then
        // used as the module id.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        session = appContext.forumRepository.getModule(moduleId);

        // Looked up through the activity's view tree rather than this fragment's view, so the id
        // must be unique in the whole activity.
        accountCard = getActivity().findViewById(R.id.card_account);
        // Hidden so that no empty card shows before onPostExecute fills it.
        accountCard.setVisibility(View.GONE);

        forumCard = getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // First load; its onPreExecute shows the progress bar.
        loadTask = new AccountLoadTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);


        // Only request code 111 reloads. The result code and data are not checked, and a load that
        // is already running does not stop this one from starting.
        if (requestCode == 111) {
            loadTask = new AccountLoadTask();
            loadTask.execute();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);

            searchItem = menu.findItem(R.id.menu_search);

            // By Java precedence this reads as (no search and not signed in) or (host is not
            // MainActivity). The search item therefore shows only inside MainActivity, and only
            // when the forum offers search or the user is signed in.
            if (!session.hasSearch() && !session.isSignedIn() || !(getActivity() instanceof MainActivity)) {
                searchItem.setVisible(false);
            } else {
                searchItem.setVisible(true);
                searchView = (SearchView) searchItem.getActionView();
                // Must run after searchView is assigned; any failure inside it is logged there.
                setupSearchView();

                // White icons are used only when getContrastColor returns -1 (a dark bar). Any other value gets
                // grey600 icons.
                if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == -1) {
                    // The refresh icon is only set and tinted inside this branch, so when search
                    // is hidden it keeps the look defined in the menu resource.
                    refreshItem.setIcon(R.drawable.refresh);
                    ViewUtils.tintMenuItem(appContext, refreshItem, R.color.white);
                    searchItem.setIcon(R.drawable.magnify);
                    ViewUtils.tintMenuItem(appContext, searchItem, R.color.white);
                } else {
                    refreshItem.setIcon(R.drawable.refresh);
                    ViewUtils.tintMenuItem(appContext, refreshItem, R.color.grey600);
                    searchItem.setIcon(R.drawable.magnify);
                    ViewUtils.tintMenuItem(appContext, searchItem, R.color.grey600);
                }
            }

        } catch (Exception ex) {
            // Any exception, such as an item id missing from the menu, is logged and the menu
            // stays as inflated.
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A pending or running task blocks a second one, so repeated refresh taps do not
                // start overlapping loads.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    loadTask = new AccountLoadTask();
                    loadTask.execute();
                }
        }
        // Returns the superclass result even for refresh, so the click is not reported as handled
        // here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes this fragment's menu items visible again on every resume.
        setMenuVisibility(true);
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // False leaves text changes to the SearchView's default handling; nothing happens per
        // keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // The submitted text is passed unchanged as ARG_SEARCH_QUERY, together with the module id.
        Intent i = new Intent(appContext, ForumSearchActivity.class);
        i.putExtra("ARG_MODULE_ID", moduleId);
        i.putExtra("ARG_SEARCH_QUERY", s);
        appContext.startActivity(i);
        // Collapses the expanded search field so it is closed when the user comes back.
        if (searchItem != null && searchItem.isActionViewExpanded())
            searchItem.collapseActionView();

        // True marks the submit as handled, so the SearchView does not run its own default submit
        // action.
        return true;
    }

    @Override
    public boolean onClose() {
        // False lets the SearchView clear and collapse itself as usual.
        return false;
    }

    /**
     * Runs the network-bound loads through BackgroundTask and then rebuilds both cards; a new
     * instance is created for each run.
     */
    public class AccountLoadTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            // Show Progress
            showProgress();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // The forum info and the account are fetched only while they are still null, so a
                // refresh after a successful load makes no network calls.
                if (getSession().forumInfo == null) {
                    appContext.forumRepository.loadForum(moduleId);
                }

                // A null account means none has been fetched yet, or that sign-out cleared it, so
                // a reload after sign-out fetches again.
                if (getSession().account == null) {

                    // Set login info
                    if (!appContext.forumRepository.hasCredentials()) {
                        String userName = appContext.accountManager.getUserName(getSession());
                        String password = appContext.accountManager.getPassword(getSession());
                        appContext.forumRepository.saveCredentials(userName, password);
                    }

                    appContext.forumRepository.fetchAccount(moduleId);
                }

                // True only when both steps finish without throwing; any exception is logged and
                // gives false.
                return true;

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return false;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The task can finish after the fragment is detached; returning here avoids getString
            // and view calls that need an attached fragment.
            if (!isAdded()) {
                return;
            }

            // The result flag is not read. Both cards are rebuilt from whatever state the session
            // now holds, after a failed load as well as a successful one.
            ForumAccountCard desc = new ForumAccountCard(appContext);
            // init builds the header and rows from the session state at this moment.
            desc.init();
            // On the first load the card views hold no card, so the card is attached. Later loads
            // hand the new card to replaceCard instead.
            if (getAccountCard().getCard() == null) {
                getAccountCard().setCard(desc);
            } else {
                getAccountCard().replaceCard(desc);
            }
            getAccountCard().setVisibility(View.VISIBLE);

            // The forum card follows the same attach-or-replace rule as the account card.
            ForumStatsCard stats = new ForumStatsCard(appContext);
            stats.init();
            if (getForumCard().getCard() == null) {
                getForumCard().setCard(stats);
            } else {
                getForumCard().replaceCard(stats);
            }
            getForumCard().setVisibility(View.VISIBLE);

            // The fade-out starts only after both cards are visible.
            hideProgress();
        }
    }

    public final void showProgressBar() {
        try {
            // getView() returns null when no view exists; the resulting exception is caught and
            // logged rather than breaking the pre-execute step.
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                // A view animation does not change visibility, so without the listener the bar
                // would show again once the fade ends.
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new ProgressHideListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Keeps the bar whose fade it watches and hides it only at the end, so the fade is seen before
     * the bar leaves the layout.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the bar also stops taking up space.
            progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    public final void setupSearchView() {
        try {
            // View-start alignment and locale text direction let right-to-left locales lay out the
            // query correctly.
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);


            // The view starts collapsed to its icon until it is tapped.
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager sm = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            // If getSystemService returns null, no searchable info is set, but the listeners below
            // are still attached.
            if (sm != null) {
                // The searchable info comes from the host activity's component, so the search
                // configuration follows that activity.
                SearchableInfo info = sm.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            // This fragment receives both query and close events, through onQueryTextSubmit,
            // onQueryTextChange and onClose above.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Account card: a header with the name and avatar, plus one row for each action available in
     * the current sign-in state. A fresh instance is made on each load.
     */
    public class ForumAccountCard extends CardWithList {
        /**
         * Rebuilt from scratch on every initChildren call.
         */
        public List<ListObject> rows;

        public ForumAccountCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // Same row layout pair as the forum card; each layout must hold the row_label,
            // row_value and icon ids.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            ForumAccountHeader mainHeader = new ForumAccountHeader(getContext());

            // Relies on account being non-null whenever isSignedIn() is true. A signed-in account
            // with an empty name keeps the generic title and no avatar URL.
            if (getSession().isSignedIn() && !TextUtils.isEmpty(getSession().account.name)) {
                mainHeader.setTitle(getSession().account.name);
                // Only set here, so in every other case the header shows the theme's default
                // avatar.
                mainHeader.avatarUrl = getSession().account.avatarUrl;
            } else {
                mainHeader.setTitle(getString(R.string.account));
            }

            return mainHeader;
        }

        public class ForumAccountHeader extends CardHeader {
            public String avatarUrl;

            public ForumAccountHeader(Context context) {
                // Both card headers share this layout, which must contain card_header_ico and
                // card_header_title.
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {

                if (view != null) {


                    SimpleDraweeView mView = view.findViewById(R.id.card_header_ico);

                    if (mView != null) {
                        try {
                        // A null or empty URL falls back to a bundled avatar that matches the
                        // theme.
                        if (TextUtils.isEmpty(avatarUrl)) {

                                if (appContext.themeManager.isDarkTheme()) {
                                    // Passing the old controller lets Fresco reuse it; animated
                                    // images are not auto-played.
                                    mView.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark)
                                                    .build())
                                            .setAutoPlayAnimations(false).setOldController(mView.getController())
                                            .build());
                                } else {
                                    mView.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light)
                                                    .build())
                                            .setAutoPlayAnimations(false).setOldController(mView.getController())
                                            .build());
                                }
                            } else {
                            // Any exception while building the request is logged, and the title
                            // below is still set.
                            mView.setController(Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                    .setAutoPlayAnimations(false).setOldController(mView.getController())
                                    .build());
                            }
                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                        }
                    }

                    TextView titleView = view.findViewById(R.id.card_header_title);

                    if (titleView != null) {
                        // header title set through setTitle()
                        titleView.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            // The title color follows the theme because one header layout serves
                            // both themes.
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }


                }
            }
        }

        @Override
        public List<ListObject> initChildren() {
            // Rows are added in a fixed order. For example, signed out with sign-up allowed gives
            // Sign in, Sign up; signed in with messages but no conversations gives Messages,
            // Profile, Sign out.
            rows = new ArrayList<ListObject>();

            // Each check below depends on isSignedIn, so signed-out rows and signed-in rows never
            // appear together.
            if (!getSession().isSignedIn()) {
                ForumAccountRow signin = new ForumAccountRow(this);
                signin.label = getString(R.string.sign_in);
                signin.action = "SIGNIN";
                signin.iconRes = R.drawable.account_outline;

                rows.add(signin);
            }

            // Sign-up is offered only to signed-out users, and only when the forum allows it.
            if (!(getSession().isSignedIn()) && getSession().canSignUp()) {
                ForumAccountRow signup = new ForumAccountRow(this);
                signup.label = getString(R.string.sign_up);
                signup.action = "SIGNUP";
                signup.iconRes = R.drawable.account_outline;

                rows.add(signup);
            }

            if (getSession().isSignedIn() && getSession().hasMessages()) {
                ForumAccountRow message = new ForumAccountRow(this);
                message.label = getString(R.string.messages);
                message.action = "MESSAGE";
                message.iconRes = R.drawable.message_text_outline;

                rows.add(message);
            }

            if (getSession().isSignedIn() && getSession().hasConversations()) {
                ForumAccountRow conversation = new ForumAccountRow(this);
                conversation.label = getString(R.string.conversations);
                conversation.action = "CONVERSATION";
                conversation.iconRes = R.drawable.message_text_outline;

                rows.add(conversation);
            }


            // Profile and sign-out are added for every signed-in user, regardless of forum
            // features.
            if (getSession().isSignedIn()) {
                ForumAccountRow profile = new ForumAccountRow(this);
                profile.label = getString(R.string.profile);
                profile.action = "PROFILE";
                profile.iconRes = R.drawable.account_outline;
                rows.add(profile);
            }

            if (getSession().isSignedIn()) {
                ForumAccountRow signOut = new ForumAccountRow(this);
                signOut.label = getString(R.string.sign_out);
                signOut.action = "SIGNOUT";
                signOut.iconRes = R.drawable.logout_variant;

                rows.add(signOut);
            }

            return rows;
        }

        /**
         * One tappable line in the account card. value fills row_value, and action chooses what a
         * click launches.
         */
        public class ForumAccountRow extends DefaultListObject {
            public String label;
            public String value;
            public String action;
            public int iconRes;

            public ForumAccountRow(Card parentCard) {
                super(parentCard);
                // Called from the constructor so every row has its handler before the card is
                // shown.
                bindClickHandler();
            }

            public final void bindClickHandler() {
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject card) {
                        // The clicked object is cast back to ForumAccountRow; a list object of
                        // another type would throw here.
                        ForumAccountRow aRow = (ForumAccountRow) card;
                        // Each action string must match one assigned in initChildren(). Every row built there
                        // sets a non-null action, so equals is never called on null.
                        if (aRow.action.equals("MESSAGE")) {
                            Intent i = new Intent(appContext, ForumMessageActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(i);
                        } else if (aRow.action.equals("CONVERSATION")) {
                            Intent i = new Intent(appContext, ForumConversationActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(i);
                        } else if (aRow.action.equals("SETTINGS")) {
                            Intent i = new Intent(appContext, ForumSettingsActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(i);
                        } else if (aRow.action.equals("PEOPLE")) {
                            Intent i = new Intent(appContext, ForumPeopleActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(i);
                        } else if (aRow.action.equals("PROFILE")) {
                            // Checked again at click time because the session can change after the
                            // card was built.
                            if (getSession().isSignedIn()) {
                                Intent i = new Intent(appContext, ForumProfileActivity.class);
                                i.putExtra("ARG_MODULE_ID", moduleId);
                                // Name and id are read from the live session account, not from the
                                // row.
                                i.putExtra("ARG_USER_NAME", getSession().account.name);
                                i.putExtra("ARG_USER_ID", getSession().account.id);
                                appContext.startActivity(i);
                            }
                        } else if (aRow.action.equals("SIGNIN")) {
                            // Sign In
                            Intent i = new Intent(appContext, ForumSignInActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            // Started from the host activity with request code 3, so the result is
                            // delivered to the activity's onActivityResult.
                            getActivity().startActivityForResult(i, 3);
                        } else if (aRow.action.equals("SIGNUP")) {
                            // Sign up
                            Intent i = new Intent(appContext, ForumSignUpActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            // Request code 7, also started from and delivered to the host
                            // activity.
                            getActivity().startActivityForResult(i, 7);
                        } else if (aRow.action.equals("SIGNOUT")) {

                            // Sign out confirmation
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The in-memory account is cleared first, so any
                                            // reload started below sees no account and fetches
                                            // again.
                                            getSession().account = null;

                                            // Both the stored session and the stored account for
                                            // this module are overwritten with null.
                                            appContext.accountManager.saveSession(getSession(), null);
                                            appContext.accountManager.saveAccount(getSession(), null);

                                            // sign-out task
                                            new SignOutTask().execute();

                                            // Inside MainActivity, the module is reopened through
                                            // openForumModule with this module id.
                                            if (getActivity() instanceof MainActivity) {
                                                ((MainActivity) getActivity()).openForumModule(true, false, moduleId);
                                            } else {
                                                // another host reloads this page, after the sign-out task
                                                loadTask = new AccountLoadTask();
                                                loadTask.execute();
                                            }
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }

        /**
         * Left empty; the header and rows come from initCardHeader and initChildren.
         */
        @Override
        public void initCard() {
        }

        @Override
        public View setupChildView(int position, ListObject card, View convertView, ViewGroup parent) {
            TextView mLabel;
            TextView mValue;
            ImageView mIcon;

            // convertView is used directly and is expected to be inflated from getChildLayoutId.
            mLabel = convertView.findViewById(R.id.row_label);
            mValue = convertView.findViewById(R.id.row_value);
            mIcon = convertView.findViewById(R.id.icon);

            ForumAccountRow row = (ForumAccountRow) card;
            mLabel.setText(row.label);
            // Rows built in initChildren leave value null, and setText(null) shows empty text.
            mValue.setText(row.value);
            mIcon.setImageResource(row.iconRes);
            // The icon is tinted with the value text's color so it follows the theme's text color
            // in both layouts.
            mIcon.setColorFilter(mValue.getCurrentTextColor());
            return convertView;
        }
    }

    /**
     * Clears the repository's session in the background after sign-out.
     */
    public class SignOutTask extends BackgroundTask<Void, Void, Void> {
        public boolean loaded;

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... params) {
            // loadForum runs before clearSession; its result is kept in loaded.
            loaded = appContext.forumRepository.loadForum(moduleId);
            appContext.forumRepository.clearSession();

            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                if (!isAdded()) {
                    return;
                }


            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Private accessors for the shared fields, used throughout the inner classes.
     */
    private ForumModule getSession() {
        return session;
    }

    private CardViewNative getAccountCard() {
        return accountCard;
    }

    private CardViewNative getForumCard() {
        return forumCard;
    }

    /**
     * Progress helpers route to fadeOutProgress and showProgressBar, which log their failures.
     */
    private void hideProgress() {
        fadeOutProgress();
    }

    private void showProgress() {
        showProgressBar();
    }

    /**
     * Forum card: a fixed Forum title and up to two rows, People and Statistics, depending on
     * forum features.
     */
    public class ForumStatsCard extends CardWithList {
        public List<ListObject> rows;

        public ForumStatsCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            ForumStatsHeader mainHeader = new ForumStatsHeader(getContext());
            // The title does not depend on sign-in state.
            mainHeader.setTitle(getString(R.string.forum));
            return mainHeader;
        }

        public class ForumStatsHeader extends CardHeader {
            public String avatarUrl;

            public ForumStatsHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {

                if (view != null) {


                    SimpleDraweeView mView = view.findViewById(R.id.card_header_ico);
                    if (mView != null) {
                        // With no avatar URL the icon view is removed from the layout, unlike the
                        // account header, which falls back to a default avatar.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            mView.setVisibility(View.GONE);
                        } else {
                            try {
                            mView.setController(Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                    .setAutoPlayAnimations(false).setOldController(mView.getController())
                                    .build());
                            } catch (Exception ex) {
                                ErrorLogger.logException(ex);
                            }
                        }
                    }

                    TextView titleView = view.findViewById(R.id.card_header_title);
                    if (titleView != null) {
                        // header title set through setTitle()
                        titleView.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }


                }
            }
        }

        @Override
        public List<ListObject> initChildren() {
            // For example, a forum with statistics but no people list yields a single Statistics
            // row; with neither, the card is still set and shown with an empty list.
            rows = new ArrayList<ListObject>();

            if (getSession().hasPeople()) {
                ForumStatsRow people = new ForumStatsRow(this);
                people.label = getString(R.string.people);
                people.action = "PEOPLE";
                people.iconRes = R.drawable.account_outline;
                rows.add(people);
            }

            if (getSession().hasStatistics()) {
                ForumStatsRow stats = new ForumStatsRow(this);
                stats.label = getString(R.string.statistics);
                stats.action = "STATISTICS";
                stats.iconRes = R.drawable.label_variant_outline;

                rows.add(stats);
            }

            return rows;
        }

        public class ForumStatsRow extends DefaultListObject {
            public String label;
            public String value;
            public String action;
            public int iconRes;

            public ForumStatsRow(Card parentCard) {
                super(parentCard);
                bindClickHandler();
            }

            public final void bindClickHandler() {
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject card) {
                        // Only STATISTICS and PEOPLE are handled; any other action does nothing.
                        ForumStatsRow aRow = (ForumStatsRow) card;
                        // These action strings must match those set in initChildren() above.
                        if (aRow.action.equals("STATISTICS")) {
                            Intent i = new Intent(appContext, ForumStatisticsActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            // Started from the application context, like the other launches that
                            // expect no result.
                            appContext.startActivity(i);
                        } else if (aRow.action.equals("PEOPLE")) {
                            Intent i = new Intent(appContext, ForumPeopleActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(i);
                        }
                    }
                });
            }
        }

        @Override
        public void initCard() {
        }

        @Override
        public View setupChildView(int position, ListObject card, View convertView, ViewGroup parent) {
            TextView mLabel;
            TextView mValue;
            ImageView mIcon;

            mLabel = convertView.findViewById(R.id.row_label);
            mValue = convertView.findViewById(R.id.row_value);
            mIcon = convertView.findViewById(R.id.icon);

            ForumStatsRow row = (ForumStatsRow) card;
            mLabel.setText(row.label);
            mValue.setText(row.value);
            mIcon.setImageResource(row.iconRes);
            // Same tinting rule as the account card rows.
            mIcon.setColorFilter(mValue.getCurrentTextColor());
            return convertView;
        }
    }
}
