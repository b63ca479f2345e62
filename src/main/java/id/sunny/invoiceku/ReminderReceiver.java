/*
 * Runs when a broadcast arrives and scans every INVOICE document not marked "LUNAS". It sums their
 * remaining amounts and counts those overdue or due within three days. If either count is
 * non-zero, it posts one notification that summarises both counts and the total, and opens
 * MainActivity when tapped.
 */
package id.sunny.invoiceku;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Rangkum invoice yang mendekati/melewati jatuh tempo
 * lalu tampilkan notifikasi sistem.
 */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Db db = new Db(context);
        // 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms ahead of now.
        long horizon = System.currentTimeMillis() + 3L * 24 * 60 * 60 * 1000; // 3 hari ke depan
        int telat = 0, segera = 0;
        double piutang = 0;
        for (Db.Doc d : db.getDocs("INVOICE")) {
            if ("LUNAS".equals(d.status)) continue;
            piutang += d.remaining();
            // An overdue invoice is not counted again as due soon, and a dueDate of 0 counts as
            // having no due date.
            if (d.isOverdue()) telat++;
            else if (d.dueDate > 0 && d.dueDate <= horizon) segera++;
        }
        if (telat == 0 && segera == 0) return;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(
                "invoiceku_reminder", "Pengingat Tagihan", NotificationManager.IMPORTANCE_DEFAULT));

        Intent open = new Intent(context, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 7, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // With telat=2 and segera=1 the text reads "2 invoice jatuh tempo, 1 mendekati tempo.
        // Total piutang ...".
        String isi = (telat > 0 ? telat + " invoice jatuh tempo" : "")
                + (telat > 0 && segera > 0 ? ", " : "")
                + (segera > 0 ? segera + " mendekati tempo" : "")
                + ". Total piutang " + Util.rupiah(piutang) + ".";
        Notification n = new Notification.Builder(context, "invoiceku_reminder")
                .setContentTitle("🧾 Pengingat Tagihan Invoice Flow")
                .setContentText(isi)
                .setStyle(new Notification.BigTextStyle().bigText(isi))
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentIntent(pi)
                .setAutoCancel(true).build();
        // The fixed id means each new summary replaces the previous notification.
        nm.notify(7001, n);
    }
}
