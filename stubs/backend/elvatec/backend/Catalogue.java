/*
 * Part of the backend stand-in (see BackendServer): images, product lists and details, search,
 * image search and submissions.
 */
package elvatec.backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalogue {
    static final String API = Accounts.API;

    /** Turns a stored object into the JSON the app reads. */
    interface Shape {
        JSONObject of(JSONObject o) throws Exception;
    }

    static void register() {
        BackendServer.route("/media/", Catalogue::media);
        BackendServer.route("/size-chart/", Catalogue::sizeChart);
        BackendServer.route(API + "trending/", r -> trending(r, r.get("mode").equals("1") ? NEWEST : BY_SAVES));
        BackendServer.route(API + "trending/latest/", r -> trending(r, NEWEST));
        BackendServer.route(API + "trending/popular/", r -> trending(r, BY_SAVES));
        BackendServer.route(API + "trending/mysaves/", Catalogue::mySaves);
        BackendServer.route(API + "trending/new/", Catalogue::newProducts);
        BackendServer.route(API + "product/", Catalogue::detail);
        BackendServer.route(API + "album/", Catalogue::album);
        BackendServer.route(API + "similar/", Catalogue::similar);
        BackendServer.route(API + "search/", Catalogue::search);
        BackendServer.route(API + "products/", Catalogue::rewards);
        BackendServer.route(API + "ftexp/products/", Catalogue::firstProducts);
        BackendServer.route(API + "ftexp/save/", Catalogue::firstSave);
        BackendServer.route(API + "campaign/", Catalogue::campaign);
        BackendServer.route(API + "image/upload/", Catalogue::upload);
        BackendServer.route(API + "image/search/", Catalogue::imageSearch);
        BackendServer.route(API + "submit/url/", Catalogue::submitUrl);
        BackendServer.route(API + "submit/", Catalogue::submit);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static final Comparator<JSONObject> NEWEST = Comparator.comparingLong((JSONObject p) -> -p.optLong("ts"));
    static final Comparator<JSONObject> BY_SAVES = Comparator.comparingInt((JSONObject p) -> -BackendServer.store().count("saves", "product", p.optInt("id"))).thenComparing(NEWEST);

    /** The products for sale (rewards are listed apart) that pass the test, in the given order. */
    static List<JSONObject> products(Predicate<JSONObject> test, Comparator<JSONObject> order) {
        JSONArray all = BackendServer.store().list("products");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.optJSONObject(i);
            if (!p.optBoolean("redeemable") && test.test(p)) out.add(p);
        }
        if (order != null) out.sort(order);
        return out;
    }

    static boolean tagged(JSONObject p, String tag) {
        JSONArray tags = p.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            if (tags.optString(i).equalsIgnoreCase(tag)) return true;
        }
        return false;
    }

    /**
     * One page of items by the request's limit and offset: {objects, meta:{total_count, next?}},
     * next being the request's query with the following offset, after the given prefix.
     */
    static JSONObject page(Request r, List<JSONObject> items, int limit, String nextPrefix, Shape shape) throws Exception {
        limit = Math.max(1, r.getInt("limit", limit));
        int offset = Math.max(0, r.getInt("offset", 0));
        JSONArray objects = new JSONArray();
        for (int i = offset; i < items.size() && i < offset + limit; i++) objects.put(shape.of(items.get(i)));
        JSONObject meta = new JSONObject().put("total_count", items.size());
        if (offset + limit < items.size()) {
            Map<String, String> q = new LinkedHashMap<>(r.query);
            q.put("limit", String.valueOf(limit));
            q.put("offset", String.valueOf(offset + limit));
            StringBuilder next = new StringBuilder(nextPrefix).append('?');
            for (Map.Entry<String, String> e : q.entrySet()) {
                if (next.charAt(next.length() - 1) != '?') next.append('&');
                next.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8").replace("+", "%20"));
            }
            meta.put("next", next.toString());
        }
        return new JSONObject().put("objects", objects).put("meta", meta);
    }

    static Shape pins(JSONObject viewer) {
        return p -> BackendServer.store().pinJson(p, viewer);
    }

    // ---- images

    /** A solid-colour PNG whose colour comes from the path; uploaded images are sent back as stored. */
    static byte[] media(Request r) throws Exception {
        String path = r.rest("/media/");
        JSONObject up = upload("file", path);
        if (up != null) {
            byte[] data = Base64.getDecoder().decode(up.getString("data"));
            r.contentType = data.length > 3 && data[1] == 'P' && data[2] == 'N' ? "image/png" : "image/jpeg";
            return data;
        }
        boolean product = path.startsWith("products/") || path.startsWith("albums/");
        BufferedImage img = new BufferedImage(product ? 240 : 64, product ? 300 : 64, BufferedImage.TYPE_INT_RGB);
        int hash = path.hashCode();
        Color c = Color.getHSBColor((hash & 0xffff) / 65536f, 0.45f + ((hash >>> 16) & 0xff) / 1024f, 0.85f);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        r.contentType = "image/png";
        return out.toByteArray();
    }

    // ---- lists

    /** Trending in the given order; tag= gives a tag's results, discount=1 discounted ones only. */
    static JSONObject trending(Request r, Comparator<JSONObject> order) throws Exception {
        if (staleToken(r)) return new JSONObject().put("error", "Please sign in again");
        String tag = r.get("tag").trim();
        boolean discount = r.get("discount").equals("1");
        List<JSONObject> items = products(p -> (tag.isEmpty() || tagged(p, tag)) && (!discount || "Y".equals(p.optString("ondiscount"))), order);
        return page(r, items, 11, "", pins(r.user()));
    }

    /** The saves of profile_id (an id or a username; the caller by default), newest first. */
    static JSONObject mySaves(Request r) throws Exception {
        Store s = BackendServer.store();
        JSONObject viewer = r.user();
        if (staleToken(r)) return new JSONObject().put("error", "Please sign in again");
        JSONObject owner = profile(r, viewer);
        if (owner == null) return new JSONObject().put("error", "No such user");
        List<JSONObject> saves = savesOf(owner);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject save : saves) items.add(s.product(save.get("product")));
        return page(r, items, 11, "", pins(viewer));
    }

    /** An access token was sent that names no user (one signed out or replaced since). */
    static boolean staleToken(Request r) {
        return !r.get("access_token").isEmpty() && r.user() == null;
    }

    /** The user named by profile_id (an id or a username), else the caller. */
    static JSONObject profile(Request r, JSONObject viewer) {
        Store s = BackendServer.store();
        String id = r.get("profile_id").trim();
        if (id.isEmpty()) return viewer;
        JSONObject u = s.userById(id);
        return u != null ? u : s.userByName(id);
    }

    /** A user's saves whose product exists, newest first. */
    static List<JSONObject> savesOf(JSONObject user) {
        Store s = BackendServer.store();
        JSONArray all = s.list("saves");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject save = all.optJSONObject(i);
            if (save.optInt("user") == user.optInt("id") && s.product(save.opt("product")) != null) out.add(save);
        }
        out.sort(Comparator.comparingLong((JSONObject o) -> -o.optLong("ts")));
        return out;
    }

    /** Products newer than time (seconds), newest first. */
    static JSONObject newProducts(Request r) throws Exception {
        long time = 0;
        try {
            time = Long.parseLong(r.get("time").trim());
        } catch (NumberFormatException e) {
            return new JSONObject().put("error", "time is missing");
        }
        long since = time;
        return page(r, products(p -> p.optLong("ts") > since, NEWEST), 21, "", pins(r.user()));
    }

    static JSONObject detail(Request r) throws Exception {
        JSONObject p = BackendServer.store().product(r.rest(API + "product/"));
        if (p == null) return new JSONObject().put("error", "No such product").put("error_code", "404");
        return BackendServer.store().pinJson(p, r.user()).put("error_code", "200");
    }

    /** A few images per product: 3 to 5, by its id. */
    static JSONObject album(Request r) throws Exception {
        JSONObject p = BackendServer.store().product(r.get("container_id"));
        if (p == null) return new JSONObject().put("error", "No such product");
        int id = p.getInt("id");
        int total = 3 + id % 3;
        int limit = Math.max(1, r.getInt("limit", 10));
        int offset = Math.max(0, r.getInt("offset", 0));
        JSONArray images = new JSONArray();
        for (int n = offset; n < total && n < offset + limit; n++) {
            images.put(new JSONObject().put("id", String.valueOf(id * 100 + n + 1)).put("url", "albums/" + id + "/" + (n + 1) + ".png"));
        }
        return new JSONObject().put("total", total).put("count", images.length())
                .put("album_name", r.get("name").isEmpty() ? "default" : r.get("name")).put("album_id", String.valueOf(id)).put("images", images);
    }

    /** Other products of cat (else of the product's category), most saved first. */
    static JSONObject similar(Request r) throws Exception {
        String id = r.rest(API + "similar/");
        JSONObject p = BackendServer.store().product(id);
        if (p == null) return new JSONObject().put("error", "No such product");
        String cat = r.get("cat").trim().isEmpty() ? p.optString("category") : r.get("cat").trim();
        List<JSONObject> items = products(o -> o.optInt("id") != p.optInt("id") && o.optString("category").equalsIgnoreCase(cat), BY_SAVES);
        return page(r, items, 10, "", pins(r.user()));
    }

    /** Products whose name, description, category or tags hold every word of q; pages of 10. */
    static JSONObject search(Request r) throws Exception {
        String[] words = r.get("q").toLowerCase(Locale.ROOT).trim().split("\\s+");
        if (words.length == 0 || words[0].isEmpty()) return new JSONObject().put("error_message", "Type something to search for");
        List<JSONObject> items = products(p -> {
            String text = (p.optString("name") + " " + p.optString("description") + " " + p.optString("category") + " " + p.optJSONArray("tags")).toLowerCase(Locale.ROOT);
            for (String w : words) if (!text.contains(w)) return false;
            return true;
        }, BY_SAVES);
        int size = 10;
        int from = (Math.max(1, r.getInt("page", 1)) - 1) * size;
        JSONObject viewer = r.user();
        JSONArray objects = new JSONArray();
        for (int i = from; i < items.size() && i < from + size; i++) objects.put(BackendServer.store().pinJson(items.get(i), viewer));
        return new JSONObject().put("objects", objects);
    }

    /** The reward products (redeemable=True), fewest points first. */
    static JSONObject rewards(Request r) throws Exception {
        boolean redeemable = r.get("redeemable").equalsIgnoreCase("true");
        JSONArray all = BackendServer.store().list("products");
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (!redeemable || p.optBoolean("redeemable")) items.add(p);
        }
        items.sort(Comparator.comparingInt((JSONObject p) -> p.optInt("required_points")));
        JSONObject viewer = r.user();
        JSONArray objects = new JSONArray();
        for (JSONObject p : items) objects.put(BackendServer.store().pinJson(p, viewer));
        return new JSONObject().put("response", new JSONObject().put("objects", objects));
    }

    /** Page pg (1 on) of the first-time picks: six products, the pages going round the catalogue. */
    static JSONObject firstProducts(Request r) throws Exception {
        List<JSONObject> items = products(p -> true, Comparator.comparingInt((JSONObject p) -> p.optInt("id")));
        int size = Math.min(6, items.size());
        int start = items.isEmpty() ? 0 : (Math.max(1, r.getInt("pg", 1)) - 1) * size % items.size();
        JSONObject viewer = r.user();
        JSONArray products = new JSONArray();
        for (int i = 0; i < size; i++) products.put(BackendServer.store().pinJson(items.get((start + i) % items.size()), viewer));
        return new JSONObject().put("products", products);
    }

    /** Saves the picked ids ("1,2,3") for the caller and ends their first-time state. */
    static JSONObject firstSave(Request r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return new JSONObject().put("status", "false").put("error", "Please sign in");
        int saved = 0;
        for (String id : r.get("ids").split(",")) {
            JSONObject p = BackendServer.store().product(id.trim());
            if (p != null) {
                Social.save(u, p);
                saved++;
            }
        }
        if (saved == 0) return new JSONObject().put("status", "false");
        u.put("new_user", false);
        return new JSONObject().put("status", "true");
    }

    static JSONObject campaign(Request r) throws Exception {
        JSONObject c = BackendServer.store().db.optJSONObject("campaign");
        if (c == null || c.optString("tag").isEmpty()) return new JSONObject().put("status", "false");
        return new JSONObject().put("status", "true").put("objects", new JSONObject().put("tag", c.getString("tag")).put("description", c.optString("description")));
    }

    // ---- image search

    /** Keeps the file part "media" of a multipart body; its name is the qimg of later searches. */
    static JSONObject upload(Request r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return new JSONObject().put("status", "error").put("error", "Please sign in");
        byte[] data = filePart(r.body, "media");
        if (data == null || data.length == 0) return new JSONObject().put("status", "error").put("error", "No image");
        Store s = BackendServer.store();
        StringBuilder hid = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) hid.append(String.format("%02x", b));
        String qimg = "q" + s.newId();
        String file = "uploads/" + qimg + (data.length > 3 && data[1] == 'P' && data[2] == 'N' ? ".png" : ".jpg");
        uploads().put(new JSONObject().put("qimg", qimg).put("hid", hid.toString()).put("file", file)
                .put("user", u.get("id")).put("data", Base64.getEncoder().encodeToString(data)));
        String base = System.getProperty("elvatec.backend", "http://localhost:8765/");
        return new JSONObject().put("status", "ok").put("qimg", qimg).put("hid", hid.toString()).put("url", base + "media/" + file);
    }

    /** The uploaded images: {qimg, hid, file (its path under media/), user, data (base64)}. */
    static JSONArray uploads() throws Exception {
        Store s = BackendServer.store();
        if (s.list("uploads") == null) s.db.put("uploads", new JSONArray());
        return s.list("uploads");
    }

    static JSONObject upload(String field, String value) throws Exception {
        uploads();
        return BackendServer.store().find("uploads", field, value);
    }

    /** The bytes of the named file part of a multipart/form-data body, or null. */
    static byte[] filePart(byte[] body, String name) {
        // ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int first = text.indexOf("--");
        int eol = first < 0 ? -1 : text.indexOf("\r\n", first);
        if (eol < 0) return null;
        String boundary = "\r\n" + text.substring(first, eol);
        int at = eol + 2;
        while (at < text.length()) {
            int headersEnd = text.indexOf("\r\n\r\n", at);
            if (headersEnd < 0) return null;
            String headers = text.substring(at, headersEnd);
            int end = text.indexOf(boundary, headersEnd + 4);
            if (end < 0) return null;
            if (headers.matches("(?is).*content-disposition:[^\r\n]*\\bname=\"" + Pattern.quote(name) + "\".*")) {
                byte[] data = new byte[end - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, data, 0, data.length);
                return data;
            }
            at = end + boundary.length() + 2;
        }
        return null;
    }

    /** Products tagged with subcat (and of cat, when given) for an uploaded image. */
    static JSONObject imageSearch(Request r) throws Exception {
        if (upload("qimg", r.get("qimg")) == null) return new JSONObject().put("error", "Unknown image");
        String subcat = r.get("subcat").trim();
        String cat = r.get("cat").trim();
        List<JSONObject> items = products(p -> tagged(p, subcat) && (cat.isEmpty() || p.optString("category").equalsIgnoreCase(cat)), BY_SAVES);
        if (items.isEmpty()) return new JSONObject().put("error", "No match for this image");
        return page(r, items, 11, "", pins(r.user()));
    }

    // ---- submissions

    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern META = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern IMG = Pattern.compile("<img\\b[^>]*?\\bsrc\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
    private static final Pattern PRICE = Pattern.compile("(?:\u20b9|Rs\\.?|INR)\\s*([0-9][0-9,]*(?:\\.[0-9]+)?)", Pattern.CASE_INSENSITIVE);

    /** Reads the page at url (sent unencoded, so later query fields belong to it) for a submission. */
    static JSONObject submitUrl(Request r) throws Exception {
        StringBuilder url = new StringBuilder();
        for (Map.Entry<String, String> e : r.query.entrySet()) {
            if (url.length() == 0) {
                if (e.getKey().equals("url")) url.append(e.getValue());
            } else {
                url.append('&').append(e.getKey()).append('=').append(e.getValue());
            }
        }
        if (url.length() == 0) return new JSONObject().put("error", "url is missing");
        String html;
        URL page;
        try {
            URLConnection c = new URL(url.toString()).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            try (InputStream in = c.getInputStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            page = c.getURL();
        } catch (Exception e) {
            return new JSONObject().put("error", "Could not read " + url);
        }
        Matcher m = TITLE.matcher(html);
        String title = m.find() ? text(m.group(1)) : null;
        String description = "";
        String price = "";
        m = META.matcher(html);
        while (m.find()) {
            Map<String, String> a = attrs(m.group());
            String key = a.containsKey("name") ? a.get("name") : a.containsKey("property") ? a.get("property") : a.getOrDefault("itemprop", "");
            String content = text(a.getOrDefault("content", ""));
            if (description.isEmpty() && (key.equalsIgnoreCase("description") || key.equalsIgnoreCase("og:description"))) description = content;
            if (price.isEmpty() && key.toLowerCase(Locale.ROOT).matches("price|(product|og):price:amount")) price = content.replace(",", "");
            if (title == null && key.equalsIgnoreCase("og:title")) title = content;
        }
        if (price.isEmpty()) {
            m = PRICE.matcher(html.replaceAll("<[^>]*>", " ").replace("&#8377;", "\u20b9").replace("&#x20b9;", "\u20b9"));
            if (m.find()) price = m.group(1).replace(",", "");
        }
        Set<String> srcs = new LinkedHashSet<>();
        m = IMG.matcher(html);
        while (m.find()) {
            String src = text(m.group(2) != null ? m.group(2) : m.group(3)).trim();
            if (!src.isEmpty()) srcs.add(new URL(page, src).toString());
        }
        JSONArray images = new JSONArray();
        for (String src : srcs) images.put(new JSONObject().put("src", src));
        return new JSONObject().put("images", images).put("title", title == null ? JSONObject.NULL : title)
                .put("url", page.toString()).put("price", price).put("description", description);
    }

    private static Map<String, String> attrs(String tag) {
        Map<String, String> a = new LinkedHashMap<>();
        Matcher m = ATTR.matcher(tag);
        while (m.find()) a.put(m.group(1).toLowerCase(Locale.ROOT), m.group(3) != null ? m.group(3) : m.group(4));
        return a;
    }

    /** Markup text with its common entities read and its white space folded. */
    private static String text(String s) {
        return s.replaceAll("<[^>]*>", " ").replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&nbsp;", " ").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }

    /** Stores the caller's submitted product; it shows in the lists and feeds at once. */
    static JSONObject submit(Request r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return new JSONObject().put("error", "Please sign in");
        if (r.get("name").trim().isEmpty()) return new JSONObject().put("error", "The name is missing");
        Store s = BackendServer.store();
        String category = r.get("category").trim().toUpperCase(Locale.ROOT);
        JSONObject p = new JSONObject().put("id", s.newId()).put("name", r.get("name").trim())
                .put("category", category.isEmpty() ? "FASHION" : category)
                .put("description", r.get("desc").trim())
                .put("tags", new JSONArray().put(r.get("subcat").trim().toLowerCase(Locale.ROOT)))
                .put("submitter", u.getInt("id")).put("ts", now())
                .put("ondiscount", "Y".equalsIgnoreCase(r.get("discount")) ? "Y" : "N")
                .put("image_url", r.get("image")).put("base_url", r.get("base_url")).put("site_url", r.get("site_url"));
        try {
            p.put("price", (int) Math.round(Double.parseDouble(r.get("price").replace(",", "").trim())));
        } catch (NumberFormatException e) {
            // no price given
        }
        s.list("products").put(p);
        return new JSONObject().put("status", "ok").put("id", String.valueOf(p.getInt("id")));
    }

    /** The size chart page: the sizes of the products that use the chart named in the path. */
    static String sizeChart(Request r) throws Exception {
        StringBuilder rows = new StringBuilder();
        String name = "";
        JSONArray products = BackendServer.store().list("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject sizes = products.getJSONObject(i).optJSONObject("sizes");
            if (sizes == null || !r.path.substring(1).equals(sizes.optString("size_chart_url"))) continue;
            name = sizes.optString("size_chart_name");
            JSONArray available = sizes.getJSONArray("available_sizes");
            for (int j = 0; j < available.length(); j++) {
                rows.append("<tr><td>").append(products.getJSONObject(i).getString("name")).append("</td><td>")
                        .append(available.getJSONObject(j).getString("name")).append("</td></tr>");
            }
        }
        return "<html><head><title>Size chart " + name + "</title></head><body><h1>" + name + "</h1><table>" + rows + "</table></body></html>";
    }
}
