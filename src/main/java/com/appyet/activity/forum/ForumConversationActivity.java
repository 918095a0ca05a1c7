package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.classic.cartoons.R;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

import app.core.data.forum.Conversation;
import app.core.util.DateUtils;
import app.forum.account.ForumConversationListFragment;

/**
 * Hosts the conversation list (ForumConversationListFragment, given this Intent's extras) and
 * forwards it the result of request 8 (new conversation). Started with "ARG_CONVERSATION_ID" it is
 * the plain screen of the selected conversation: its title, participants and messages, oldest first.
 */
public class ForumConversationActivity extends AppCompatActivity implements ForumConversationListFragment.OnConversationSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Conversation conversation = ((ApplicationContext) getApplicationContext()).forumState.currentConversation;
        if (getIntent().hasExtra("ARG_CONVERSATION_ID") && conversation != null) {
            TreeSet<String> names = new TreeSet<>();
            for (Object participant : conversation.participants.values()) {
                names.add(new String((byte[]) ((Map<?, ?>) participant).get("username")));
            }
            String participants = getString(R.string.participants) + ": " + String.join(", ", names) + "\n\n";
            ForumPlainActivity.load(ForumPlainActivity.show(this, conversation.title, participants), participants,
                    item -> item.get("author") + ", " + DateUtils.formatDateTime(this, (Date) item.get("time"), TimeZone.getDefault()) + ": " + item.get("text"),
                    getIntent().getLongExtra("ARG_MODULE_ID", 0), "get_conversation", getIntent().getStringExtra("ARG_CONVERSATION_ID"));
            return;
        }
        setTitle(R.string.conversations);
        setContentView(R.layout.forum_browse_root);
        if (savedInstanceState == null) {
            Fragment fragment = new ForumConversationListFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_browse_root_frame, fragment, "ConversationList").commit();
        }
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        Intent i = new Intent(this, ForumConversationActivity.class);
        i.putExtra("ARG_MODULE_ID", moduleId);
        i.putExtra("ARG_CONVERSATION_ID", conversationId);
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment list = getSupportFragmentManager().findFragmentByTag("ConversationList");
        if (requestCode == 8 && list != null) {
            list.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
