package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.classic.cartoons.R;

import java.util.Map;

import app.core.api.ForumApi.ApiResult;
import app.core.data.forum.ForumModule;
import app.feed.common.BackgroundTask;

/**
 * Signs up to the forum of "ARG_MODULE_ID": registers the user on the server, then signs in as
 * ForumSignInActivity does and answers RESULT_OK with "ARG_MODULE_ID"; a refusal shows the server's text.
 */
public class ForumSignUpActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText userName;
    public EditText password;
    public EditText email;
    public Button signUp;
    public TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        LinearLayout form = ForumPlainActivity.form(this, R.string.sign_up);
        userName = ForumPlainActivity.field(form, R.string.user_name, InputType.TYPE_CLASS_TEXT);
        password = ForumPlainActivity.field(form, R.string.password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        email = ForumPlainActivity.field(form, R.string.email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        signUp = new Button(this);
        signUp.setText(R.string.sign_up);
        signUp.setOnClickListener(v -> new SignUpTask(userName.getText().toString().trim(), password.getText().toString(), email.getText().toString()).execute());
        form.addView(signUp);
        message = new TextView(this);
        form.addView(message);
    }

    public class SignUpTask extends BackgroundTask<Void, Void, ApiResult<?>> {
        public String name;
        public String pass;
        public String mail;

        public SignUpTask(String name, String pass, String mail) {
            this.name = name;
            this.pass = pass;
            this.mail = mail;
        }

        @Override
        public void onPreExecute() {
            signUp.setEnabled(false);
            message.setText("");
        }

        @Override
        public ApiResult<?> doInBackground(Void... params) {
            ApiResult<Map<String, Object>> registered = appContext.forumRepository.getModule(moduleId).api.call("register", name, pass, mail);
            if (!registered.success) return registered;
            appContext.forumRepository.saveCredentials(name, pass);
            return appContext.forumRepository.fetchAccount(moduleId);
        }

        @Override
        public void onPostExecute(ApiResult<?> result) {
            signUp.setEnabled(true);
            if (result.success) {
                appContext.accountManager.saveAccount(appContext.forumRepository.getModule(moduleId), (ForumModule.Account) result.data);
                setResult(RESULT_OK, new Intent().putExtra("ARG_MODULE_ID", moduleId));
                finish();
            } else {
                message.setText(result.message != null ? result.message : getString(R.string.standard_error_message));
            }
        }
    }
}
