/*
 * STAND-IN for the Android home screen (launcher) and system UI, which can't be had here. It does
 * the host's part and no more, under Robolectric: starts the stand-in server (YerelSunucu) and
 * points the app at it (device: Turkish, xxhdpi, Istanbul time), launches MainActivity as the
 * launcher does, sets the session cookie and place the web app would have stored, places one of each of the 20 widgets on a home screen, sends
 * each the APPWIDGET_UPDATE broadcast Android sends, and saves the picture each widget draws to
 * target/screens/<tur>.png. It prints the lock-screen notification and the quick-settings tile.
 * Run: mvn -B -ntp -q test -Dtest=Baslatici -Dsurefire.failIfNoSpecifiedTests=false
 * (not matched by surefire's default includes, so the plain `mvn test` does not run it).
 */
package com.calnelia.ravza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.util.Xml;
import android.webkit.CookieManager;
import android.widget.ImageView;
import com.calnelia.ravza.MainActivity;
import com.calnelia.ravza.R;
import com.calnelia.ravza.RavzaWidgetPlugin;
import com.calnelia.ravza.VakitTile;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "tr-rTR-xxhdpi")
public class Baslatici {
    private static YerelSunucu sunucu;

    /** Before any app class loads: RavzaW.SITE and VakitWidget.API are read once, from these. */
    @BeforeClass
    public static void sunucuyuBaslat() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Istanbul")); // cihazın saat dilimi, yerle aynı
        sunucu = YerelSunucu.baslat(0);
        System.setProperty("ravza.site", sunucu.adres());
        System.setProperty("ravza.vakit.api", sunucu.adres() + "/api/namaz-vakitleri");
    }

    @AfterClass
    public static void durdur() { sunucu.durdur(); }

    @Test
    public void baslat() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        // Kullanıcının izin penceresinde verdiği adım izni; konum eklentisinin (RavzaWidget.konum) yazdığı yer: İstanbul.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        ctx.getSharedPreferences("ravza_widget", Context.MODE_PRIVATE).edit()
                .putString("lat", "41.0082").putString("lng", "28.9784").apply();

        // Başlatıcı simgesine dokunma: ACTION_MAIN + CATEGORY_LAUNCHER.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Robolectric.buildActivity(MainActivity.class, ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())).setup();
        // Web uygulamasının girişten sonra tuttuğu oturum çerezi.
        CookieManager.getInstance().setCookie(sunucu.adres(), YerelSunucu.CEREZ + "=baslatici");

        // Ana ekrana her türden bir widget (id 1..20); sağlayıcı bilgisi manifestin meta-data'sından.
        Field f = RavzaWidgetPlugin.class.getDeclaredField("TURLER");
        f.setAccessible(true);
        String[] turler = (String[]) f.get(null);
        Method sinif = RavzaWidgetPlugin.class.getDeclaredMethod("sinif", String.class);
        sinif.setAccessible(true);
        AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
        ComponentName[] cns = new ComponentName[turler.length];
        PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream())); // Robolectric her yayını stderr'e döker
        try {
            for (int i = 0; i < turler.length; i++) {
                cns[i] = new ComponentName(ctx, (Class<?>) sinif.invoke(null, turler[i]));
                shadowOf(awm).addInstalledProvider(bilgi(ctx, cns[i]));
                shadowOf(awm).bindAppWidgetId(i + 1, cns[i]);
                // Android'in gönderdiği açık APPWIDGET_UPDATE. Robolectric açık niyeti de eylemi tutan her alıcıya
                // verir; hiçbir süzgecin tutmadığı data onu yalnız cns[i]'ye bırakır.
                ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cns[i])
                        .setData(Uri.parse("widget://" + (i + 1)))
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{i + 1}));
            }
        } finally {
            System.setErr(err);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Her widget goAsync ile arka planda sunucudan çekip çizer ve finish() der; en çok 60 sn beklenir.
        for (ShadowApplication.Wrapper w : shadowOf(ctx).getRegisteredReceivers()) {
            if (!shadowOf(w.broadcastReceiver).wentAsync()) continue;
            ShadowBroadcastPendingResult pr = Shadow.extract(shadowOf(w.broadcastReceiver).getOriginalPendingResult());
            pr.getFuture().get(60, TimeUnit.SECONDS);
        }
        for (int k = 0; k < 3; k++) for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();

        File dizin = new File("target/screens");
        dizin.mkdirs();
        for (int i = 0; i < turler.length; i++) {
            ImageView resim = shadowOf(awm).getViewFor(i + 1).findViewById(R.id.rw_resim);
            Bitmap b = ((BitmapDrawable) resim.getDrawable()).getBitmap();
            try (FileOutputStream o = new FileOutputStream(new File(dizin, turler[i] + ".png"))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
        }
        System.out.println("Sunucu (stand-in): " + sunucu.adres());
        System.out.println("Widget resimleri: " + dizin.getPath() + "/{" + String.join(",", turler) + "}.png");
        for (Notification n : shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                System.out.println("Kilit ekranı bildirimi: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        VakitTile kutu = Robolectric.setupService(VakitTile.class);
        kutu.onStartListening();
        Tile t = kutu.getQsTile();
        System.out.println("Hızlı ayar kutusu: " + t.getLabel() + " | " + t.getSubtitle());
    }

    /** AppWidgetService'in manifestteki android.appwidget.provider XML'inden kurduğu bilgi. */
    private static AppWidgetProviderInfo bilgi(Context ctx, ComponentName cn) throws Exception {
        int xml = ctx.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA)
                .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        AppWidgetProviderInfo p = new AppWidgetProviderInfo();
        p.provider = cn;
        try (XmlResourceParser x = ctx.getResources().getXml(xml)) {
            while (x.next() != XmlResourceParser.START_TAG) {}
            TypedArray a = ctx.obtainStyledAttributes(Xml.asAttributeSet(x), new int[]{
                    android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout});
            p.minWidth = a.getDimensionPixelSize(0, 0);
            p.minHeight = a.getDimensionPixelSize(1, 0);
            p.initialLayout = a.getResourceId(2, 0);
            a.recycle();
        }
        return p;
    }
}
