package com.appyet.activity.forum;

import com.classic.cartoons.R;

/** A plain screen: the forum's search page, showing what its extras name. */
public class ForumSearchActivity extends ForumPlainActivity {
    @Override
    protected int titleRes() {
        return R.string.search;
    }
}
