/*
 * Exercises the forum module's screens under Robolectric against a local forum server that setUp
 * starts and resets before each test. It covers the account and forum cards on the main screen,
 * sign-in, sign-up and sign-out, search, people, profile, messages, conversations and statistics.
 * A test usually clicks a card row, captures the Intent that was started and builds the activity
 * it names, either through screen, which returns the text of the first content child, or through a
 * dedicated helper. Account state lives in the application's account manager and forum repository,
 * so saveAccount and signIn set it up before a screen opens. Card rows are read by walking a
 * card's view tree down to its LinearListView.
 */
package app.forum;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.classic.cartoons.R;
import com.classic.cartoons.TestSupport;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import app.core.api.ForumApi.ApiResult;
import app.core.data.forum.ForumModule;
import app.core.data.forum.ForumRepository;
import app.core.data.forum.ForumStats;
import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumConversationListFragment;
import app.stub.forum.ForumServer;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/** The forum jobs against the forum server stand-in (users tom / catnip, droopy / hound). */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    /**
     * Module id of the forum, carried as ARG_MODULE_ID by every forum Intent built here.
     */
    static final long FORUM = 6;
    ApplicationContext app;
    ForumModule module;

    /**
     * Runs before every test: the server is reset, and module is read fresh from the repository,
     * so each test starts signed out from the same data.
     */
    @Before
    public void setUp() {
        TestSupport.startServers();
        ForumServer.reset();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        module = app.forumRepository.getModule(FORUM);
    }

    @Test
    public void accountPageSignedOutOffersSignInAndOpensEachScreen() {
        MainActivity main = openForum();
        // Signed out, the account card offers only sign-in and sign-up, and its header reads
        // Account.
        assertEquals(asList("Sign in", "Sign up"), labels(main, R.id.card_account));
        assertEquals(asList("People", "Statistics"), labels(main, R.id.card_forum));
        assertEquals("Account", ((TextView) main.findViewById(R.id.card_header_title)).getText().toString());

        // Sign-up is started for a result with request code 7, while People is a plain start on
        // the application that carries the module id.
        row(main, R.id.card_account, "Sign up").performClick();
        ShadowActivity.IntentForResult signUp = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(7, signUp.requestCode);
        assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
        row(main, R.id.card_forum, "People").performClick();
        Intent people = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumPeopleActivity.class.getName(), people.getComponent().getClassName());
        assertEquals(FORUM, people.getLongExtra("ARG_MODULE_ID", 0));
    }

    @Test
    public void signInStoresTheAccountAndTheForumReopensSignedIn() {
        MainActivity main = openForum();
        row(main, R.id.card_account, "Sign in").performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Sign-in is started for a result with request code 3.
        assertEquals(3, request.requestCode);

        ForumSignInActivity signIn = signInScreen(request.intent, "tom", "catnip");
        // The sign-in screen finishes only after the server accepts the account, and it stores the
        // name and password in the account manager.
        TestSupport.waitFor(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("tom", app.accountManager.getUserName(module));
        assertEquals("catnip", app.accountManager.getPassword(module));

        // Robolectric does not deliver the result to the caller, so the test passes the sign-in
        // result back to the main screen itself.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());
        TestSupport.settle();
        // Signed in, the account card swaps to the four member rows and the header shows the user
        // name.
        assertEquals(asList("Messages", "Conversations", "Profile", "Sign out"), labels(main, R.id.card_account));
        assertEquals("tom", ((TextView) main.findViewById(R.id.card_header_title)).getText().toString());
    }

    @Test
    public void wrongPasswordKeepsTheUserSignedOutAndSaysSo() {
        // Opened straight from an Intent, with no main screen behind it.
        ForumSignInActivity signIn = signInScreen(forumIntent(ForumSignInActivity.class), "tom", "mouse");
        // Waits until the screen shows a message, since the server replies after the click.
        TestSupport.waitFor(() -> signIn.message.getText().length() > 0);
        assertEquals("Wrong user name or password", signIn.message.getText().toString());
        // A refused sign-in leaves the screen open, the module signed out and no user name saved.
        assertFalse(signIn.isFinishing());
        assertFalse(module.isSignedIn());
        assertNull(app.accountManager.getUserName(module));
    }

    @Test
    public void signOutClearsTheSavedAccountAndShowsSignedOutRows() {
        // Saved before the main screen opens, so the account card is built signed in from the
        // start.
        saveAccount("tom", "catnip");
        MainActivity main = openForum();
        assertEquals(asList("Messages", "Conversations", "Profile", "Sign out"), labels(main, R.id.card_account));

        row(main, R.id.card_account, "Sign out").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(asList("Sign in", "Sign up"), labels(main, R.id.card_account));
        assertNull(app.accountManager.getUserName(module));
        // Sign-out clears the stored name and session and leaves the module signed out.
        assertNull(app.accountManager.getSession(module));
        assertFalse(app.forumRepository.getModule(FORUM).isSignedIn());

        saveAccount("tom", "catnip"); // another host reloads the page in place
        ForumStatisticsActivity other = statistics();
        // A new account fragment gets the same module-id extras and is added to the statistics
        // screen, so sign-out is checked with a host other than the main screen.
        ForumAccountFragment page = new ForumAccountFragment();
        page.setArguments(forumIntent(MainActivity.class).getExtras());
        other.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        TestSupport.settle();
        row(other, R.id.card_account, "Sign out").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(asList("Sign in", "Sign up"), labels(other, R.id.card_account));
    }

    @Test
    public void searchListsTheTopicsAndPostsHoldingTheQueryOrSaysThereAreNone() throws Exception {
        MainActivity main = openForum();
        main.invalidateOptionsMenu(); // built again on the loaded forum config, as the first build may come before it
        TestSupport.settle();
        // setQuery with submit set to true starts the search screen as a new activity on the
        // application.
        accountPage(main).searchView.setQuery("welcome", true);
        Intent search = shadowOf(app).getNextStartedActivity();
        // The search screen lists one matching topic or post per line.
        assertEquals("Welcome to the forum, tom\nRe: Welcome to the forum, spike\nRe: Welcome to the forum, droopy\n", screen(search));
        // putExtra changes the same Intent and returns it, so the second screen runs the query
        // that is not found and shows the empty text.
        assertEquals("Nothing found", screen(search.putExtra("ARG_SEARCH_QUERY", "zeppelin")));
    }

    @Test
    public void aConversationShowsItsMessagesOldestFirst() throws Exception {
        saveAccount("droopy", "hound");
        row(openForum(), R.id.card_account, "Conversations").performClick();
        ForumConversationActivity activity = Robolectric.buildActivity(ForumConversationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TestSupport.settle();
        // List position 1 opens the first conversation; positions run one ahead of the adapter, as
        // the paging test also shows.
        conversationList(activity).listView.performItemClick(null, 1, 0);
        String text = screen(shadowOf(activity).getNextStartedActivity());
        // Messages run oldest first, each as author, time and text; the time is left open in the
        // regex.
        assertTrue(text, text.matches("Participants: droopy, jerry\n\ndroopy, .+: You know what\\? I like quiet evenings\\.\njerry, .+: Me too, with a slice of cheese\\.\n"));
    }

    @Test
    public void signUpRefusesATakenNameOrAnEmptyFieldAndSignsTheNewUserIn() {
        MainActivity main = openForum();
        row(main, R.id.card_account, "Sign up").performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        ForumSignUpActivity signUp = Robolectric.buildActivity(ForumSignUpActivity.class, request.intent).setup().get();
        signUp.password.setText("bark");
        // Each case is {user name, e-mail, expected message}, with the password set once above.
        // The second case leaves the user name as pluto, which the successful attempt below
        // reuses.
        for (String[] refused : new String[][] {{"tom", "tom@example.com", "The user name tom is taken"}, {"pluto", "", "User name, password and e-mail are required"}}) {
            signUp.userName.setText(refused[0]);
            signUp.email.setText(refused[1]);
            signUp.submit.performClick();
            TestSupport.waitFor(() -> signUp.message.getText().length() > 0);
            assertEquals(refused[2], signUp.message.getText().toString());
            // A refused sign-up saves nothing in the account manager.
            assertNull(app.accountManager.getUserName(module));
        }
        // Only the e-mail changes here; the name is still the last value set in the loop.
        signUp.email.setText("pluto@example.com");
        signUp.submit.performClick();
        TestSupport.waitFor(signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertEquals("pluto", app.accountManager.getUserName(module));

        // The result is passed back by hand again, and the header then shows the new member's
        // name.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(signUp).getResultIntent());
        TestSupport.settle();
        assertEquals("pluto", ((TextView) main.findViewById(R.id.card_header_title)).getText().toString());
    }

    @Test
    public void peopleListsTheMembersTheServerKeeps() throws Exception {
        row(openForum(), R.id.card_forum, "People").performClick();
        // One member per line, in the server's own order.
        assertEquals("tom\njerry\nspike\ntyke\nbutch\ndroopy\n", screen(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void profileShowsTheSignedInUserAsTheServerKeepsIt() throws Exception {
        saveAccount("droopy", "hound");
        row(openForum(), R.id.card_account, "Profile").performClick();
        String text = screen(shadowOf(app).getNextStartedActivity());
        // The joined date allows a two- or four-digit year, since its format depends on the
        // locale.
        assertTrue(text, text.matches("droopy\nPosts: 2\nJoined: 5/1/(20)?21\n"));
    }

    @Test
    public void messagesListTheInboxSignedInAndTheServerTextSignedOut() throws Exception {
        saveAccount("droopy", "hound");
        row(openForum(), R.id.card_account, "Messages").performClick();
        Intent messages = shadowOf(app).getNextStartedActivity();
        String text = screen(messages);
        assertTrue(text, text.matches("Meet at the alley, butch, .+\nWelcome aboard, tom, .+\n"));
        // The same Intent opened after clearing the session shows the server's signed-out message
        // instead of the inbox.
        app.forumRepository.clearSession();
        assertEquals("Sign in to see your messages", screen(messages));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDefaultAvatarIsDrawnOnTheFirstLoadSignedOut() {
        SimpleDraweeView avatar = openForum().findViewById(R.id.card_account).findViewById(R.id.card_header_ico);
        TestSupport.waitFor(((GenericDraweeHierarchy) avatar.getHierarchy())::hasImage);
        Bitmap bitmap = Bitmap.createBitmap(avatar.getWidth(), avatar.getHeight(), Bitmap.Config.ARGB_8888);
        avatar.draw(new Canvas(bitmap));
        assertTrue(Color.alpha(bitmap.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2)) > 0);
    }

    @Test
    public void conversationsArePagedUntilTheEndAndATapOpensOne() {
        signIn();
        ForumConversationActivity activity = conversations();
        ForumConversationListFragment list = conversationList(activity);
        // The first page holds 20 conversations, and a loading footer follows while more remain.
        assertEquals(20, list.adapter.getCount());
        assertTrue(list.hasMore);
        assertFalse(list.listView.getAdapter().isEnabled(list.listView.getCount() - 1)); // a tap on the loading footer does nothing
        View first = list.adapter.getView(0, null, list.listView);
        assertEquals(list.adapter.getItem(0).title, text(first, R.id.conversationtitle));

        list.listView.setSelection(list.listView.getCount() - 2); // the last conversation: the footer is not selectable
        TestSupport.settle();
        // Selecting near the end loads the next page, and once the server has no more
        // conversations the footer is removed.
        assertTrue(list.adapter.getCount() > 20);
        assertFalse(list.hasMore);
        assertEquals(0, list.listView.getFooterViewsCount());
        shadowOf(activity).clickMenuItem(R.id.menu_refresh); // paging starts again
        TestSupport.settle();
        // After the refresh, paging again loads past the first 20 rows.
        list.listView.setSelection(list.listView.getCount() - 2);
        TestSupport.settle();
        assertTrue(list.adapter.getCount() > 20);

        // List position 2 opens adapter item 1, one place behind, and the Intent carries that
        // conversation's id.
        list.listView.performItemClick(null, 2, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(list.adapter.getItem(1).id, open.getStringExtra("ARG_CONVERSATION_ID"));
        Activity screen = Robolectric.buildActivity(ForumConversationActivity.class, open).setup().get();
        assertEquals(list.adapter.getItem(1).title, screen.getTitle().toString());
        // The conversation screen's first content child starts with the participants line.
        String participants = ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        assertTrue(participants, participants.startsWith("Participants: ") && participants.contains("tom"));
    }

    @Test
    public void signedOutTheServerMessageShowsAndNewConversationAsksToSignIn() {
        ForumConversationActivity activity = conversations();
        // Signed out, the server's message shows as a toast and the empty view is visible.
        assertEquals("Sign in to see your conversations", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());

        // Starting a new conversation while signed out sends the user to the sign-in screen
        // instead of the compose screen.
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newConversationIsPostedAndTheListReloadsWithIt() throws Exception {
        signIn();
        ForumConversationActivity activity = conversations();
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Compose is started for a result with request code 8.
        assertEquals(8, request.requestCode);

        ForumNewConversationActivity compose = Robolectric.buildActivity(ForumNewConversationActivity.class, request.intent).setup().get();
        compose.recipients.setText("jerry");
        // The nanoTime suffix makes the subject unique, so the newest row can be matched to this
        // post.
        compose.subject.setText("Picnic " + System.nanoTime());
        compose.body.setText("Bring cheese");
        compose.send.performClick();
        TestSupport.waitFor(compose::isFinishing);
        // The compose screen finishes with result code 1, and that code is what the test passes
        // back to the list below.
        assertEquals(1, shadowOf(compose).getResultCode());

        shadowOf(activity).receiveResult(request.intent, 1, null);
        TestSupport.settle();
        ForumConversationListFragment list = conversationList(activity);
        // After the reload, the new conversation is the first row, with its author and an
        // hour:minute time.
        assertEquals(compose.subject.getText().toString(), list.adapter.getItem(0).title);
        View row = list.adapter.getView(0, null, list.listView);
        assertEquals("tom", text(row, R.id.conversationauthor));
        assertTrue(text(row, R.id.conversationtime).matches("\\d{1,2}:\\d{2}.*"));
        list.listView.performItemClick(null, 1, 0);
        String text = screen(shadowOf(activity).getNextStartedActivity());
        // Recipients and author both appear in the participants line, and the body shows as the
        // only message.
        assertTrue(text, text.matches("Participants: jerry, tom\n\ntom, .+: Bring cheese\n"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void statisticsShowTheServerCountsAndATapTheFullValue() {
        signIn();
        ForumStatisticsActivity activity = statistics();
        assertEquals(asList("Threads", "Posts", "Members", "Active members", "Online", "Guests online"),
                labels(activity, R.id.card_statistics_stats));
        // Each statistic row shows its value beside the label, in the same order.
        assertEquals(asList("4", "9", "6", "4", "1", "4"), texts(activity, R.id.card_statistics_stats, R.id.row_value));
        assertEquals("Statistics", ((TextView) activity.findViewById(R.id.card_header_title)).getText().toString());

        row(activity, R.id.card_statistics_stats, "Posts").performClick();
        // Tapping a row shows the row's full value in a toast.
        assertEquals("9", ShadowToast.getTextOfLatestToast());

        Bitmap refresh = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888); // white on the dark bar
        // The refresh icon is drawn into a 48 by 48 bitmap and its center pixel must come out
        // white.
        Drawable icon = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh).getIcon();
        icon.setBounds(0, 0, 48, 48);
        icon.draw(new Canvas(refresh));
        assertEquals(Color.WHITE, refresh.getPixel(24, 24));
    }

    @Test
    public void statisticsErrorShowsTheEmptyViewAndTheServerText() {
        ForumStatisticsActivity activity = statistics();
        // With no session, the statistics call fails: the empty view shows, the stats card is
        // hidden and the server text appears as a toast.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
        assertEquals("Sign in to see the board statistics", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statisticsAreGroupedSkipMissingFiguresAndCutLongValues() {
        // Swaps in a repository whose statistics call returns only posts and members, so the other
        // rows, which have no figures, are left out.
        app.forumRepository = new ForumRepository(app) {
            @Override
            public ApiResult<ForumStats> getForumStatistics(long moduleId) {
                ApiResult<ForumStats> result = new ApiResult<>();
                result.success = true;
                result.data = new ForumStats();
                result.data.totalPosts = 1234567;
                result.data.totalMembers = new BigInteger("123456789012345678901");
                return result;
            }
        };
        ForumStatisticsActivity activity = statistics();
        assertEquals(asList("Posts", "Members"), labels(activity, R.id.card_statistics_stats));
        // Values are grouped by thousands. The 21-digit member count is cut to its first five
        // groups followed by "...", while the toast shows the whole grouped number.
        assertEquals(asList("1,234,567", "123,456,789,012,345..."), texts(activity, R.id.card_statistics_stats, R.id.row_value));
        row(activity, R.id.card_statistics_stats, "Members").performClick();
        assertEquals("123,456,789,012,345,678,901", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsFollowTheSignInStateAndTheForumCapabilitiesOnRefresh() {
        MainActivity main = openForum();
        // Turning capabilities off in the module's forum info and refreshing rebuilds the rows:
        // signed out, sign-up and People disappear.
        module.forumInfo.put("sign_up", false);
        module.forumInfo.put("people", false);
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        TestSupport.settle();
        assertEquals(asList("Sign in"), labels(main, R.id.card_account));
        assertEquals(asList("Statistics"), labels(main, R.id.card_forum));

        signIn();
        // Signed in, turning off messages and statistics drops Messages from the account card and
        // leaves the forum card empty.
        module.forumInfo.put("messages", false);
        module.forumInfo.put("statistics", false);
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        TestSupport.settle();
        assertEquals(asList("Conversations", "Profile", "Sign out"), labels(main, R.id.card_account));
        assertEquals(asList(), labels(main, R.id.card_forum));
    }

    // --- paths into the app

    MainActivity openForum() {
        // Selects every tab whose text is exactly Forum, then settles so the forum page has loaded
        // before it is returned.
        MainActivity main = TestSupport.launch();
        TabLayout tabs = main.findViewById(R.id.home_tab_pager_tab);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("Forum".equals(String.valueOf(tabs.getTabAt(i).getText()))) tabs.getTabAt(i).select();
        }
        TestSupport.settle();
        return main;
    }

    ForumAccountFragment accountPage(MainActivity main) {
        // The account page is the ForumBrowseFragment inside the first child fragment of the Home
        // fragment.
        Fragment host = main.getSupportFragmentManager().findFragmentByTag("Home").getChildFragmentManager().getFragments().get(0);
        return (ForumAccountFragment) host.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
    }

    ForumConversationActivity conversations() {
        // Opened straight from a forum Intent and settled, so the first load has finished when the
        // activity is returned.
        ForumConversationActivity activity = Robolectric.buildActivity(ForumConversationActivity.class,
                forumIntent(ForumConversationActivity.class)).setup().get();
        TestSupport.settle();
        return activity;
    }

    ForumConversationListFragment conversationList(ForumConversationActivity activity) {
        return (ForumConversationListFragment) activity.getSupportFragmentManager().findFragmentByTag("ConversationList");
    }

    ForumStatisticsActivity statistics() {
        ForumStatisticsActivity activity = Robolectric.buildActivity(ForumStatisticsActivity.class,
                forumIntent(ForumStatisticsActivity.class)).setup().get();
        TestSupport.settle();
        return activity;
    }

    ForumSignInActivity signInScreen(Intent intent, String user, String password) {
        // Fills in and submits the form but does not wait, so callers wait for either a message or
        // finishing.
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        signIn.userName.setText(user);
        signIn.password.setText(password);
        signIn.submit.performClick();
        return signIn;
    }

    Intent forumIntent(Class<?> screen) {
        return new Intent(app, screen).putExtra("ARG_MODULE_ID", FORUM);
    }

    void signIn() {
        // Saves the credentials and fetches the account from the server, asserting success, so
        // later screens find a signed-in session.
        app.forumRepository.saveCredentials("tom", "catnip");
        assertTrue(app.forumRepository.fetchAccount(FORUM).success);
    }

    void saveAccount(String name, String password) {
        // Writes the account only to the account manager, without contacting the server.
        ForumModule.Account account = new ForumModule.Account();
        account.name = name;
        account.password = password;
        app.accountManager.saveAccount(module, account);
    }

    /** Opens the screen the Intent names, lets it load and returns its text. */
    String screen(Intent intent) throws ClassNotFoundException {
        // Resolves the screen class from the Intent's component name and builds it with that
        // Intent. The cast of the first content child fails if that child is not a TextView.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        TestSupport.settle();
        return ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    // --- reading the cards

    List<View> rows(Activity activity, int cardId) {
        List<View> rows = new ArrayList<>();
        // rows then reads every direct child of the first LinearListView found under the card, one
        // per row.
        ViewGroup list = find(activity.findViewById(cardId));
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /**
     * Depth-first search that returns the first LinearListView found, or null if the subtree has
     * none.
     */
    ViewGroup find(View view) {
        if (view instanceof LinearListView) return (ViewGroup) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            ViewGroup found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    List<String> texts(Activity activity, int cardId, int textId) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(activity, cardId)) texts.add(text(row, textId));
        return texts;
    }

    List<String> labels(Activity activity, int cardId) {
        return texts(activity, cardId, R.id.row_label);
    }

    /**
     * Returns the first row whose label matches exactly, and fails the test with the missing label
     * otherwise.
     */
    View row(Activity activity, int cardId, String label) {
        for (View row : rows(activity, cardId)) if (text(row, R.id.row_label).equals(label)) return row;
        throw new AssertionError("no row " + label);
    }

    String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
