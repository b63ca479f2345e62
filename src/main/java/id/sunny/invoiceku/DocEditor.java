/*
 * Edits one document in a dialog built in code: number, client (typed or picked from the client
 * list), issue and due date, line items with discount, tax and paid amount for the three
 * non-contract types, the four contract fields packed into Doc.extra as scope|value|duration|terms
 * for KONTRAK, status, notes and the format. Nothing is written until "Simpan" parses every field;
 * a bad number or date keeps the dialog open. The format catalogue, a grid of FormatPreview
 * thumbnails for the document's type, opens FormatPreviewDialog; applying a format sets the
 * document's template and remembers it as the type's default, or offers Premium for a locked one.
 */
package id.sunny.invoiceku;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Form buat/ubah dokumen dan katalog format. */
public class DocEditor {

    public static void show(Activity a, Db.Doc d, Runnable onSaved) {
        Db db = new Db(a);
        boolean contract = Db.T_CONTRACT.equals(d.type);
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Util.ID);
        df.setLenient(false);
        LinearLayout box = MainActivity.form(a);

        EditText number = MainActivity.field(box, "Nomor", d.number);
        EditText client = MainActivity.field(box, "Nama klien", d.clientName);
        long[] clientId = {d.clientId};
        String[] clientName = {d.clientName};
        Button pick = new Button(a);
        pick.setText("Pilih dari daftar klien");
        pick.setOnClickListener(v -> {
            List<Db.Client> cs = db.getClients();
            String[] names = new String[cs.size()];
            for (int i = 0; i < names.length; i++) names[i] = cs.get(i).name;
            new AlertDialog.Builder(a).setTitle("Pilih klien").setItems(names, (dlg, i) -> {
                clientId[0] = cs.get(i).id;
                clientName[0] = cs.get(i).name;
                client.setText(clientName[0]);
            }).show();
        });
        box.addView(pick);
        EditText issue = MainActivity.field(box, "Tanggal (dd/mm/yyyy)", df.format(new Date(d.issueDate)));
        EditText due = MainActivity.field(box, "Jatuh tempo / berlaku s.d. (dd/mm/yyyy, boleh kosong)",
                d.dueDate > 0 ? df.format(new Date(d.dueDate)) : "");

        List<EditText[]> rows = new ArrayList<>();
        EditText[] money = new EditText[3];
        EditText[] terms = new EditText[4];
        if (contract) {
            String[] seg = (d.extra == null ? "" : d.extra).split("\\|", -1);
            String[] hints = {"Ruang lingkup pekerjaan", "Nilai kontrak", "Jangka waktu", "Termin pembayaran"};
            for (int i = 0; i < 4; i++) terms[i] = MainActivity.field(box, hints[i], i < seg.length ? seg[i] : "");
        } else {
            LinearLayout items = new LinearLayout(a);
            items.setOrientation(LinearLayout.VERTICAL);
            box.addView(items);
            Button add = new Button(a);
            add.setText("+ Tambah Item");
            add.setOnClickListener(v -> itemRow(items, rows, new Db.Item()));
            box.addView(add);
            for (Db.Item it : d.items) itemRow(items, rows, it);
            if (d.items.isEmpty()) itemRow(items, rows, new Db.Item());
            String[] hints = {"Diskon (Rp)", "Pajak (%)", "Sudah dibayar (Rp)"};
            double[] vals = {d.discount, d.taxPercent, d.paid};
            for (int i = 0; i < 3; i++) {
                money[i] = MainActivity.field(box, hints[i], vals[i] == 0 ? "" : PdfMaker.trimNum(vals[i]));
                money[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
        }
        CheckBox lunas = new CheckBox(a);
        lunas.setText("Lunas");
        lunas.setChecked("LUNAS".equals(d.status));
        box.addView(lunas);
        EditText notes = MainActivity.field(box, "Catatan", d.notes);

        Button format = new Button(a);
        format.setText("🎨 Format: " + Formats.byId(d.template, d.type).name);
        format.setOnClickListener(v -> formats(a, d,
                () -> format.setText("🎨 Format: " + Formats.byId(d.template, d.type).name)));
        box.addView(format);

        AlertDialog dlg = new AlertDialog.Builder(a)
                .setTitle((d.id > 0 ? "Ubah " : "Buat ") + Formats.typeLabel(d.type))
                .setView(MainActivity.scroll(box))
                .setPositiveButton("Simpan", null)
                .setNegativeButton("Batal", null).show();
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            long issueDate, dueDate;
            List<Db.Item> list = new ArrayList<>();
            double[] vals = new double[3];
            try {
                issueDate = df.parse(issue.getText().toString().trim()).getTime();
                String dueText = due.getText().toString().trim();
                dueDate = dueText.isEmpty() ? 0 : df.parse(dueText).getTime();
                for (EditText[] r : rows) {
                    String name = r[0].getText().toString().trim();
                    if (name.isEmpty()) continue;
                    Db.Item it = new Db.Item();
                    it.name = name;
                    it.qty = num(r[1], 1);
                    it.price = num(r[2], 0);
                    list.add(it);
                }
                for (int i = 0; i < 3 && !contract; i++) vals[i] = num(money[i], 0);
            } catch (Exception e) {
                Toast.makeText(a, "Periksa angka dan tanggal (dd/mm/yyyy)", Toast.LENGTH_LONG).show();
                return;
            }
            d.number = number.getText().toString().trim();
            d.clientName = client.getText().toString().trim();
            d.clientId = d.clientName.equals(clientName[0]) ? clientId[0] : 0;
            d.issueDate = issueDate;
            d.dueDate = dueDate;
            d.items = list;
            d.discount = vals[0];
            d.taxPercent = vals[1];
            d.paid = vals[2];
            if (contract) {
                String[] t = new String[4];
                for (int i = 0; i < 4; i++) t[i] = terms[i].getText().toString().trim();
                d.extra = String.join("|", t);
            }
            d.status = lunas.isChecked() ? "LUNAS" : "BELUM_DIBAYAR";
            d.notes = notes.getText().toString().trim();
            db.saveDoc(d);
            dlg.dismiss();
            Toast.makeText(a, Formats.typeLabel(d.type) + " " + d.number + " disimpan", Toast.LENGTH_SHORT).show();
            onSaved.run();
        });
    }

    /** Satu baris item: nama, qty, harga dan tombol hapus. */
    private static void itemRow(LinearLayout items, List<EditText[]> rows, Db.Item it) {
        LinearLayout r = new LinearLayout(items.getContext());
        EditText name = new EditText(items.getContext()), qty = new EditText(items.getContext()),
                price = new EditText(items.getContext());
        name.setHint("Nama barang/jasa");
        name.setText(it.name);
        qty.setHint("Qty");
        qty.setText(PdfMaker.trimNum(it.qty));
        price.setHint("Harga");
        price.setText(it.price == 0 ? "" : PdfMaker.trimNum(it.price));
        qty.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        r.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3));
        r.addView(qty, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        r.addView(price, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        EditText[] row = {name, qty, price};
        Button del = new Button(items.getContext());
        del.setText("✕");
        del.setOnClickListener(v -> {
            rows.remove(row);
            items.removeView(r);
        });
        r.addView(del);
        rows.add(row);
        items.addView(r);
    }

    private static double num(EditText e, double empty) {
        String s = e.getText().toString().trim();
        return s.isEmpty() ? empty : Double.parseDouble(s);
    }

    /** Katalog format untuk jenis dokumen d, tiga miniatur per baris. */
    static void formats(Activity a, Db.Doc d, Runnable onApplied) {
        int dp = MainActivity.dp(a);
        LinearLayout col = MainActivity.form(a);
        AlertDialog[] holder = new AlertDialog[1];
        LinearLayout row = null;
        List<Formats.Format> all = Formats.forType(d.type);
        for (int i = 0; i < all.size(); i++) {
            Formats.Format f = all.get(i);
            if (i % 3 == 0) {
                row = new LinearLayout(a);
                col.addView(row);
            }
            LinearLayout cell = new LinearLayout(a);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setPadding(4 * dp, 4 * dp, 4 * dp, 8 * dp);
            cell.addView(new FormatPreview(a, f), new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 120 * dp));
            TextView name = MainActivity.label(a, f.name + (f.premium ? " 👑" : ""));
            name.setTextSize(11);
            cell.addView(name);
            cell.setOnClickListener(v -> FormatPreviewDialog.show(a, f, () -> {
                if (f.premium && !Util.isPremium(a)) {
                    MainActivity.upgrade(a);
                    return;
                }
                d.template = f.id;
                Util.prefs(a).edit().putString("fmt_" + d.type, f.id).apply();
                if (holder[0] != null) holder[0].dismiss();
                Toast.makeText(a, "Format " + f.name + " dipakai", Toast.LENGTH_SHORT).show();
                onApplied.run();
            }));
            row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        ScrollView sc = MainActivity.scroll(col);
        holder[0] = new AlertDialog.Builder(a).setTitle("Format " + Formats.typeLabel(d.type))
                .setView(sc).setNegativeButton("Tutup", null).show();
    }
}
