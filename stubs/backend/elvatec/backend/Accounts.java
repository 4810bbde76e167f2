/*
 * Part of the backend stand-in (see BackendServer): settings, sign-in and sign-up, and the
 * calls that only record what the app reports.
 */
package elvatec.backend;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Accounts {
    static final String API = "/api/";

    static void register() {
        Store s = BackendServer.store();
        BackendServer.route(API + "settings/", r -> {
            JSONObject settings = new JSONObject(BackendServer.store().db.getJSONObject("settings").toString());
            String base = System.getProperty("elvatec.backend", "http://localhost:8765/");
            // a test may seed its own MOBILE_CDN
            return settings.has("MOBILE_CDN") ? settings : settings.put("MOBILE_CDN", base + "media/");
        });
        BackendServer.route(API + "login/", Accounts::login);
        // reported for the record only
        BackendServer.route(API + "download_tracking/", r -> record("download_tracking", r));
        BackendServer.route(API + "pushtoken/", r -> record(r.path.contains("clear") ? "clear_pushtoken" : "pushtoken", r));
        BackendServer.route(API + "feedback/", r -> record("feedback", r));
    }

    static JSONObject record(String kind, Request r) throws Exception {
        JSONObject u = r.user();
        JSONObject event = new JSONObject(r.form).put("kind", kind).put("user", u == null ? JSONObject.NULL : u.get("id"));
        event.put("query", new JSONObject(r.query));
        BackendServer.store().list("events").put(event);
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject error(String error, String description) throws Exception {
        JSONObject e = new JSONObject().put("error", error);
        return description == null ? e : e.put("error_description", description);
    }

    static JSONObject login(Request r) throws Exception {
        Store s = BackendServer.store();
        String authType = r.get("auth_type");
        JSONObject user;
        boolean created = false;
        if ("elvatec".equals(authType)) {
            String username = r.get("username");
            user = s.userByName(username);
            if ("yes".equals(r.get("new_user"))) {
                if (user != null) return error("invalid_request", "That username is taken");
                if (s.find("users", "email", r.get("email")) != null) return error("invalid_request", "That e-mail is already registered");
                user = newUser(username, r.get("email"), r.get("first_name"), r.get("last_name"));
                user.put("password", r.get("password")).put("gender", r.get("gender"));
                created = true;
            } else if (user == null || !user.optString("password").equals(r.get("password"))) {
                return error("invalid_grant", "Invalid username or password");
            }
        } else if (!r.get("social_auth_id").isEmpty()) {
            // a social sign-in: the account with that social id or e-mail, else a new one
            user = s.find("users", "social_id", authType + ":" + r.get("social_auth_id"));
            if (user == null && !r.get("social_auth_email").isEmpty()) user = s.find("users", "email", r.get("social_auth_email"));
            if (user == null) {
                String name = r.get("social_auth_username").replaceAll("[^A-Za-z0-9_]", "");
                if (name.isEmpty() || s.userByName(name) != null) name = authType + r.get("social_auth_id");
                user = newUser(name, r.get("social_auth_email"), r.get("social_auth_firstname"), r.get("social_auth_lastname"));
                created = true;
            }
            user.put("social_id", authType + ":" + r.get("social_auth_id"));
        } else {
            return error("invalid_request", "Unknown sign-in");
        }
        user.put("access_token", UUID.randomUUID().toString());
        JSONObject answer = new JSONObject()
                .put("id", String.valueOf(user.getInt("id")))
                .put("username", user.getString("username"))
                .put("first_name", user.optString("first_name"))
                .put("last_name", user.optString("last_name"))
                .put("access_token", user.getString("access_token"))
                .put("email", user.optString("email"))
                .put("activated", String.valueOf(user.optBoolean("activated", true)))
                .put("stats", new JSONObject().put("redemption_enabled", true).put("total_points", user.optInt("points")))
                .put("is_new_user", String.valueOf(created || user.optBoolean("new_user")))
                .put("roles", user.optJSONArray("roles") == null ? new JSONArray() : user.getJSONArray("roles"));
        if (user.has("mobile_number")) answer.put("mobile_number", user.getString("mobile_number"));
        return answer;
    }

    /** A new account with its sign-up points, which a sign_up notification tells of. */
    static JSONObject newUser(String username, String email, String first, String last) throws Exception {
        Store s = BackendServer.store();
        JSONObject user = new JSONObject().put("id", s.newId()).put("username", username).put("email", email)
                .put("first_name", first).put("last_name", last).put("points", 50).put("new_user", true).put("roles", new JSONArray());
        s.list("users").put(user);
        Social.notify(user.getInt("id"), "sign_up", "Welcome to Elvatec!", new JSONObject().put("points_earned", String.valueOf(user.getInt("points"))));
        return user;
    }
}
