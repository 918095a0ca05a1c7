package app.core.data.forum;

import app.core.api.ForumApi;

import java.util.Map;

/** A Forum module: its server, the forum's configuration (capabilities) and the signed-in account. */
public class ForumModule {
    public long id;
    public ForumApi api;
    /** The forum's configuration (get_config); null until loaded. */
    public Map<String, Object> forumInfo;
    /** The signed-in user; null when signed out. */
    public Account account;

    public static class Account {
        public String id;
        public String name;
        public String avatarUrl;
        public String password;
    }

    public ForumModule(long id, ForumApi api) {
        this.id = id;
        this.api = api;
    }

    public boolean isSignedIn() {
        return account != null;
    }

    public boolean canSignUp() {
        return can("sign_up");
    }

    public boolean hasSearch() {
        return can("search");
    }

    public boolean hasMessages() {
        return can("messages");
    }

    public boolean hasConversations() {
        return can("conversations");
    }

    public boolean hasPeople() {
        return can("people");
    }

    public boolean hasStatistics() {
        return can("statistics");
    }

    private boolean can(String capability) {
        return forumInfo != null && Boolean.TRUE.equals(forumInfo.get(capability));
    }
}
