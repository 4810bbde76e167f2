/*
 * Part of the backend stand-in (see BackendServer): saves, follows, the activity feed, people,
 * profile stats, notifications and invites.
 */
package elvatec.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Social {
    static final String API = Accounts.API;

    /*
     * The store's "notifications" list holds one object per notification, appended as it happens
     * (so the list runs oldest to newest):
     *   {user: recipient id, seen: false, notification_type, time_stamp (the text shown, see
     *    stamp()), notification_string, ...the fields PinNotif reads for that type}
     * e.g. "save": actor_id, actor_username, actor_image, prod_id, prod_image; "follow": actor_id,
     * actor_username, actor_image; "order_status_update": prod_id, prod_image.
     */
    static void register() {
        BackendServer.route(API + "save/", r -> saveOrUnsave(r, true));
        BackendServer.route(API + "unsave/", r -> saveOrUnsave(r, false));
        BackendServer.route(API + "follow/", r -> followOrUnfollow(r, true));
        BackendServer.route(API + "unfollow/", r -> followOrUnfollow(r, false));
        // Sent beside FOLLOW or UNFOLLOW on the same click (PeopleFunctionality), so it only records.
        BackendServer.route(API + "follow/user/", r -> Accounts.record("follow_user", r));
        BackendServer.route(API + "feed/", Social::feed);
        BackendServer.route(API + "feed/new/", Social::newFeed);
        BackendServer.route(API + "feed/people/", Social::peopleToFollow);
        BackendServer.route(API + "people/", Social::people);
        BackendServer.route(API + "stats/", Social::stats);
        BackendServer.route(API + "notifications/", Social::notifications);
        BackendServer.route(API + "notifications/count/", Social::unseen);
        BackendServer.route(API + "contacts/gmail/", Social::contacts);
        BackendServer.route(API + "invite/", Social::invite);
        BackendServer.route(API + "email/update/", Social::emailUpdate);
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("error", message);
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "ok");
    }

    /** The text shown as a notification's time, e.g. "12 May 2025, 10:15". */
    static String stamp() {
        return new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.ENGLISH).format(new Date());
    }

    static String image(JSONObject user) {
        return "users/" + user.optInt("id") + ".png";
    }

    static String name(JSONObject user) {
        return (user.optString("first_name") + " " + user.optString("last_name")).trim();
    }

    /** Appends a notification for the recipient (see the list's shape above). */
    static void notify(Object recipient, String type, String text, JSONObject fields) throws Exception {
        JSONObject n = new JSONObject(fields.toString()).put("user", recipient).put("seen", false)
                .put("notification_type", type).put("time_stamp", stamp()).put("notification_string", text);
        BackendServer.store().list("notifications").put(n);
    }

    // ---- saves and follows

    /** Saves the product for the user, once, and tells its submitter. */
    static void save(JSONObject user, JSONObject product) throws Exception {
        Store s = BackendServer.store();
        if (s.saved(user, product)) return;
        s.list("saves").put(new JSONObject().put("user", user.getInt("id")).put("product", product.getInt("id")).put("ts", Catalogue.now()));
        if (product.optInt("submitter") != user.getInt("id")) {
            notify(product.get("submitter"), "save", "@" + user.getString("username") + " has saved your product.", new JSONObject()
                    .put("actor_id", String.valueOf(user.getInt("id"))).put("actor_username", user.getString("username")).put("actor_image", image(user))
                    .put("prod_id", String.valueOf(product.getInt("id"))).put("prod_image", "products/" + product.getInt("id") + ".png"));
        }
    }

    static JSONObject saveOrUnsave(Request r, boolean save) throws Exception {
        JSONObject u = r.user();
        if (u == null) return error("Please sign in");
        String id = r.get("item_id").isEmpty() ? r.get("pin_id") : r.get("item_id");
        JSONObject p = BackendServer.store().product(id.trim());
        if (p == null) return error("No such product");
        if (save) {
            save(u, p);
        } else {
            remove("saves", o -> o.optInt("user") == u.getInt("id") && o.optInt("product") == p.getInt("id"));
        }
        return ok();
    }

    interface Test {
        boolean test(JSONObject o) throws Exception;
    }

    private static void remove(String list, Test test) throws Exception {
        JSONArray a = BackendServer.store().list(list);
        for (int i = a.length() - 1; i >= 0; i--) {
            if (test.test(a.getJSONObject(i))) a.remove(i);
        }
    }

    static JSONObject followOrUnfollow(Request r, boolean follow) throws Exception {
        Store s = BackendServer.store();
        JSONObject u = r.user();
        if (u == null) return error("Please sign in");
        String id = r.get("follows_id").isEmpty() ? r.get("followed") : r.get("follows_id");
        JSONObject other = s.userById(id.trim());
        if (other == null) return error("No such user");
        if (other.getInt("id") == u.getInt("id")) return error("You can't follow yourself");
        if (!follow) {
            remove("follows", o -> o.optInt("follower") == u.getInt("id") && o.optInt("followed") == other.getInt("id"));
        } else if (!s.follows(u, other.getInt("id"))) {
            s.list("follows").put(new JSONObject().put("follower", u.getInt("id")).put("followed", other.getInt("id")).put("ts", Catalogue.now()));
            notify(other.getInt("id"), "follow", "@" + u.getString("username") + " has started following you.", new JSONObject()
                    .put("actor_id", String.valueOf(u.getInt("id"))).put("actor_username", u.getString("username")).put("actor_image", image(u)));
        }
        return ok();
    }

    // ---- feed

    /** Feed ids for saves, submits and follows that have none yet, given in time order. */
    private static void giveFeedIds() throws Exception {
        Store s = BackendServer.store();
        List<JSONObject> fresh = new ArrayList<>();
        for (String list : new String[]{"saves", "products", "follows"}) {
            JSONArray a = s.list(list);
            for (int i = 0; i < a.length(); i++) if (!a.getJSONObject(i).has("fid")) fresh.add(a.getJSONObject(i));
        }
        fresh.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("ts")));
        for (JSONObject o : fresh) o.put("fid", s.newId());
    }

    /** The actions of the people the viewer follows, newest first, as PinFeed reads them. */
    static List<JSONObject> feedOf(JSONObject viewer) throws Exception {
        Store s = BackendServer.store();
        giveFeedIds();
        Set<Integer> followed = new HashSet<>();
        JSONArray follows = s.list("follows");
        for (int i = 0; i < follows.length(); i++) {
            JSONObject f = follows.getJSONObject(i);
            if (f.optInt("follower") == viewer.getInt("id")) followed.add(f.optInt("followed"));
        }
        List<JSONObject> feed = new ArrayList<>();
        JSONArray saves = s.list("saves");
        for (int i = 0; i < saves.length(); i++) {
            JSONObject o = saves.getJSONObject(i);
            JSONObject p = s.product(o.get("product"));
            if (followed.contains(o.optInt("user")) && p != null) feed.add(item(o, "SAVE", s.userById(o.get("user")), p, viewer));
        }
        JSONArray products = s.list("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (followed.contains(p.optInt("submitter"))) feed.add(item(p, "SUBMIT", s.userById(p.get("submitter")), p, viewer));
        }
        for (int i = 0; i < follows.length(); i++) {
            JSONObject o = follows.getJSONObject(i);
            JSONObject target = s.userById(o.get("followed"));
            if (followed.contains(o.optInt("follower")) && target != null) feed.add(item(o, "FOLLOW", s.userById(o.get("follower")), target, viewer));
        }
        feed.sort(Comparator.comparingLong((JSONObject o) -> -o.optLong("id")));
        return feed;
    }

    /** One feed entry; target is the product (SAVE, SUBMIT) or the user followed (FOLLOW). */
    private static JSONObject item(JSONObject record, String action, JSONObject actor, JSONObject target, JSONObject viewer) throws Exception {
        Store s = BackendServer.store();
        JSONObject details = new JSONObject().put("actor", new JSONObject().put("image", image(actor)).put("fbimage", ""));
        JSONObject item = new JSONObject().put("id", record.getLong("fid")).put("action", action)
                .put("ts", record.optLong("ts", 1700000000L)).put("actor", name(actor)).put("actor_id", String.valueOf(actor.getInt("id")));
        if (action.equals("FOLLOW")) {
            details.put("target", new JSONObject().put("id", String.valueOf(target.getInt("id"))).put("image", image(target))
                    .put("fbimage", "").put("username", target.getString("username")));
            item.put("target_id", String.valueOf(target.getInt("id")));
        } else {
            JSONObject submitter = s.userById(target.get("submitter"));
            details.put("target", new JSONObject().put("id", String.valueOf(submitter.getInt("id"))).put("image", "products/" + target.getInt("id") + ".png")
                    .put("fbimage", "").put("submitter", submitter.getString("username")));
            item.put("target_id", String.valueOf(target.getInt("id")))
                    .put("user_liked", s.saved(viewer, target) ? "true" : "false")
                    .put("redeemable", target.optBoolean("redeemable"));
        }
        return item.put("details", details.toString());
    }

    private static long longOf(Request r, String key) {
        try {
            return Long.parseLong(r.get(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Pages of 10, newest first: low > 0 gives the entries older than low, else high > 0 those up
     * to high, else the newest. new_user tells that the user follows no one yet.
     */
    static JSONObject feed(Request r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return error("Please sign in");
        if (BackendServer.store().count("follows", "follower", u.getInt("id")) == 0) {
            return new JSONObject().put("new_user", "true").put("feed", new JSONArray()).put("new_cnt", "0");
        }
        long high = longOf(r, "high");
        long low = longOf(r, "low");
        JSONArray page = new JSONArray();
        for (JSONObject item : feedOf(u)) {
            long id = item.getLong("id");
            if ((low > 0 && id >= low) || (low <= 0 && high > 0 && id > high)) continue;
            if (page.length() == 10) break;
            page.put(item);
        }
        return new JSONObject().put("new_user", "false").put("feed", page).put("new_cnt", String.valueOf(page.length()));
    }

    /** The entries newer than high, newest first. */
    static JSONObject newFeed(Request r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return error("Please sign in").put("feed", new JSONArray());
        long high = longOf(r, "high");
        JSONArray feed = new JSONArray();
        for (JSONObject item : feedOf(u)) {
            if (item.getLong("id") > high) feed.put(item);
        }
        return new JSONObject().put("feed", feed).put("cnt", String.valueOf(feed.length()));
    }

    // ---- people

    /** The other users, most followed first. */
    private static List<JSONObject> others(JSONObject viewer) {
        Store s = BackendServer.store();
        JSONArray users = s.list("users");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) {
            JSONObject o = users.optJSONObject(i);
            if (viewer == null || o.optInt("id") != viewer.optInt("id")) out.add(o);
        }
        out.sort(Comparator.comparingInt((JSONObject o) -> -s.count("follows", "followed", o.optInt("id"))).thenComparingInt(o -> o.optInt("id")));
        return out;
    }

    static Catalogue.Shape users(JSONObject viewer) {
        return u -> new JSONObject().put("user", BackendServer.store().userJson(u, viewer));
    }

    /** Suggestions for a user who follows no one yet: the others not followed. */
    static JSONArray peopleToFollow(Request r) throws Exception {
        JSONObject u = r.user();
        JSONArray out = new JSONArray();
        for (JSONObject o : others(u)) {
            if (!BackendServer.store().follows(u, o.getInt("id"))) out.put(users(u).of(o));
        }
        return out;
    }

    static JSONObject people(Request r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return error("Please sign in");
        return Catalogue.page(r, others(u), 21, "", users(u));
    }

    /**
     * STATS_URL + next, next being "followers/", "following/", "saves/" or "submits/" with
     * "?limit&offset"; profile_id (an id or a username) names whose. STATS_URL alone gives the
     * user with their counts.
     */
    static JSONObject stats(Request r) throws Exception {
        Store s = BackendServer.store();
        JSONObject viewer = r.user();
        JSONObject owner = Catalogue.profile(r, viewer);
        if (owner == null) return error("No such user");
        String kind = r.rest(API + "stats/");
        if (kind.isEmpty()) return new JSONObject().put("user", s.userJson(owner, viewer));
        List<JSONObject> items = new ArrayList<>();
        Catalogue.Shape shape = users(viewer);
        int id = owner.getInt("id");
        switch (kind) {
            case "followers":
            case "following": {
                boolean followers = kind.equals("followers");
                JSONArray follows = s.list("follows");
                for (int i = follows.length() - 1; i >= 0; i--) {
                    JSONObject f = follows.getJSONObject(i);
                    JSONObject other = s.userById(f.get(followers ? "follower" : "followed"));
                    if (f.optInt(followers ? "followed" : "follower") == id && other != null) items.add(other);
                }
                break;
            }
            case "saves":
                for (JSONObject save : Catalogue.savesOf(owner)) items.add(s.product(save.get("product")));
                shape = Catalogue.pins(viewer);
                break;
            case "submits": {
                JSONArray products = s.list("products");
                for (int i = 0; i < products.length(); i++) {
                    if (products.getJSONObject(i).optInt("submitter") == id) items.add(products.getJSONObject(i));
                }
                items.sort(Catalogue.NEWEST);
                shape = Catalogue.pins(viewer);
                break;
            }
            default:
                return error("Unknown stats " + kind);
        }
        return Catalogue.page(r, items, 20, kind + "/", shape);
    }

    // ---- notifications

    private static List<JSONObject> notificationsOf(JSONObject u) {
        JSONArray all = BackendServer.store().list("notifications");
        List<JSONObject> out = new ArrayList<>();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject n = all.optJSONObject(i);
            if (String.valueOf(n.opt("user")).equals(String.valueOf(u.opt("id")))) out.add(n);
        }
        return out;
    }

    /** The caller's notifications, newest first, by limit and offset; those sent become seen. */
    static JSONObject notifications(Request r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return error("Please sign in");
        List<JSONObject> all = notificationsOf(u);
        int limit = Math.max(1, r.getInt("limit", 10));
        int offset = Math.max(0, r.getInt("offset", 0));
        JSONArray out = new JSONArray();
        for (int i = offset; i < all.size() && i < offset + limit; i++) {
            JSONObject n = all.get(i);
            out.put(new JSONObject(n.toString()));
            n.put("seen", true);
        }
        return new JSONObject().put("notifications", out);
    }

    static JSONObject unseen(Request r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return error("Please sign in");
        int n = 0;
        for (JSONObject o : notificationsOf(u)) if (!o.optBoolean("seen")) n++;
        return new JSONObject().put("unseen_notifications", n);
    }

    // ---- contacts and e-mail

    /** The caller's address book from the store's "contacts" ({user, name, email}); an error when empty. */
    static Object contacts(Request r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return error("Please sign in");
        JSONArray all = BackendServer.store().list("contacts");
        JSONArray out = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (c.optInt("user") == u.getInt("id")) out.put(new JSONObject().put("name", c.optString("name")).put("email", c.optString("email")));
        }
        return out.length() == 0 ? error("No contacts") : out;
    }

    static JSONObject invite(Request r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return error("Please sign in");
        if (!r.get("email").contains("@")) return error("Give an e-mail address");
        BackendServer.store().list("invites").put(new JSONObject().put("user", u.getInt("id")).put("name", r.get("name"))
                .put("email", r.get("email").trim()).put("sender_email", r.get("sender_email")).put("ts", Catalogue.now()));
        return ok();
    }

    static JSONObject emailUpdate(Request r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return error("Please sign in");
        String email = r.get("fieldfbprofile_email").trim();
        if (!email.contains("@")) return error("Give an e-mail address");
        JSONObject other = BackendServer.store().find("users", "email", email);
        if (other != null && other != u) return error("That e-mail is already registered");
        u.put("email", email);
        return ok();
    }
}
