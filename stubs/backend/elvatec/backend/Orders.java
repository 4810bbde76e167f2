/*
 * Part of the backend stand-in (see BackendServer): the profile and its addresses, orders and their
 * states, and the payment page, which answers unpaid since no billing service is at hand.
 */
package elvatec.backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the profile, address, order, payment-hash and buy-request endpoints that register()
 * routes, reading and changing user, address, order, notification and event records in
 * BackendServer's store. createOrder sets an order's status and payment state by payment method,
 * and changeState moves it on only from the state the client last saw. For PAYU orders, payuHash
 * builds a signed payment request, and paymentPage later finds that order again by its txnid.
 */
final class Orders {
    private static final String API = Accounts.API;
    private static final String BASE = System.getProperty("elvatec.backend", "http://localhost:8765/");
    /**
     * Fixed key and salt: PayU gives each merchant its own key and salt, while here the same two
     * constants both sign the request in payuHash and check it again in paymentPage.
     */
    private static final String PAYU_KEY = "standin";
    private static final String PAYU_SALT = "standin-salt";

    private static final String COD = "COD", PAYU = "PAYU", POINTS = "POINTS";
    private static final String INITIATED = "INITIATED", SUCCEEDED = "SUCCEEDED", FAILED = "FAILED";
    private static final String PENDING = "PENDING", STYLIST_ASSIGNED = "STYLIST_ASSIGNED", RECEIVED = "RECEIVED",
            PLACED = "PLACED", SHIPPED = "SHIPPED", DELIVERED = "DELIVERED", CANCELLED = "CANCELLED";

    private static final String[] ADDRESS_FIELDS = {"address_line_1", "address_line_2", "landmark", "zipcode", "city", "state", "country"};
    private static final String[] REQUIRED_ADDRESS_FIELDS = {"address_line_1", "zipcode", "city", "state", "country"};
    private static final String[] WEEKLY_FLAGS = {"weekly", "weekly_save", "weekly_follow", "weekly_prod_release"};
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH).withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm", Locale.ENGLISH).withZone(ZoneId.systemDefault());

    static void register() {
        BackendServer.route(API + "profile/", Orders::profile);
        BackendServer.route(API + "profile/contact/", r -> saveUser(r, "first_name", "last_name", "email", "mobile_number"));
        BackendServer.route(API + "profile/details/", Orders::details);
        BackendServer.route(API + "addresses/", Orders::addresses);
        BackendServer.route(API + "address/", Orders::saveAddress);
        BackendServer.route(API + "orders/", r -> "GET".equals(r.method) ? listOrders(r) : createOrder(r));
        BackendServer.route(API + "order/", r -> "PUT".equals(r.method) ? changeState(r) : orderDetail(r));
        BackendServer.route(API + "payu/hash/", Orders::payuHash);
        BackendServer.route(API + "payu/pay/", Orders::paymentPage);
        BackendServer.route(API + "payu/success/", r -> resultPage("Payment received", r));
        BackendServer.route(API + "payu/failure/", r -> resultPage("Payment not received", r));
        BackendServer.route(API + "buy/", Orders::buy);
    }

    private static Store store() {
        return BackendServer.store();
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static JSONObject failure(String code, String message) throws Exception {
        return new JSONObject().put("error_code", code).put("error_message", message);
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "ok");
    }

    /** Copies the fields the request carries onto the target. */
    private static void copy(Request r, JSONObject target, String... fields) throws Exception {
        for (String f : fields) {
            if (r.form.containsKey(f) || r.query.containsKey(f)) target.put(f, r.get(f).trim());
        }
    }

    // ---- profile ----

    static JSONObject profile(Request r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return new JSONObject().put("error", "Sign in first");
        String type = r.get("request_type");
        if ("POST".equals(type)) {
            copy(r, u, "first_name", "last_name", "email", "age", "about", "gender", "mobile_number");
            for (String flag : WEEKLY_FLAGS) {
                if (!r.get(flag).isEmpty()) u.put(flag, "1".equals(r.get(flag)));
            }
            JSONObject address = profileAddress(u);
            if (address == null && !r.get("address_line_1").trim().isEmpty()) address = newAddress(u);
            if (address != null) copy(r, address, "address_line_1", "address_line_2", "zipcode", "city", "state", "country");
            return ok();
        }
        if (!"GET".equals(type)) return new JSONObject().put("error", "Unknown request_type " + type);
        JSONObject address = profileAddress(u);
        JSONObject user = new JSONObject();
        for (String f : new String[]{"first_name", "last_name", "email", "age", "about", "mobile_number"}) user.put(f, u.optString(f));
        user.put("gender", u.optString("gender").toLowerCase(Locale.ROOT));
        for (String flag : WEEKLY_FLAGS) user.put(flag, String.valueOf(u.optBoolean(flag)));
        for (String f : new String[]{"address_line_1", "address_line_2", "zipcode", "city", "state", "country"}) {
            user.put(f, address == null ? "" : address.optString(f));
        }
        return new JSONObject().put("user", user);
    }

    static JSONObject saveUser(Request r, String... fields) throws Exception {
        JSONObject u = r.user();
        if (u == null) return new JSONObject().put("error", "Sign in first");
        copy(r, u, fields);
        return ok();
    }

    static JSONObject details(Request r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return new JSONObject().put("error", "Sign in first");
        String mobile = r.get("fieldfbprofile_mobile_number_primary").trim();
        if (!mobile.isEmpty()) u.put("mobile_number", mobile);
        return ok();
    }

    // ---- addresses ----

    private static List<JSONObject> userAddresses(JSONObject u) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = store().list("addresses");
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.optJSONObject(i);
            if (a.optInt("user") == u.optInt("id")) found.add(a);
        }
        return found;
    }

    private static JSONObject profileAddress(JSONObject u) {
        for (JSONObject a : userAddresses(u)) {
            if ("profile".equals(a.optString("slug"))) return a;
        }
        return null;
    }

    private static JSONObject userAddress(JSONObject u, String id) {
        for (JSONObject a : userAddresses(u)) {
            if (String.valueOf(a.opt("address_id")).equals(id)) return a;
        }
        return null;
    }

    /** A new, empty address of the user: the profile address if the user has none yet. */
    private static JSONObject newAddress(JSONObject u) throws Exception {
        int id = store().newId();
        JSONObject a = new JSONObject().put("user", u.getInt("id")).put("address_id", id).put("address_label", "")
                .put("slug", profileAddress(u) == null ? "profile" : "address-" + id).put("notes", "");
        for (String f : ADDRESS_FIELDS) a.put(f, "");
        store().list("addresses").put(a);
        return a;
    }

    /** An address as Address.parseJSONObject reads it. */
    private static JSONObject addressJson(JSONObject a) throws Exception {
        JSONObject json = new JSONObject().put("address_id", a.getInt("address_id"))
                .put("address_label", a.optString("address_label")).put("slug", a.optString("slug")).put("notes", a.optString("notes"));
        for (String f : ADDRESS_FIELDS) json.put(f, a.optString(f));
        return json;
    }

    static JSONObject addresses(Request r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return failure("401", "Sign in first");
        JSONArray data = new JSONArray();
        JSONObject profile = profileAddress(u);
        if (profile != null) data.put(addressJson(profile));
        for (JSONObject a : userAddresses(u)) {
            if (a != profile) data.put(addressJson(a));
        }
        return new JSONObject().put("error_code", "200").put("data", data);
    }

    static JSONObject saveAddress(Request r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return new JSONObject().put("error_code", "401").put("error_msg", "Sign in first");
        for (String f : REQUIRED_ADDRESS_FIELDS) {
            if (r.get(f).trim().isEmpty()) return new JSONObject().put("error_code", "400").put("error_msg", f + " is required");
        }
        JSONObject address;
        String function = r.get("function");
        if ("UPDATE".equals(function)) {
            address = userAddress(u, r.get("address_id"));
            if (address == null) return new JSONObject().put("error_code", "404").put("error_msg", "No such address");
        } else if ("CREATE".equals(function)) {
            address = newAddress(u);
        } else {
            return new JSONObject().put("error_code", "400").put("error_msg", "Unknown function " + function);
        }
        copy(r, address, ADDRESS_FIELDS);
        return new JSONObject().put("error_code", "200").put("address_id", address.getInt("address_id"));
    }

    // ---- orders ----

    private static JSONObject merchantJson(JSONObject product) throws Exception {
        JSONObject m = product != null && product.has("merchant") ? store().merchant(product.get("merchant")) : null;
        if (m != null) return new JSONObject(m.toString());
        return new JSONObject().put("id", 0).put("name", "Elvatec").put("online_payment_enabled", false)
                .put("online_payment_only", false).put("merchant_visit_allowed", false);
    }

    private static String readableStatus(String status) {
        switch (status) {
            case PENDING: return "Awaiting payment";
            case STYLIST_ASSIGNED: return "Stylist assigned";
            case RECEIVED: return "Order received";
            case PLACED: return "Order placed";
            case SHIPPED: return "Shipped";
            case DELIVERED: return "Delivered";
            case CANCELLED: return "Cancelled";
            default: return status;
        }
    }

    private static String readablePayment(String state) {
        switch (state) {
            case INITIATED: return "Payment initiated";
            case SUCCEEDED: return "Paid";
            case FAILED: return "Payment failed";
            default: return state;
        }
    }

    private static String money(int amount) {
        return String.format(Locale.ROOT, "%d.00", amount);
    }

    /** An order as PinOrders.fromJson reads it. */
    private static JSONObject orderRow(JSONObject o) throws Exception {
        JSONObject p = store().product(o.get("product"));
        String status = o.getString("status");
        JSONObject merchant = merchantJson(p);
        JSONObject pin = new JSONObject()
                .put("pin_id", String.valueOf(o.getInt("product")))
                .put("pin_name", p == null ? "" : p.getString("name"))
                .put("pin_curl", "product/" + o.getInt("product") + "/")
                .put("pin_image", "products/" + o.getInt("product") + ".png")
                .put("pin_merchant", merchant.getString("name"))
                .put("merchant", merchant);
        if (o.optInt("points") > 0) pin.put("required_points", o.getInt("points"));
        boolean open = !DELIVERED.equals(status) && !CANCELLED.equals(status);
        JSONObject order = new JSONObject()
                .put("id", o.getInt("id"))
                .put("order_timestamp", o.getInt("ts"))
                .put("order_eta", open ? DAY.format(Instant.ofEpochSecond(o.getInt("ts") + 5 * 86400L)) : "")
                .put("base_price", money(o.getInt("base_price")))
                .put("order_price", money(o.getInt("price")))
                .put("order_merchant_order_number", o.optString("merchant_order_number"))
                .put("order_number", "ELV" + o.getInt("id"))
                .put("order_status", status)
                .put("order_status_readable", readableStatus(status))
                .put("order_payment_state", o.getString("payment_state"))
                .put("order_payment_state_readable", readablePayment(o.getString("payment_state")))
                .put("order_status_reason", o.optString("reason"))
                .put("order_payment_method", o.getString("payment_method"));
        if (o.has("size_id")) order.put("size_id", o.getInt("size_id")).put("size_label", o.optString("size_label"));
        return new JSONObject().put("pin", pin).put("order", order);
    }

    /** The signed-in user's order of the path's id, or null. */
    private static JSONObject ownOrder(JSONObject u, String id) {
        JSONObject o = store().find("orders", "id", id);
        return o != null && u != null && o.optInt("user") == u.optInt("id") ? o : null;
    }

    static JSONObject listOrders(Request r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return failure("401", "Sign in first");
        int limit = Math.max(1, r.getInt("limit", 20));
        int offset = Math.max(0, r.getInt("offset", 0));
        List<JSONObject> mine = new ArrayList<>();
        JSONArray all = store().list("orders");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optInt("user") == u.getInt("id")) mine.add(all.getJSONObject(i));
        }
        mine.sort((a, b) -> a.optInt("ts") != b.optInt("ts") ? Integer.compare(b.optInt("ts"), a.optInt("ts")) : Integer.compare(b.optInt("id"), a.optInt("id")));
        JSONArray orders = new JSONArray();
        for (int i = offset; i < mine.size() && i < offset + limit; i++) orders.put(orderRow(mine.get(i)));
        JSONObject response = new JSONObject().put("orders", orders).put("next", "limit=" + limit + "&offset=" + (offset + limit));
        return new JSONObject().put("error_code", "").put("response", response);
    }

    static JSONObject createOrder(Request r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return failure("401", "Sign in first");
        JSONObject p = store().product(r.get("pin_id"));
        if (p == null) return failure("404", "No such product");
        if (p.optBoolean("out_of_stock")) return failure("400", p.getString("name") + " is out of stock");
        JSONObject address = userAddress(u, r.get("address_id"));
        if (address == null) return failure("400", "Choose a delivery address");
        JSONObject merchant = merchantJson(p);
        String method = r.get("payment_method");
        int points = 0;
        if (COD.equals(method)) {
            if (merchant.optBoolean("online_payment_only")) return failure("400", merchant.getString("name") + " takes online payment only");
        } else if (PAYU.equals(method)) {
            if (!merchant.optBoolean("online_payment_enabled") && !merchant.optBoolean("online_payment_only")) {
                return failure("400", merchant.getString("name") + " takes no online payment");
            }
        } else if (POINTS.equals(method)) {
            if (!p.optBoolean("redeemable")) return failure("400", p.getString("name") + " cannot be redeemed with points");
            points = p.optInt("required_points");
            if (u.optInt("points") < points) {
                return failure("400", "Not enough points: " + points + " needed, " + u.optInt("points") + " available");
            }
        } else {
            return failure("400", "Unknown payment method " + method);
        }
        JSONObject size = null;
        int sizeId = r.getInt("size_id", 0);
        if (sizeId > 0) {
            JSONArray sizes = p.has("sizes") ? p.getJSONObject("sizes").optJSONArray("available_sizes") : null;
            for (int i = 0; sizes != null && i < sizes.length(); i++) {
                if (sizes.getJSONObject(i).optInt("id") == sizeId) size = sizes.getJSONObject(i);
            }
            if (size == null || size.optInt("quantity") <= 0) return failure("400", "That size is not available");
        }
        int price = p.optInt("price");
        int charges = p.optInt("shipping_charges") + (PAYU.equals(method) ? 0 : p.optInt("cod_charges"));
        u.put("points", u.optInt("points") - points);
        JSONObject o = new JSONObject()
                .put("id", store().newId())
                .put("user", u.getInt("id"))
                .put("product", p.getInt("id"))
                .put("address", address.getInt("address_id"))
                .put("payment_method", method)
                .put("status", PAYU.equals(method) ? PENDING : PLACED)
                .put("payment_state", POINTS.equals(method) ? SUCCEEDED : INITIATED)
                .put("base_price", price)
                .put("price", price + charges)
                .put("points", points)
                .put("ts", now());
        if (size != null) o.put("size_id", sizeId).put("size_label", size.optString("name"));
        store().list("orders").put(o);
        return new JSONObject().put("error_code", "").put("response", new JSONObject().put("order", orderRow(o)));
    }

    static JSONObject orderDetail(Request r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return failure("401", "Sign in first");
        JSONObject o = ownOrder(u, r.rest(API + "order/"));
        if (o == null) return failure("404", "No such order");
        JSONObject row = orderRow(o);
        JSONObject pin = row.getJSONObject("pin");
        pin.put("pin_id", o.getInt("product"));
        // the order's charges, which the order screen shows as the merchant's
        pin.getJSONObject("merchant").put("additional_charges", money(o.getInt("price") - o.getInt("base_price")));
        JSONObject address = store().find("addresses", "address_id", o.get("address"));
        JSONObject buyer = new JSONObject().put("id", u.getInt("id"))
                .put("name", (u.optString("first_name") + " " + u.optString("last_name")).trim())
                .put("email", u.optString("email"));
        JSONObject response = new JSONObject().put("order", row.getJSONObject("order")).put("pin", pin)
                .put("address", address == null ? new JSONObject() : addressJson(address)).put("buyer", buyer);
        return new JSONObject().put("error_code", "").put("response", response);
    }

    /** Cancels or marks delivered, as the order list offers: only from the state the app last saw. */
    static JSONObject changeState(Request r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return failure("401", "Sign in first");
        JSONObject o = ownOrder(u, r.rest(API + "order/"));
        if (o == null) return failure("404", "No such order");
        String status = o.getString("status");
        String state = r.get("state");
        if (!status.equals(r.get("previous_state"))) return failure("409", "The order is now: " + readableStatus(status));
        boolean online = PAYU.equals(o.getString("payment_method")), paid = SUCCEEDED.equals(o.getString("payment_state"));
        boolean allowed = CANCELLED.equals(state) && (online ? RECEIVED.equals(status) && paid : PENDING.equals(status) || STYLIST_ASSIGNED.equals(status))
                || DELIVERED.equals(state) && (PLACED.equals(status) || SHIPPED.equals(status)) && (!online || paid);
        if (!allowed) return failure("400", readableStatus(status) + ": this order cannot be " + state.toLowerCase(Locale.ROOT));
        o.put("status", state);
        if (CANCELLED.equals(state)) {
            o.put("reason", "Cancelled by you");
            if (POINTS.equals(o.getString("payment_method"))) u.put("points", u.optInt("points") + o.optInt("points"));
        } else if (COD.equals(o.getString("payment_method"))) {
            o.put("payment_state", SUCCEEDED);
        }
        JSONObject p = store().product(o.get("product"));
        String name = p == null ? "" : " (" + p.getString("name") + ")";
        store().list("notifications").put(new JSONObject()
                .put("user", u.getInt("id"))
                .put("seen", false)
                .put("notification_type", "order_status_update")
                .put("ts", now())
                .put("time_stamp", MINUTE.format(Instant.ofEpochSecond(now())))
                .put("notification_string", "Your order ELV" + o.getInt("id") + name + (CANCELLED.equals(state) ? " is cancelled." : " is delivered."))
                .put("prod_id", String.valueOf(o.getInt("product")))
                .put("prod_image", "products/" + o.getInt("product") + ".png")
                .put("order_id", o.getInt("id")));
        return new JSONObject().put("error_code", "").put("response", orderRow(o));
    }

    // ---- payment ----

    private static String sha512(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The payment request's hash: key|txnid|amount|productinfo|firstname|email|udf1..udf5||||||salt. */
    private static String hashOf(JSONObject f) throws Exception {
        StringBuilder s = new StringBuilder();
        for (String k : new String[]{"key", "txnid", "amount", "productinfo", "firstname", "email", "udf1", "udf2", "udf3", "udf4", "udf5"}) {
            s.append(f.optString(k)).append('|');
        }
        return sha512(s + "|||||" + PAYU_SALT);
    }

    static JSONObject payuHash(Request r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return failure("401", "Sign in first");
        JSONObject o = ownOrder(u, r.get("order_id"));
        if (o == null) return failure("404", "No such order");
        if (!PAYU.equals(r.get("payment_method")) || !PAYU.equals(o.getString("payment_method"))) return failure("400", "This order is not paid online");
        if (!PENDING.equals(o.getString("status")) || SUCCEEDED.equals(o.getString("payment_state"))) return failure("400", "This order awaits no payment");
        JSONObject p = store().product(o.get("product"));
        int attempt = o.optInt("attempts") + 1;
        JSONObject f = new JSONObject()
                .put("key", PAYU_KEY)
                .put("txnid", "ELV" + o.getInt("id") + "-" + attempt)
                .put("amount", money(o.getInt("price")))
                // the app joins these fields unencoded, so the product name keeps to plain characters
                .put("productinfo", p == null ? "Order ELV" + o.getInt("id") : p.getString("name").replaceAll("[^A-Za-z0-9 ._-]", " "))
                .put("firstname", u.optString("first_name"))
                .put("email", u.optString("email"))
                .put("phone", u.optString("mobile_number"))
                .put("udf1", String.valueOf(o.getInt("id")))
                .put("udf2", "").put("udf3", "").put("udf4", "").put("udf5", "")
                .put("enforce_paymethod", "creditcard|debitcard|netbanking")
                .put("surl", BASE + "api/payu/success/")
                .put("furl", BASE + "api/payu/failure/")
                .put("payment_url", BASE + "api/payu/pay/");
        f.put("hash", hashOf(f));
        o.put("attempts", attempt).put("txnid", f.getString("txnid")).put("payment_state", INITIATED).put("reason", "");
        return new JSONObject().put("error_code", "").put("response", f);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The payment page: no billing service stands behind it, so every payment ends unpaid. */
    static String paymentPage(Request r) throws Exception {
        JSONObject fields = new JSONObject();
        for (String k : new String[]{"key", "txnid", "amount", "productinfo", "firstname", "email", "udf1", "udf2", "udf3", "udf4", "udf5"}) {
            fields.put(k, r.get(k));
        }
        JSONObject o = r.get("txnid").isEmpty() ? null : store().find("orders", "txnid", r.get("txnid"));
        boolean valid = o != null && hashOf(fields).equals(r.get("hash"));
        if (valid) o.put("payment_state", FAILED).put("reason", "Payment not received");
        String furl = r.get("furl").isEmpty() ? BASE + "api/payu/failure/" : r.get("furl");
        String target = furl + (furl.contains("?") ? "&" : "?") + "status=failure&txnid=" + URLEncoder.encode(r.get("txnid"), "UTF-8");
        String message = valid ? "The payment of Rs. " + r.get("amount") + " for " + r.get("productinfo") + " was not received."
                : "This payment request is not valid.";
        return "<!DOCTYPE html><html><head><title>Payment</title>"
                + "<meta http-equiv=\"refresh\" content=\"0; url=" + html(target) + "\"></head><body>"
                + "<h1>Payment not received</h1><p>" + html(message) + "</p>"
                + "<p><a href=\"" + html(target) + "\">Back to the shop</a></p></body></html>";
    }

    static String resultPage(String title, Request r) {
        return "<!DOCTYPE html><html><head><title>" + html(title) + "</title></head><body><h1>" + html(title) + "</h1>"
                + "<p>Transaction " + html(r.get("txnid")) + "</p></body></html>";
    }

    // ---- buy requests ----

    static JSONObject buy(Request r) throws Exception {
        JSONObject u = r.user();
        if (store().product(r.get("pin_id")) == null) return new JSONObject().put("status", "error").put("error_message", "No such product");
        JSONObject request = new JSONObject().put("kind", "buy_request").put("user", u == null ? JSONObject.NULL : u.get("id")).put("ts", now());
        for (String f : new String[]{"pin_id", "mobile_number", "email_id", "use_default_address"}) request.put(f, r.get(f));
        store().list("events").put(request);
        return ok();
    }
}
