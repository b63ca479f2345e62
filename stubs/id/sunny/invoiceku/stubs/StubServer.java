/*
 * Stand-in for the two web services the app calls, api.php (licence) and sync_api.php (account
 * sync), on 127.0.0.1 at the address the setting invoiceflow.server names. The licence part always
 * refuses. The sync part keeps accounts in memory while it runs: register and login give a token,
 * push stores the account's documents by type and number and its profile, pull returns them. It
 * never grants Premium.
 */
package id.sunny.invoiceku.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Every request gets HTTP 200 with a JSON body of ok and message, failures included. Accounts and
 * tokens live only in static maps, so a token stays valid as long as the JVM runs, and all data is
 * gone when it exits.
 */
public class StubServer {
    private static HttpServer server;
    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    private static final Map<String, Account> TOKENS = new HashMap<>();

    private static class Account {
        String email, password;
        JSONObject profile = new JSONObject();
        final Map<String, JSONObject> docs = new LinkedHashMap<>();
    }

    /** Starts the server once, on the port of the address in invoiceflow.server. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        URI at = URI.create(System.getProperty("invoiceflow.server"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", at.getPort()), 0);
        server.createContext("/", StubServer::handle);
        server.start();
    }

    private static void handle(HttpExchange ex) throws IOException {
        JSONObject res;
        try {
            Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/sync_api.php")) res = sync(p);
            else if (path.endsWith("/api.php")) res = fail("Serial tidak valid atau belum terdaftar.");
            else res = fail("Tidak ditemukan");
        } catch (JSONException e) {
            res = fail("Data tidak valid: " + e.getMessage());
        }
        byte[] body = res.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static synchronized JSONObject sync(Map<String, String> p) throws JSONException {
        String action = p.getOrDefault("action", "");
        String email = p.getOrDefault("email", "").trim().toLowerCase();
        String password = p.getOrDefault("password", "");
        Account acc;
        switch (action) {
            case "register":
                if (email.isEmpty() || password.isEmpty()) return fail("Email dan kata sandi wajib diisi");
                if (ACCOUNTS.containsKey(email)) return fail("Email sudah terdaftar");
                acc = new Account();
                acc.email = email;
                acc.password = password;
                acc.profile.put("biz_name", p.getOrDefault("biz", ""));
                ACCOUNTS.put(email, acc);
                return session(acc, "Akun dibuat");
            case "login":
                acc = ACCOUNTS.get(email);
                if (acc == null || !acc.password.equals(password)) return fail("Email atau kata sandi salah");
                return session(acc, "Berhasil masuk");
            case "push":
                acc = TOKENS.get(p.getOrDefault("token", ""));
                if (acc == null) return fail("Sesi berakhir, silakan masuk lagi");
                JSONArray docs = new JSONArray(p.getOrDefault("docs", "[]"));
                for (int i = 0; i < docs.length(); i++) {
                    JSONObject d = docs.getJSONObject(i);
                    acc.docs.put(d.optString("type") + "|" + d.optString("number"), d);
                }
                acc.profile = new JSONObject(p.getOrDefault("profile", "{}"));
                return ok(docs.length() + " dokumen diunggah");
            case "pull":
                acc = TOKENS.get(p.getOrDefault("token", ""));
                if (acc == null) return fail("Sesi berakhir, silakan masuk lagi");
                return ok("").put("docs", new JSONArray(acc.docs.values())).put("profile", acc.profile);
            default:
                return fail("Aksi tidak dikenal");
        }
    }

    private static JSONObject session(Account acc, String message) throws JSONException {
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, acc);
        return ok(message).put("token", token).put("email", acc.email);
    }

    private static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("ok", true).put("message", message);
    }

    private static JSONObject fail(String message) {
        try {
            return new JSONObject().put("ok", false).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> out = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
