/*
 * Each time the activity is created, this fragment rebuilds MainActivity's shared TabLayout. It
 * removes the old listeners and tabs, adds an untagged "All" tab and then one tab per module
 * tagged with its Module, and selects the remembered position. Selecting a tab replaces the child
 * in this fragment's own FrameLayout: a ForumHostFragment for "Forum" modules and a
 * FeedArticleListFragment otherwise. selectedTab is also what showTitle reads to set the app bar
 * title on selection and on resume.
 */
package app.feed.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.classic.cartoons.R;
import com.google.android.material.tabs.TabLayout;

import app.feed.common.TextResolver;
import app.forum.account.ForumHostFragment;

/**
 * Home: an "All" tab and a tab per module, in MainActivity's tab strip; the selected tab's screen
 * is this fragment's child.
 */
public class TabHostFragment extends ParentContainerFragment implements TabLayout.OnTabSelectedListener {
    public TabLayout tabLayout;
    public int selectedTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // onTabSelected uses this id as the container for each child screen.
        frame.setId(R.id.tab_host_frame);
        return frame;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ApplicationContext appContext = (ApplicationContext) getActivity().getApplicationContext();
        tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
        // The tab strip belongs to the activity and may still hold the tabs and listener of an
        // earlier instance; clearing them prevents duplicate tabs and double loads.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.removeAllTabs();
        // Tabs are added unselected, so no selection fires before the listener is attached; the
        // explicit select below then triggers the one load.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.all), false);
        for (Module module : appContext.repository.getModules()) {
            tabLayout.addTab(tabLayout.newTab().setText(TextResolver.resolve(appContext, module.getName())).setTag(module), false);
        }
        tabLayout.addOnTabSelectedListener(this);
        // The index is clamped because modules may have gone since selectedTab was set:
        // selectedTab 5 with three tabs (All and two modules) selects index 2. The "All" tab means
        // there is always at least one tab.
        tabLayout.getTabAt(Math.min(selectedTab, tabLayout.getTabCount() - 1)).select();
        ((MainActivity) getActivity()).refreshCounts();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setTabStripVisibility(View.VISIBLE);
        showTitle();
    }

    /** Shows the module's tab, with a new screen when reload is set. */
    public void selectModule(long moduleId, boolean reload) {
        // Every tab is checked for the module id. An already selected tab does not fire
        // onTabSelected when select() is called, so reload calls it directly to build a new
        // screen. Without reload, the current screen stays.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            Module module = (Module) tabLayout.getTabAt(i).getTag();
            if (module != null && module.getModuleId() == moduleId) {
                if (i == tabLayout.getSelectedTabPosition()) {
                    if (reload) onTabSelected(tabLayout.getTabAt(i));
                } else {
                    tabLayout.getTabAt(i).select();
                }
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // This is stored before showTitle, which reads it.
        selectedTab = tab.getPosition();
        Module module = (Module) tab.getTag();
        showTitle();
        Fragment fragment;
        Bundle args = new Bundle();
        // A null tag marks the All tab; its list gets neither ModuleId nor DisplayType.
        if (module == null) {
            fragment = new FeedArticleListFragment();
        } else if (module.getType().equals("Forum")) {
            fragment = new ForumHostFragment();
            args.putLong("ModuleId", module.getModuleId());
        } else {
            fragment = new FeedArticleListFragment();
            args.putString("DisplayType", module.getType());
            args.putLong("ModuleId", module.getModuleId());
        }
        args.putBoolean("HideTabStrip", false);
        fragment.setArguments(args);
        // commitAllowingStateLoss avoids the IllegalStateException that commit throws once state
        // is saved; such a replacement may be missing after a restore.
        getChildFragmentManager().beginTransaction().replace(R.id.tab_host_frame, fragment).commitAllowingStateLoss();
    }

    /** The app bar shows the selected module's name, or the app's on the All tab. */
    private void showTitle() {
        // A null tabLayout before onActivityCreated falls through to the app name.
        TabLayout.Tab tab = tabLayout == null ? null : tabLayout.getTabAt(selectedTab);
        Module module = tab == null ? null : (Module) tab.getTag();
        ((MainActivity) getActivity()).setAppBarTitle(module == null ? getString(R.string.app_name)
                : TextResolver.resolve(getActivity(), module.getName()));
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
