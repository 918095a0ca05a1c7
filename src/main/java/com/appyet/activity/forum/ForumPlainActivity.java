package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.TreeSet;

/** A plain forum screen: its title and, one a line, the values its Intent extras name. */
public abstract class ForumPlainActivity extends AppCompatActivity {
    public TextView textView;

    protected abstract int titleRes();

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
        textView = show(this, getString(titleRes()), text);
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
