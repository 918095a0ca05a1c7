package com.appyet.activity.forum;

import com.classic.cartoons.R;

/** A plain screen: the forum's people page, showing what its extras name. */
public class ForumPeopleActivity extends ForumPlainActivity {
    @Override
    protected int titleRes() {
        return R.string.people;
    }
}
