package com.appyet.activity.forum;

import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.classic.cartoons.R;

import app.core.api.ForumApi.ApiResult;

/**
 * Signs up to the forum of "ARG_MODULE_ID": registers the user on the server, then signs in as
 * ForumSignInActivity does and answers RESULT_OK with "ARG_MODULE_ID"; a refusal shows the server's text.
 */
public class ForumSignUpActivity extends ForumSignInActivity {
    public EditText email;

    @Override
    protected int titleRes() {
        return R.string.sign_up;
    }

    @Override
    protected void addFields(LinearLayout form) {
        email = ForumPlainActivity.field(form, R.string.email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    @Override
    protected SignInTask task(String name, String pass) {
        String mail = email.getText().toString();
        return new SignInTask(name, pass) {
            @Override
            public ApiResult<?> doInBackground(Void... params) {
                ApiResult<?> registered = appContext.forumRepository.getModule(moduleId).api.call("register", name, pass, mail);
                return registered.success ? super.doInBackground(params) : registered;
            }
        };
    }
}
