/*
 * Part of the backend stand-in (see BackendServer): one call, with its query and form fields and
 * the user it comes from.
 */
package elvatec.backend;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class Request {
    public final String method;
    public final String path;
    public final byte[] body;
    public final Map<String, String> query = new LinkedHashMap<>();
    public final Map<String, String> form = new LinkedHashMap<>();
    /** Content type of a byte[] answer. */
    public String contentType = "image/png";
    private final String bearer;
    private final Store store;

    Request(HttpExchange ex, byte[] body, Store store) throws Exception {
        this.method = ex.getRequestMethod();
        this.path = ex.getRequestURI().getPath();
        this.body = body;
        this.store = store;
        parse(ex.getRequestURI().getRawQuery(), query);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, "UTF-8"), form);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    private static void parse(String text, Map<String, String> into) throws Exception {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            // the last of a field sent twice wins (Postdata sends a caller's key after the common one)
            into.put(key, value);
        }
    }

    /** A form field, else a query field, else "". */
    public String get(String key) {
        String v = form.get(key);
        if (v == null) v = query.get(key);
        return v == null ? "" : v;
    }

    public int getInt(String key, int otherwise) {
        try {
            return Integer.parseInt(get(key).trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** The path's part after the given prefix, without slashes at its ends. */
    public String rest(String prefix) {
        String r = path.length() > prefix.length() ? path.substring(prefix.length()) : "";
        while (r.startsWith("/")) r = r.substring(1);
        while (r.endsWith("/")) r = r.substring(0, r.length() - 1);
        return r;
    }

    /** The signed-in user: the access token field, else the Bearer token; null for none. */
    public JSONObject user() {
        JSONObject u = store.userByToken(get("access_token"));
        return u != null ? u : store.userByToken(bearer);
    }
}
