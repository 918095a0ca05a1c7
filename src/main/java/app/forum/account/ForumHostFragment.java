/*
 * Hosts the forum browse screen for one module and places a ForumAccountFragment inside it as a
 * child fragment. onCreateView reads the module id from the "ModuleId" argument, and
 * onActivityCreated then posts a task that adds the child under the tag "ForumBrowseFragment",
 * passing the id on as "ARG_MODULE_ID". On each resume it registers a FragmentHandler with the
 * host, which must be a MainActivity or the cast fails and is logged.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.classic.cartoons.R;

import app.core.action.FragmentHandler;
import app.feed.util.ErrorLogger;

public class ForumHostFragment extends Fragment {

    public long moduleId;
    public ApplicationContext appContext;

    @Override
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);
            MainActivity mainActivity = (MainActivity)getActivity();
            // Each resume installs a new handler built from this fragment, so the activity
            // forwards to it while it is showing.
            mainActivity.setFragmentHandler(new FragmentHandler(mainActivity, this));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            
            // A zero delay still defers the transaction until the current lifecycle callback
            // returns, and the isAdded check skips it if the fragment was detached meanwhile.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                
                    // add browse fragment
                    Fragment fragBrowse = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
                    // The tag lookup keeps a second browse fragment from being added when the
                    // child manager already holds one, for example after recreation.
                    if (fragBrowse == null) {
                        // initialize new browse fragment
                        fragBrowse = new ForumAccountFragment();
                        Bundle args = new Bundle();
                        args.putLong("ARG_MODULE_ID", moduleId);
                        fragBrowse.setArguments(args);
                        // The child browse fragment instance is kept across configuration changes
                        // instead of being rebuilt.
                        fragBrowse.setRetainInstance(true);

                        // add browse fragment
                        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
                        trans.replace(R.id.forum_browse_root_frame, fragBrowse, "ForumBrowseFragment");
                        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        trans.commit();
                    }
                }
            }, 0);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext)getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView runs before onActivityCreated, so moduleId is set before the posted task
        // passes it to the child.
        moduleId = this.getArguments().getLong("ModuleId");
        View view = inflater.inflate(R.layout.forum_browse_root, container, false);
        return view;
    }
}
