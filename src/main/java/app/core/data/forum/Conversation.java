package app.core.data.forum;

import java.util.Date;
import java.util.Map;

/** A private conversation; participants are keyed by user id, each a map with "username" (bytes) and "icon_url". */
public class Conversation {
    public String id;
    public String title;
    public String authorId;
    public Date time;
    public Map<String, Object> participants;
}
