package app.feed.list;

import androidx.fragment.app.Fragment;

/**
 * A fragment that hosts the article lists as its children and owns the app bar meanwhile.
 */
public class ParentContainerFragment extends Fragment {
}
