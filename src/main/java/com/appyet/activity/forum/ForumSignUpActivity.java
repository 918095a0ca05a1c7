package com.appyet.activity.forum;

import com.classic.cartoons.R;

/** A plain screen: the forum's sign up page, showing what its extras name. */
public class ForumSignUpActivity extends ForumPlainActivity {
    @Override
    protected int titleRes() {
        return R.string.sign_up;
    }
}
