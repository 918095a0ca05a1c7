package com.appyet.activity.forum;

import com.classic.cartoons.R;

import java.util.Map;

/** The forum's people page: its members as the server keeps them, one a line. */
public class ForumPeopleActivity extends ForumPlainActivity {
    @Override
    protected int titleRes() {
        return R.string.people;
    }

    @Override
    protected Object[] request() {
        return new Object[] {"get_members"};
    }

    @Override
    protected String line(Map<String, Object> item) {
        return (String) item.get("username");
    }
}
