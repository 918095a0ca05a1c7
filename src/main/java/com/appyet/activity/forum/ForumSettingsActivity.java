package com.appyet.activity.forum;

import com.classic.cartoons.R;

/** A plain screen: the forum's settings page, showing what its extras name. */
public class ForumSettingsActivity extends ForumPlainActivity {
    @Override
    protected int titleRes() {
        return R.string.settings;
    }
}
