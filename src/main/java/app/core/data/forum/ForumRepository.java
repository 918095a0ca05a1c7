/*
 * Builds and caches one ForumModule per module id, pointing its ForumApi at the "url" field of
 * that module's JSON data and giving it any session token the account manager saved. Every other
 * method first gets its module through getModule, makes one forum call, and copies success and
 * message into a typed result, filling data only when the call succeeded. The user name and
 * password are held in this object's fields. fetchAccount logs in with them and stores the
 * returned token in the api and in preferences, and clearSession logs out every module that holds
 * a token. Only getModule and clearSession are synchronized.
 */
package app.core.data.forum;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.core.api.ForumApi;
import app.core.api.ForumApi.ApiResult;
import app.feed.util.ErrorLogger;

/**
 * The forum modules of the app: each one's server (the URL of its module's JsonData), forum info
 * and account, and the credentials the next sign-in uses.
 */
public class ForumRepository {
    public ApplicationContext appContext;
    public Map<Long, ForumModule> modules = new HashMap<>();
    public String userName;
    public String password;

    public ForumRepository(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * The module is created on first request and reused after that; synchronizing means two
     * threads asking for the same id get one instance. If reading the URL throws, the error is
     * logged and the module is still built with a null URL, which ForumApi's constructor then logs
     * as well.
     */
    public synchronized ForumModule getModule(long moduleId) {
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            String url = null;
            try {
                Module m = appContext.repository.getModule(moduleId);
                url = new Gson().fromJson(m.getJsonData(), JsonObject.class).get("url").getAsString();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            module = new ForumModule(moduleId, new ForumApi(url));
            String session = appContext.accountManager.getSession(module);
            // A saved token replaces the default "", so calls made after a restart carry the
            // earlier session's token without a new login.
            if (session != null) module.api.token = session;
            modules.put(moduleId, module);
        }
        return module;
    }

    /** Loads the forum's configuration into forumInfo. */
    public boolean loadForum(long moduleId) {
        ForumModule module = getModule(moduleId);
        // On a failed call forumInfo is left as it was, so on first load it stays null and every
        // capability check on the module answers false.
        ApiResult<Map<String, Object>> r = module.api.call("get_config");
        if (r.success) module.forumInfo = r.data;
        return r.success;
    }

    public boolean hasCredentials() {
        return userName != null && password != null;
    }

    public void saveCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    /** Signs in with the saved credentials and fills the module's account; a refused sign-in forgets them. */
    public ApiResult<ForumModule.Account> fetchAccount(long moduleId) {
        ForumModule module = getModule(moduleId);
        ApiResult<ForumModule.Account> result = new ApiResult<>();
        // Without both credentials this returns a result with success false and null data and
        // message, and nothing is sent to the server.
        if (!hasCredentials()) return result;
        ApiResult<Map<String, Object>> r = module.api.call("login", userName, password);
        result.success = r.success;
        result.message = r.message;
        if (r.success) {
            ForumModule.Account account = new ForumModule.Account();
            account.id = (String) r.data.get("user_id");
            account.name = (String) r.data.get("username");
            account.avatarUrl = (String) r.data.get("icon_url");
            account.password = password;
            // Every later call sends this token as its first argument. Saving it lets getModule
            // restore it in a later process.
            module.api.token = (String) r.data.get("token");
            appContext.accountManager.saveSession(module, module.api.token);
            module.account = account;
            result.data = account;
        } else {
            // Any failure clears both credentials, including an exception inside call, because
            // success then stays false. hasCredentials becomes false, so the next fetchAccount
            // does not send the login again. module.account is not touched.
            saveCredentials(null, null);
        }
        return result;
    }

    /** Signs every module out of its server and forgets the credentials. */
    public synchronized void clearSession() {
        for (ForumModule module : modules.values()) {
            // Only modules with a non-empty token send logout; each token is then reset to "" in
            // memory.
            if (module.api.token.length() > 0) module.api.call("logout");
            module.api.token = "";
        }
        saveCredentials(null, null);
    }

    @SuppressWarnings("unchecked")
    public ApiResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        // The first argument is an item offset and pages count from 0: page 2 with pageSize 20
        // asks from item 40.
        ApiResult<Map<String, Object>> r = getModule(moduleId).api.call("get_conversations", page * pageSize, pageSize);
        ApiResult<ConversationPage> result = copy(r);
        if (r.success) {
            result.data = new ConversationPage();
            // "list" is read as an Object[] of structs, the form in which XML-RPC arrays arrive.
            // Each field is cast directly, and last_conv_time is read as a Date.
            for (Object o : (Object[]) r.data.get("list")) {
                Map<String, Object> c = (Map<String, Object>) o;
                Conversation conversation = new Conversation();
                conversation.id = (String) c.get("conv_id");
                conversation.title = (String) c.get("conv_subject");
                conversation.authorId = (String) c.get("author_id");
                conversation.time = (Date) c.get("last_conv_time");
                conversation.participants = (Map<String, Object>) c.get("participants");
                result.data.conversations.add(conversation);
            }
        }
        return result;
    }

    public ApiResult<ForumStats> getForumStatistics(long moduleId) {
        ApiResult<Map<String, Object>> r = getModule(moduleId).api.call("get_board_stat");
        ApiResult<ForumStats> result = copy(r);
        if (r.success) {
            ForumStats stats = new ForumStats();
            // Each figure is cast to Number, so an Integer or a Double from the reply fits the
            // field.
            stats.totalThreads = (Number) r.data.get("total_threads");
            stats.totalPosts = (Number) r.data.get("total_posts");
            stats.totalMembers = (Number) r.data.get("total_members");
            stats.activeMembers = (Number) r.data.get("active_members");
            stats.totalOnline = (Number) r.data.get("total_online");
            stats.guestOnline = (Number) r.data.get("guest_online");
            result.data = stats;
        }
        return result;
    }

    /** Starts a conversation with the users named in recipients (comma separated); data is its id. */
    public ApiResult<String> newConversation(long moduleId, String recipients, String subject, String body) {
        // Recipients are trimmed and then split on commas, dropping the whitespace around them. "
        // ann , bob " becomes ["ann", "bob"], and "ann,,bob" becomes ["ann", "", "bob"]. They are
        // sent as a String array.
        ApiResult<Map<String, Object>> r = getModule(moduleId).api.call("new_conversation",
                recipients.trim().split("\\s*,\\s*"), subject, body);
        ApiResult<String> result = copy(r);
        if (r.success) result.data = (String) r.data.get("conv_id");
        return result;
    }

    /**
     * Copies only success and message. The caller fills data on success, so a failed result
     * carries the server's text and null data.
     */
    private static <T> ApiResult<T> copy(ApiResult<?> r) {
        ApiResult<T> result = new ApiResult<>();
        result.success = r.success;
        result.message = r.message;
        return result;
    }
}
