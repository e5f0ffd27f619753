/*
 * Calls the service's JSON API as the user signed in to the WebView, pinned to one of two HTTPS
 * origins and bound to one account id. resolve asks /api/auth/me with the WebView cookie and
 * builds an instance for the id that comes back. Each later action reads the cookie again and
 * repeats that check, refusing to continue if the id has changed. Every request goes through
 * request, which does not follow redirects, caps the body at 32 KiB and turns a non-2xx reply into
 * an exception with the server's detail text.
 */
package online.selrotro.app;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Confirma a origem HTTPS e a identidade exata da conta VARS antes de transmitir. */
final class PremiumAccountConnection {
    private final String origin;
    private final long account;

    long accountId() {
        return account;
    }

    static PremiumAccountConnection resolve(String origin) throws Exception {
        // A temporary instance with account 0 is used only to make the call, and its constructor
        // still checks the origin; a reply with no id gives optLong 0 and leads to the exception
        // below.
        long accountId = new PremiumAccountConnection(origin, 0).request(
                "GET", "/api/auth/me", null,
                CookieManager.getInstance().getCookie(origin + "/")).optLong("id");
        if (accountId <= 0) throw new Exception("Entre na sua conta VARS antes de transmitir.");
        return new PremiumAccountConnection(origin, accountId);
    }

    PremiumAccountConnection(String origin, long account) {
        // This is an exact string match, so a trailing slash or a different letter case is
        // rejected.
        if (!"https://www.media-app.example".equals(origin) &&
            !"https://media-app.example".equals(origin)) throw new IllegalArgumentException("Origem inválida.");
        this.origin = origin;
        this.account = account;
    }

    private String authenticatedCookie() throws Exception {
        String cookie = CookieManager.getInstance().getCookie(origin + "/");
        // Costs an extra round trip for each action; if the WebView is now signed in to another
        // account, the ids differ and the real request is never sent.
        if (request("GET", "/api/auth/me", null, cookie).optLong("id") != account) {
            throw new Exception("A conta VARS mudou. Volte ao aplicativo e conecte novamente.");
        }
        return cookie;
    }

    void pairTv(String code, String manifest) throws Exception {
        request("POST", "/api/tv/claim", new JSONObject()
            .put("code", code).put("url", manifest), authenticatedCookie());
    }

    JSONObject tvCards(String title) throws Exception {
        return request("GET", "/api/tv/cards?title=" +
            URLEncoder.encode(title, "UTF-8"), null, authenticatedCookie());
    }

    private JSONObject request(String method, String path, JSONObject body, String cookie)
            throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(origin + path).openConnection();
        // Redirects are not followed, so a 3xx reply is read from the input stream and then fails
        // the 2xx check as an exception.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("Origin", origin);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Error replies are read from the error stream so the server's detail message can be
            // shown to the user.
            InputStream raw = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (raw == null) throw new Exception("Não foi possível falar com o VARS.");
            JSONObject json;
            try (InputStream in = raw; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // Limita a resposta a 32 KiB.
                byte[] chunk = new byte[2048];
                for (int count; (count = in.read(chunk)) != -1;) {
                    // Checked before writing: with 32000 bytes held and 2048 more read, 34048 is
                    // over 32768, so it throws.
                    if (out.size() + count > 32768) throw new Exception("Resposta inválida do VARS.");
                    out.write(chunk, 0, count);
                }
                // A body that is not JSON makes this throw a JSONException, even when the status
                // is an error.
                json = new JSONObject(out.toString("UTF-8"));
            }
            if (status < 200 || status >= 300) {
                throw new Exception(json.optString("detail", "Não foi possível falar com o VARS."));
            }
            return json;
        } finally { connection.disconnect(); }
    }
}
