/*
 * Both public entry points end in call(). makeServiceCall takes the token from the stored user,
 * and if that lookup fails the request goes without an Authorization header. call() form-encodes
 * the fields, appending them to the URL for GET and writing them as the body otherwise. An error
 * status or any exception gives null, and the connection is closed in every case.
 */
package elvatec.jsonparser;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import elvatec.jsonparsing.UserDatabaseHandler;

/**
 * Calls the backend: 1 = GET (fields as query), 2 = POST (form fields), 3 = PUT (order state
 * changes). Each call names the stored user by a Bearer token and returns the response body, or
 * null when the call fails.
 */
public class ServiceHandler {
    public static final int GET = 1;
    public static final int POST = 2;
    public static final int PUT = 3;

    public String makeServiceCall(Context context, String url, int method) {
        return makeServiceCall(context, url, method, null);
    }

    public String makeServiceCall(Context context, String url, int method, List<NameValuePair> params) {
        // Stays null when there is no stored user, and call() then sends no Authorization header.
        String token = null;
        try {
            token = new UserDatabaseHandler(context).Get_User().getToken();
        } catch (Exception e) {
            Log.d("ServiceHandler", "no stored user");
        }
        return call(url, method, token, params);
    }

    /** Sends the given token instead of the stored user's. */
    public String makeServiceCallPushToken(Context context, String url, int method, String token, List<NameValuePair> params) {
        return call(url, method, token, params);
    }

    private String call(String url, int method, String token, List<NameValuePair> params) {
        HttpURLConnection conn = null;
        try {
            // Form encoding, so the fields name="a b" and id="7" become name=a+b&id=7.
            String body = params == null ? "" : URLEncodedUtils.format(params, "UTF-8");
            if (method == GET && !body.isEmpty()) {
                // Joins an existing query string; for example x?page=2 becomes x?page=2&name=a+b.
                url += (url.contains("?") ? "&" : "?") + body;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any method code other than 1 or 3 is sent as POST.
            conn.setRequestMethod(method == GET ? "GET" : method == PUT ? "PUT" : "POST");
            if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
            // POST and PUT always write a body and its content type, even when it is empty.
            if (method != GET) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // The body of an error response is not read; the caller gets null, as it does on an
            // exception.
            if (conn.getResponseCode() >= 400) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) != -1; ) buf.write(b, 0, n);
            in.close();
            return buf.toString("UTF-8");
        } catch (Exception e) {
            Log.e("ServiceHandler", "call failed: " + url, e);
            return null;
        } finally {
            // Runs on success, error status and exception alike.
            if (conn != null) conn.disconnect();
        }
    }
}
