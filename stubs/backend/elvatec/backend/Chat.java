/*
 * Part of the backend stand-in (see BackendServer): the chat server that the chat SDK stand-in
 * (stubs/sdk/com/calroto) talks to under /chat/, the app's chat calls under /api/chat/, and the
 * api.ai query that the ai.api SDK sends to /apiai/query.
 *
 * Chat users are the app's users by user name. The store keeps "conversations" ({id, participants,
 * distinct, created_at, metadata}) and "messages" ({id, conversation, sender, sent_at, position,
 * parts [{mime_type, data (base64)}], read_by}); the chat sign-in's nonces, identity tokens and
 * sessions are kept in its objects "chat_nonces", "chat_tokens" and "chat_sessions".
 */
package elvatec.backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Chat {
    static final String CHAT = "/chat/";
    static final String API_CHAT = Accounts.API + "chat/";

    static void register() {
        // the chat server, as the SDK stand-in calls it
        BackendServer.route(CHAT + "nonce/", r -> {
            String nonce = UUID.randomUUID().toString();
            map("chat_nonces").put(nonce, "issued");
            return new JSONObject().put("nonce", nonce);
        });
        BackendServer.route(CHAT + "authenticate/", Chat::authenticate);
        BackendServer.route(CHAT + "deauthenticate/", r -> {
            map("chat_sessions").remove(r.get("session"));
            return new JSONObject().put("status", "ok");
        });
        BackendServer.route(CHAT + "conversations/new/", Chat::newConversation);
        BackendServer.route(CHAT + "conversations/get/", r -> {
            String me = me(r);
            if (me == null) return error("not authenticated");
            JSONObject c = BackendServer.store().find("conversations", "id", r.get("id"));
            return c == null || !participants(c).contains(me) ? error("no such conversation") : conversationJson(c, me);
        });
        BackendServer.route(CHAT + "messages/new/", Chat::send);
        BackendServer.route(CHAT + "messages/get/", r -> {
            String me = me(r);
            if (me == null) return error("not authenticated");
            JSONObject m = visibleMessage(r.get("id"), me);
            return m == null ? error("no such message") : messageJson(m, me);
        });
        BackendServer.route(CHAT + "messages/read/", r -> {
            String me = me(r);
            if (me == null) return error("not authenticated");
            JSONObject m = visibleMessage(r.get("id"), me);
            if (m == null) return error("no such message");
            if (!readBy(m, me)) m.getJSONArray("read_by").put(me);
            return messageJson(m, me);
        });
        BackendServer.route(CHAT + "query/", Chat::query);

        // the app's calls
        BackendServer.route(API_CHAT + "identity/", Chat::identity);
        BackendServer.route(API_CHAT + "support/", r -> new JSONObject().put("response", new JSONObject().put("support", supportJson())));
        BackendServer.route(API_CHAT + "merchant/", Chat::merchant);
        BackendServer.route(API_CHAT + "conversation/", Chat::welcome);
        BackendServer.route(API_CHAT + "apiai/", Chat::botReply);
        BackendServer.route("/apiai/", Chat::apiai);
    }

    private static JSONObject error(String text) throws Exception {
        return new JSONObject().put("error", text);
    }

    /** The app's chat calls answer failures with error_code. */
    private static JSONObject errorCode(String code) throws Exception {
        return new JSONObject().put("error_code", code);
    }

    /** A named object of the store, made on first use. */
    private static JSONObject map(String name) throws Exception {
        JSONObject db = BackendServer.store().db;
        if (!db.has(name)) db.put(name, new JSONObject());
        return db.getJSONObject(name);
    }

    /** The user name of the call's chat session, or null. */
    private static String me(Request r) throws Exception {
        String session = r.get("session");
        return session.isEmpty() ? null : map("chat_sessions").optString(session, null);
    }

    // ---- sign-in: nonce (above) -> identity token (app's call) -> session

    /** The app asks, for its signed-in user, an identity token answering a chat nonce. */
    static JSONObject identity(Request r) throws Exception {
        String name = r.get("user_id");
        JSONObject user = r.user();
        if (user == null || !user.getString("username").equals(name)) return error("sign in as " + name + " first");
        if (!"issued".equals(map("chat_nonces").optString(r.get("nonce")))) return error("unknown chat nonce");
        String token = UUID.randomUUID().toString();
        map("chat_tokens").put(token, new JSONObject().put("user", name).put("nonce", r.get("nonce")));
        return new JSONObject().put("identity_token", token);
    }

    /** An identity token, used once with its nonce, opens a session as its user. */
    static JSONObject authenticate(Request r) throws Exception {
        Object token = map("chat_tokens").remove(r.get("identity_token"));
        if (!(token instanceof JSONObject)) return error("invalid identity token");
        String nonce = ((JSONObject) token).getString("nonce");
        if (map("chat_nonces").remove(nonce) == null) return error("chat nonce already used");
        String name = ((JSONObject) token).getString("user");
        String session = UUID.randomUUID().toString();
        map("chat_sessions").put(session, name);
        return new JSONObject().put("session_token", session).put("user_id", name);
    }

    // ---- conversations and messages

    static Set<String> participants(JSONObject conversation) throws Exception {
        Set<String> names = new LinkedHashSet<>();
        JSONArray a = conversation.getJSONArray("participants");
        for (int i = 0; i < a.length(); i++) names.add(a.getString(i));
        return names;
    }

    /** The user names of a JSON array, with the caller, who is always a participant. */
    private static Set<String> withMe(JSONArray names, String me) throws Exception {
        Set<String> set = new LinkedHashSet<>();
        for (int i = 0; i < names.length(); i++) set.add(names.getString(i));
        set.add(me);
        return set;
    }

    static JSONObject newConversation(Request r) throws Exception {
        String me = me(r);
        if (me == null) return error("not authenticated");
        Set<String> names = withMe(new JSONArray(r.get("participants")), me);
        boolean distinct = "true".equals(r.get("distinct"));
        JSONObject c = distinct ? distinctConversation(names) : null;
        if (c == null) c = createConversation(names, distinct, new JSONObject());
        return conversationJson(c, me);
    }

    private static JSONObject distinctConversation(Set<String> names) throws Exception {
        JSONArray all = BackendServer.store().list("conversations");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (c.optBoolean("distinct") && participants(c).equals(names)) return c;
        }
        return null;
    }

    private static JSONObject createConversation(Set<String> names, boolean distinct, JSONObject metadata) throws Exception {
        JSONObject c = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("participants", new JSONArray(names))
                .put("distinct", distinct)
                .put("created_at", System.currentTimeMillis())
                .put("metadata", metadata);
        BackendServer.store().list("conversations").put(c);
        return c;
    }

    static List<JSONObject> messagesOf(JSONObject conversation) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = BackendServer.store().list("messages");
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (m.getString("conversation").equals(conversation.getString("id"))) found.add(m);
        }
        return found;
    }

    /** The message, if it lies in one of the user's conversations. */
    private static JSONObject visibleMessage(String id, String me) throws Exception {
        Store s = BackendServer.store();
        JSONObject m = s.find("messages", "id", id);
        if (m == null) return null;
        JSONObject c = s.find("conversations", "id", m.getString("conversation"));
        return c != null && participants(c).contains(me) ? m : null;
    }

    static JSONObject postMessage(JSONObject conversation, String sender, JSONArray parts) throws Exception {
        JSONObject m = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("conversation", conversation.getString("id"))
                .put("sender", sender)
                .put("sent_at", System.currentTimeMillis())
                .put("position", messagesOf(conversation).size() + 1)
                .put("parts", parts)
                .put("read_by", new JSONArray().put(sender));
        BackendServer.store().list("messages").put(m);
        return m;
    }

    static JSONArray textParts(String text) throws Exception {
        return new JSONArray().put(new JSONObject().put("mime_type", "text/plain")
                .put("data", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))));
    }

    static JSONObject send(Request r) throws Exception {
        String me = me(r);
        if (me == null) return error("not authenticated");
        JSONObject c = BackendServer.store().find("conversations", "id", r.get("conversation"));
        if (c == null || !participants(c).contains(me)) return error("no such conversation");
        JSONArray parts = new JSONArray(r.get("parts"));
        if (parts.length() == 0) return error("a message needs a part");
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            if (part.optString("mime_type").isEmpty()) return error("a part needs a MIME type");
            Base64.getDecoder().decode(part.getString("data"));
        }
        return messageJson(postMessage(c, me, parts), me);
    }

    private static boolean readBy(JSONObject message, String name) throws Exception {
        JSONArray readBy = message.getJSONArray("read_by");
        for (int i = 0; i < readBy.length(); i++) if (readBy.getString(i).equals(name)) return true;
        return false;
    }

    static JSONObject identityJson(String name) throws Exception {
        JSONObject u = BackendServer.store().userByName(name);
        String display = u == null ? "" : (u.optString("first_name") + " " + u.optString("last_name")).trim();
        return new JSONObject().put("user_id", name).put("display_name", display.isEmpty() ? name : display);
    }

    static JSONObject messageJson(JSONObject m, String me) throws Exception {
        return new JSONObject()
                .put("id", m.getString("id"))
                .put("conversation", m.getString("conversation"))
                .put("position", m.getInt("position"))
                .put("sender", identityJson(m.getString("sender")))
                .put("sent_at", m.getLong("sent_at"))
                .put("is_unread", !readBy(m, me))
                .put("parts", m.getJSONArray("parts"));
    }

    static JSONObject conversationJson(JSONObject c, String me) throws Exception {
        JSONArray people = new JSONArray();
        for (String name : participants(c)) people.put(identityJson(name));
        List<JSONObject> messages = messagesOf(c);
        int unread = 0;
        for (JSONObject m : messages) if (!readBy(m, me)) unread++;
        JSONObject json = new JSONObject()
                .put("id", c.getString("id"))
                .put("participants", people)
                .put("created_at", c.getLong("created_at"))
                .put("unread_count", unread);
        if (!messages.isEmpty()) json.put("last_message", messageJson(messages.get(messages.size() - 1), me));
        return json;
    }

    /** A property of a conversation or message, as a query compares and sorts it. */
    private static Object property(String type, JSONObject o, String property, String me) throws Exception {
        List<JSONObject> messages;
        switch (type + "." + property) {
            case "conversation.participants":
                return participants(o);
            case "conversation.created_at":
                return o.getLong("created_at");
            case "conversation.last_message_received_at":
                messages = messagesOf(o);
                return messages.isEmpty() ? o.getLong("created_at") : messages.get(messages.size() - 1).getLong("sent_at");
            case "message.is_unread":
                return !readBy(o, me);
            case "message.conversation":
                return o.getString("conversation");
            case "message.position":
                return (long) o.getInt("position");
            default:
                throw new IllegalArgumentException("no query by " + type + "." + property);
        }
    }

    /**
     * The caller's conversations or messages, those whose property EQUAL_TO the value (a list
     * of participants matches as a set, the caller included), sorted if asked; or their count.
     */
    static JSONObject query(Request r) throws Exception {
        String me = me(r);
        if (me == null) return error("not authenticated");
        String type = r.get("type");
        if (!type.equals("conversation") && !type.equals("message")) return error("no query of " + type);
        List<JSONObject> items = new ArrayList<>();
        JSONArray conversations = BackendServer.store().list("conversations");
        for (int i = 0; i < conversations.length(); i++) {
            JSONObject c = conversations.getJSONObject(i);
            if (!participants(c).contains(me)) continue;
            if (type.equals("conversation")) items.add(c);
            else items.addAll(messagesOf(c));
        }
        String property = r.get("property");
        if (!property.isEmpty()) {
            if (!r.get("operator").equals("EQUAL_TO")) return error("no operator " + r.get("operator"));
            Object wanted = new JSONArray(r.get("value")).get(0);
            Object want = wanted instanceof JSONArray ? withMe((JSONArray) wanted, me) : String.valueOf(wanted);
            List<JSONObject> matching = new ArrayList<>();
            for (JSONObject o : items) {
                Object have = property(type, o, property, me);
                if (want.equals(have instanceof Set ? have : String.valueOf(have))) matching.add(o);
            }
            items = matching;
        }
        String sort = r.get("sort");
        if (!sort.isEmpty()) {
            Map<JSONObject, Long> keys = new IdentityHashMap<>();
            for (JSONObject o : items) keys.put(o, (Long) property(type, o, sort, me));
            Comparator<JSONObject> order = Comparator.comparingLong(keys::get);
            items.sort("DESCENDING".equals(r.get("order")) ? order.reversed() : order);
        }
        if ("true".equals(r.get("count"))) return new JSONObject().put("count", items.size());
        JSONArray results = new JSONArray();
        for (JSONObject o : items) results.put(type.equals("conversation") ? conversationJson(o, me) : messageJson(o, me));
        return new JSONObject().put("results", results);
    }

    // ---- the app's chat calls

    /** Users with the chat_support role, in store order. */
    static List<JSONObject> supportUsers() throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray users = BackendServer.store().list("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            JSONArray roles = u.optJSONArray("roles");
            for (int j = 0; roles != null && j < roles.length(); j++) {
                if ("chat_support".equals(roles.getString(j))) {
                    found.add(u);
                    break;
                }
            }
        }
        return found;
    }

    private static JSONObject chatUserJson(JSONObject u) throws Exception {
        return new JSONObject().put("username", u.getString("username"))
                .put("first_name", u.optString("first_name")).put("last_name", u.optString("last_name"));
    }

    private static JSONArray supportJson() throws Exception {
        JSONArray support = new JSONArray();
        for (JSONObject u : supportUsers()) support.put(chatUserJson(u));
        return support;
    }

    /** The product's merchant's user (none when it has no merchant user) and the support users. */
    static JSONObject merchant(Request r) throws Exception {
        Store s = BackendServer.store();
        JSONObject p = s.product(r.rest(API_CHAT + "merchant/"));
        if (p == null) return errorCode("unknown_product");
        JSONArray merchants = new JSONArray();
        JSONObject m = p.has("merchant") ? s.merchant(p.get("merchant")) : null;
        JSONObject u = m == null ? null : s.userByName(m.optString("user"));
        if (u != null) merchants.put(new JSONObject().put("name", m.optString("name")).put("user", chatUserJson(u)));
        return new JSONObject().put("response", new JSONObject().put("merchants", merchants).put("support", supportJson()));
    }

    /**
     * Once per user, the welcome conversation between the signed-in user and the support users,
     * opened by the first of them with a welcome message. Asked again, it answers the one it made
     * (or the distinct conversation among the same people).
     */
    static JSONObject welcome(Request r) throws Exception {
        JSONObject user = r.user();
        if (user == null) return errorCode("not_signed_in");
        String me = user.getString("username");
        JSONObject metadata = r.get("metadata").isEmpty() ? new JSONObject() : new JSONObject(r.get("metadata"));
        List<JSONObject> support = supportUsers();
        if (support.isEmpty()) return errorCode("no_support_users");
        Set<String> names = new LinkedHashSet<>();
        for (JSONObject u : support) names.add(u.getString("username"));
        names.add(me);

        JSONObject existing = distinctConversation(names);
        String type = metadata.optString("type");
        JSONArray all = BackendServer.store().list("conversations");
        for (int i = 0; existing == null && !type.isEmpty() && i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (participants(c).contains(me) && c.getJSONObject("metadata").optString("type").equals(type)) existing = c;
        }
        if (existing != null) return new JSONObject().put("status", "exists").put("conversation_uuid", existing.getString("id"));

        JSONObject c = createConversation(names, true, metadata);
        String first = user.optString("first_name").isEmpty() ? me : user.getString("first_name");
        postMessage(c, support.get(0).getString("username"), textParts("Hi " + first + ", welcome to " + metadata.optString("conversationName", "support")
                + "! Ask us anything about a product, an order or your reward points."));
        return new JSONObject().put("status", "created").put("conversation_uuid", c.getString("id"));
    }

    /** The bot's reply, from api.ai's answer, posted into the conversation as the auto-response user. */
    static JSONObject botReply(Request r) throws Exception {
        JSONObject user = r.user();
        if (user == null) return errorCode("not_signed_in");
        String text = r.get("response_text").trim();
        if (text.isEmpty()) return errorCode("empty_response");
        JSONObject c = BackendServer.store().find("conversations", "id", r.get("conversation_uuid"));
        if (c == null || !participants(c).contains(user.getString("username"))) return errorCode("unknown_conversation");
        String bot = BackendServer.store().db.getJSONObject("settings").getString("CHAT_AUTO_RESPONSE_USERNAME");
        if (!participants(c).contains(bot)) return errorCode("bot_not_in_conversation");
        JSONObject m = postMessage(c, bot, textParts(text));
        return new JSONObject().put("status", "ok").put("message_id", m.getString("id"));
    }

    /** The api.ai query: the speech answers from the catalogue. */
    static JSONObject apiai(Request r) throws Exception {
        JSONObject body = new JSONObject(new String(r.body, StandardCharsets.UTF_8));
        Object q = body.opt("query");
        String query = q instanceof JSONArray ? ((JSONArray) q).optString(0) : q == null ? "" : String.valueOf(q);
        // The result always carries a score of 1.0, an empty action and "agent" as its source, and
        // its speech comes from the catalogue word match in speech() whatever the query. The
        // api.ai service instead matches the query against an agent's intents and fills these
        // fields from the intent it finds.
        return new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("sessionId", body.optString("sessionId"))
                .put("lang", body.optString("lang", "en"))
                .put("result", new JSONObject()
                        .put("source", "agent")
                        .put("resolvedQuery", query)
                        .put("action", "")
                        .put("score", 1.0)
                        .put("fulfillment", new JSONObject().put("speech", speech(query))))
                .put("status", new JSONObject().put("code", 200).put("errorType", "success"));
    }

    private static String price(JSONObject p) {
        return p.optBoolean("redeemable") ? p.optInt("required_points") + " points" : "₹" + p.opt("price");
    }

    /**
     * A product id names that product; other words pick the products whose name words or tags
     * they match, the best matches first.
     */
    static String speech(String query) throws Exception {
        Store s = BackendServer.store();
        String trimmed = query.trim();
        if (trimmed.matches("\\d+")) {
            JSONObject p = s.product(trimmed);
            if (p != null) {
                return p.getString("name") + " is " + price(p) + (p.optBoolean("out_of_stock") ? ", and out of stock just now." : ", and in stock.")
                        + " Ask us about sizes, delivery or anything else.";
            }
        }
        Set<String> words = new LinkedHashSet<>();
        for (String w : trimmed.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (w.length() >= 3) words.add(w.endsWith("s") && w.length() > 3 ? w.substring(0, w.length() - 1) : w);
        }
        List<JSONObject> found = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        JSONArray products = s.list("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            Set<String> terms = new LinkedHashSet<>();
            for (String w : p.getString("name").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) terms.add(w);
            JSONArray tags = p.optJSONArray("tags");
            for (int j = 0; tags != null && j < tags.length(); j++) terms.add(tags.getString(j).toLowerCase(Locale.ROOT));
            int score = 0;
            for (String w : words) {
                for (String t : terms) {
                    if (t.equals(w) || t.equals(w + "s") || t.equals(w + "es")) {
                        score++;
                        break;
                    }
                }
            }
            if (score > 0) {
                int at = 0;
                while (at < scores.size() && scores.get(at) >= score) at++;
                found.add(at, p);
                scores.add(at, score);
            }
        }
        if (found.isEmpty()) return "Thanks for asking! Our team will get back to you here shortly.";
        StringBuilder answer = new StringBuilder("You may like: ");
        for (int i = 0; i < found.size() && i < 3; i++) {
            if (i > 0) answer.append(", ");
            answer.append(found.get(i).getString("name")).append(" (").append(price(found.get(i))).append(")");
        }
        return answer.append('.').toString();
    }
}
