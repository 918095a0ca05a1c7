package com.appyet.activity.forum;

import com.classic.cartoons.R;

/** A plain screen: the forum's profile page, showing what its extras name. */
public class ForumProfileActivity extends ForumPlainActivity {
    @Override
    protected int titleRes() {
        return R.string.profile;
    }
}
