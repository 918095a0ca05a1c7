package app.core.action;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * Routes the activity's back press to the screen a fragment hosts: its own child back stack is
 * popped first.
 */
public class FragmentHandler {
    public MainActivity activity;
    public Fragment fragment;

    public FragmentHandler(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public boolean onBackPressed() {
        if (!fragment.isAdded()) return false;
        FragmentManager manager = fragment.getChildFragmentManager();
        if (manager.getBackStackEntryCount() == 0) return false;
        manager.popBackStack();
        return true;
    }
}
