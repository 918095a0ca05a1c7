package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.classic.cartoons.R;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;

import app.core.api.ForumApi.ApiResult;
import app.feed.common.BackgroundTask;

/**
 * A plain forum screen: its title and, one a line, the values its Intent extras name, or the
 * forum's answer to its request.
 */
public abstract class ForumPlainActivity extends AppCompatActivity {
    public TextView textView;

    protected abstract int titleRes();

    /** The forum method this screen shows the answer of, then its arguments; null shows the extras. */
    protected Object[] request() {
        return null;
    }

    /** The line of one item of the answer's "list", or of the whole answer when it has none. */
    protected String line(Map<String, Object> item) {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                text.append(key.replace("ARG_", "").replace('_', ' ').toLowerCase()).append(": ").append(extras.get(key)).append('\n');
            }
        }
        Object[] request = request();
        textView = show(this, getString(titleRes()), request == null ? text : "");
        if (request != null) {
            load(textView, "", this::line, getIntent().getLongExtra("ARG_MODULE_ID", 0), request);
        }
    }

    static TextView show(AppCompatActivity activity, CharSequence title, CharSequence text) {
        activity.setTitle(title);
        TextView view = new TextView(activity);
        view.setPadding(32, 32, 32, 32);
        view.setTextSize(16);
        view.setText(text);
        activity.setContentView(view);
        return view;
    }

    /**
     * Calls request (a method, then its arguments) on the forum of moduleId in the background and
     * shows head and the answer's lines in view (a line saying there are none for an empty list),
     * or head and the server's message on an error.
     */
    @SuppressWarnings("unchecked")
    static void load(TextView view, CharSequence head, Function<Map<String, Object>, String> line, long moduleId, Object... request) {
        ApplicationContext appContext = (ApplicationContext) view.getContext().getApplicationContext();
        new BackgroundTask<Void, Void, ApiResult<Map<String, Object>>>() {
            @Override
            public ApiResult<Map<String, Object>> doInBackground(Void... params) {
                return appContext.forumRepository.getModule(moduleId).api.call((String) request[0], Arrays.copyOfRange(request, 1, request.length));
            }

            @Override
            public void onPostExecute(ApiResult<Map<String, Object>> result) {
                StringBuilder text = new StringBuilder(head);
                if (!result.success) {
                    text.append(result.message != null ? result.message : appContext.getString(R.string.standard_error_message));
                } else {
                    Object[] items = result.data.containsKey("list") ? (Object[]) result.data.get("list") : new Object[] {result.data};
                    for (Object item : items) text.append(line.apply((Map<String, Object>) item)).append('\n');
                    if (items.length == 0) text.append(appContext.getString(R.string.nothing_found));
                }
                view.setText(text);
            }
        }.execute();
    }

    static LinearLayout form(AppCompatActivity activity, int titleRes) {
        activity.setTitle(titleRes);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(32, 32, 32, 32);
        activity.setContentView(form);
        return form;
    }

    static EditText field(LinearLayout form, int hintRes, int inputType) {
        EditText field = new EditText(form.getContext());
        field.setHint(hintRes);
        field.setInputType(inputType);
        form.addView(field);
        return field;
    }
}
