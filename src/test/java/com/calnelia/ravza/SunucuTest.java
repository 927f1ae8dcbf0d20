/*
 * Runs the app's network jobs end to end against the local YerelSunucu server. The @BeforeClass
 * method starts one server for the whole class and writes its address into two system properties;
 * @AfterClass clears them and stops it. Each test triggers work the way Android would, through an
 * alarm's PendingIntent, a time-change broadcast, a tile click, a widget tap or a bridge plugin
 * call. It then waits with bekle until worker threads and the main looper are quiet, and checks
 * stored preferences, widget views or the fetched summary. giris sets or clears the session
 * cookie, so a test can make server calls fail while signed out and succeed after signing back in.
 */
package com.calnelia.ravza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import com.calnelia.ravza.stubs.YerelSunucu;
import com.getcapacitor.JSObject;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The app's jobs against the stand-in server (stubs/), which the app reaches through ravza.site and ravza.vakit.api. */
@RunWith(RobolectricTestRunner.class)
// Naming the stand-in's package gives this class its own sandbox, so RavzaW and VakitWidget load (and read the properties) after @BeforeClass.
@Config(instrumentedPackages = "com.calnelia.ravza.stubs")
public class SunucuTest {
    private static YerelSunucu sunucu;
    private final Context c = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void basla() throws Exception {
        sunucu = YerelSunucu.baslat(0);
        // Both properties come from one address, so site requests and prayer-time requests reach
        // the same server; the times endpoint is that address plus /api/namaz-vakitleri.
        System.setProperty("ravza.site", sunucu.adres());
        System.setProperty("ravza.vakit.api", sunucu.adres() + "/api/namaz-vakitleri");
    }

    @AfterClass
    public static void bitir() {
        // Cleared before the server stops, so nothing run later in the same JVM picks up an
        // address whose server is gone.
        System.clearProperty("ravza.site");
        System.clearProperty("ravza.vakit.api");
        sunucu.durdur();
    }

    /** Waits (at most 10 s) until the app's worker threads have ended and the main looper is idle. */
    private static void bekle() throws InterruptedException {
        // Each round idles the main looper first, since posted work may start threads, and while
        // any worker lives it sleeps 20 ms and tries again. When none lives it idles once more,
        // because finished threads may have posted results that start new ones, and it returns
        // only if that second check is also clear. After 10 s it returns without failing, and the
        // assertions then report whatever is unfinished.
        for (long son = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < son; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (calisan()) continue;
            shadowOf(Looper.getMainLooper()).idle();
            if (!calisan()) return;
        }
    }

    /**
     * Counts only live threads whose name starts with "Thread-", the name the JDK gives an unnamed
     * new Thread. Named threads and executor pool threads are not seen, so work on them has to be
     * awaited another way, as BEKLEYEN_IS.get does below.
     */
    private static boolean calisan() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("Thread-") && t.isAlive()) return true;
        return false;
    }

    /** Signs in as the web app would (its session cookie); an empty name signs out. */
    private static void giris(String oturum) {
        // All cookies are removed first, so a session from an earlier test never survives;
        // giris("dokun") then leaves just oturum=dokun on RavzaW.SITE.
        CookieManager.getInstance().removeAllCookies(null);
        if (!oturum.isEmpty()) CookieManager.getInstance().setCookie(RavzaW.SITE, "oturum=" + oturum);
    }

    /**
     * Binding the id to the provider gives the manager an entry that an update can fill; the
     * returned shadow lets the test read getViewFor(id), which stays null until something draws.
     */
    private ShadowAppWidgetManager widget(Class<?> sinif, int id) {
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(c));
        wm.bindAppWidgetId(id, new ComponentName(c, sinif));
        return wm;
    }

    @Test
    public void yenilemeAlarmi_widgetiCizer() throws Exception {
        // Plans the Tesbihat refresh for now and fires its PendingIntent by hand. Before firing
        // there is no view; after it the widget is drawn and the fetched summary holds "ayet". The
        // alarm count is still one, so a refresh does not add a second alarm.
        ShadowAppWidgetManager wm = widget(RavzaWidgetlar.Tesbihat.class, 7);
        RavzaW.planla(c, RavzaWidgetlar.Tesbihat.class, System.currentTimeMillis());
        ShadowAlarmManager am = shadowOf(c.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = am.getNextScheduledAlarm();
        assertNull(wm.getViewFor(7));
        alarm.operation.send();
        bekle();
        assertNotNull(wm.getViewFor(7));
        assertTrue(RavzaW.ozet(c).has("ayet"));
        assertEquals(1, am.getScheduledAlarms().size());
    }

    @Test
    public void saatDegisince_vakitWidgetYenilenir() throws Exception {
        ShadowAppWidgetManager wm = widget(VakitWidget.class, 8);
        // A clock change alone must make VakitWidget draw and store times in pv whose "tarih" is
        // today.
        c.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        bekle();
        assertNotNull(wm.getViewFor(8));
        assertEquals(RavzaW.bugun(), RavzaW.pv(c).getString("tarih", ""));
    }

    @Test
    public void derinBaglanti_acilistaBaslangicYolu_calisirkenGezinme() throws Exception {
        // The tile click only records the activity it starts; that intent is reused below for a
        // cold start, which must load the bridge's server URL plus /ezan-vakti.
        VakitTile tile = Robolectric.setupService(VakitTile.class);
        tile.onClick();
        Intent kutu = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Times are fetched before the lock-screen notification is built, because with no stored
        // times KilitVakit removes its notification and there would be no contentIntent to take.
        VakitWidget.cek(c);
        KilitVakit.yenile(c);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        Intent bildirim = shadowOf(shadowOf(nm).getNotification(KilitVakit.NID).contentIntent).getSavedIntent();
        ActivityController<MainActivity> ac = Uygulama.baslat(new Intent(kutu));
        WebView wv = ac.get().getBridge().getWebView();
        assertEquals(ac.get().getBridge().getServerUrl() + "/ezan-vakti", shadowOf(wv).getLastLoadedUrl());
        // While the activity runs, a widget link to /tesbih and the notification link each arrive
        // through newIntent. Instead of a page load, each must make the bridge evaluate script
        // containing var y= and the quoted path, for example var y="/tesbih";.
        Intent[] link = {shadowOf(RavzaW.ac(c, "/tesbih", 10)).getSavedIntent(), bildirim};
        String[] yol = {"/tesbih", "/ezan-vakti"};
        for (int i = 0; i < 2; i++) {
            ac.newIntent(new Intent(link[i]));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("var y=" + JSONObject.quote(yol[i]) + ";"));
        }
    }

    /** Taps the widget's counting cell, as the launcher hands it on. */
    private void dokun(Class<?> sinif, int id) {
        // An explicit component means only that provider class gets the tap; the id and hucre
        // extras say which widget and which cell, here always cell 3.
        c.sendBroadcast(new Intent(c, sinif).setAction("com.calnelia.ravza.RW_DOKUN")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("hucre", 3));
    }

    @Test
    public void dokunuslarVeNamaz_sunucuyaBirKezGider_ilkGonderimBasarisizOlsaBile() throws Exception {
        // The first refresh is signed in so the campaign widget has a campaign to count for;
        // signing out afterwards makes every send below fail, so the taps and the Fajr mark must
        // stay pending.
        giris("dokun");
        RavzaW.tazele(c, true);
        widget(RavzaWidgetlar.Tesbihat.class, 11);
        widget(RavzaWidgetlar.Kampanya.class, 12);
        giris("");
        dokun(RavzaWidgetlar.Tesbihat.class, 11);
        dokun(RavzaWidgetlar.Kampanya.class, 12);
        RavzaW.namazKildim(c, "Fajr");
        bekle();
        // Waits for the background send the taps started, which bekle does not watch; get throws
        // if it is not done within 10 s.
        RavzaWidgetlar.RwTaban.BEKLEYEN_IS.get(10, TimeUnit.SECONDS);
        // The two pending entries are the two taps; the prayer mark waits under its own key as
        // today's date, a bar and a comma-ended list of prayers.
        assertEquals(2, RavzaW.bekleyen(c));
        assertEquals(RavzaW.bugun() + "|Fajr,", RavzaW.p(c).getString("namaz_bekleyen", ""));
        giris("dokun");
        // The campaign's reserved post reaches the server but its answer is lost; one more tap follows.
        JSONObject k = new JSONObject(RavzaW.p(c).getString("kamp_birikim", "{}"));
        String kid = k.keys().next();
        // A non-null answer shows the server accepted the reserved request_id. Nothing here
        // updates kamp_birikim, so the app still holds that entry as unsent and posts the same rid
        // again.
        assertNotNull(RavzaW.http(RavzaW.SITE + "/api/campaigns", "POST", new JSONObject().put("campaign_id", kid)
                .put("delta", 1).put("request_id", k.getJSONObject(kid).getString("rid")).toString()));
        dokun(RavzaWidgetlar.Kampanya.class, 12);
        bekle();
        RavzaWidgetlar.RwTaban.BEKLEYEN_IS.get(10, TimeUnit.SECONDS);
        RavzaW.tazele(c, true);
        RavzaW.tazele(c, true); // the tap after the lost answer goes in the next pass
        bekle();
        // After two signed-in passes nothing is pending. A benim_bugun of 2 means the first
        // campaign tap counted once, though its request_id was posted twice, plus the later tap.
        assertEquals(0, RavzaW.bekleyen(c));
        assertEquals("", RavzaW.p(c).getString("namaz_bekleyen", ""));
        JSONObject o = RavzaW.ozet(c);
        assertEquals(3, o.getJSONObject("hedef").getInt("zikir_bugun"));
        assertEquals(2, o.getJSONObject("kampanya").getInt("benim_bugun"));
        assertEquals("[\"Fajr\"]", o.getJSONObject("namaz").getJSONArray("kilinan").toString());
    }

    @Test
    public void adimlarGonderilir() throws Exception {
        // senkron sends the count and records it under adim_gonder_ plus today's date; the refresh
        // then reads the same 4321 back from the server's summary.
        giris("adim");
        RavzaWidgetlar.Adim.senkron(c, 4321);
        assertEquals(4321, RavzaW.p(c).getInt("adim_gonder_" + RavzaW.bugun(), -1));
        RavzaW.tazele(c, true);
        assertEquals(4321, RavzaW.ozet(c).getJSONObject("adim").getInt("adim"));
    }

    @Test
    public void ozetVeVakitler_30GunlukTakvimle_cekilipSaklanir() throws Exception {
        giris("ozet");
        SharedPreferences pv = RavzaW.pv(c);
        pv.edit().putString("lat", "41.0082").putString("lng", "28.9784").apply();
        // A refresh called with false still fetches everything checked below, and the stored lat
        // and lng decide which place the times and calendar are for.
        RavzaW.tazele(c, false);
        JSONObject o = RavzaW.ozet(c);
        assertTrue(o.getBoolean("giris"));
        for (String k : new String[]{"hedef", "namaz", "kampanya", "adim", "ayet", "hadis", "esma", "hatim", "ezkar"})
            assertNotNull(k, o.getJSONObject(k));
        for (String v : RavzaW.vakitler(c)) assertTrue(v, v.matches("\\d\\d:\\d\\d"));
        // yer_ad here equals the coordinates rounded to two decimals: 41.0082 gives 41.01 and
        // 28.9784 gives 28.98.
        assertEquals("41.01, 28.98", pv.getString("yer_ad", ""));
        JSONObject takvim = new JSONObject(pv.getString("takvim30", "{}"));
        assertTrue(takvim.length() >= 25 && takvim.getJSONObject(RavzaW.bugun()).getString("Isha").matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void konum_yeriSaklar_vakitleriYenidenCeker() throws Exception {
        MainActivity a = Uygulama.baslat(new Intent(Intent.ACTION_MAIN)).get();
        JSObject yer = new JSObject();
        yer.put("lat", 39.9334).put("lng", 32.8597);
        // Calls the RavzaWidget plugin's konum method through the bridge, as the web layer would;
        // degisti reports that the place changed.
        JSONObject r = Uygulama.cagir(a, "RavzaWidget", "konum", yer);
        assertTrue(r.getBoolean("ok") && r.getBoolean("degisti"));
        bekle();
        SharedPreferences pv = RavzaW.pv(a);
        assertEquals("39.9334|32.8597", pv.getString("lat", "") + "|" + pv.getString("lng", ""));
        assertEquals("39.93, 32.86", pv.getString("yer_ad", ""));
        // The calendar key ends with the new lat and lng, so the stored 30-day calendar is tied to
        // the place just set.
        assertTrue(pv.getString("takvim30_anahtar", "").endsWith("|39.9334|32.8597"));
    }
}
