/*
 * Checks the daily unpaid-invoice reminder. Starting MainActivity schedules one repeating alarm
 * whose PendingIntent targets ReminderReceiver, and fire triggers that alarm so the receiver
 * builds a notification from the saved invoices. invoice saves a default document, which counts as
 * an invoice, holding one item at the given price, and the expected totals show that its total
 * equals that price.
 */
package id.sunny.invoiceku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** The daily reminder. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private static final long DAY = 86400000L;
    private MainActivity a;
    private AlarmManager alarms;
    private NotificationManager notes;

    @Before
    public void setUp() {
        a = Screen.start();
        alarms = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        notes = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void invoice(long due, String status, double price) {
        Db.Doc d = new Db.Doc();
        d.dueDate = due;
        d.status = status;
        Db.Item it = new Db.Item();
        it.price = price;
        d.items.add(it);
        new Db(a).saveDoc(d);
    }

    /** Fires the alarm the main screen scheduled, which broadcasts to ReminderReceiver. */
    private List<Notification> fire() {
        // Exactly one alarm must exist; setUp's start created it.
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        shadowOf(alarms).fireAlarm(scheduled.get(0));
        // Idling lets the receiver run before the notifications are read.
        Screen.idle();
        return shadowOf(notes).getAllNotifications();
    }

    @Test
    public void startSchedulesOneDailyAlarmForTheReceiver() {
        // A second start still leaves one alarm, so scheduling replaces the alarm rather than
        // adding another.
        Screen.start();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.get(0).getIntervalMs());
        assertEquals(ReminderReceiver.class.getName(),
                shadowOf(scheduled.get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void unpaidInvoicesDueOrOverdueGiveOneNotificationThatOpensTheApp() {
        long now = System.currentTimeMillis();
        // The invoice overdue by a day and the one due tomorrow give the counts 1 and 1; the one
        // due in ten days counts only toward the total, 100000 + 50000 + 25000 = 175000, and the
        // paid one is left out of both.
        invoice(now - DAY, "BELUM_DIBAYAR", 100000);
        invoice(now + DAY, "BELUM_DIBAYAR", 50000);
        invoice(now + 10 * DAY, "BELUM_DIBAYAR", 25000);
        invoice(now - DAY, "LUNAS", 900000);
        List<Notification> shown = fire();
        assertEquals(1, shown.size());
        String text = shown.get(0).extras.getString(Notification.EXTRA_TEXT);
        assertEquals("1 invoice jatuh tempo, 1 mendekati tempo. Total piutang "
                + Util.rupiah(175000) + ".", text);
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void paidInvoicesGiveNoNotification() {
        invoice(System.currentTimeMillis() - DAY, "LUNAS", 100000);
        // A paid invoice on its own gives no notification at all.
        assertTrue(fire().isEmpty());
    }
}
