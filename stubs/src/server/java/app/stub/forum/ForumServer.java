// Stand-in for the forum's server: an XML-RPC forum API on localhost:18081 over the data file forum/forum.json.
package app.stub.forum;

import com.google.gson.GsonBuilder;

import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Methods "forum.*" (the first argument of each is the session token, "" for a guest) answer a
 * struct with "result" and, on failure, "result_text". The server keeps users, topics with their
 * posts, conversations with their messages and private messages in memory, loaded at start;
 * signed-in sessions live until logout.
 */
public class ForumServer {
    static class User { String id, name, password, icon_url, email; Date joined; }
    static class Post { String author, body; }
    static class Topic { String id, title; List<Post> posts; }
    static class Msg { String author, body; Date time; }
    static class Conv { String id, title, author; Date time; List<String> participants; List<Msg> messages; }
    static class Pm { String from, to, subject; Date time; }
    static class Data { Map<String, Boolean> config; int guests; List<User> users; List<Topic> topics; List<Conv> conversations; List<Pm> private_messages; }

    static Data data;
    static final Map<String, String> sessions = new HashMap<>();
    static WebServer server;

    public static synchronized void start() {
        if (server != null) return;
        try {
            reset();
            WebServer webServer = new WebServer(18081, InetAddress.getLoopbackAddress());
            PropertyHandlerMapping mapping = new PropertyHandlerMapping();
            mapping.addHandler("forum", ForumServer.class);
            webServer.getXmlRpcServer().setHandlerMapping(mapping);
            // the listener and its workers inherit this thread's daemon flag
            IOException[] failure = new IOException[1];
            Thread starter = new Thread(() -> {
                try {
                    webServer.start();
                } catch (IOException e) {
                    failure[0] = e;
                }
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            if (failure[0] instanceof java.net.BindException) return; // served by an earlier class loader
            if (failure[0] != null) throw failure[0];
            server = webServer;
        } catch (Exception e) {
            throw new IllegalStateException("forum server", e);
        }
    }

    /** Loads the data file afresh and ends every session, so a test starts from the shipped data. */
    public static synchronized void reset() {
        try (InputStreamReader in = new InputStreamReader(ForumServer.class.getResourceAsStream("/forum/forum.json"), StandardCharsets.UTF_8)) {
            data = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(in, Data.class);
        } catch (IOException e) {
            throw new IllegalStateException("forum data", e);
        }
        sessions.clear();
    }

    static Map<String, Object> result(boolean ok, String text) {
        Map<String, Object> m = new HashMap<>();
        m.put("result", ok);
        if (text != null) m.put("result_text", text);
        return m;
    }

    static User user(String token) {
        return byId(sessions.get(token));
    }

    static User byId(String id) {
        for (User u : data.users) if (u.id.equals(id)) return u;
        return null;
    }

    static User byName(String name) {
        for (User u : data.users) if (u.name.equalsIgnoreCase(name)) return u;
        return null;
    }

    public Map<String, Object> get_config(String token) {
        Map<String, Object> m = result(true, null);
        m.putAll(data.config);
        return m;
    }

    public Map<String, Object> login(String token, String name, String password) {
        synchronized (ForumServer.class) {
            User u = byName(name);
            if (u == null || !u.password.equals(password)) return result(false, "Wrong user name or password");
            String session = UUID.randomUUID().toString();
            sessions.put(session, u.id);
            Map<String, Object> m = result(true, null);
            m.put("token", session);
            m.put("user_id", u.id);
            m.put("username", u.name);
            m.put("icon_url", u.icon_url);
            return m;
        }
    }

    public Map<String, Object> logout(String token) {
        synchronized (ForumServer.class) {
            sessions.remove(token);
            return result(true, null);
        }
    }

    /** The signed-in user's conversations, newest first: count of them from start. */
    public Map<String, Object> get_conversations(String token, int start, int count) {
        synchronized (ForumServer.class) {
            User me = user(token);
            if (me == null) return result(false, "Sign in to see your conversations");
            List<Conv> mine = new ArrayList<>();
            for (Conv c : data.conversations) if (c.participants.contains(me.id)) mine.add(c);
            mine.sort((a, b) -> b.time.compareTo(a.time));
            List<Object> list = new ArrayList<>();
            for (Conv c : mine.subList(Math.min(start, mine.size()), Math.min(start + count, mine.size()))) {
                Map<String, Object> participants = new HashMap<>();
                for (String id : c.participants) {
                    User u = byId(id);
                    Map<String, Object> p = new HashMap<>();
                    p.put("username", u.name.getBytes(StandardCharsets.UTF_8));
                    p.put("icon_url", u.icon_url);
                    participants.put(id, p);
                }
                Map<String, Object> m = new HashMap<>();
                m.put("conv_id", c.id);
                m.put("conv_subject", c.title);
                m.put("author_id", c.author);
                m.put("last_conv_time", c.time);
                m.put("participants", participants);
                list.add(m);
            }
            Map<String, Object> m = result(true, null);
            m.put("total_conversation_num", mine.size());
            m.put("list", list);
            return m;
        }
    }

    public Map<String, Object> new_conversation(String token, Object[] to, String subject, String body) {
        synchronized (ForumServer.class) {
            User me = user(token);
            if (me == null) return result(false, "Sign in to start a conversation");
            Conv c = new Conv();
            c.participants = new ArrayList<>(List.of(me.id));
            for (Object name : to) {
                User u = byName((String) name);
                if (u == null) return result(false, "Unknown user: " + name);
                if (!c.participants.contains(u.id)) c.participants.add(u.id);
            }
            c.id = String.valueOf(data.conversations.size() + 1);
            c.title = subject;
            c.author = me.id;
            c.time = new Date();
            Msg first = new Msg();
            first.author = me.id;
            first.body = body;
            first.time = c.time;
            c.messages = new ArrayList<>(List.of(first));
            data.conversations.add(c);
            Map<String, Object> m = result(true, null);
            m.put("conv_id", c.id);
            return m;
        }
    }

    /** Counted from the data: threads = topics, members = users, active = users who posted, online = signed-in users. */
    public Map<String, Object> get_board_stat(String token) {
        synchronized (ForumServer.class) {
            if (user(token) == null) return result(false, "Sign in to see the board statistics");
            int posts = 0;
            Set<String> authors = new HashSet<>();
            for (Topic t : data.topics) {
                posts += t.posts.size();
                for (Post p : t.posts) authors.add(p.author);
            }
            Map<String, Object> m = result(true, null);
            m.put("total_threads", data.topics.size());
            m.put("total_posts", posts);
            m.put("total_members", data.users.size());
            m.put("active_members", authors.size());
            m.put("total_online", new HashSet<>(sessions.values()).size());
            m.put("guest_online", data.guests);
            return m;
        }
    }

    /** Adds a user; an empty field or a name already taken is refused. */
    public Map<String, Object> register(String token, String name, String password, String email) {
        synchronized (ForumServer.class) {
            if (name.isEmpty() || password.isEmpty() || email.isEmpty()) return result(false, "User name, password and e-mail are required");
            if (byName(name) != null) return result(false, "The user name " + name + " is taken");
            User u = new User();
            u.id = String.valueOf(data.users.size() + 1);
            u.name = name;
            u.password = password;
            u.email = email;
            u.icon_url = "";
            u.joined = new Date();
            data.users.add(u);
            Map<String, Object> m = result(true, null);
            m.put("user_id", u.id);
            return m;
        }
    }

    /** A conversation's messages, oldest first, for its participants. */
    public Map<String, Object> get_conversation(String token, String id) {
        synchronized (ForumServer.class) {
            User me = user(token);
            if (me == null) return result(false, "Sign in to see your conversations");
            for (Conv c : data.conversations) {
                if (!c.id.equals(id) || !c.participants.contains(me.id)) continue;
                List<Msg> messages = new ArrayList<>(c.messages);
                messages.sort((a, b) -> a.time.compareTo(b.time));
                List<Object> list = new ArrayList<>();
                for (Msg msg : messages) list.add(item("author", byId(msg.author).name, "time", msg.time, "text", msg.body));
                return list(list);
            }
            return result(false, "No such conversation");
        }
    }

    /** The topics whose title and the posts whose text holds the query, in any case: title and author of each. */
    public Map<String, Object> search(String token, String query) {
        synchronized (ForumServer.class) {
            String q = query.toLowerCase();
            List<Object> list = new ArrayList<>();
            for (Topic t : data.topics) {
                if (t.title.toLowerCase().contains(q)) list.add(item("title", t.title, "author", byId(t.posts.get(0).author).name));
                for (Post p : t.posts) {
                    if (p.body.toLowerCase().contains(q)) list.add(item("title", "Re: " + t.title, "author", byId(p.author).name));
                }
            }
            return list(list);
        }
    }

    public Map<String, Object> get_members(String token) {
        synchronized (ForumServer.class) {
            List<Object> list = new ArrayList<>();
            for (User u : data.users) list.add(item("user_id", u.id, "username", u.name));
            return list(list);
        }
    }

    /** A user's name, post count (counted from the topics) and join date. */
    public Map<String, Object> get_user_info(String token, String id) {
        synchronized (ForumServer.class) {
            User u = byId(id);
            if (u == null) return result(false, "No such user");
            int posts = 0;
            for (Topic t : data.topics) for (Post p : t.posts) if (p.author.equals(u.id)) posts++;
            Map<String, Object> m = result(true, null);
            m.putAll(item("username", u.name, "post_count", posts, "reg_time", u.joined));
            return m;
        }
    }

    /** The signed-in user's private messages, newest first. */
    public Map<String, Object> get_inbox(String token) {
        synchronized (ForumServer.class) {
            User me = user(token);
            if (me == null) return result(false, "Sign in to see your messages");
            List<Pm> mine = new ArrayList<>();
            for (Pm pm : data.private_messages) if (pm.to.equals(me.id)) mine.add(pm);
            mine.sort((a, b) -> b.time.compareTo(a.time));
            List<Object> list = new ArrayList<>();
            for (Pm pm : mine) list.add(item("subject", pm.subject, "sender", byId(pm.from).name, "time", pm.time));
            return list(list);
        }
    }

    static Map<String, Object> item(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static Map<String, Object> list(List<Object> list) {
        Map<String, Object> m = result(true, null);
        m.put("list", list);
        return m;
    }
}
