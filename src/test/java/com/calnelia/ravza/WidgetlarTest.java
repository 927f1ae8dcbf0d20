/*
 * Draws each home-screen widget in RavzaWidgetlar through real update broadcasts with native
 * graphics, then checks the pictures by pixels and checks the state that taps store. hazirla pins
 * local time to 12:00, stores prayer times and a place in pv and a signed-in summary in p; ozet
 * can rewrite that summary signed in, signed out or with sections dropped. yerlestir places a
 * widget, and guncelle sends the update and waits for the provider's asynchronous work. tikla
 * clicks a cell of the last drawn view and returns any activity it started. cizilen and altin turn
 * a bitmap into pixel counts and colour checks for the assertions.
 */
package com.calnelia.ravza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.SizeF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.Future;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetlarTest {
    /**
     * Widgets whose signed-out picture must differ from their signed-in one.
     */
    private static final List<Class<?>> MISAFIRLI = Arrays.asList(RavzaWidgetlar.Hedefler.class,
            RavzaWidgetlar.Kampanya.class, RavzaWidgetlar.Adim.class, RavzaWidgetlar.Hatim.class,
            RavzaWidgetlar.Namazlar.class, RavzaWidgetlar.Ezkar.class);
    /**
     * Single quotes are swapped for double after building; Fajr and Dhuhr fall before 12:00 and
     * Asr after it, which the prayer tests rely on.
     */
    private static final String VAKIT = ("{'timings':{'Fajr':'05:10','Sunrise':'06:40','Dhuhr':'11:00',"
            + "'Asr':'15:00','Maghrib':'17:30','Isha':'19:00'},'date':{'hijri':{'day':'14','year':'1448',"
            + "'month':{'number':9,'en':'Ramadan','ar':'رَمَضان'}}}}").replace('\'', '"');
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager m = AppWidgetManager.getInstance(app);
    private TimeZone eskiBolge;
    /**
     * Last id handed out. Ids start at 1 and count up with each placement, so the first test's
     * widgets get ids in HEPSI order.
     */
    private int sonId;

    @Before
    public void hazirla() throws Exception {
        eskiBolge = TimeZone.getDefault();
        // Yerel saat 12:00: sabah ve öğle girmiş, ikindi girmemiş
        long simdi = System.currentTimeMillis();
        // now % day is the UTC time of day, so an offset of 12 h minus it makes local time exactly
        // 12:00 at this moment, and the offset stays between −12 h and +12 h.
        TimeZone.setDefault(new SimpleTimeZone((int) (43_200_000L - simdi % 86_400_000L), "Ogle"));
        // The times, today's date and the place go into pv; commit makes them visible to the
        // providers at once.
        RavzaW.pv(app).edit().putString("json", VAKIT).putString("tarih", RavzaW.bugun()).putLong("zaman", simdi)
                .putInt("vakit_surum", 2).putString("yer_ad", "Üsküdar")
                .putString("lat", "41.0082").putString("lng", "28.9784").commit();
        ozet(true);
    }

    @After
    public void birak() {
        TimeZone.setDefault(eskiBolge);
    }

    /** tazele'nin yeniden çekmediği taze sunucu özeti; giriş yoksa kişisel bölümler gelmez. */
    private void ozet(boolean giris, String... cikar) throws Exception {
        // Builds the full signed-in summary with single quotes. Its feast dates are relative to
        // today through gun, so they stay 3 and 30 days ahead whenever the test runs.
        JSONObject o = new JSONObject(("{'giris':true,'namaz':{'kilinan':['Fajr'],'seri':4},"
                + "'hedef':{'zikir_bugun':240,'zikir_hedef':1000},'ezkar':{'sabah':{'tamam':true},'aksam':{'adet':3}},"
                + "'ayet':{'ar':'إِنَّ مَعَ الْعُسْرِ يُسْرًا','meal':'Şüphesiz güçlükle beraber bir kolaylık vardır.',"
                + "'kaynak':'İnşirah 94:6'},'hadis':{'metin':'Ameller niyetlere göredir.','kaynak':'Buhârî'},"
                + "'mubarek':{'ad':'Regaib Kandili','kalan_gun':3},'kampanya':{'id':'k7','baslik':'Salavat',"
                + "'arapca':'اللَّهُمَّ صَلِّ','okunus':'Allahümme salli','gunluk_hedef':100,'benim_bugun':45,"
                + "'toplam':120000,'hedef':1000000},'adim':{'adim':3200,'hedef':8000,'zikir':150},"
                + "'hatim':{'ad':'Aile hatmi','toplam':604,'tamamlanan':302,'aktif_konum':303},"
                + "'esma':{'ar':'الرَّحْمٰنُ','ad':'er-Rahmân','anlam':'Bütün mahlûkata merhamet eden','adet':298},"
                + "'dini_gunler':[{'ad':'Regaib Kandili','tarih':'" + gun(3) + "','gece':'" + gun(2) + "'},"
                + "{'ad':'Miraç Kandili','tarih':'" + gun(30) + "','gece':null}],'yuzuk':{'bugun':120,'pil':80}}")
                .replace('\'', '"'));
        o.put("giris", giris);
        // Signed in, only the sections named in cikar are dropped; signed out, the personal
        // sections go and cikar is ignored.
        for (String k : giris ? cikar : new String[]{"namaz", "hedef", "ezkar", "kampanya", "adim", "hatim", "yuzuk"})
            o.remove(k);
        // ozet_zaman is now and ozet_gun is today, so the stored summary is fresh for today.
        RavzaW.p(app).edit().putString("ozet", o.toString()).putLong("ozet_zaman", System.currentTimeMillis())
                .putString("ozet_gun", RavzaW.bugun()).commit();
    }

    /**
     * Date fark days from now in the pinned zone; for example gun(-1) is yesterday.
     */
    private static String gun(int fark) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(System.currentTimeMillis() + fark * 86_400_000L);
    }

    /** Başlatıcının yaptığı gibi widget'ı ekler. */
    private int yerlestir(Class<?> cls) {
        // The provider is registered before binding, so the manager knows which class the id
        // belongs to.
        AppWidgetProviderInfo bilgi = new AppWidgetProviderInfo();
        bilgi.provider = new ComponentName(app, cls);
        shadowOf(m).addInstalledProvider(bilgi);
        shadowOf(m).bindAppWidgetId(++sonId, bilgi.provider);
        return sonId;
    }

    private void bosalt() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android'in gönderdiği APPWIDGET_UPDATE; onUpdate'in goAsync işi bitene dek (beklerken'i çalıştırarak) bekler. */
    private Bitmap guncelle(Class<?> cls, int id, Runnable beklerken) throws Exception {
        // The update targets one provider class and names one widget id, as the launcher's update
        // would.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, cls))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        bosalt();
        // Polls every registered receiver of this class that called goAsync, checking its pending
        // result's future every 10 ms for up to 20 s. beklerken runs each round so a test can feed
        // events the work is waiting for. The test fails, naming the class, if the work never
        // finishes; receivers without a pending result are skipped.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver.PendingResult s = shadowOf(w.broadcastReceiver).getOriginalPendingResult();
            if (w.broadcastReceiver.getClass() != cls || s == null) continue;
            Future<?> bitti = ((ShadowBroadcastPendingResult) Shadow.extract(s)).getFuture();
            for (long son = System.currentTimeMillis() + 20_000; !bitti.isDone() && System.currentTimeMillis() < son; ) {
                beklerken.run();
                Thread.sleep(10);
            }
            assertTrue(cls.getSimpleName(), bitti.isDone());
        }
        // Idles again so results posted back to the main thread reach the view before the picture
        // is read.
        bosalt();
        return resim(id);
    }

    private Bitmap guncelle(Class<?> cls, int id) throws Exception {
        return guncelle(cls, id, () -> {});
    }

    private Bitmap resim(int id) {
        return resim(shadowOf(m).getViewFor(id));
    }

    /** The picture a widget's view shows. */
    static Bitmap resim(View v) {
        // Widgets show one bitmap in the ImageView rw_resim; the casts fail for a view without it.
        return ((BitmapDrawable) ((ImageView) v.findViewById(R.id.rw_resim)).getDrawable()).getBitmap();
    }

    /**
     * Clicks the cell's view in the last drawn layout and returns the next started activity, or
     * null when the tap opened nothing.
     */
    private Intent tikla(int id, int hucre) {
        shadowOf(m).getViewFor(id).findViewById(hucre).performClick();
        bosalt();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Yalnız zeminin çizildiği aynı boy bitmap'ten farklı piksel sayısı. */
    private static int cizilen(Bitmap b) {
        // Draws only the background on a canvas of the same size and counts the differing pixels,
        // which measures how much the widget drew on top.
        RavzaW.WidgetCanvas z = RavzaW.tuval(new int[]{b.getWidth(), b.getHeight(), 1000, 1000});
        RavzaW.zemin(z, 22f);
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++) if (b.getPixel(x, y) != z.bmp.getPixel(x, y)) n++;
        return n;
    }

    /**
     * A red channel above 0x80 counts as gold; the dim state stays below it.
     */
    private static boolean altin(Bitmap b, int x, int y) {
        return Color.red(b.getPixel(x, y)) > 0x80;
    }

    @Test
    public void herWidgetKayitliVeridenCizer_misafirGorunumuyle() throws Exception {
        Map<Class<?>, Bitmap> girisli = new HashMap<>();
        for (Class<?> cls : RavzaWidgetlar.HEPSI) {
            // newInstance needs a public no-argument constructor; boyut gives the widget's size in
            // dp.
            int[] boy = ((RavzaWidgetlar.RwTaban) cls.newInstance()).boyut(), px = RavzaW.dpPx(app, boy[0], boy[1]);
            Bitmap b = guncelle(cls, yerlestir(cls));
            assertEquals(cls.getSimpleName(), px[0] + "x" + px[1], b.getWidth() + "x" + b.getHeight());
            // Besides matching its size in pixels, each picture must change more than a fiftieth
            // of its pixels from the bare background.
            assertTrue(cls.getSimpleName(), cizilen(b) > b.getWidth() * b.getHeight() / 50);
            girisli.put(cls, b);
        }
        ozet(false);
        for (Class<?> cls : MISAFIRLI) {
            // The guest widgets are redrawn by id: each id is the HEPSI index plus one, because
            // the loop above placed them in that order. Each new picture must differ from the
            // signed-in one and still cover more than a hundredth.
            Bitmap b = guncelle(cls, Arrays.asList(RavzaWidgetlar.HEPSI).indexOf(cls) + 1);
            assertFalse(cls.getSimpleName(), b.sameAs(girisli.get(cls)));
            assertTrue(cls.getSimpleName(), cizilen(b) > b.getWidth() * b.getHeight() / 100);
        }
    }

    @Test
    public void tesbihat_33_33_34Sayar_100deTuruTamamlar() throws Exception {
        int id = yerlestir(RavzaWidgetlar.Tesbihat.class);
        guncelle(RavzaWidgetlar.Tesbihat.class, id);
        StringBuilder noktalar = new StringBuilder();
        for (int n = 1; n <= 101; n++) {
            tikla(id, R.id.rw_h2);
            // Only taps 33, 66, 100 and 101 are sampled, reading the three dots at x 53, 75 and 97
            // on row 124.
            if (n != 33 && n != 66 && n < 100) continue;
            // alttaki üç tesbih noktası: altın ya da sönük
            Bitmap b = resim(id);
            for (int i = 0; i < 3; i++) noktalar.append(altin(b, 53 + 22 * i, 124) ? 'A' : '-');
            noktalar.append(' ');
        }
        // One, two, then three gold dots, and tap 101 starts the next round with one again.
        assertEquals("A-- AA- AAA A-- ", noktalar.toString());
        assertEquals(101, RavzaW.sayac(app, "tesbihat"));
        JSONArray kuyruk = new JSONArray(RavzaW.p(app).getString("kuyruk", "[]"));
        StringBuilder sira = new StringBuilder();
        // The queue holds one item per tap; their first letters show 33, 33 and 34 taps per
        // phrase, then tap 101 back on the first.
        for (int i = 0; i < kuyruk.length(); i++) sira.append(kuyruk.getJSONObject(i).getString("item_id").charAt(0));
        assertEquals("s".repeat(33) + "e".repeat(33) + "a".repeat(34) + "s", sira.toString());
    }

    @Test
    public void kampanya_yalnizcaGirisliVeKampanyaliykenSayar() throws Exception {
        // {çizimde giriş, çizimde özetten çıkan, dokunuşta giriş, dokunuşta çıkan}
        Object[][] durumlar = {{true, "", true, ""}, {false, "", false, ""},
                {true, "kampanya", true, "kampanya"}, {true, "", false, ""}};
        StringBuilder sonuc = new StringBuilder();
        // Each case clears p so counters start at zero, draws with one summary and taps with
        // another. It records counter/pending, the opened path or -, and * when the picture
        // changed.
        for (Object[] d : durumlar) {
            RavzaW.p(app).edit().clear().commit();
            ozet((Boolean) d[0], (String) d[1]);
            int id = yerlestir(RavzaWidgetlar.Kampanya.class);
            Bitmap once = guncelle(RavzaWidgetlar.Kampanya.class, id);
            ozet((Boolean) d[2], (String) d[3]);
            Intent acilan = tikla(id, R.id.rw_h4);
            sonuc.append(RavzaW.sayac(app, "kampanya")).append('/').append(RavzaW.bekleyen(app))
                    .append(acilan == null ? "-" : acilan.getData().getPath()).append(resim(id).sameAs(once) ? "" : "*").append(' ');
            // kampanya dokunuşu genel kuyruğa değil kampanya birikimine yazılır
            assertEquals("[]", RavzaW.p(app).getString("kuyruk", "[]"));
        }
        // Only case one counts; signed out, or signed in with no campaign, the tap opens
        // /kampanya; signed in at drawing but out at tapping, the tap does nothing at all.
        assertEquals("1/1-* 0/0/kampanya 0/0/kampanya 0/0- ", sonuc.toString());
    }

    @Test
    public void namazlar_yalnizcaVaktiGirmisNamaziIsaretler() throws Exception {
        int id = yerlestir(RavzaWidgetlar.Namazlar.class);
        // Before any tap the Dhuhr circle at (90, 52) is not gold.
        assertFalse(altin(guncelle(RavzaWidgetlar.Namazlar.class, id), 90, 52));
        // None of the four taps opens a page; only Dhuhr and Fajr, both begun by 12:00, end up
        // stored.
        for (int h : new int[]{R.id.rw_h2, R.id.rw_h4, R.id.rw_h1, R.id.rw_h0}) assertNull(tikla(id, h));
        assertEquals("Dhuhr,Fajr,", RavzaW.p(app).getString("kildim_" + RavzaW.bugun(), ""));
        // öğle sütununun dairesi altınla dolar, ikindininki boş kalır
        assertTrue(altin(resim(id), 90, 52));
        assertFalse(altin(resim(id), 150, 52));
        ozet(false);
        guncelle(RavzaWidgetlar.Namazlar.class, id);
        // Signed out, the prayer cell h3 opens /namaz and the stored list is left as it was.
        assertEquals("/namaz", tikla(id, R.id.rw_h3).getData().getPath());
        assertEquals("Dhuhr,Fajr,", RavzaW.p(app).getString("kildim_" + RavzaW.bugun(), ""));
    }

    @Test
    public void kible_kayitliYerIcinKabeYonuVeUzakligi_yerYoksaYerIster() throws Exception {
        double[] am = RavzaWidgetlar.Kible.aciMesafe(41.0082, 28.9784);
        // For the stored coordinates the bearing is 151.6° and the distance 2405, within 2.
        assertEquals(151.6, am[0], 0.05);
        assertEquals(2405, am[1], 2);
        int id = yerlestir(RavzaWidgetlar.Kible.class);
        // ibre ucundaki Kâbe simgesi: kadran merkezi (75,77), merkezden 44.96
        int x = (int) (75 + 44.96 * Math.sin(Math.toRadians(151.6))), y = (int) (77 - 44.96 * Math.cos(Math.toRadians(151.6)));
        assertEquals(0xFF0B1511, guncelle(RavzaWidgetlar.Kible.class, id).getPixel(x, y));
        RavzaW.pv(app).edit().remove("lat").remove("lng").commit();
        Bitmap b = guncelle(RavzaWidgetlar.Kible.class, id);
        // Without lat and lng that pixel changes, and over a twenty-fifth of the picture is drawn
        // asking for a place.
        assertNotEquals(0xFF0B1511, b.getPixel(x, y));
        assertTrue(cizilen(b) > b.getWidth() * b.getHeight() / 25);
    }

    @Test
    public void adim_sensorSayisiniGosterir_izinYoksaIster() throws Exception {
        int id = yerlestir(RavzaWidgetlar.Adim.class);
        shadowOf(app).grantPermissions("android.permission.ACTIVITY_RECOGNITION");
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor sayar = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sm).addSensor(sayar);
        // dün son okunan 12000 → bugün 12500'de 500; yeniden başlatmalar (30, 10) bugünkü sayıya eklenir
        RavzaW.p(app).edit().putString("adim_ham_gun", gun(-1)).putLong("adim_ham_son", 12000).commit();
        SensorEvent olay = SensorEventBuilder.newBuilder(sayar, new float[1]).build();
        Bitmap sayimli = null;
        StringBuilder sayilar = new StringBuilder();
        for (int ham : new int[]{12500, 30, 100, 10}) {
            olay.values[0] = ham;
            sayimli = guncelle(RavzaWidgetlar.Adim.class, id, () -> {
                // The raw value is sent only while the widget has a listener registered, that is,
                // during the update's wait.
                if (!shadowOf(sm).getListeners().isEmpty()) shadowOf(sm).sendSensorEventToListeners(olay);
            });
            sayilar.append(RavzaW.p(app).getInt("adim_son_" + RavzaW.bugun(), -1)).append(' ');
        }
        // 12500 − 12000 = 500; 30 is below the last 12500, so it is added: 530; 100 − 30 = 70:
        // 600; 10 is below 100, so it is added: 610.
        assertEquals("500 530 600 610 ", sayilar.toString());
        // With permission, a tap on the top cell carries no permission request; once permission is
        // denied the picture changes and the tap asks with rw_adim_izin.
        assertFalse(tikla(id, R.id.rw_ust).hasExtra("rw_adim_izin"));
        shadowOf(app).denyPermissions("android.permission.ACTIVITY_RECOGNITION");
        assertFalse(guncelle(RavzaWidgetlar.Adim.class, id).sameAs(sayimli));
        assertTrue(tikla(id, R.id.rw_ust).getBooleanExtra("rw_adim_izin", false));
    }

    @Test
    public void birkacBoyutBildirenWidgetHerBoyutaBirGorunumAlir() throws Exception {
        int id = yerlestir(RavzaWidgetlar.Tesbihat.class);
        Bundle secenek = new Bundle();
        secenek.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, new ArrayList<>(Arrays.asList(
                new SizeF(150, 150), new SizeF(300, 150), new SizeF(151, 149), new SizeF(30, 200))));
        // Four sizes are reported, yet the update must build only one sized view for 150×150 and
        // one for 300×150, so 151×149 and 30×200 get no view of their own.
        m.updateAppWidgetOptions(id, secenek);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(new ComponentName(app, RavzaWidgetlar.Tesbihat.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, secenek));
        bosalt();
        // The shadow keeps the last RemoteViews per id in private fields; they are read here by
        // reflection, down to the per-size views.
        Map<Integer, Object> bilgiler = ReflectionHelpers.getField(shadowOf(m), "widgetInfos");
        RemoteViews rv = ReflectionHelpers.getField(bilgiler.get(id), "lastRemoteViews");
        List<RemoteViews> boyutlu = ReflectionHelpers.getField(rv, "mSizedRemoteViews");
        TreeSet<String> olcu = new TreeSet<>();
        for (RemoteViews r : boyutlu) {
            View v = r.apply(app, new FrameLayout(app));
            Bitmap b = resim(v);
            olcu.add(b.getWidth() + "x" + b.getHeight());
        }
        assertEquals(2, boyutlu.size());
        assertEquals("[150x150, 300x150]", olcu.toString());
    }
}
