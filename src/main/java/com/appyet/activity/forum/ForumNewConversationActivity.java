/*
 * Builds a form of three text fields, a send button and a message line, then creates a new forum
 * conversation in the background. A click copies the field texts into a SendTask, which disables
 * the button and clears the message before calling appContext.forumRepository.newConversation with
 * the module id from the Intent. On success the activity answers result code 1 and finishes;
 * otherwise it shows the server's message or a standard error.
 */
package com.appyet.activity.forum;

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
import app.feed.common.BackgroundTask;

/** Starts a conversation on the forum of "ARG_MODULE_ID"; once the server has it, answers result code 1. */
public class ForumNewConversationActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText recipients;
    public EditText subject;
    public EditText body;
    public Button send;
    public TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // A missing extra gives module id 0.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        LinearLayout form = ForumPlainActivity.form(this, R.string.new_conversation);
        recipients = ForumPlainActivity.field(form, R.string.recipients, InputType.TYPE_CLASS_TEXT);
        subject = ForumPlainActivity.field(form, R.string.subject, InputType.TYPE_CLASS_TEXT);
        body = ForumPlainActivity.field(form, R.string.message_body, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        send = new Button(this);
        send.setText(R.string.send);
        // The texts are read at click time and copied into the task, so edits made while it runs
        // are not sent.
        send.setOnClickListener(v -> new SendTask(recipients.getText().toString(), subject.getText().toString(), body.getText().toString()).execute());
        form.addView(send);
        message = new TextView(this);
        form.addView(message);
    }

    public class SendTask extends BackgroundTask<Void, Void, ApiResult<String>> {
        public String to;
        public String title;
        public String text;

        public SendTask(String to, String title, String text) {
            this.to = to;
            this.title = title;
            this.text = text;
        }

        @Override
        public void onPreExecute() {
            // The button stays disabled until onPostExecute re-enables it, whether or not the send
            // succeeded.
            send.setEnabled(false);
            message.setText("");
        }

        @Override
        public ApiResult<String> doInBackground(Void... params) {
            // Its success flag and message decide, in onPostExecute, between finishing and showing
            // an error.
            return appContext.forumRepository.newConversation(moduleId, to, title, text);
        }

        @Override
        public void onPostExecute(ApiResult<String> result) {
            send.setEnabled(true);
            if (result.success) {
                setResult(1);
                finish();
            } else {
                // A refusal with a null message falls back to standard_error_message.
                message.setText(result.message != null ? result.message : getString(R.string.standard_error_message));
            }
        }
    }
}
