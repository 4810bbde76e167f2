/*
 * Part of the backend stand-in (see BackendServer): the data it keeps, seeded from
 * stubs/backend/seed.json, and the JSON shapes the app reads (users, products).
 */
package elvatec.backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a JSON database from the file named by the system property elvatec.backend.seed (default
 * stubs/backend/seed.json) and adds an empty array for each of twelve named lists it lacks.
 * Lookups scan a list in order and compare fields as strings, so 7 and "7" match. userJson and
 * pinJson build response objects from these records: they count saves and follows on each call and
 * set user_following and user_liked for the viewer. pinJson also embeds up to five savers and
 * copies the merchant record and the sizes, prefixing size_chart_url with the backend base URL.
 * newId hands out increasing ids from 1000 under the object's lock.
 */
public final class Store {
    public final JSONObject db;
    private int nextId = 1000;

    Store() throws Exception {
        Path seed = Paths.get(System.getProperty("elvatec.backend.seed", "stubs/backend/seed.json"));
        db = new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        for (String list : new String[]{"users", "merchants", "products", "saves", "follows", "notifications", "orders", "addresses", "conversations", "messages", "invites", "events"}) {
            if (!db.has(list)) db.put(list, new JSONArray());
        }
    }

    public synchronized int newId() {
        return nextId++;
    }

    public JSONArray list(String name) {
        return db.optJSONArray(name);
    }

    /** The first object of a list whose field equals the value, or null. */
    public JSONObject find(String list, String field, Object value) {
        JSONArray a = list(list);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && String.valueOf(o.opt(field)).equals(String.valueOf(value))) return o;
        }
        return null;
    }

    public JSONObject userById(Object id) {
        return find("users", "id", id);
    }

    public JSONObject userByName(String username) {
        return find("users", "username", username);
    }

    public JSONObject userByToken(String token) {
        return token == null || token.isEmpty() ? null : find("users", "access_token", token);
    }

    public JSONObject product(Object id) {
        return find("products", "id", id);
    }

    public JSONObject merchant(Object id) {
        return find("merchants", "id", id);
    }

    public boolean saved(JSONObject user, JSONObject product) {
        if (user == null) return false;
        JSONArray saves = list("saves");
        for (int i = 0; i < saves.length(); i++) {
            JSONObject s = saves.optJSONObject(i);
            if (s.optInt("user") == user.optInt("id") && s.optInt("product") == product.optInt("id")) return true;
        }
        return false;
    }

    public boolean follows(JSONObject follower, Object followedId) {
        if (follower == null) return false;
        JSONArray follows = list("follows");
        for (int i = 0; i < follows.length(); i++) {
            JSONObject f = follows.optJSONObject(i);
            if (f.optInt("follower") == follower.optInt("id") && String.valueOf(f.opt("followed")).equals(String.valueOf(followedId))) return true;
        }
        return false;
    }

    public int count(String list, String field, Object value) {
        int n = 0;
        JSONArray a = list(list);
        for (int i = 0; i < a.length(); i++) {
            if (String.valueOf(a.optJSONObject(i).opt(field)).equals(String.valueOf(value))) n++;
        }
        return n;
    }

    /** A user's inner object as the app's parsers read it (submitter, saver, people rows). */
    public JSONObject userJson(JSONObject u, JSONObject viewer) throws JSONException {
        JSONObject profile = new JSONObject()
                .put("mugshot_image", new JSONObject().put("profile_square", new JSONObject().put("image", "users/" + u.getInt("id") + ".png")))
                .put("fb_image", "");
        int id = u.getInt("id");
        return new JSONObject()
                .put("id", String.valueOf(id))
                .put("username", u.getString("username"))
                .put("first_name", u.optString("first_name"))
                .put("last_name", u.optString("last_name"))
                .put("total_saves", count("saves", "user", id))
                .put("total_submits", count("products", "submitter", id))
                .put("total_followers", count("follows", "followed", id))
                .put("total_following", count("follows", "follower", id))
                .put("user_following", follows(viewer, id) ? "true" : "false")
                .put("userprofile", profile);
    }

    /** A product as Pin.fromJson reads it, seen by the given user (or none). */
    public JSONObject pinJson(JSONObject p, JSONObject viewer) throws JSONException {
        int id = p.getInt("id");
        String img = "products/" + id + ".png";
        JSONObject image = new JSONObject()
                .put("thumbnail", new JSONObject().put("image", img).put("height", 300).put("width", 240))
                .put("standard", new JSONObject().put("image", img).put("height", 600).put("width", 480))
                .put("square", new JSONObject().put("image", img));
        JSONArray topSavers = new JSONArray();
        JSONArray saves = list("saves");
        for (int i = 0; i < saves.length() && topSavers.length() < 5; i++) {
            JSONObject s = saves.getJSONObject(i);
            if (s.getInt("product") == id) topSavers.put(new JSONObject().put("user", userJson(userById(s.get("user")), viewer)));
        }
        JSONObject pin = new JSONObject()
                .put("id", String.valueOf(id))
                .put("name", p.getString("name"))
                .put("description", p.optString("description"))
                .put("category", p.optString("category"))
                .put("curl", "product/" + id + "/")
                .put("ondiscount", p.optString("ondiscount", "N"))
                .put("price", p.has("price") ? String.valueOf(p.get("price")) : "")
                .put("total_likes", String.valueOf(count("saves", "product", id)))
                .put("user_liked", saved(viewer, p) ? "true" : "false")
                .put("image", image)
                .put("submitter", userJson(userById(p.get("submitter")), viewer))
                .put("top_savers", topSavers)
                .put("tags", p.optJSONArray("tags") == null ? new JSONArray() : p.getJSONArray("tags"))
                .put("out_of_stock", p.optBoolean("out_of_stock"))
                .put("buy_now_support_enabled", "true")
                .put("redeemable", p.optBoolean("redeemable"))
                .put("required_points", p.optInt("required_points"))
                .put("shipping_charges", String.valueOf(p.optInt("shipping_charges")))
                .put("cod_charges", String.valueOf(p.optInt("cod_charges")));
        if (p.has("original_price")) pin.put("original_price", p.getInt("original_price"));
        if (p.has("more_info")) pin.put("more_info", p.getString("more_info"));
        if (p.has("sizes")) {
            // the size chart is a page of this stand-in (Catalogue's /size-chart/)
            JSONObject sizes = new JSONObject(p.getJSONObject("sizes").toString());
            if (sizes.has("size_chart_url")) sizes.put("size_chart_url", System.getProperty("elvatec.backend", "http://localhost:8765/") + sizes.getString("size_chart_url"));
            pin.put("sizes", sizes);
        }
        JSONObject m = p.has("merchant") ? merchant(p.get("merchant")) : null;
        if (m != null) {
            pin.put("merchant", new JSONObject(m.toString()));
        }
        return pin;
    }
}
