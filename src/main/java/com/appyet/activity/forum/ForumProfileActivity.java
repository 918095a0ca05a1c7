/*
 * Gives ForumPlainActivity the profile title, a get_user_info request for the Intent's user id,
 * and a formatter that turns the returned map into three lines of text.
 */
package com.appyet.activity.forum;

import android.text.format.DateFormat;

import com.classic.cartoons.R;

import java.util.Date;
import java.util.Map;

/** The forum's profile page: the details the server keeps of "ARG_USER_ID" (name, posts, joined). */
public class ForumProfileActivity extends ForumPlainActivity {
    @Override
    protected int titleRes() {
        return R.string.profile;
    }

    @Override
    protected Object[] request() {
        return new Object[] {"get_user_info", getIntent().getStringExtra("ARG_USER_ID")};
    }

    @Override
    protected String line(Map<String, Object> item) {
        // reg_time must hold a java.util.Date or the cast throws; a missing username or post_count
        // prints as "null" through string concatenation.
        return item.get("username") + "\n" + getString(R.string.total_posts) + ": " + item.get("post_count") + "\n"
                + getString(R.string.joined) + ": " + DateFormat.getDateFormat(this).format((Date) item.get("reg_time"));
    }
}
