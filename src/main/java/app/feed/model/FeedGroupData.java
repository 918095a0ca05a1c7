package app.feed.model;

import java.util.List;

/** A FeedGroup module's JsonData: the ids of the feeds it shows together. */
public class FeedGroupData {
    public List<Long> feedIds;
}
