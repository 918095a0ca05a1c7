package com.appyet.activity.forum;

import com.classic.cartoons.R;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import app.core.util.DateUtils;

/** The forum's messages page: the signed-in user's private messages, one a line (subject, sender, time). */
public class ForumMessageActivity extends ForumPlainActivity {
    @Override
    protected int titleRes() {
        return R.string.messages;
    }

    @Override
    protected Object[] request() {
        return new Object[] {"get_inbox"};
    }

    @Override
    protected String line(Map<String, Object> item) {
        return item.get("subject") + ", " + item.get("sender") + ", " + DateUtils.formatDateTime(this, (Date) item.get("time"), TimeZone.getDefault());
    }
}
