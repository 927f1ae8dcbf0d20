/*
 * Robolectric tests that call each method of the RavzaWidget plugin through the bridge and check
 * the JSON result and its side effects. Side effects include saved preferences, widget update
 * broadcasts, notifications, started settings and share intents, and cached files. The helper that
 * waits for update broadcasts is also used by the activity tests. Every test starts from a fresh
 * activity whose start-up intents have already been drained.
 */
package com.calnelia.ravza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class RavzaWidgetPluginTest {
    private MainActivity a;

    @Before
    public void kur() {
        a = Uygulama.baslat(new Intent(Intent.ACTION_MAIN)).get();
        // Empties the list of started activities left by start-up prompts, so each test's first
        // started intent is its own.
        while (shadowOf(a).getNextStartedActivity() != null) {}
    }

    private JSONObject cagir(String yontem, String json) throws Exception {
        // A null json sends the call with no options object, which exercises the plugin's
        // defaults.
        return Uygulama.cagir(a, "RavzaWidget", yontem, json == null ? null : new JSObject(json));
    }

    private ShadowAppWidgetManager yonetici(boolean uygulama) {
        // Passing true uses the application context's widget manager, and false uses the
        // activity's. Tests pick whichever context the plugin code under test reads from.
        return shadowOf(AppWidgetManager.getInstance(uygulama ? a.getApplicationContext() : a));
    }

    /** Waits for the redraw threads' kac-th update broadcast to the given provider. */
    static Intent guncelleme(Class<?> c, int kac) throws InterruptedException {
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            int n = 0;
            for (Intent b : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()))
                if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(b.getAction()) && b.getComponent() != null
                        && c.getName().equals(b.getComponent().getClassName()) && ++n == kac) return b;
        }
        throw new AssertionError("guncelleme yok: " + c);
    }

    @Test
    public void tema() throws Exception {
        yonetici(true).bindAppWidgetId(3, new ComponentName(a, RavzaWidgetlar.Tesbihat.class));
        assertEquals("zumrut", cagir("tema", null).getString("tema"));
        assertEquals("gece", cagir("tema", "{tema:'gece'}").getString("tema"));
        assertEquals(0xff1e2433, RavzaW.zeminRenk[0]);
        assertArrayEquals(new int[] {3}, guncelleme(RavzaWidgetlar.Tesbihat.class, 1).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertEquals("gece", cagir("tema", "{tema:'mor'}").getString("tema"));
        assertEquals(0xff1e2433, RavzaW.zeminRenk[0]);
    }

    @Test
    public void vakitAyar() throws Exception {
        // The values are clamped: 120 minutes becomes 90 and -5 becomes 0. Off-times keep only
        // exact, known names, so "x" and lowercase "fajr" are dropped and "Fajr,Asr" is saved.
        JSONObject o = cagir("vakitAyar", "{once_dk:120, sessiz_dk:-5, kapali_vakitler:['Fajr','x','Asr','fajr'], alarm_sesi:true}");
        assertEquals(90, o.getInt("once_dk"));
        assertEquals(0, o.getInt("sessiz_dk"));
        assertTrue(o.getBoolean("alarm_sesi"));
        assertEquals("Fajr,Asr", RavzaW.p(a).getString("ezan_kapali_vakitler", null));
        // A partial call changes only the given key, and the earlier values come back unchanged.
        o = cagir("vakitAyar", "{sessiz_dk:30}");
        assertEquals(90, o.getInt("once_dk"));
        assertEquals(30, o.getInt("sessiz_dk"));
        assertTrue(o.getBoolean("alarm_sesi"));
        assertEquals("Fajr,Asr", RavzaW.p(a).getString("ezan_kapali_vakitler", null));
    }

    @Test
    public void kilitVakit() throws Exception {
        // With the hidden-day key set to today, reading reports true and leaves the key in place.
        // Passing acik false removes the key, after which reading reports false.
        RavzaW.p(a).edit().putString("kilit_gizli_gun", RavzaW.bugun()).apply();
        assertTrue(cagir("kilitVakit", null).getBoolean("acik"));
        assertTrue(RavzaW.p(a).contains("kilit_gizli_gun"));
        assertFalse(cagir("kilitVakit", "{acik:false}").getBoolean("acik"));
        assertFalse(RavzaW.p(a).contains("kilit_gizli_gun"));
        assertFalse(cagir("kilitVakit", null).getBoolean("acik"));
        assertTrue(cagir("kilitVakit", "{acik:true}").getBoolean("acik"));
    }

    @Test
    public void rozet() throws Exception {
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // Posts an unrelated notification first. A count of 3 must leave the total unchanged,
        // while 0 must clear everything, including that notification.
        nm.notify(9, new Notification.Builder(a, "x").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        int n = shadowOf(nm).size();
        cagir("rozet", "{n:3}");
        assertEquals(n, shadowOf(nm).size());
        cagir("rozet", "{n:0}");
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void ekle() throws Exception {
        ComponentName esma = new ComponentName(a, RavzaWidgetlar.Esma.class);
        // Without pin support the call answers ok false. With support it pins one Esma widget, and
        // an unknown type is rejected with a message.
        assertFalse(cagir("ekle", "{tur:'esma'}").getBoolean("ok"));
        yonetici(false).setRequestPinAppWidgetSupported(true);
        assertTrue(cagir("ekle", "{tur:'esma'}").getBoolean("ok"));
        assertEquals(1, AppWidgetManager.getInstance(a).getAppWidgetIds(esma).length);
        assertEquals("bilinmeyen widget", cagir("ekle", "{tur:'yok'}").getString("message"));
    }

    @Test
    public void liste() throws Exception {
        int id = 1;
        for (int i = 0; i < RavzaWidgetlar.HEPSI.length; i++)
            for (int k = 0; k < i % 3; k++) yonetici(false).bindAppWidgetId(id++, new ComponentName(a, RavzaWidgetlar.HEPSI[i]));
        JSONObject o = cagir("liste", null);
        JSONArray t = o.getJSONArray("turler");
        assertEquals(20, t.length());
        for (int i = 0; i < 20; i++) {
            assertEquals(RavzaWidgetPlugin.TURLER[i], t.getJSONObject(i).getString("tur"));
            assertEquals(i % 3, t.getJSONObject(i).getInt("adet"));
        }
        assertFalse(o.getBoolean("destek"));
    }

    @Test
    public void ayarlar() throws Exception {
        String pk = "package:com.calnelia.ravza";
        // Each kind maps to its settings action, with a package URI only where given. Unknown
        // kinds fall back to this app's details page.
        String[][] beklenen = {
            {"bildirim", Settings.ACTION_APP_NOTIFICATION_SETTINGS, null},
            {"alarm", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pk},
            {"tarih", Settings.ACTION_DATE_SETTINGS, null},
            {"depolama", Settings.ACTION_INTERNAL_STORAGE_SETTINGS, null},
            {"konum", Settings.ACTION_LOCATION_SOURCE_SETTINGS, null},
            {"yok", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pk}};
        for (String[] b : beklenen) {
            cagir("ayarlar", "{tur:'" + b[0] + "'}");
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(b[1], i.getAction());
            assertEquals(b[2], i.getDataString());
            if (b[0].equals("bildirim")) assertEquals("com.calnelia.ravza", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        }
    }

    @Test
    public void resimPaylas() throws Exception {
        // A call with no data is rejected with "bos".
        assertEquals("bos", cagir("resimPaylas", null).getString("message"));
        byte[] veri = {1, 2, 3};
        String b64 = Base64.encodeToString(veri, Base64.NO_WRAP);
        // The data-URI prefix is stripped. Spaces and slashes in the name become underscores, and
        // the file lands in cache/paylas. The file is shared through the app's FileProvider inside
        // a chooser, with the given text.
        assertTrue(cagir("resimPaylas", "{base64:'data:image/jpeg;base64," + b64 + "', ad:'a b/c.jpg', metin:'selam'}").getBoolean("ok"));
        File d = new File(a.getCacheDir(), "paylas");
        assertArrayEquals(veri, Files.readAllBytes(new File(d, "a_b_c.jpg").toPath()));
        Intent ch = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, ch.getAction());
        Intent s = ch.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, s.getAction());
        assertEquals("image/jpeg", s.getType());
        assertEquals("selam", s.getStringExtra(Intent.EXTRA_TEXT));
        Uri u = s.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calnelia.ravza.fileprovider", u.getAuthority());
        assertEquals("a_b_c.jpg", u.getLastPathSegment());
        // Bare base64 with no name is saved as ravza.png with type image/png. The directory then
        // holds only that file, so the earlier share file is gone.
        cagir("resimPaylas", "{base64:'" + b64 + "'}");
        assertArrayEquals(new String[] {"ravza.png"}, d.list());
        s = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", s.getType());
    }

    @Test
    public void puanIste() throws Exception {
        assertFalse(cagir("puanIste", null).getBoolean("ok"));
        // Nulls the bridge's private context through reflection. The rating request must still
        // resolve with ok false rather than fail, and the context is restored afterwards.
        Field f = Bridge.class.getDeclaredField("context");
        f.setAccessible(true);
        f.set(a.getBridge(), null);
        try {
            assertFalse(cagir("puanIste", null).getBoolean("ok"));
        } finally {
            f.set(a.getBridge(), a);
        }
    }

    @Test
    public void yenile() throws Exception {
        yonetici(true).bindAppWidgetId(4, new ComponentName(a, RavzaWidgetlar.Kible.class));
        // A refresh resolves with an empty object and sends an update broadcast to the bound Kible
        // widget 4.
        assertEquals(0, cagir("yenile", null).length());
        assertArrayEquals(new int[] {4}, guncelleme(RavzaWidgetlar.Kible.class, 1).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }
}
