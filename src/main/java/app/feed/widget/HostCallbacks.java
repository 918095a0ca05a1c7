package app.feed.widget;

/** A content fragment's hook for actions of its host. */
public interface HostCallbacks {
    void onHostAction();
}
