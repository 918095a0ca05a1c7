package app.core.data.forum;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps each forum module's saved account (user name, password) and session token. */
public class AccountManager {
    public SharedPreferences prefs;

    public AccountManager(Context context) {
        prefs = context.getSharedPreferences("forum_accounts", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumModule module) {
        return prefs.getString(module.id + ".user", null);
    }

    public String getPassword(ForumModule module) {
        return prefs.getString(module.id + ".password", null);
    }

    public String getSession(ForumModule module) {
        return prefs.getString(module.id + ".session", null);
    }

    /** A null session clears the saved one. */
    public void saveSession(ForumModule module, String session) {
        prefs.edit().putString(module.id + ".session", session).apply();
    }

    /** A null account clears the saved user name and password. */
    public void saveAccount(ForumModule module, ForumModule.Account account) {
        prefs.edit().putString(module.id + ".user", account == null ? null : account.name)
                .putString(module.id + ".password", account == null ? null : account.password).apply();
    }
}
