/*
 * Builds a sign-in form in code: user name, password, any subclass fields, a submit button and a
 * message line. Each submit runs a background task that stores the credentials in the forum
 * repository and fetches the module's account. On success the account is saved through the account
 * manager and the activity finishes with the module id; otherwise the message line shows the
 * server's text or a standard error. Subclasses change the title, add fields and replace the task
 * through three hooks that onCreate and the click handler call.
 */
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

import app.core.api.ForumApi.ApiResult;
import app.core.data.forum.ForumModule;
import app.feed.common.BackgroundTask;

/**
 * Signs in to the forum of "ARG_MODULE_ID": on success the account is saved through the account
 * manager and the answer is RESULT_OK with "ARG_MODULE_ID"; a refusal shows the server's text.
 * ForumSignUpActivity extends it with its own title, fields and task.
 */
public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText userName;
    public EditText password;
    public Button submit;
    public TextView message;

    protected int titleRes() {
        return R.string.sign_in;
    }

    /** Adds the fields that follow user name and password. */
    protected void addFields(LinearLayout form) {
    }

    /** The task that submits the form, made on the main thread. */
    protected SignInTask task(String name, String pass) {
        return new SignInTask(name, pass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // A missing extra gives 0, and that id is passed as is to the repository and into the
        // result.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        LinearLayout form = ForumPlainActivity.form(this, titleRes());
        userName = ForumPlainActivity.field(form, R.string.user_name, InputType.TYPE_CLASS_TEXT);
        password = ForumPlainActivity.field(form, R.string.password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Subclass fields sit between the password and the submit button; they exist before any
        // click, so task may read them.
        addFields(form);
        submit = new Button(this);
        submit.setText(titleRes());
        // Each click builds a fresh task; the name is trimmed but the password is sent exactly as
        // typed.
        submit.setOnClickListener(v -> task(userName.getText().toString().trim(), password.getText().toString()).execute());
        form.addView(submit);
        message = new TextView(this);
        form.addView(message);
    }

    public class SignInTask extends BackgroundTask<Void, Void, ApiResult<?>> {
        public String name;
        public String pass;

        public SignInTask(String name, String pass) {
            this.name = name;
            this.pass = pass;
        }

        @Override
        public void onPreExecute() {
            // Submit stays disabled until onPostExecute, so a second submit cannot start while one
            // is running.
            submit.setEnabled(false);
            message.setText("");
        }

        @Override
        public ApiResult<?> doInBackground(Void... params) {
            // Runs off the main thread; the credentials are stored before the fetch, and nothing
            // here removes them if the fetch fails.
            appContext.forumRepository.saveCredentials(name, pass);
            return appContext.forumRepository.fetchAccount(moduleId);
        }

        @Override
        public void onPostExecute(ApiResult<?> result) {
            submit.setEnabled(true);
            if (result.success) {
                // A successful fetchAccount must carry a ForumModule.Account in data, or this cast
                // throws.
                appContext.accountManager.saveAccount(appContext.forumRepository.getModule(moduleId), (ForumModule.Account) result.data);
                setResult(RESULT_OK, new Intent().putExtra("ARG_MODULE_ID", moduleId));
                finish();
            } else {
                // A failed result with no message text falls back to standard_error_message.
                message.setText(result.message != null ? result.message : getString(R.string.standard_error_message));
            }
        }
    }
}
