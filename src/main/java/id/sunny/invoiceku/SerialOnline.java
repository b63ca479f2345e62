/*
 * Checks a Premium serial against a server and records the verdict in shared preferences. activate
 * and revalidate both go through request, which runs on a new thread and POSTs the action, the
 * trimmed upper-cased serial and a hashed device id as form data, then reads a JSON reply. A reply
 * with ok true counts only if its sig equals hmac over serial|device|expiry. activate then stores
 * the flag, expiry and serial, while revalidate only refreshes the expiry. Every callback from
 * request runs on the UI thread, and any exception is reported with a message starting with
 * NETWORK.
 */
package id.sunny.invoiceku;

import android.app.Activity;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Pengecek serial ONLINE.
 * Aplikasi mengirim serial + device id, server memverifikasi dan membalas
 * jawaban ber-tanda-tangan HMAC. Gagal jaringan = jalan terus dengan
 * Premium yang sudah ada.
 */
public class SerialOnline {

    /** Alamat server: setelan invoiceflow.server, bawaannya server asli. */
    private static final String API_URL = System.getProperty("invoiceflow.server",
            "https://api.example/invoiceflow") + "/api.php";
    /**
     * Key used by hmac; replies count as verified only if the server signed with the same bytes.
     */
    private static final String SERVER_SECRET = "YOUR_SERVER_SECRET";

    /**
     * ok mirrors the server's ok field, except that a failed signature check or any exception
     * reports false.
     */
    public interface Callback { void onResult(boolean ok, String message); }

    // ---- identitas device ----
    public static String deviceId(Activity activity) {
        // A null ANDROID_ID is hashed as unknown, so every such device ends up with the same id.
        String androidId = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId == null) androidId = "unknown";
        // The prefixed id is hashed with SHA-256 and returned as 64 lowercase hex characters, two
        // per digest byte; if hashing throws, the raw ANDROID_ID is returned instead.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("invoiceflow-device|" + androidId).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return androidId;
        }
    }

    /** Aktivasi serial yang diketik user (butuh koneksi; kalau gagal, tampilkan pesannya). */
    public static void activate(Activity activity, String serial, final Callback cb) {
        // acceptIfOk true means a verified ok reply switches Premium on and saves this serial for
        // later revalidation.
        request(activity, "activate", serial, cb, true);
    }

    /** Cek ulang Premium yang tersimpan. */
    public static void revalidate(Activity activity) {
        SharedPreferences prefs = Util.prefs(activity);
        String saved = prefs.getString("premium_serial", "");
        // Skips the check unless a serial is stored and the premium flag is set.
        if (saved.isEmpty() || !prefs.getBoolean("premium", false)) return;
        request(activity, "validate", saved, (ok, message) -> {
            // Hanya cabut Premium kalau server MENOLAK. Gagal jaringan (message
            // berawalan NETWORK) = diam-diam biarkan yang lama.
            if (!ok && message != null && !message.startsWith("NETWORK")) {
                // A reply with a bad signature also reaches this point, because its message has no
                // NETWORK prefix, so it clears Premium too.
                Util.prefs(activity).edit().putBoolean("premium", false).apply();
                activity.runOnUiThread(activity::recreate);
            }
        }, false);
    }

    private static void request(Activity activity, String action, String serial,
                                Callback cb, boolean acceptIfOk) {
        // The caller returns at once and learns the outcome only through cb.
        new Thread(() -> {
            String device = deviceId(activity);
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(API_URL).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // The serial is normalised the same way here, for the HMAC and for storage, so "
                // ab12 " is sent, signed and saved as AB12.
                String body = "action=" + URLEncoder.encode(action, "UTF-8")
                        + "&serial=" + URLEncoder.encode(serial.trim().toUpperCase(), "UTF-8")
                        + "&device=" + URLEncoder.encode(device, "UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }

                StringBuilder resp = new StringBuilder();
                // Lines are joined without separators. An error status makes getInputStream throw,
                // which ends in the NETWORK message.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(
                        conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) resp.append(line);
                }
                // A reply that is not JSON also throws and is reported as NETWORK, so revalidate
                // keeps Premium.
                JSONObject json = new JSONObject(resp.toString());
                boolean ok = json.optBoolean("ok", false);
                String message = json.optString("message", "");

                if (ok) {
                    // A missing expiry reads as 0, which Util.isPremium treats as no end date.
                    long exp = json.optLong("expiry", 0);
                    String sig = json.optString("sig", "");
                    String serialUpper = serial.trim().toUpperCase();
                    // The comparison is exact and case-sensitive against hmac's lowercase hex, for
                    // example over AB12|<device hex>|0.
                    if (!hmac(serialUpper + "|" + device + "|" + exp).equals(sig)) {
                        activity.runOnUiThread(() -> cb.onResult(false,
                                "Jawaban server tidak valid, coba lagi"));
                        return;
                    }
                    if (acceptIfOk) {
                        Util.prefs(activity).edit()
                                .putBoolean("premium", true)
                                .putLong("premium_expiry", exp)
                                .putString("premium_serial", serial.trim().toUpperCase())
                                .apply();
                    } else {
                        // On revalidate only the expiry is refreshed; the premium flag keeps its
                        // current value.
                        Util.prefs(activity).edit().putLong("premium_expiry", exp).apply();
                    }
                }
                // Reached for a verified ok reply and for any ok false reply; ok false changes no
                // preferences.
                activity.runOnUiThread(() -> cb.onResult(ok, message));
            } catch (Exception e) {
                activity.runOnUiThread(() -> cb.onResult(false,
                        "NETWORK: Tidak bisa terhubung ke server. Periksa internet lalu coba lagi."));
            }
        }).start();
    }

    /**
     * Returns the lowercase hex HMAC-SHA256 of data keyed with SERVER_SECRET, or an empty string
     * if setting up the Mac throws.
     */
    private static String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SERVER_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] raw = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : raw) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
