/*
 * Robolectric tests for the prayer-call alarm, run with the clock moved to local noon. Each test
 * writes the six daily times into the widget preferences, the way the widget stores them. The
 * tests check which time the alarm is set for, and how that changes when a time is turned off.
 * They also check that firing the alarm posts a notification on the chosen sound's channel and
 * then sets the following alarm.
 */
package com.calnelia.ravza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.getcapacitor.JSObject;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class EzanAlarmTest {
    /**
     * Kept so the after-hook can restore the JVM default zone, because the before-hook changes it
     * for every test.
     */
    private final TimeZone eski = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();

    // Local noon, so times a few minutes from now stay within today.
    @Before public void ogle() {
        // Moves local time to noon of the current hour by offsetting the zone from UTC. For
        // example, a UTC hour of 5 gives "GMT+07:00" and a UTC hour of 20 gives "GMT-08:00".
        // Offsets of a few minutes then cannot cross midnight and change the stored date.
        int s = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", 12 - s)));
    }

    @After public void geri() { TimeZone.setDefault(eski); }

    /** Stores today's six times as VakitWidget does, dk[i] minutes from now; returns them in ms. */
    private long[] vakitler(int... dk) throws Exception {
        JSONObject t = new JSONObject();
        long[] ms = new long[6];
        for (int i = 0; i < 6; i++) {
            // Rounds down to the whole minute, since only HH:mm is stored. The expected trigger
            // times then match what the code reads back. For example, now + 2 min at 12:03:41
            // becomes 12:05:00.
            ms[i] = (System.currentTimeMillis() + dk[i] * 60000L) / 60000 * 60000;
            t.put(RavzaW.VK[i], new SimpleDateFormat("HH:mm", Locale.US).format(new Date(ms[i])));
        }
        // Saves the times under "timings" in the "json" entry, and stores today's date in "tarih"
        // so the times count as today's.
        RavzaW.pv(app).edit().putString("json", new JSONObject().put("timings", t).toString())
                .putString("tarih", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())).apply();
        return ms;
    }

    /**
     * Scans the scheduled alarms for the one whose PendingIntent targets EzanAlarm, and returns
     * null when none is set.
     */
    private ScheduledAlarm ezan() {
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (EzanAlarm.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                return a;
        return null;
    }

    private Uri zil(int id) { return Uri.parse("android.resource://" + app.getPackageName() + "/" + id); }

    /**
     * With the first time an hour past, the alarm is expected at index 2 rather than the
     * still-future index 1. Turning Dhuhr off through the plugin must move the alarm on to index
     * 3.
     */
    @Test public void sonrakiAcikVakteKurar_kapatilaniAtlar() throws Exception {
        long[] v = vakitler(-60, 2, 3, 4, 5, 6);
        MainActivity a = Uygulama.baslat(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(v[2], ezan().getTriggerAtMs());
        JSObject s = new JSObject();
        s.put("kapali_vakitler", new JSONArray("[\"Dhuhr\"]"));
        Uygulama.cagir(a, "RavzaWidget", "vakitAyar", s);
        assertEquals(v[3], ezan().getTriggerAtMs());
    }

    @Test public void calinca_secilenSesinKanalindaBildirir_sonrakiniKurar() throws Exception {
        // Picks the "ney" sound before scheduling, so the notification channel created at firing
        // time should carry that raw resource.
        RavzaW.p(app).edit().putString("zil_sesi", "ney").apply();
        long ogle = vakitler(-60, -50, 3, 6, 8, 10)[2];
        EzanAlarm.kur(app);
        ScheduledAlarm al = ezan();
        long[] v = vakitler(-64, -54, -1, 2, 4, 6); // four minutes later: Dhuhr has come
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(al);
        // Runs the work the receiver posted to the main thread, so the notification and the next
        // alarm exist before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(EzanAlarm.N_EZAN);
        assertEquals(zil(AppResources.raw.zil_ney), nm.getNotificationChannel(n.getChannelId()).getSound());
        // The title must name the time at index 2 with the clock time captured before the shift,
        // which is the time the alarm was set for.
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).endsWith(RavzaW.vakitAd(app, 2) + " "
                + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ogle))));
        assertEquals(v[3], ezan().getTriggerAtMs());
    }

    /**
     * Asking the plugin for "zil-tesbih" must return a channel id whose sound is the tesbih raw
     * resource.
     */
    @Test public void zil_secilenSesinKanaliniDondurur() throws Exception {
        MainActivity a = Uygulama.baslat(new Intent(Intent.ACTION_MAIN)).get();
        JSObject s = new JSObject();
        s.put("kod", "zil-tesbih");
        String k = Uygulama.cagir(a, "RavzaWidget", "zil", s).getString("kanal");
        assertEquals(zil(AppResources.raw.zil_tesbih),
                a.getSystemService(NotificationManager.class).getNotificationChannel(k).getSound());
    }
}
