/*
 * Sets the statistics title and the forum_browse_root layout, then on a first creation puts a
 * StatisticsFragment, given this Intent's extras, into the layout's frame.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.classic.cartoons.R;

import app.forum.account.StatisticsFragment;

/** Hosts the forum statistics (StatisticsFragment, given this Intent's extras). */
public class ForumStatisticsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.statistics);
        setContentView(R.layout.forum_browse_root);
        // After recreation the fragment manager restores the earlier fragment itself, so adding
        // again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = new StatisticsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_browse_root_frame, fragment).commit();
        }
    }
}
