/*
 * Shows a PIN lock screen built in code: a logo, a title, a row of dots and a 4x3 keypad. Every
 * key press goes through press, which edits the entered digits and redraws the dots. Once the
 * count reaches pinLength, the digits are hashed with hash and compared with "pin_hash" in the
 * "invoiceku" preferences. A match sets the static unlocked flag, starts MainActivity and finishes
 * this screen; a mismatch clears the input. hasPin reads the same preference, so both must keep
 * the same file name and key.
 */
package id.sunny.invoiceku;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;

/**
 * Layar kunci PIN, dibuat sepenuhnya dengan widget bawaan (tanpa XML).
 * Setelah PIN benar, status terbuka disimpan di {@link #unlocked}.
 */
public class PinActivity extends Activity {

    /**
     * A process-wide flag that nothing here resets, so it lasts as long as the class stays loaded.
     */
    public static boolean unlocked = false;
    private final StringBuilder entered = new StringBuilder();
    /**
     * onCreate replaces this with the stored "pin_len"; the default of 4 applies when that entry
     * is missing.
     */
    private int pinLength = 4;
    private TextView dots;

    /** SHA-256 asin dari PIN. */
    public static String hash(String pin) {
        try {
            // Adds a fixed prefix before digesting, so the stored value must have been produced by
            // this same method. The digest is 32 bytes.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(
                    ("invoiceflow-pin|" + pin).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte give a 64-character string.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // hasPin also treats an empty string as "no PIN set".
            return "";
        }
    }

    public static boolean hasPin(Activity a) {
        return !a.getSharedPreferences("invoiceku", MODE_PRIVATE).getString("pin_hash", "").isEmpty();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("invoiceku", MODE_PRIVATE);
        pinLength = prefs.getInt("pin_len", 4);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(28), dp(48), dp(28), dp(28));
        root.setBackgroundColor(Color.rgb(232, 244, 253));

        // Logo aplikasi
        ImageView logo = new ImageView(this);
        // getIdentifier returns 0 when the drawable is absent. The logo view then stays empty but
        // still takes its 84dp space.
        int logoId = getResources().getIdentifier("ic_launcher", "drawable", getPackageName());
        if (logoId != 0) logo.setImageResource(logoId);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(84), dp(84));
        root.addView(logo, lp);

        TextView title = text("Invoice Flow", 24f, MainActivity.NAVY, true);
        title.setPadding(0, dp(14), 0, 0);
        root.addView(title);
        TextView sub = text("Masukkan PIN untuk membuka", 13.5f, MainActivity.MUTED, false);
        sub.setPadding(0, dp(4), 0, dp(18));
        root.addView(sub);

        // Indikator titik PIN
        dots = text(dotsText(), 26f, MainActivity.BLUE, true);
        dots.setLetterSpacing(0.3f);
        root.addView(dots);

        // Keypad
        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", "⌫"}};
        for (String[] row : rows) {
            LinearLayout r = new LinearLayout(this);
            r.setOrientation(LinearLayout.HORIZONTAL);
            r.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(72));
            rlp.setMargins(0, dp(8), 0, 0);
            r.setLayoutParams(rlp);
            for (String k : row) {
                if (k.isEmpty()) {
                    r.addView(new View(this), new LinearLayout.LayoutParams(0, dp(64), 1));
                    continue;
                }
                Button b = new Button(this);
                b.setText(k);
                b.setAllCaps(false);
                b.setTextSize(24f);
                b.setTextColor(MainActivity.NAVY);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(Color.WHITE);
                bg.setCornerRadius(dp(36));
                b.setBackground(bg);
                b.setElevation(4f);
                LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0, dp(64), 1);
                blp.setMargins(dp(8), 0, dp(8), 0);
                // Each listener captures its own key text k, so press receives "0"–"9" or the
                // backspace symbol.
                b.setOnClickListener(v -> press(k));
                r.addView(b, blp);
            }
            root.addView(r);
        }
        setContentView(root);
    }

    private String dotsText() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < pinLength; i++) s.append(i < entered.length() ? "●" : "○");
        return s.toString();
    }

    private void press(String k) {
        if (k.equals("⌫")) {
            // Backspace on empty input does nothing.
            if (entered.length() > 0) entered.deleteCharAt(entered.length() - 1);
        } else if (entered.length() < pinLength) {
            entered.append(k);
        }
        dots.setText(dotsText());
        // Checked after every press. Backspace can never trigger it, because it only shortens the
        // input.
        if (entered.length() == pinLength) {
            String saved = getSharedPreferences("invoiceku", MODE_PRIVATE).getString("pin_hash", "");
            if (hash(entered.toString()).equals(saved)) {
                unlocked = true;
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                Toast.makeText(this, "PIN salah, coba lagi", Toast.LENGTH_SHORT).show();
                // Clears the input so the next attempt starts with empty dots.
                entered.setLength(0);
                dots.setText(dotsText());
            }
        }
    }

    private TextView text(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private int dp(int v) {
        // Converts dp to pixels using the screen density and truncates; at density 2.75, dp(28)
        // gives 77.
        return (int) (v * getResources().getDisplayMetrics().density);
    }
}
