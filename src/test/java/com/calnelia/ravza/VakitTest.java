/*
 * Tests the prayer-time features that run without the server: the lock-screen countdown
 * notification, the reminder and auto-silence alarms, the quick settings tile and a widget's date
 * drawing. Before each test the default time zone is shifted so local time is 12:00:05. vakit then
 * writes six prayer times as offsets from now, so every expected time is computed with hm rather
 * than fixed. Receivers are driven by calling onReceive directly (yayin) or by rebuilding the
 * receiver named in an alarm's or action's saved intent (teslim). The tests then read
 * notifications, scheduled alarms and the ringer mode.
 */
package com.calnelia.ravza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.AudioManager;
import android.service.quicksettings.Tile;
import android.widget.RemoteViews;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class VakitTest {
    // Times as minutes from now: Fajr, Sunrise, Dhuhr, Asr, Maghrib, Isha.
    static final int[] IKINDIYE_30 = {-400, -300, -60, 30, 200, 300};
    /**
     * Sunrise was 10 minutes ago, so now lies in the makruh window after sunrise. The window's end
     * shows as hm(35), 45 minutes after sunrise, and the next prayer is Dhuhr at +120.
     */
    static final int[] GUNES_KERAHATI = {-100, -10, 120, 300, 400, 500};
    private Application c;
    private TimeZone eski;
    private AudioManager ses;

    @Before
    public void kur() {
        c = RuntimeEnvironment.getApplication();
        ses = c.getSystemService(AudioManager.class);
        eski = TimeZone.getDefault();
        // 43_205_000 ms is 12:00:05, and x is how far that lies ahead of now, with now cut to
        // whole seconds. The next line folds x into a zone offset between −12 h and +12 h: Java's
        // % can be negative, so a day is added, plus half a day to centre the range, which is
        // subtracted again. At 12:00:05 every offset from −400 to +500 minutes stays on today's
        // date, and hm(30) reads the same minute for the next 55 s.
        long gun = 86_400_000L, x = 43_205_000L - System.currentTimeMillis() / 1000 * 1000;
        TimeZone.setDefault(new SimpleTimeZone((int) (((x % gun) + gun + gun / 2) % gun - gun / 2), "T")); // local 12:00:05
    }

    @After
    public void bitir() {
        TimeZone.setDefault(eski);
    }

    /**
     * SimpleDateFormat takes the default zone when built, so this follows the zone set in kur; at
     * 12:00:05, hm(30) is "12:30" and hm(-10) is "11:50".
     */
    private static String hm(int dk) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + dk * 60_000L));
    }

    /**
     * Turns that HH:mm back into epoch ms with RavzaW.saatMs. The 0 picks today, as 1 picks
     * tomorrow in the first test, so ms(30) is 12:30:00 exactly, not now plus 30 minutes.
     */
    private static long ms(int dk) {
        return RavzaW.saatMs(hm(dk), 0);
    }

    /**
     * Stores the times as the cached timings with today's tarih, so receivers treat them as
     * current; commit makes them readable at once. RavzaW.VK gives the names in the same order as
     * the arrays above.
     */
    private void vakit(int... dk) throws Exception {
        JSONObject t = new JSONObject();
        for (int i = 0; i < 6; i++) t.put(RavzaW.VK[i], hm(dk[i]));
        RavzaW.pv(c).edit().putString("json", new JSONObject().put("timings", t).toString())
                .putString("tarih", RavzaW.bugun()).commit();
    }

    /**
     * Rebuilds the receiver class named by the saved intent's component with its no-argument
     * constructor and calls onReceive, as the system delivers an alarm or a notification action;
     * the intent must be explicit.
     */
    private void teslim(PendingIntent pi) throws Exception {
        Intent i = shadowOf(pi).getSavedIntent();
        ((BroadcastReceiver) Class.forName(i.getComponent().getClassName()).getDeclaredConstructor().newInstance()).onReceive(c, i);
    }

    /** The alarm for eylem after r takes giris as on API 30, where exact alarms need no permission. */
    private ScheduledAlarm api30(BroadcastReceiver r, String giris, String eylem) {
        Uygulama.api30(() -> yayin(r, giris));
        return alarm(eylem);
    }

    private void yayin(BroadcastReceiver r, String eylem) {
        r.onReceive(c, new Intent(c, r.getClass()).setAction(eylem));
    }

    /**
     * Returns the first scheduled alarm whose saved intent has this action, or null, which the
     * tests use to show an alarm was cancelled.
     */
    private ScheduledAlarm alarm(String eylem) {
        for (ScheduledAlarm a : shadowOf(c.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (eylem.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        return null;
    }

    private Notification bildirim(int id) {
        return shadowOf(c.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * String.valueOf turns a missing extra into "null" rather than throwing.
     */
    private static String metin(Notification n, String alan) {
        return String.valueOf(n.extras.getCharSequence(alan));
    }

    @Test
    public void kilit_siradakiVakteSayar_gizleyinceYarin0001deDoner() throws Exception {
        // Asr is 30 minutes away, so the countdown names İkindi, counts to 12:30:00, and refreshes
        // 1.5 s after Asr begins; on API 30 the same refresh alarm is exact.
        vakit(IKINDIYE_30);
        yayin(new KilitVakit(), KilitVakit.TAZE);
        Notification n = bildirim(KilitVakit.NID);
        assertEquals("🕌 İkindi " + hm(30), metin(n, Notification.EXTRA_TITLE));
        assertEquals(ms(30), n.when);
        assertEquals(ms(30) + 1500, alarm(KilitVakit.TAZE).triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, api30(new KilitVakit(), KilitVakit.TAZE, KilitVakit.TAZE).getWindowLengthMs());
        // The first action hides the notification and plans the next refresh for tomorrow at
        // 00:01, compared here to the second.
        teslim(n.actions[0].actionIntent);
        assertNull(bildirim(KilitVakit.NID));
        ScheduledAlarm a = alarm(KilitVakit.TAZE);
        assertEquals(RavzaW.saatMs("00:01", 1) / 1000, a.triggerAtTime / 1000);
        // Delivered while it is still today, the 00:01 alarm must not bring the notification back.
        teslim(a.operation);
        assertNull(bildirim(KilitVakit.NID));
        // Taken before the zone moves, since hm reads the current zone; with the stored times this
        // is 05:20.
        String imsak = hm(-400);
        // 43_255_000 ms is 12 h 55 s, moving 12:00:05 to 00:01:00; the stored times are unchanged,
        // so the next prayer shown is the morning's İmsak.
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getRawOffset() + 43_255_000, "Y")); // next day 00:01
        teslim(a.operation);
        assertEquals("🕌 İmsak " + imsak, metin(bildirim(KilitVakit.NID), Notification.EXTRA_TITLE));
    }

    @Test
    public void kilit_kerahatteBitiseSayar_kapaliVeVakitsizKaldirilir() throws Exception {
        vakit(GUNES_KERAHATI);
        yayin(new KilitVakit(), KilitVakit.TAZE);
        Notification n = bildirim(KilitVakit.NID);
        // Inside the window the title shows its start and end and the text shows the next prayer;
        // both when and the refresh aim at the window's end, ms(35), with 1.5 s more for the
        // alarm.
        assertEquals("⚠ Makruh time · " + hm(-10) + "–" + hm(35), metin(n, Notification.EXTRA_TITLE));
        assertEquals("Prayer is not performed now · Öğle " + hm(120), metin(n, Notification.EXTRA_TEXT));
        assertEquals(ms(35), n.when);
        assertEquals(ms(35) + 1500, alarm(KilitVakit.TAZE).triggerAtTime);
        // kilit_vakit lives in p, not pv: false removes both the notification and its alarm, and
        // true brings the notification back.
        RavzaW.p(c).edit().putBoolean("kilit_vakit", false).commit();
        yayin(new KilitVakit(), KilitVakit.TAZE);
        assertNull(bildirim(KilitVakit.NID));
        assertNull(alarm(KilitVakit.TAZE));
        RavzaW.p(c).edit().putBoolean("kilit_vakit", true).commit();
        yayin(new KilitVakit(), KilitVakit.TAZE);
        assertNotNull(bildirim(KilitVakit.NID));
        // With no stored times there is nothing to show, yet a retry is still planned.
        RavzaW.pv(c).edit().clear().commit();
        yayin(new KilitVakit(), KilitVakit.TAZE);
        assertNull(bildirim(KilitVakit.NID));
        long fark = alarm(KilitVakit.TAZE).triggerAtTime - System.currentTimeMillis();
        // The retry lies about 15 minutes ahead; the lower bound allows for time spent running the
        // test and the upper one for 1.5 s over.
        assertTrue(fark > 14 * 60_000L && fark <= 15 * 60_000L + 1500);
    }

    @Test
    public void asistan_onceHatirlatir_vakitteTitresim_sureSonundaGeriAcar() throws Exception {
        vakit(IKINDIYE_30);
        // A 10-minute reminder before Asr falls at ms(20) and silencing at Asr itself, ms(30);
        // both alarms are exact on API 30.
        RavzaW.p(c).edit().putInt("ezan_once_dk", 10).putInt("vakit_sessiz_dk", 20).commit();
        yayin(new VakitAsistan(), Intent.ACTION_BOOT_COMPLETED);
        ScheduledAlarm once = alarm(VakitAsistan.ONCE), sessiz = alarm(VakitAsistan.SESSIZ);
        assertEquals(ms(20), once.triggerAtTime);
        assertEquals(ms(30), sessiz.triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, api30(new VakitAsistan(), Intent.ACTION_BOOT_COMPLETED, VakitAsistan.ONCE).getWindowLengthMs());
        // Fired at 12:00:05 instead of at its trigger time, the reminder counts from the real
        // time, so it reads 30 min rather than 10.
        teslim(once.operation);
        Notification n = bildirim(VakitAsistan.N_ONCE);
        assertEquals("🕌 İkindi " + hm(30), metin(n, Notification.EXTRA_TITLE));
        assertEquals("Adhan in 30 min", metin(n, Notification.EXTRA_TEXT));
        // Bounds taken before and after silencing show the restore alarm lies 20 minutes after the
        // ringer switched, not 20 minutes after Asr.
        long once20 = System.currentTimeMillis() + 20 * 60_000L;
        teslim(sessiz.operation);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, ses.getRingerMode());
        ScheduledAlarm geri = alarm(VakitAsistan.GERI);
        assertTrue(geri.triggerAtTime >= once20 && geri.triggerAtTime <= System.currentTimeMillis() + 20 * 60_000L);
        assertNotNull(bildirim(VakitAsistan.N_SESSIZ));
        // Restoring brings back normal mode, removes the silence notification and leaves no
        // restore alarm behind.
        teslim(geri.operation);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ses.getRingerMode());
        assertNull(bildirim(VakitAsistan.N_SESSIZ));
        assertNull(alarm(VakitAsistan.GERI));
    }

    @Test
    public void asistan_gecenOncedeSonrakiVakit_ikisi0saKapali_gecBildirimYok() throws Exception {
        vakit(IKINDIYE_30);
        RavzaW.p(c).edit().putInt("ezan_once_dk", 45).putInt("vakit_sessiz_dk", 5).commit();
        yayin(new VakitAsistan(), Intent.ACTION_BOOT_COMPLETED);
        ScheduledAlarm once = alarm(VakitAsistan.ONCE);
        // With 45 minutes before, Asr's reminder time is already past, so the reminder moves to
        // Maghrib: ms(200 - 45), with idx 4, Maghrib's place in RavzaW.VK.
        assertEquals(ms(200 - 45), once.triggerAtTime);
        assertEquals(4, shadowOf(once.operation).getSavedIntent().getIntExtra("idx", -1));
        // A reminder delivered for a prayer that began an hour ago posts nothing.
        new VakitAsistan().onReceive(c, new Intent(c, VakitAsistan.class).setAction(VakitAsistan.ONCE).putExtra("hedef", ms(-60)));
        assertNull(bildirim(VakitAsistan.N_ONCE));
        // Zero for both settings turns both features off, so a boot schedules neither alarm.
        RavzaW.p(c).edit().putInt("ezan_once_dk", 0).putInt("vakit_sessiz_dk", 0).commit();
        yayin(new VakitAsistan(), Intent.ACTION_BOOT_COMPLETED);
        assertNull(alarm(VakitAsistan.ONCE));
        assertNull(alarm(VakitAsistan.SESSIZ));
    }

    @Test
    public void asistan_yalnizKendiTitresiminiGeriAcar_kacanGeriAlmaAcilista() throws Exception {
        vakit(IKINDIYE_30);
        RavzaW.p(c).edit().putInt("vakit_sessiz_dk", 20).commit();
        // The ringer is silent by the user's choice: silencing leaves it silent and plans no
        // restore.
        ses.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        yayin(new VakitAsistan(), VakitAsistan.SESSIZ);
        assertEquals(AudioManager.RINGER_MODE_SILENT, ses.getRingerMode());
        assertNull(alarm(VakitAsistan.GERI));
        // Without the app's own marker, a restore leaves the user's vibrate mode alone.
        ses.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        yayin(new VakitAsistan(), VakitAsistan.GERI);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, ses.getRingerMode());
        // sessiz_bizde marks the silence as the app's, and sessiz_bitis says it ended 5 minutes
        // ago, so the boot handler restores normal mode and removes both keys.
        RavzaW.p(c).edit().putBoolean("sessiz_bizde", true).putLong("sessiz_bitis", ms(-5)).commit();
        yayin(new VakitAsistan(), Intent.ACTION_BOOT_COMPLETED);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ses.getRingerMode());
        assertTrue(!RavzaW.p(c).contains("sessiz_bizde") && !RavzaW.p(c).contains("sessiz_bitis"));
    }

    @Test
    public void tile_siradakiVakit_kerahat_vakitsiz_dokununcaVakitSayfasi() throws Exception {
        vakit(IKINDIYE_30);
        VakitTile s = Robolectric.setupService(VakitTile.class);
        s.onStartListening();
        Tile t = s.getQsTile();
        // At 12:00:05 Asr is 29 min 55 s away, and the subtitle shows whole minutes: 29' left.
        assertEquals("İkindi " + hm(30) + "|29' left|" + Tile.STATE_ACTIVE, t.getLabel() + "|" + t.getSubtitle() + "|" + t.getState());
        vakit(GUNES_KERAHATI);
        s.onStartListening();
        // During the makruh window the label names the next prayer and the tile turns inactive.
        assertEquals("Öğle " + hm(120) + "|⚠ Makruh time|" + Tile.STATE_INACTIVE, t.getLabel() + "|" + t.getSubtitle() + "|" + t.getState());
        RavzaW.pv(c).edit().clear().commit();
        s.onStartListening();
        // Without times the label falls back to Namaz Vakti, and the null subtitle prints as
        // "null" in the joined string.
        assertEquals("Namaz Vakti|null|" + Tile.STATE_INACTIVE, t.getLabel() + "|" + t.getSubtitle() + "|" + t.getState());
        s.onClick();
        Intent i = shadowOf(c).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(RavzaW.SITE + "/ezan-vakti", i.getDataString());
    }

    /**
     * Legacy graphics keep a record of drawn text, which the shadow canvas reads back below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void panel_diniGunTarihi_istanbulunBatisindakiCihazdaVerilenGun() throws Exception {
        // The device zone lies west of Europe/Istanbul, where a date taken as Istanbul midnight
        // falls on the day before; the test expects the given day itself, in d MMM EEE form.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        LocalDate gun = LocalDate.now(ZoneId.of("Europe/Istanbul")).plusDays(5);
        // dpPx turns 300×150 dp into pixels for the canvas; widget id 1 and a summary carrying
        // only dini_gunler are all ciz gets.
        RavzaW.WidgetCanvas wc = RavzaW.tuval(RavzaW.dpPx(c, 300, 150));
        new VakitWidget().ciz(c, wc, new RemoteViews(c.getPackageName(), R.layout.rw_genel), 1,
                new JSONObject("{\"dini_gunler\":[{\"ad\":\"Kandil\",\"tarih\":\"" + gun + "\"}]}"));
        List<String> yazilar = new ArrayList<>();
        for (int i = 0; i < shadowOf(wc.cv).getTextHistoryCount(); i++) yazilar.add(shadowOf(wc.cv).getDrawnTextEvent(i).text);
        assertTrue(yazilar.toString(), yazilar.contains(DateTimeFormatter.ofPattern("d MMM EEE", Locale.getDefault()).format(gun)));
    }
}
