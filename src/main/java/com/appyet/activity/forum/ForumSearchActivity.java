package com.appyet.activity.forum;

import com.classic.cartoons.R;

import java.util.Map;

/** The forum's search: the topics and posts whose title or text holds "ARG_SEARCH_QUERY", one a line (title, author). */
public class ForumSearchActivity extends ForumPlainActivity {
    @Override
    protected int titleRes() {
        return R.string.search;
    }

    @Override
    protected Object[] request() {
        return new Object[] {"search", getIntent().getStringExtra("ARG_SEARCH_QUERY")};
    }

    @Override
    protected String line(Map<String, Object> item) {
        return item.get("title") + ", " + item.get("author");
    }
}
