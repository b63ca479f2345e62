/*
 * Syncs local documents and the business profile with a web account using form-encoded POSTs that
 * return JSON, and keeps the account token and email in shared preferences. login goes through
 * post, which calls postSync on a new thread and answers on the UI thread. syncNow starts its own
 * thread and calls postSync directly twice: push first, then pull. Push sends every local
 * document. Pull adds only web documents whose type|number key is not already local. The login and
 * pull replies can switch Premium on through applyPremium, but nothing here switches it off.
 */
package id.sunny.invoiceku;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sinkronisasi akun InvoiceKu ↔ web.
 * Satu tombol "Sinkronkan": unggah dokumen lokal, lalu unduh dokumen milik
 * akun ini dari web yang belum ada di lokal. Dua arah, no-delete.
 */
public class Sync {

    /** Alamat server: setelan invoiceflow.server, bawaannya server asli. */
    private static final String API = System.getProperty("invoiceflow.server",
            "https://api.example/invoiceflow") + "/sync_api.php";

    /**
     * Delivered on the UI thread, except syncNow's not-logged-in reply, which runs on the caller's
     * thread.
     */
    public interface Callback { void onResult(boolean ok, String message); }
    /**
     * json is null only when postSync failed, and msg then holds the connection message.
     */
    private interface JsonCallback { void onResult(boolean ok, JSONObject json, String message); }

    /**
     * Logged in just means a stored token is not empty; the token is not checked against the
     * server here.
     */
    public static boolean loggedIn(Activity act) {
        return !Util.prefs(act).getString("sync_token", "").isEmpty();
    }

    public static String email(Activity act) {
        return Util.prefs(act).getString("sync_email", "");
    }

    /**
     * Removes only the account keys; documents, profile and the Premium state stay.
     */
    public static void logout(Activity act) {
        Util.prefs(act).edit().remove("sync_token").remove("sync_email").apply();
    }

    /** Daftar atau masuk akun. */
    public static void login(Activity act, String email, String password, boolean register, Callback cb) {
        Map<String, String> p = new HashMap<>();
        p.put("action", register ? "register" : "login");
        p.put("email", email.trim());
        p.put("password", password);
        // The local business name is sent as well, even when it is empty.
        p.put("biz", Util.prefs(act).getString("biz_name", ""));
        post(act, p, (ok, json, msg) -> {
            // optString returns an empty string for a missing key, so an ok reply without a token
            // still leaves loggedIn false.
            if (ok && json != null) {
                Util.prefs(act).edit()
                        .putString("sync_token", json.optString("token"))
                        .putString("sync_email", json.optString("email"))
                        .apply();
                applyPremium(act, json);
            }
            // Called for failures too, with the server's message or the connection message.
            cb.onResult(ok, msg);
        });
    }

    /** Sinkronkan: unggah lokal, unduh dari web. */
    public static void syncNow(Activity act, Callback cb) {
        String token = Util.prefs(act).getString("sync_token", "");
        // Checked before any thread starts, so this reply comes back synchronously.
        if (token.isEmpty()) {
            cb.onResult(false, "Masuk akun dulu");
            return;
        }
        new Thread(() -> {
            try {
                Db db = new Db(act);
                // ---- 1. UNGGAH dokumen lokal ----
                JSONArray docs = new JSONArray();
                // All documents from getDocs(null) are sent on every sync, not just the changed
                // ones.
                for (Db.Doc d : db.getDocs(null)) {
                    JSONObject o = new JSONObject();
                    // Local type names are mapped to web names; any unmapped type goes up as
                    // INVOICE.
                    o.put("type", toWebType(d.type));
                    o.put("number", d.number);
                    o.put("client_name", d.clientName);
                    o.put("client_address", d.clientAddress);
                    o.put("issue_date", d.issueDate);
                    o.put("due_date", d.dueDate);
                    o.put("discount", d.discount);
                    o.put("tax_percent", d.taxPercent);
                    o.put("paid", d.paid);
                    o.put("notes", d.notes);
                    o.put("extra", d.extra);
                    JSONArray items = new JSONArray();
                    for (Db.Item it : d.items) {
                        JSONObject io = new JSONObject();
                        io.put("name", it.name);
                        io.put("qty", it.qty);
                        io.put("price", it.price);
                        items.put(io);
                    }
                    o.put("items", items);
                    docs.put(o);
                }
                SharedPreferences prefs = Util.prefs(act);
                JSONObject profile = new JSONObject();
                profile.put("biz_name", prefs.getString("biz_name", ""));
                profile.put("biz_address", prefs.getString("biz_address", ""));
                profile.put("biz_phone", prefs.getString("biz_phone", ""));
                profile.put("biz_bank", prefs.getString("biz_bank", ""));
                profile.put("signer_name", prefs.getString("signer_name", ""));
                profile.put("signer_position", prefs.getString("signer_position", ""));
                Map<String, String> push = new HashMap<>();
                push.put("action", "push");
                push.put("token", token);
                push.put("docs", docs.toString());
                push.put("profile", profile.toString());
                // A null result means a connection, status or parse failure; an ok false reply
                // shows the server's own message instead.
                JSONObject pushRes = postSync(push);
                if (pushRes == null || !pushRes.optBoolean("ok")) {
                    final String m = pushRes == null
                            ? "Tidak bisa terhubung ke server. Periksa internet."
                            : pushRes.optString("message");
                    act.runOnUiThread(() -> cb.onResult(false, m));
                    return;
                }
                // ---- 2. UNDUH dokumen web yang belum ada di lokal ----
                Map<String, String> pull = new HashMap<>();
                pull.put("action", "pull");
                pull.put("token", token);
                JSONObject pullRes = postSync(pull);
                if (pullRes == null || !pullRes.optBoolean("ok")) {
                    // Push has already been sent, but nothing local has changed yet, so running
                    // sync again repeats both steps.
                    act.runOnUiThread(() -> cb.onResult(false, "Unggah berhasil, unduh gagal. Coba sinkronkan lagi."));
                    return;
                }
                // Local documents are reloaded after the push and keyed as type|number in local
                // type names, for example KWITANSI|007.
                List<Db.Doc> existing = db.getDocs(null);
                Set<String> have = new HashSet<>();
                for (Db.Doc dd : existing) have.add(dd.type + "|" + dd.number);
                int downloaded = 0;
                JSONArray webDocs = pullRes.optJSONArray("docs");
                if (webDocs != null) {
                    for (int i = 0; i < webDocs.length(); i++) {
                        JSONObject w = webDocs.getJSONObject(i);
                        // Web types are converted back before the lookup so both sides use the
                        // same spelling. An unknown type becomes INVOICE and is matched against
                        // local invoices.
                        String type = fromWebType(w.optString("type"));
                        String number = w.optString("number");
                        // A match is skipped, never merged, so edits made on the web to a document
                        // that already exists locally are not pulled.
                        if (have.contains(type + "|" + number)) continue; // sudah ada
                        Db.Doc d = new Db.Doc();
                        d.type = type;
                        d.number = number;
                        d.clientName = w.optString("client_name");
                        d.clientAddress = w.optString("client_address");
                        // optLong gives 0 for a missing date.
                        d.issueDate = w.optLong("issue_date");
                        d.dueDate = w.optLong("due_date");
                        d.discount = w.optDouble("discount");
                        d.taxPercent = w.optDouble("tax_percent");
                        d.paid = w.optDouble("paid");
                        d.notes = w.optString("notes");
                        d.extra = w.optString("extra");
                        // The template comes from the local fmt_<type> setting, falling back to a
                        // name such as INVOICE-01.
                        d.template = prefs.getString("fmt_" + type, type + "-01");
                        JSONArray items = w.optJSONArray("items");
                        if (items != null) {
                            for (int j = 0; j < items.length(); j++) {
                                JSONObject io = items.getJSONObject(j);
                                Db.Item it = new Db.Item();
                                it.name = io.optString("name");
                                // An item without qty counts as one.
                                it.qty = io.optDouble("qty", 1);
                                it.price = io.optDouble("price");
                                d.items.add(it);
                            }
                        }
                        // LUNAS is set when paid is within 0.5 of total(); for example, a total of
                        // 100000 with 99999.6 paid counts. A zero total never does.
                        if (d.paid >= d.total() - 0.5 && d.total() > 0) d.status = "LUNAS";
                        db.saveDoc(d);
                        downloaded++;
                    }
                }
                // Profil dari web: hanya jika profil lokal masih kosong.
                JSONObject webProfile = pullRes.optJSONObject("profile");
                // All six profile fields are copied, empty ones included, but only when the local
                // business name is empty and the web one is not.
                if (webProfile != null
                        && prefs.getString("biz_name", "").isEmpty()
                        && !webProfile.optString("biz_name").isEmpty()) {
                    prefs.edit()
                            .putString("biz_name", webProfile.optString("biz_name"))
                            .putString("biz_address", webProfile.optString("biz_address"))
                            .putString("biz_phone", webProfile.optString("biz_phone"))
                            .putString("biz_bank", webProfile.optString("biz_bank"))
                            .putString("signer_name", webProfile.optString("signer_name"))
                            .putString("signer_position", webProfile.optString("signer_position"))
                            .apply();
                }
                // Premium is taken from the pull reply only; the push reply is not checked for it.
                applyPremium(act, pullRes);
                int dl = downloaded;
                // The push reply's message, for example the server's upload summary, comes before
                // the download count.
                act.runOnUiThread(() -> cb.onResult(true, "☁️ Sinkron selesai. "
                        + pushRes.optString("message") + ", " + dl + " dokumen diunduh dari web."));
            } catch (Exception e) {
                // Exceptions from Db or from building the JSON end here; network failures do not,
                // because postSync returns null instead of throwing.
                act.runOnUiThread(() -> cb.onResult(false, "Sinkronisasi gagal: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Only ever sets Premium; a missing or false premium field leaves the stored state alone. A
     * missing expiry stores 0, which isPremium reads as no end date.
     */
    private static void applyPremium(Activity act, JSONObject json) {
        if (json.has("premium") && json.optBoolean("premium")) {
            Util.prefs(act).edit()
                    .putBoolean("premium", true)
                    .putLong("premium_expiry", json.optLong("expiry", 0))
                    .apply();
        }
    }

    /**
     * Together with fromWebType this maps the four known types both ways, so a round trip keeps
     * them unchanged.
     */
    private static String toWebType(String t) {
        switch (t) {
            case "KONTRAK": return "CONTRACT";
            case "KWITANSI": return "RECEIPT";
            case "PENAWARAN": return "QUOTE";
            default: return "INVOICE";
        }
    }

    private static String fromWebType(String t) {
        switch (t) {
            case "CONTRACT": return "KONTRAK";
            case "RECEIPT": return "KWITANSI";
            case "QUOTE": return "PENAWARAN";
            default: return "INVOICE";
        }
    }

    /**
     * Runs postSync off the caller's thread and turns a null result into a failure with no json.
     */
    private static void post(Activity act, Map<String, String> params, JsonCallback cb) {
        new Thread(() -> {
            JSONObject json = postSync(params);
            if (json == null) {
                act.runOnUiThread(() -> cb.onResult(false, null, "Tidak bisa terhubung ke server. Periksa internet."));
                return;
            }
            // A reply with ok false still passes its json to the callback.
            boolean ok = json.optBoolean("ok", false);
            String msg = json.optString("message", "");
            act.runOnUiThread(() -> cb.onResult(ok, json, msg));
        }).start();
    }

    /**
     * The body follows HashMap iteration order. Keys and values are URL-encoded as UTF-8, and the
     * reply's lines are joined without separators.
     */
    private static JSONObject postSync(Map<String, String> params) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(API).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder resp = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) resp.append(line);
            }
            return new JSONObject(resp.toString());
        } catch (Exception e) {
            return null;
        }
    }
}
