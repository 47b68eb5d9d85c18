// Stands in for the app's servers: the JSON API (/ios/), the websocket (/events/), the image host, mail, geocoding and the OAuth providers.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    public static final int PORT = 8080;
    static final String BASE = "http://127.0.0.1:" + PORT;
    // error codes: 300 not found, 301 username taken, 302 e-mail taken, 400 bad request, 401 wrong password/passcode, 403 not allowed
    static final List<String> ACCESS = Arrays.asList("public", "private", "limited", "follower", "hidden");
    static final Pattern MENTION = Pattern.compile("@([\\w.]+)");
    static final Pattern IMAGE = Pattern.compile("/images/(\\d+)\\.jpg");
    static final Pattern CALLBACK = Pattern.compile("/oauth/(instagram|flickr|500px)/callback\\.php");
    static final Object[][] CITIES = {
        {"San Francisco", "California", "United States", "US", 37.77, -122.42},
        {"New York", "New York", "United States", "US", 40.71, -74.01},
        {"Toronto", "Ontario", "Canada", "CA", 43.65, -79.38},
        {"London", "England", "United Kingdom", "GB", 51.51, -0.13},
        {"Paris", "Ile-de-France", "France", "FR", 48.86, 2.35},
        {"Berlin", "Berlin", "Germany", "DE", 52.52, 13.40},
        {"Beijing", "Beijing", "China", "CN", 39.90, 116.41},
        {"Shanghai", "Shanghai", "China", "CN", 31.23, 121.47},
        {"Tokyo", "Tokyo", "Japan", "JP", 35.68, 139.69},
        {"Sydney", "New South Wales", "Australia", "AU", -33.87, 151.21},
        {"Sao Paulo", "Sao Paulo", "Brazil", "BR", -23.55, -46.63},
    };

    /** The stand-in mailbox: every mail sent, also written to the log. */
    public static final List<String> mailbox = new ArrayList<>();
    static final Random random = new Random();
    static Server server;

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code) { super("errcode " + code); this.code = code; }
    }
    static class User {
        int id, gender = -1, priv;
        long birthdate;
        String username, email, password, displayname, bio = "", profileimage = "", coverimage = "", passcode;
        boolean resetOk;
        Set<Integer> following = new LinkedHashSet<>(), requests = new LinkedHashSet<>(), liked = new LinkedHashSet<>();
        Map<String, String> accounts = new LinkedHashMap<>();
    }
    static class Media {
        int id, owner, parent, access, width, height;
        long created;
        String url, caption, src, placename;
        List<Integer> children = new ArrayList<>();
        Set<Integer> likes = new LinkedHashSet<>(), toUsers = new HashSet<>(), toGroups = new HashSet<>(), msgGroups = new HashSet<>();
        List<Comment> comments = new ArrayList<>();
    }
    static class Comment { int id, userid; String text; long created; }
    static class Group { int id, owner; String name, image; long created; Set<Integer> members = new LinkedHashSet<>(); }
    static class Msg { int id, from; String text; long created; JSONObject media; }
    static class Conv {
        int id, type, a, b, group;
        List<Msg> msgs = new ArrayList<>();
        Map<Integer, Integer> read = new HashMap<>(), cleared = new HashMap<>();
    }
    static class Note { int id, to, type, actor, media; String text; long created; boolean read; }

    static int nextId;
    static final Map<Integer, User> users = new LinkedHashMap<>();
    static final Map<Integer, Media> media = new LinkedHashMap<>();
    static final Map<Integer, Group> groups = new LinkedHashMap<>();
    static final Map<Integer, Conv> convs = new LinkedHashMap<>();
    static final List<Note> notes = new ArrayList<>();
    static final Map<Integer, byte[]> images = new HashMap<>();
    static final Map<String, Integer> oauthTokens = new HashMap<>();
    public static final List<String> reports = new ArrayList<>();
    static final Map<Integer, Set<Session>> sockets = new HashMap<>();

    public static void main(String[] args) throws Exception {
        start();
        server.join();
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        server = new Server(new InetSocketAddress("127.0.0.1", PORT));
        ServletContextHandler ctx = new ServletContextHandler();
        ServletHolder api = new ServletHolder(new Api());
        api.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir"), -1, -1, 1 << 22));
        ctx.addServlet(api, "/ios/*");
        ctx.addServlet(new ServletHolder(new Events()), "/events/*");
        ctx.addServlet(new ServletHolder(new Web()), "/*");
        server.setHandler(ctx);
        server.start();
        log("listening on " + BASE);
    }

    /** Drops all data; the server starts empty again (ids go on counting, so image URLs stay unique). */
    public static synchronized void reset() {
        for (Collection<?> c : Arrays.asList(notes, reports, mailbox)) c.clear();
        for (Map<?, ?> m : Arrays.asList(users, media, groups, convs, images, oauthTokens)) m.clear();
    }

    static void log(String s) {
        System.out.println("[standin] " + s);
    }

    static void mail(String to, String text) {
        String m = "to " + to + ": " + text;
        mailbox.add(m);
        log("mail " + m);
    }

    static JSONObject err(int code) {
        return new JSONObject(Collections.singletonMap("errcode", code));
    }

    /** Runs one API command (the JSON body, or the text parts and files of a multipart request). */
    public static synchronized JSONObject handle(JSONObject in, Map<String, byte[]> files) {
        String cmd = in.optString("command");
        try {
            JSONObject out = run(cmd, in, files).put("errcode", 0);
            log(cmd + " -> 0");
            return out;
        } catch (Fail f) {
            log(cmd + " -> " + f.code);
            return err(f.code);
        } catch (Exception e) {
            log(cmd + " failed: " + e);
            return err(400);
        }
    }

    static JSONObject run(String cmd, JSONObject in, Map<String, byte[]> files) throws Exception {
        boolean undo = cmd.startsWith("un") || cmd.startsWith("delete");
        switch (cmd) {
        case "username_check":
            need(byName(s(in, "username")) != null, 300);
            return new JSONObject();
        case "register": {
            String name = s(in, "username").toLowerCase(), email = s(in, "email").trim();
            need(!name.isEmpty() && !email.isEmpty() && !s(in, "password").isEmpty(), 400);
            need(byName(name) == null, 301);
            need(byEmail(email) == null, 302);
            User u = new User();
            u.id = ++nextId;
            u.username = u.displayname = name;
            if (!s(in, "displayname").trim().isEmpty()) u.displayname = s(in, "displayname").trim();
            u.email = email;
            u.password = s(in, "password").toLowerCase();
            users.put(u.id, u);
            log("registered " + name + " from device " + s(in, "devicedesc"));
            return login(u);
        }
        case "login": {
            User u = byName(s(in, "username"));
            need(u != null, 300);
            need(u.password.equalsIgnoreCase(s(in, "password")), 401);
            return login(u);
        }
        case "password_reset_request_token": {
            User u = byEmail(s(in, "email"));
            need(u != null, 300);
            u.passcode = String.format("%06d", random.nextInt(1000000));
            u.resetOk = false;
            mail(u.email, "your password reset passcode is " + u.passcode);
            return new JSONObject();
        }
        case "password_reset_validate_token": {
            User u = byEmail(s(in, "email"));
            need(u != null && u.passcode != null && u.passcode.equals(s(in, "passcode").trim()), 401);
            u.passcode = null;
            u.resetOk = true;
            return new JSONObject().put("username", u.username);
        }
        case "password_reset": {
            User u = byName(s(in, "username"));
            need(u != null && u.resetOk && !s(in, "password").isEmpty(), 403);
            u.resetOk = false;
            u.password = s(in, "password").toLowerCase();
            return new JSONObject();
        }
        case "update_user": {
            User u = user(i(in, "userid"));
            switch (s(in, "type")) {
            case "email":
                User o = byEmail(s(in, "email"));
                need(!s(in, "email").isEmpty(), 400);
                need(o == null || o == u, 302);
                u.email = s(in, "email").trim();
                break;
            case "password":
                need(!s(in, "password").isEmpty(), 400);
                u.password = s(in, "password").toLowerCase();
                break;
            case "nickname":
                need(!s(in, "displayname").trim().isEmpty(), 400);
                u.displayname = s(in, "displayname").trim();
                break;
            case "birthdate": u.birthdate = in.optLong("birthdate", 0); break;
            case "gender": u.gender = in.optInt("gender", -1); break;
            case "bio": u.bio = s(in, "text"); break;
            case "account_type": u.priv = in.optInt("private", 0) > 0 ? 1 : 0; break;
            default: throw new Fail(400);
            }
            return new JSONObject();
        }
        case "start_account_authorization": {
            User u = user(i(in, "userid"));
            String type = provider(s(in, "type")), token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            oauthTokens.put(token, u.id);
            return new JSONObject().put("client_id", "standin-" + type).put("oauth_token", token)
                    .put("callback", BASE + "/oauth/" + type + "/callback.php").put("perms", "read");
        }
        case "unlink_3rd_account":
            need(user(i(in, "userid")).accounts.remove(provider(s(in, "type"))) != null, 300);
            return new JSONObject();
        case "get_3rd_account": {
            JSONArray a = new JSONArray();
            for (Map.Entry<String, String> e : user(i(in, "userid")).accounts.entrySet())
                a.put(new JSONObject().put("type", e.getKey()).put("account_id", e.getValue()));
            return new JSONObject().put("accounts", a);
        }

        case "homefeed": {
            User u = user(i(in, "userid"));
            return mediaList(posts(m -> (m.owner == u.id || u.following.contains(m.owner)) && visible(m, u.id)), u.id);
        }
        case "discoverfeed": {
            int v = user(i(in, "userid")).id;
            return mediaList(page(posts(m -> m.owner != v && m.access == 0 && visible(m, v)), in), v);
        }
        case "search_media": {
            int v = user(i(in, "userid")).id;
            String q = s(in, "query").trim().toLowerCase();
            return mediaList(page(posts(m -> visible(m, v) && (m.caption.toLowerCase().contains(q)
                    || m.placename.toLowerCase().contains(q))), in), v);
        }
        case "media": {
            int v = user(i(in, "me")).id;
            List<Media> l;
            if (in.has("userid")) {
                User o = user(i(in, "userid"));
                need(canView(o, v), 403);
                l = posts(m -> m.owner == o.id && visible(m, v));
            } else {
                int g = group(i(in, "groupid")).id;
                l = posts(m -> (m.toGroups.contains(g) || m.msgGroups.contains(g)) && visible(m, v));
            }
            l = page(l, in);
            return mediaList(l, v).put("media_page_position", Math.max(0, in.optInt("start", 0)) + l.size());
        }
        case "onemedia": {
            int v = user(i(in, "me")).id;
            Media m = media(i(in, "media_id"));
            need(visible(m, v), 403);
            return new JSONObject().put("media", mediaJson(m, v));
        }
        case "user": {
            int v = user(i(in, "me")).id;
            User o = i(in, "userid") > 0 ? user(i(in, "userid")) : byName(s(in, "username"));
            need(o != null, 300);
            need(canView(o, v), 403);
            JSONObject j = userJson(o, v);
            if (in.optInt("media", 0) > 0) {
                List<Media> l = page(posts(m -> m.owner == o.id && visible(m, v)), in);
                merge(j, mediaList(l, v)).put("media_page_position", l.size());
            }
            return j;
        }
        case "search_user": {
            int v = user(i(in, "me")).id;
            String q = s(in, "query").trim().toLowerCase();
            List<User> l = new ArrayList<>();
            for (User o : users.values())
                if (o.id != v && (o.username.contains(q) || o.displayname.toLowerCase().contains(q))) l.add(o);
            return userList(l, v);
        }
        case "user_to_follow": {
            User u = user(i(in, "userid"));
            List<User> l = new ArrayList<>();
            for (User o : users.values()) if (o != u && !u.following.contains(o.id)) l.add(o);
            l.sort((x, y) -> followers(y.id).size() - followers(x.id).size());
            return userList(l.subList(0, Math.min(20, l.size())), u.id);
        }
        case "like_media":
        case "unlike_media": {
            User u = user(i(in, "userid"));
            Media m = media(i(in, "media_id"));
            if (undo) {
                m.likes.remove(u.id);
                u.liked.remove(m.id);
            } else {
                need(visible(m, u.id), 403);
                if (m.likes.add(u.id)) note(m.owner, 4, u.id, m.id, "");
                u.liked.add(m.id);
            }
            return new JSONObject();
        }
        case "get_media_like": {
            int v = user(i(in, "userid")).id;
            List<User> l = new ArrayList<>();
            for (int id : media(i(in, "media_id")).likes) l.add(users.get(id));
            return userList(l, v);
        }
        case "get_fav_media": {
            int v = user(i(in, "userid")).id;
            List<Media> l = new ArrayList<>();
            for (int id : users.get(v).liked) if (visible(media.get(id), v)) l.add(0, media.get(id));
            return mediaList(page(l, in), v);
        }
        case "comment_media": {
            User u = user(i(in, "userid"));
            Media m = media(i(in, "media_id"));
            String text = s(in, "comment").trim();
            need(!text.isEmpty(), 400);
            need(visible(m, u.id), 403);
            Comment c = new Comment();
            c.id = ++nextId;
            c.userid = u.id;
            c.text = text;
            c.created = now();
            m.comments.add(c);
            note(m.owner, 2, u.id, m.id, text);
            Set<User> seen = new HashSet<>();
            for (Matcher mt = MENTION.matcher(text); mt.find(); ) {
                User o = byName(mt.group(1));
                if (o != null && o.id != m.owner && seen.add(o)) note(o.id, 5, u.id, m.id, text);
            }
            return new JSONObject().put("id", c.id);
        }
        case "get_media_comment": {
            int v = user(i(in, "userid")).id;
            Media m = media(i(in, "media_id"));
            need(visible(m, v), 403);
            return new JSONObject().put("commenter", comments(m));
        }
        case "delete_media_comment": {
            User u = user(i(in, "userid"));
            Media m = media(i(in, "media_id"));
            Comment c = null;
            for (Comment x : m.comments) if (x.id == i(in, "comment_id")) c = x;
            need(c != null, 300);
            need(c.userid == u.id || m.owner == u.id, 403);
            m.comments.remove(c);
            return new JSONObject();
        }
        case "delete_media": {
            User u = user(i(in, "userid"));
            Media m = media(i(in, "media_id"));
            need(m.owner == u.id, 403);
            remove(m);
            return new JSONObject();
        }
        case "update_media": {
            User u = user(i(in, "userid"));
            JSONObject map = in.getJSONObject("image_attr_map");
            for (Iterator<String> it = map.keys(); it.hasNext(); ) need(media(num(it.next())).owner == u.id, 403);
            for (Iterator<String> it = map.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONObject a = map.getJSONObject(k);
                if (a.has("caption")) media.get(num(k)).caption = a.getString("caption");
            }
            return new JSONObject();
        }
        case "report_photo": {
            User u = user(i(in, "userid"));
            Media m = media(i(in, "mediaid"));
            reports.add("media " + m.id + " reported by user " + u.id + ", category " + in.optInt("category"));
            log(reports.get(reports.size() - 1));
            return new JSONObject();
        }
        case "send_media": {
            User u = user(i(in, "userid"));
            JSONObject block = mediaBlock(media(i(in, "media_id")));
            for (int id : ids(s(in, "userlist"))) post(direct(u.id, user(id).id), u.id, s(in, "text"), block);
            for (int id : ids(s(in, "grouplist"))) post(groupConv(member(id, u.id)), u.id, s(in, "text"), block);
            return new JSONObject();
        }
        case "upload": {
            User u = user(i(in, "userid"));
            List<BufferedImage> imgs = new ArrayList<>();
            for (int k = 0; files.containsKey("f" + k); k++) {
                imgs.add(ImageIO.read(new ByteArrayInputStream(files.get("f" + k))));
                need(imgs.get(k) != null, 400);
            }
            need(!imgs.isEmpty(), 400);
            String type = in.optString("type", "photo");
            JSONArray out = new JSONArray();
            if (!type.equals("photo")) {
                need(type.equals("profile") || type.equals("cover"), 400);
                int id = ++nextId;
                String url = store(id, files.get("f0"));
                if (type.equals("profile")) u.profileimage = url;
                else u.coverimage = url;
                return new JSONObject().put("images", out.put(new JSONObject().put("imgid", id).put("imgurl", url).put("index", 0)));
            }
            int access = ACCESS.indexOf(in.optString("access", "follower"));
            need(access >= 0, 400);
            JSONObject attrs = new JSONObject(in.optString("image_attr_map", "{}"));
            List<Media> made = new ArrayList<>();
            for (int k = 0; k < imgs.size(); k++) {
                JSONObject a = attrs.optJSONObject("f" + k);
                if (a == null) a = new JSONObject();
                Media m = new Media();
                m.id = ++nextId;
                m.owner = u.id;
                m.url = store(m.id, files.get("f" + k));
                m.width = imgs.get(k).getWidth();
                m.height = imgs.get(k).getHeight();
                m.caption = a.optString("caption");
                m.src = a.optString("src");
                m.placename = a.optString("placename");
                m.access = access;
                m.created = now();
                m.toUsers.addAll(ids(s(in, "to_userlist")));
                m.toGroups.addAll(ids(s(in, "to_grouplist")));
                m.msgGroups.addAll(ids(s(in, "msg_grouplist")));
                if (k > 0) {
                    m.parent = made.get(0).id;
                    made.get(0).children.add(m.id);
                }
                made.add(m);
                media.put(m.id, m);
                out.put(new JSONObject().put("imgid", m.id).put("imgurl", m.url).put("index", k));
            }
            for (Media m : made) {
                for (int id : ids(s(in, "msg_userlist"))) post(direct(u.id, user(id).id), u.id, "", mediaBlock(m));
                for (int id : ids(s(in, "msg_grouplist"))) post(groupConv(member(id, u.id)), u.id, "", mediaBlock(m));
            }
            return new JSONObject().put("images", out);
        }
        case "geo": {
            double lat = in.optDouble("lat", 0), lon = in.optDouble("lon", 0), best = Double.MAX_VALUE;
            Object[] city = null;
            for (Object[] c : CITIES) {
                // Unlike a real reverse geocoder, any point, even open sea, resolves to the
                // nearest of the eleven CITIES by a flat distance. The longitude difference is
                // wrapped into -180..180 and scaled by cos(lat). For example, lat 37.8 and lon
                // 237.58 give ((237.58 + 122.42 + 540) % 360) - 180 = 0 for San Francisco, so dx
                // is 0, dy is 0.03, and that city wins.
                double dy = lat - (Double) c[4], dx = ((lon - (Double) c[5] + 540) % 360 - 180) * Math.cos(Math.toRadians(lat));
                if (dx * dx + dy * dy < best) {
                    best = dx * dx + dy * dy;
                    city = c;
                }
            }
            return new JSONObject().put("city", city[0]).put("state", city[1]).put("country", city[2]).put("countrycode", city[3]);
        }

        case "follow_user":
        case "unfollow_user": {
            int me = i(in, "me");
            User from = user(i(in, "fromuser")), to = user(i(in, "touser"));
            need(from != to, 400);
            need(me == from.id || me == to.id, 403);
            if (undo || !from.following.contains(to.id)) {
                if (!undo && me == to.id) need(to.requests.contains(from.id), 300);
                notes.removeIf(n -> n.type == 9 && n.to == to.id && n.actor == from.id);
                to.requests.remove(from.id);
                if (undo) from.following.remove(to.id);
                else if (to.priv == 1 && me != to.id) {
                    to.requests.add(from.id);
                    note(to.id, 9, from.id, 0, "");
                } else {
                    from.following.add(to.id);
                    note(to.id, 1, from.id, 0, "");
                }
            }
            return new JSONObject();
        }
        case "delete_contact": {
            User u = user(i(in, "me"));
            need(user(i(in, "userid")).following.remove(u.id), 300);
            return new JSONObject();
        }
        case "get_following":
        case "get_follower": {
            int v = user(i(in, "me")).id;
            User o = user(i(in, "userid"));
            List<User> l = followers(o.id);
            if (cmd.equals("get_following")) {
                l = new ArrayList<>();
                for (int id : o.following) l.add(users.get(id));
            }
            return userList(page(l, in), v);
        }
        case "get_contact": {
            User u = user(i(in, "userid"));
            Set<User> l = new LinkedHashSet<>();
            for (int id : u.following) l.add(users.get(id));
            l.addAll(followers(u.id));
            return userList(page(new ArrayList<>(l), in), u.id).put("groups", groupsOf(u.id));
        }

        case "create_group": {
            User u = user(i(in, "userid"));
            Group g = new Group();
            g.name = s(in, "displayname").trim();
            need(!g.name.isEmpty(), 400);
            g.id = ++nextId;
            g.owner = u.id;
            g.created = now();
            g.image = files.containsKey("file") ? store(g.id, files.get("file")) : "";
            g.members.add(u.id);
            for (int id : ids(s(in, "userlist"))) g.members.add(user(id).id);
            groups.put(g.id, g);
            return new JSONObject().put("group", groupJson(g));
        }
        case "remove_group": {
            Group g = group(i(in, "group_id"));
            need(g.owner == i(in, "userid"), 403);
            groups.remove(g.id);
            convs.values().removeIf(c -> c.type == 7 && c.group == g.id);
            return new JSONObject();
        }
        case "leave_group": {
            Group g = group(i(in, "group_id"));
            need(g.owner != i(in, "userid"), 403);
            need(g.members.remove(i(in, "userid")), 300);
            return new JSONObject();
        }
        case "group_add_user": {
            Group g = group(i(in, "groupid"));
            for (int id : ids(s(in, "userlist"))) g.members.add(user(id).id);
            return new JSONObject();
        }
        case "group_remove_user": {
            Group g = group(i(in, "group_id"));
            need(g.owner != i(in, "userid"), 403);
            need(g.members.remove(i(in, "userid")), 300);
            return new JSONObject();
        }
        case "update_group_name": {
            Group g = group(i(in, "groupid"));
            need(!s(in, "name").trim().isEmpty(), 400);
            g.name = s(in, "name").trim();
            return new JSONObject();
        }
        case "get_group":
            return new JSONObject().put("groups", groupsOf(user(i(in, "userid")).id));
        case "get_group_user": {
            JSONArray a = new JSONArray();
            for (int id : group(i(in, "group_id")).members) {
                User o = users.get(id);
                a.put(new JSONObject().put("userid", o.id).put("username", o.username)
                        .put("displayname", o.displayname).put("profileimage", o.profileimage));
            }
            return new JSONObject().put("users", a);
        }

        case "get_message": {
            int v = user(i(in, "userid")).id, unreadConvs = 0, unreadNotes = 0;
            List<Conv> cs = new ArrayList<>();
            for (Conv c : convs.values()) if (parties(c).contains(v) && !shown(c, v).isEmpty()) cs.add(c);
            cs.sort((x, y) -> last(y).id - last(x).id);
            JSONArray msgs = new JSONArray(), cms = new JSONArray();
            for (Conv c : cs) if (unread(c, v) > 0) unreadConvs++;
            for (Conv c : page(cs, in)) msgs.put(convJson(c, v));
            List<Note> ns = new ArrayList<>();
            for (Note n : notes) if (n.to == v && (n.media == 0 || media.containsKey(n.media))) ns.add(0, n);
            for (Note n : ns) if (!n.read) unreadNotes++;
            for (Note n : page(ns, in)) {
                cms.put(merge(userJson(users.get(n.actor), v), n.media > 0 ? mediaBlock(media.get(n.media)) : new JSONObject())
                        .put("id", n.id).put("type", n.type).put("created", n.created).put("comment", n.text).put("read", n.read ? 1 : 0));
            }
            return new JSONObject().put("message", msgs).put("comment", cms).put("unreadmessage", unreadConvs)
                    .put("unreadcomment", unreadNotes).put("unread", unreadConvs + unreadNotes);
        }
        case "get_message_thread": {
            User u = user(i(in, "userid"));
            Conv c = conv(in, u, "from_user");
            List<Msg> l = shown(c, u.id);
            int end = Math.max(0, l.size() - Math.max(0, in.optInt("start", 0))), begin = Math.max(0, end - in.optInt("count", 50));
            JSONArray a = new JSONArray();
            for (Msg m : l.subList(begin, end)) a.put(c.type == 7 ? threadJson(m).put("group_id", c.group) : threadJson(m));
            return new JSONObject().put("refer", c.id).put("lastmessage", begin == 0).put("threads", a);
        }
        case "reply_message": {
            User u = user(i(in, "from_user"));
            String text = s(in, "message").trim();
            need(!text.isEmpty(), 400);
            Conv c = conv(in, u, "to_user");
            post(c, u.id, text, null);
            return new JSONObject().put("refer", c.id);
        }
        case "read_message":
        case "delete_message": {
            User u = user(i(in, "userid"));
            int type = in.optInt("type");
            if (type == 6 || type == 7) {
                Conv c = conv(in, u, "from_user");
                need(!c.msgs.isEmpty(), 300);
                c.read.put(u.id, last(c).id);
                if (undo) c.cleared.put(u.id, last(c).id);
            } else {
                Note n = null;
                for (Note x : notes) if (x.id == i(in, "msgid") && x.to == u.id) n = x;
                need(n != null, 300);
                if (undo) notes.remove(n);
                else n.read = true;
            }
            return new JSONObject();
        }
        default:
            throw new Fail(400);
        }
    }

    static void need(boolean ok, int code) {
        if (!ok) throw new Fail(code);
    }

    static int i(JSONObject in, String key) {
        return in.optInt(key, -1);
    }

    static String s(JSONObject in, String key) {
        return in.optString(key, "");
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static List<Integer> ids(String csv) {
        List<Integer> l = new ArrayList<>();
        for (String x : csv.split(",")) if (!x.trim().isEmpty()) l.add(num(x));
        return l;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static <T> List<T> page(List<T> l, JSONObject in) {
        int s = Math.min(l.size(), Math.max(0, in.optInt("start", 0)));
        return l.subList(s, Math.min(l.size(), s + Math.max(0, in.optInt("count", 50))));
    }

    static JSONObject merge(JSONObject to, JSONObject from) throws JSONException {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            to.put(k, from.get(k));
        }
        return to;
    }

    static User user(int id) {
        need(users.containsKey(id), 300);
        return users.get(id);
    }

    static Media media(int id) {
        need(media.containsKey(id), 300);
        return media.get(id);
    }

    static Group group(int id) {
        need(groups.containsKey(id), 300);
        return groups.get(id);
    }

    static Group member(int groupId, int userid) {
        Group g = group(groupId);
        need(g.members.contains(userid), 403);
        return g;
    }

    static User byName(String name) {
        for (User u : users.values()) if (u.username.equals(name.trim().toLowerCase())) return u;
        return null;
    }

    static User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    static String provider(String type) {
        need(type.matches("(?i)instagram|flickr|500px"), 400);
        return type.toLowerCase();
    }

    static List<User> followers(int id) {
        List<User> l = new ArrayList<>();
        for (User u : users.values()) if (u.following.contains(id)) l.add(u);
        return l;
    }

    static boolean follows(int a, int b) {
        return users.containsKey(a) && users.get(a).following.contains(b);
    }

    static boolean canView(User o, int viewer) {
        return o.priv == 0 || o.id == viewer || follows(viewer, o.id);
    }

    /** Share modes: public, private (owner only), limited (the listed users and groups), follower, hidden (followers but the listed). */
    static boolean visible(Media m, int v) {
        boolean audience = m.toUsers.contains(v);
        for (int g : m.toGroups) audience |= groups.containsKey(g) && groups.get(g).members.contains(v);
        if (m.owner == v) return true;
        if (m.access == 2) return audience;
        if (!canView(users.get(m.owner), v)) return false;
        return m.access == 0 || (m.access == 3 && follows(v, m.owner)) || (m.access == 4 && follows(v, m.owner) && !audience);
    }

    /** Posts (covers of multi-photo posts included, their children not), newest first. */
    static List<Media> posts(Predicate<Media> p) {
        List<Media> l = new ArrayList<>();
        for (Media m : media.values()) if (m.parent == 0 && p.test(m)) l.add(0, m);
        return l;
    }

    static void remove(Media m) {
        for (int id : new ArrayList<>(m.children)) remove(media.get(id));
        if (m.parent > 0) media.get(m.parent).children.remove((Integer) m.id);
        for (User u : users.values()) u.liked.remove(m.id);
        media.remove(m.id);
    }

    static String store(int id, byte[] jpeg) {
        images.put(id, jpeg);
        return BASE + "/images/" + id + ".jpg";
    }

    static void note(int to, int type, int actor, int mediaId, String text) {
        if (to == actor) return;
        Note n = new Note();
        n.id = ++nextId;
        n.to = to;
        n.type = type;
        n.actor = actor;
        n.media = mediaId;
        n.text = text;
        n.created = now();
        notes.add(n);
    }

    static JSONObject userJson(User u, int viewer) throws JSONException {
        int posts = posts(m -> m.owner == u.id).size();
        return new JSONObject().put("userid", u.id).put("username", u.username).put("displayname", u.displayname)
                .put("profileimage", u.profileimage).put("coverimage", u.coverimage).put("bio", u.bio)
                .put("followed", follows(viewer, u.id) ? 1 : 0).put("following_count", u.following.size())
                .put("follower_count", followers(u.id).size()).put("media_count", posts).put("private", u.priv);
    }

    /** The user named "admin" is the stand-in's admin (the host selection in the settings). */
    static JSONObject login(User u) throws JSONException {
        return userJson(u, u.id).put("email", u.email).put("gender", u.gender).put("birthdate", u.birthdate)
                .put("admin", u.username.equals("admin") ? 1 : 0);
    }

    static JSONObject userList(List<User> l, int viewer) throws JSONException {
        JSONArray a = new JSONArray();
        for (User u : l) a.put(userJson(u, viewer));
        return new JSONObject().put("users", a);
    }

    static JSONArray comments(Media m) throws JSONException {
        JSONArray a = new JSONArray();
        for (Comment c : m.comments) {
            User u = users.get(c.userid);
            a.put(new JSONObject().put("id", c.id).put("userid", u.id).put("username", u.username).put("displayname", u.displayname)
                    .put("profileimage", u.profileimage).put("comment", c.text).put("created", c.created));
        }
        return a;
    }

    static JSONObject mediaJson(Media m, int viewer) throws JSONException {
        JSONArray children = new JSONArray();
        for (int id : m.children) children.put(mediaJson(media.get(id), viewer));
        JSONObject j = new JSONObject().put("id", m.id).put("uri", m.url).put("width", m.width).put("height", m.height)
                .put("caption", m.caption).put("access", m.access).put("like", m.likes.size()).put("comment", m.comments.size())
                .put("liked", m.likes.contains(viewer) ? 1 : 0).put("created", m.created).put("src", m.src)
                .put("placename", m.placename).put("commenter", comments(m)).put("user", userJson(users.get(m.owner), viewer))
                .put("media_list", children);
        return m.parent > 0 ? j.put("group_id", m.parent) : j;
    }

    static JSONObject mediaList(List<Media> l, int viewer) throws JSONException {
        JSONArray a = new JSONArray();
        for (Media m : l) a.put(mediaJson(m, viewer));
        return new JSONObject().put("media_list", a);
    }

    static JSONObject mediaBlock(Media m) throws JSONException {
        User o = users.get(m.owner);
        return new JSONObject().put("media_id", m.id).put("media_url", m.url).put("media_width", m.width).put("media_height", m.height)
                .put("media_userid", o.id).put("media_displayname", o.displayname).put("media_profileimage", o.profileimage);
    }

    static JSONObject groupJson(Group g) throws JSONException {
        return new JSONObject().put("id", g.id).put("userid", g.owner).put("displayname", g.name)
                .put("profileimage", g.image).put("created", g.created);
    }

    static JSONArray groupsOf(int userid) throws JSONException {
        JSONArray a = new JSONArray();
        for (Group g : groups.values()) if (g.members.contains(userid)) a.put(groupJson(g));
        return a;
    }

    static Conv direct(int a, int b) {
        need(a != b, 400);
        for (Conv c : convs.values()) if (c.type == 6 && (c.a == a && c.b == b || c.a == b && c.b == a)) return c;
        Conv c = new Conv();
        c.id = ++nextId;
        c.type = 6;
        c.a = a;
        c.b = b;
        convs.put(c.id, c);
        return c;
    }

    static Conv groupConv(Group g) {
        for (Conv c : convs.values()) if (c.type == 7 && c.group == g.id) return c;
        Conv c = new Conv();
        c.id = ++nextId;
        c.type = 7;
        c.group = g.id;
        convs.put(c.id, c);
        return c;
    }

    /** The conversation with a user (type 6) or a group (type 7), named by the request's partner key. */
    static Conv conv(JSONObject in, User u, String partnerKey) {
        if (in.optInt("type") == 7) return groupConv(member(i(in, partnerKey), u.id));
        return direct(u.id, user(i(in, partnerKey)).id);
    }

    static Collection<Integer> parties(Conv c) {
        return c.type == 7 ? groups.get(c.group).members : Arrays.asList(c.a, c.b);
    }

    static Msg last(Conv c) {
        return c.msgs.get(c.msgs.size() - 1);
    }

    static List<Msg> shown(Conv c, int userid) {
        List<Msg> l = new ArrayList<>();
        for (Msg m : c.msgs) if (m.id > c.cleared.getOrDefault(userid, 0)) l.add(m);
        return l;
    }

    static int unread(Conv c, int userid) {
        int n = 0;
        for (Msg m : shown(c, userid)) if (m.from != userid && m.id > c.read.getOrDefault(userid, 0)) n++;
        return n;
    }

    static JSONObject threadJson(Msg m) throws JSONException {
        User s = users.get(m.from);
        JSONObject j = new JSONObject().put("id", m.id).put("from", m.from).put("from_id", m.from).put("text", m.text)
                .put("created", m.created).put("displayname", s.displayname).put("profileimage", s.profileimage);
        return m.media == null ? j : merge(j, m.media);
    }

    static JSONObject convJson(Conv c, int v) throws JSONException {
        List<Msg> l = shown(c, v);
        Msg m = l.get(l.size() - 1);
        int n = unread(c, v);
        Group g = groups.get(c.group);
        JSONObject j = c.type == 7
                ? new JSONObject().put("groupid", g.id).put("displayname", g.name).put("userid", g.owner).put("profileimage", g.image)
                : userJson(users.get(c.a == v ? c.b : c.a), v);
        return j.put("id", c.id).put("refer", c.id).put("type", c.type).put("created", m.created).put("comment", m.text)
                .put("read", n == 0 ? 1 : 0).put("threadinfo", new JSONObject().put("count", l.size())
                .put("unreadcount", n).put("thread", threadJson(m)));
    }

    /** Adds a message to a conversation and pushes it to the other parties' websockets. */
    static void post(Conv c, int from, String text, JSONObject mediaBlock) throws JSONException {
        Msg m = new Msg();
        m.id = ++nextId;
        m.from = from;
        m.text = text;
        m.created = now();
        m.media = mediaBlock;
        c.msgs.add(m);
        c.read.put(from, m.id);
        for (int to : parties(c)) {
            if (to == from) continue;
            JSONObject frame = threadJson(m).put("type", c.type).put("refer_id", c.id);
            if (c.type == 7) {
                // the list reads a group message's displayname and profileimage as the group's
                Group g = groups.get(c.group);
                frame.put("group_id", g.id).put("userid", g.owner).put("displayname", g.name).put("profileimage", g.image);
            } else {
                merge(frame, userJson(users.get(from), to));
            }
            for (Session s : sockets.getOrDefault(to, Collections.emptySet())) s.getRemote().sendStringByFuture(frame.toString());
        }
    }

    static byte[] read(java.io.InputStream in) throws IOException {
        try (java.io.InputStream i = in) {
            return i.readAllBytes();
        }
    }

    /** UTF-8, or ISO-8859-1 for the bodies the app sends in that charset. */
    static String text(byte[] b) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    public static class Api extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            JSONObject out;
            try {
                JSONObject in = new JSONObject();
                Map<String, byte[]> files = new HashMap<>();
                if (String.valueOf(req.getContentType()).startsWith("multipart/")) {
                    for (Part p : req.getParts()) {
                        byte[] b = read(p.getInputStream());
                        if (p.getSubmittedFileName() != null) files.put(p.getName(), b);
                        else in.put(p.getName(), new String(b, StandardCharsets.UTF_8));
                    }
                } else {
                    in = new JSONObject(text(read(req.getInputStream())));
                }
                out = handle(in, files);
            } catch (Exception e) {
                StandInServer.log("unreadable request: " + e);
                out = err(400);
            }
            resp.setContentType("application/json; charset=utf-8");
            resp.getOutputStream().write(out.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Uploaded images, and the OAuth providers' redirect back to the callback that records the linked account. */
    public static class Web extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getRequestURI();
            Matcher m = IMAGE.matcher(path), cb = CALLBACK.matcher(path);
            byte[] body = null;
            synchronized (StandInServer.class) {
                if (m.matches() && images.containsKey(num(m.group(1)))) {
                    resp.setContentType("image/jpeg");
                    body = images.get(num(m.group(1)));
                } else if (cb.matches()) {
                    // instagram returns ?user=<id>&code=<account>; flickr and 500px return oauth_token and oauth_verifier=<account>
                    String token = req.getParameter("oauth_token"), account = req.getParameter("code");
                    if (account == null) account = req.getParameter("oauth_verifier");
                    // Unlike a real OAuth callback, no code is exchanged with the provider and
                    // nothing is verified. Any GET carrying either a known oauth_token or a
                    // numeric user parameter links whatever code or oauth_verifier value it
                    // brings. A token is removed on first use, so a second callback with it falls
                    // back to the user parameter. If that parameter is absent too, num gives -1,
                    // and the response is "Not linked."
                    Integer id = token != null && oauthTokens.containsKey(token) ? oauthTokens.remove(token)
                            : num(String.valueOf(req.getParameter("user")));
                    String text = "Not linked.";
                    if (users.containsKey(id) && account != null && !account.isEmpty()) {
                        users.get(id).accounts.put(cb.group(1), account);
                        text = "Linked " + cb.group(1) + " account " + account + ".";
                    }
                    StandInServer.log(text);
                    resp.setContentType("text/html; charset=utf-8");
                    body = ("<html><body>" + text + "</body></html>").getBytes(StandardCharsets.UTF_8);
                }
            }
            if (body == null) resp.sendError(404);
            else resp.getOutputStream().write(body);
        }
    }

    public static class Events extends WebSocketServlet {
        @Override
        public void configure(WebSocketServletFactory factory) {
            factory.getPolicy().setIdleTimeout(600000);
            factory.setCreator((req, resp) -> new Socket(num(String.valueOf(req.getHeader("userid")))));
        }
    }

    /** One app's websocket; frames for a user go to every socket opened with that userid header. */
    @WebSocket
    public static class Socket {
        final int userid;

        Socket(int userid) {
            this.userid = userid;
        }

        @OnWebSocketConnect
        public void onConnect(Session s) {
            synchronized (StandInServer.class) {
                sockets.computeIfAbsent(userid, k -> new HashSet<>()).add(s);
            }
            log("websocket open for user " + userid);
        }

        @OnWebSocketClose
        public void onClose(Session s, int code, String reason) {
            synchronized (StandInServer.class) {
                sockets.getOrDefault(userid, new HashSet<>()).remove(s);
            }
        }

        @OnWebSocketMessage
        public void onMessage(String text) {
            log("websocket frame from user " + userid + ": " + text);
        }
    }
}
