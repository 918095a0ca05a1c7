package com.appyet.activity.forum;

import com.classic.cartoons.R;

/** A plain screen: the forum's messages page, showing what its extras name. */
public class ForumMessageActivity extends ForumPlainActivity {
    @Override
    protected int titleRes() {
        return R.string.messages;
    }
}
