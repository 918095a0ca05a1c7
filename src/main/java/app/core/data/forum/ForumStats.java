package app.core.data.forum;

/** Board statistics as the forum counts them; a figure the server does not send stays null. */
public class ForumStats {
    public Number totalThreads;
    public Number totalPosts;
    public Number totalMembers;
    public Number activeMembers;
    public Number totalOnline;
    public Number guestOnline;
}
