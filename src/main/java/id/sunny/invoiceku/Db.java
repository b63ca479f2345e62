/*
 * Stores clients, documents (invoices, quotes, receipts, contracts) and their line items in a
 * local SQLite database, and defines the plain objects the rest of the app reads and edits. Each
 * document row in docs owns rows in items linked by doc_id; saveDoc writes a Doc with its items,
 * and getDocs/getDoc rebuild them through readDoc. Doc computes its subtotal, total and remaining
 * balance from its items on demand, so only the inputs are stored. nextNumber builds the next
 * display number for a type from the current month and the type's count or highest sequence.
 */
package id.sunny.invoiceku;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Db extends SQLiteOpenHelper {

    /**
     * These strings are the values stored in docs.type; nextNumber maps each to its number prefix,
     * and any other value falls through to the receipt prefix.
     */
    public static final String T_INVOICE = "INVOICE";
    public static final String T_QUOTE = "PENAWARAN";
    public static final String T_RECEIPT = "KWITANSI";

    public static final String T_CONTRACT = "KONTRAK";

    public Db(Context c) {
        // Schema version 2; an existing file at version 1 is migrated by onUpgrade when it is
        // first opened.
        super(c, "invoiceku.db", null, 2);
    }    // v2: + kolom template

    public static class Client {
        public long id;

        public String name = "", phone = "", email = "", address = "";
    }

    /**
     * Totals are never stored; subtotal, total and remaining are recomputed from items, discount,
     * taxPercent and paid on every call.
     */
    public static class Doc {
        public long id, clientId, issueDate, dueDate;

        public String type = T_INVOICE, number = "", clientName = "",
                clientAddress = "", clientPhone = "", status = "BELUM_DIBAYAR";

        public double discount = 0, taxPercent = 0, paid = 0;

        /**
         * This default matches the column default added in onUpgrade and the fallback in readDoc.
         */
        public String notes = "", extra = "", template = "klasik-biru";
        public List<Item> items = new ArrayList<>();

        public double subtotal() {
            double s = 0;
            for (Item i : items) s += i.total();
            return s;
        }

        /**
         * Discount is taken off before tax, and tax applies to the discounted amount: subtotal
         * 1000, discount 100 and taxPercent 11 give 900 + 99 = 999.
         */
        public double total() {
            double afterDiscount = subtotal() - discount;
            return afterDiscount + afterDiscount * taxPercent / 100;
        }

        public double remaining() {
            // Clamped at zero, so overpayment never shows as a negative balance: total 999 with
            // paid 1200 gives 0.
            return Math.max(0, total() - paid);
        }

        public boolean isOverdue() {
            // Only unpaid invoices can be overdue; a dueDate of 0 means no due date and never
            // counts, and the check uses the current clock time in milliseconds.
            return T_INVOICE.equals(type) && !"LUNAS".equals(status)
                    && dueDate > 0 && dueDate < System.currentTimeMillis();
        }
    }

    public static class Item {
        public long id, docId;
        public String name = "";
        public double qty = 1, price = 0;

        public double total() {
            return qty * price;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE clients(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, phone TEXT, email TEXT, address TEXT)");
        // readDoc reads these columns by position, so their order here must stay in step with its
        // indexes.
        db.execSQL("CREATE TABLE docs(id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, number TEXT, client_id INTEGER, client_name TEXT, issue_date INTEGER, due_date INTEGER, status TEXT, discount REAL, tax_percent REAL, paid REAL, notes TEXT, extra TEXT, template TEXT)");
        db.execSQL("CREATE TABLE items(id INTEGER PRIMARY KEY AUTOINCREMENT, doc_id INTEGER, name TEXT, qty REAL, price REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // ALTER TABLE appends the new column last, which keeps template at index 13, where readDoc
        // expects it.
        if (oldVersion < 2) db.execSQL("ALTER TABLE docs ADD COLUMN template TEXT DEFAULT 'klasik-biru'");
    }

    // ---------- klien ----------
    public long addClient(Client c) {
        ContentValues v = new ContentValues();
        v.put("name", c.name);
        v.put("phone", c.phone);
        v.put("email", c.email);
        v.put("address", c.address);
        return getWritableDatabase().insert("clients", null, v);
    }

    public List<Client> getClients() {
        List<Client> out = new ArrayList<>();
        // Columns are read by position in CREATE TABLE order; results are sorted by name.
        Cursor cu = getReadableDatabase().rawQuery("SELECT * FROM clients ORDER BY name", null);
        while (cu.moveToNext()) {
            Client c = new Client();
            c.id = cu.getLong(0);
            c.name = cu.getString(1);
            c.phone = cu.getString(2);
            c.email = cu.getString(3);
            c.address = cu.getString(4);
            out.add(c);
        }
        cu.close();
        return out;
    }

    public void deleteClient(long id) {
        // Only the client row is removed; documents keep their own client_name copy.
        getWritableDatabase().delete("clients", "id=?", new String[]{String.valueOf(id)});
    }

    // ---------- dokumen ----------
    public long saveDoc(Doc d) {
        ContentValues v = new ContentValues();
        v.put("type", d.type);
        v.put("number", d.number);
        v.put("client_id", d.clientId);
        v.put("client_name", d.clientName);
        v.put("issue_date", d.issueDate);
        v.put("due_date", d.dueDate);
        v.put("status", d.status);
        v.put("discount", d.discount);
        v.put("tax_percent", d.taxPercent);
        v.put("paid", d.paid);
        v.put("notes", d.notes);
        v.put("extra", d.extra);
        v.put("template", d.template);
        SQLiteDatabase db = getWritableDatabase();
        long id;
        // An id above 0 marks a stored document: its row is updated and all of its items are
        // deleted, so the loop below can re-insert the current list.
        if (d.id > 0) {
            db.update("docs", v, "id=?", new String[]{String.valueOf(d.id)});
            id = d.id;
            db.delete("items", "doc_id=?", new String[]{String.valueOf(id)});
        } else {
            // A new row's id is written back into d, so saving the same object again takes the
            // update branch.
            id = db.insert("docs", null, v);
            d.id = id;
        }
        // Items are always inserted fresh, so their ids change on every save.
        for (Item it : d.items) {
            ContentValues iv = new ContentValues();
            iv.put("doc_id", id);
            iv.put("name", it.name);
            iv.put("qty", it.qty);
            iv.put("price", it.price);
            db.insert("items", null, iv);
        }
        return id;
    }

    public List<Doc> getDocs(String type) {
        List<Doc> out = new ArrayList<>();
        // A null type lists every document; newest issue date comes first, and equal dates fall
        // back to the higher id.
        String sql = "SELECT * FROM docs" + (type == null ? "" : " WHERE type=?") +
                " ORDER BY issue_date DESC, id DESC";
        Cursor cu = type == null
                ? getReadableDatabase().rawQuery(sql, null)
                : getReadableDatabase().rawQuery(sql, new String[]{type});
        while (cu.moveToNext()) out.add(readDoc(cu, true));
        cu.close();
        return out;
    }

    public Doc getDoc(long id) {
        Cursor cu = getReadableDatabase().rawQuery("SELECT * FROM docs WHERE id=?",
                new String[]{String.valueOf(id)});
        Doc d = null;
        // Returns null when no row has that id.
        if (cu.moveToFirst()) d = readDoc(cu, true);
        cu.close();
        return d;
    }

    private Doc readDoc(Cursor c, boolean withItems) {
        Doc d = new Doc();
        d.id = c.getLong(0);
        d.type = c.getString(1);
        d.number = c.getString(2);
        d.clientId = c.getLong(3);
        d.clientName = c.getString(4);
        d.issueDate = c.getLong(5);
        d.dueDate = c.getLong(6);
        d.status = c.getString(7);
        d.discount = c.getDouble(8);
        d.taxPercent = c.getDouble(9);
        d.paid = c.getDouble(10);
        d.notes = c.getString(11);
        d.extra = c.getString(12);
        // A missing or NULL template falls back to the default style name.
        d.template = c.getColumnCount() > 13 && c.getString(13) != null ? c.getString(13) : "klasik-biru";
        if (withItems) {
            // Items are loaded in id order, which is their insertion order from saveDoc.
            Cursor i = getReadableDatabase().rawQuery("SELECT * FROM items WHERE doc_id=? ORDER BY id", new String[]{String.valueOf(d.id)});
            while (i.moveToNext()) {
                Item it = new Item();
                it.id = i.getLong(0);
                it.docId = i.getLong(1);
                it.name = i.getString(2);
                it.qty = i.getDouble(3);
                it.price = i.getDouble(4);
                d.items.add(it);
            }
            i.close();
        }
        return d;
    }

    public void deleteDoc(long id) {
        SQLiteDatabase db = getWritableDatabase();
        // Items are removed before their parent row so none are left pointing at a deleted id.
        db.delete("items", "doc_id=?", new String[]{String.valueOf(id)});
        db.delete("docs", "id=?", new String[]{String.valueOf(id)});
    }

    public int countDocs() {
        Cursor cu = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM docs", null);
        int n = 0;
        if (cu.moveToFirst()) n = cu.getInt(0);
        cu.close();
        return n;
    }

    /**
     * Nomor otomatis: PREFIX/TAHUN/BULAN/urutan per jenis dokumen, mis. INV/2026/07/0001
     */
    public String nextNumber(String type) {
        // Maps the type to a prefix; unknown types get KWT.
        String prefix = type.equals(T_INVOICE) ? "INV" : type.equals(T_QUOTE) ? "PNW"
                : type.equals(T_CONTRACT) ? "SPK" : "KWT";
        Calendar cal = Calendar.getInstance();
        // Month is zero-based in Calendar, hence the +1; the result is prefix/year/two-digit
        // month/.
        String ym = String.format("%s/%d/%02d/", prefix, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1);
        Cursor cu = getReadableDatabase().rawQuery(
                "SELECT number FROM docs WHERE type=?", new String[]{type});
        // Continues after the count or the highest sequence issued, whichever is larger, so a
        // deleted document's place is not given to a number that still exists.
        int n = cu.getCount();
        while (cu.moveToNext()) {
            String num = String.valueOf(cu.getString(0));
            String seq = num.substring(num.lastIndexOf('/') + 1);
            if (seq.matches("\\d{1,9}")) n = Math.max(n, Integer.parseInt(seq));
        }
        cu.close();
        return ym + String.format("%04d", n + 1);
    }
}
