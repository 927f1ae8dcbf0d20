/*
 * Bridges the web layer to native widget, notification, alarm, settings, sharing and review
 * features through Capacitor methods, each of which reads its arguments from the PluginCall and
 * answers with resolve or reject. Widget kinds are named by the strings in TURLER and mapped to
 * provider classes by sinif through the parallel RavzaWidgetlar.HEPSI array; both ekle and liste
 * depend on that mapping. Methods that change settings write SharedPreferences first and only then
 * call the matching refresh in RavzaW, KilitVakit, EzanAlarm or VakitWidget, so those helpers see
 * the new values. Most methods turn any Throwable into a rejection carrying its message; puanIste
 * instead resolves with ok false.
 */
package com.calnelia.ravza;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Web katmanından widget, bildirim, ayar, paylaşım ve puanlama işlemleri için eklenti.
 */
@CapacitorPlugin(name = "RavzaWidget")
public class RavzaWidgetPlugin extends Plugin {

    /** Widget türleri; sıra RavzaWidgetlar.HEPSI ile aynıdır. */
    static final String[] TURLER = {
        "panel", "halka", "tesbihat", "ayet", "hicri", "hedefler", "oruc", "serit",
        "kampanya", "kible", "adim", "cuma", "hatim", "esma", "namazlar", "ezan",
        "ezkar", "yuzuk", "dinigun", "kabe"
    };

    /**
     * Linear search by position: the index of tur in TURLER picks the class at the same index in
     * HEPSI, so "hicri" at index 4 returns HEPSI[4]; the two arrays must keep the same order. An
     * unknown or null tur returns null.
     */
    static Class<?> sinif(String tur) {
        for (int i = 0; i < TURLER.length; i++)
            if (TURLER[i].equals(tur)) return RavzaWidgetlar.HEPSI[i];
        return null;
    }

    @PluginMethod
    public void tema(PluginCall call) {
        try {
            Context ctx = getContext();
            String t = call.getString("tema", null);
            // Only a name listed in RavzaW.TEMALAR is saved; a missing or unknown tema skips the
            // write and just reports the current theme.
            if (t != null && java.util.Arrays.asList(RavzaW.TEMALAR).contains(t)) {
                RavzaW.p(ctx).edit().putString("widget_tema", t).apply();
                RavzaW.temaOku(ctx); // önbelleği güncelle
                // Redraw errors are swallowed so that the already saved and cached theme is still
                // returned.
                try { RavzaW.herseyiYenile(ctx, false); } catch (Throwable ig) {}
            }
            JSObject o = new JSObject();
            o.put("tema", RavzaW.p(ctx).getString("widget_tema", "zumrut"));
            call.resolve(o);
        } catch (Throwable t) { call.reject(String.valueOf(t.getMessage())); }
    }

    @PluginMethod
    public void vakitAyar(PluginCall call) {
        try {
            Context ctx = getContext();
            android.content.SharedPreferences.Editor ed = RavzaW.p(ctx).edit();
            // Each setting is written only when its key is present, so a call can change one field
            // and leave the rest; minute values are clamped to 0–90, e.g. 120 is saved as 90 and
            // -5 as 0.
            if (call.getData().has("once_dk"))
                ed.putInt("ezan_once_dk", Math.max(0, Math.min(90, call.getInt("once_dk", 0))));
            if (call.getData().has("sessiz_dk"))
                ed.putInt("vakit_sessiz_dk", Math.max(0, Math.min(90, call.getInt("sessiz_dk", 0))));
            // matches is whole-string and case-sensitive, so ["Asr","asr","Isha"] is saved as
            // "Asr,Isha"; if reading the array fails, whatever was collected so far, possibly
            // empty, is still saved.
            if (call.getData().has("kapali_vakitler")) {
                StringBuilder sb = new StringBuilder();
                try {
                    org.json.JSONArray a = call.getData().getJSONArray("kapali_vakitler");
                    for (int i = 0; i < a.length(); i++) {
                        String v = a.optString(i);
                        if (v.matches("Fajr|Dhuhr|Asr|Maghrib|Isha")) {
                            if (sb.length() > 0) sb.append(',');
                            sb.append(v);
                        }
                    }
                } catch (Throwable ignored) {}
                ed.putString("ezan_kapali_vakitler", sb.toString());
            }
            if (call.getData().has("alarm_sesi"))
                ed.putBoolean("ezan_alarm_sesi",
                    Boolean.TRUE.equals(call.getBoolean("alarm_sesi", false)));
            // apply updates the in-memory preferences at once, so KilitVakit.yenile and
            // EzanAlarm.kur below already read the new values; both run even when no key was sent.
            ed.apply();
            KilitVakit.yenile(ctx);
            EzanAlarm.kur(ctx);
            JSObject o = new JSObject();
            o.put("once_dk", VakitAsistan.onceDk(ctx));
            o.put("sessiz_dk", VakitAsistan.sessizDk(ctx));
            o.put("alarm_sesi", EzanAlarm.alarmSesi(ctx));
            call.resolve(o);
        } catch (Throwable t) { call.reject(String.valueOf(t.getMessage())); }
    }

    @PluginMethod
    public void kilitVakit(PluginCall call) {
        try {
            Context ctx = getContext();
            // Only an explicit acik changes state, and writing it also drops any kilit_gizli_gun
            // entry; the reply defaults to true when kilit_vakit was never stored.
            if (call.getData().has("acik")) {
                boolean acik = Boolean.TRUE.equals(call.getBoolean("acik", true));
                RavzaW.p(ctx).edit()
                    .putBoolean("kilit_vakit", acik)
                    .remove("kilit_gizli_gun").apply();
            }
            KilitVakit.yenile(ctx);
            JSObject o = new JSObject();
            o.put("acik", RavzaW.p(ctx).getBoolean("kilit_vakit", true));
            call.resolve(o);
        } catch (Throwable t) { call.reject(String.valueOf(t.getMessage())); }
    }

    @PluginMethod
    public void rozet(PluginCall call) {
        try {
            // Sayı sıfır ya da altındaysa tüm bildirimler temizlenir
            int n = call.getInt("n", 0);
            if (n <= 0) {
                android.app.NotificationManager nm = (android.app.NotificationManager)
                    getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancelAll();
            }
            call.resolve();
        } catch (Throwable t) { call.reject(String.valueOf(t.getMessage())); }
    }

    @PluginMethod
    public void zil(PluginCall call) {
        try {
            // String.valueOf guards a null, and replace removes every zil- occurrence, so
            // "zil-ney" is saved as "ney" while a bare "ney" passes unchanged.
            String kod = String.valueOf(call.getString("kod", "klasik")).replace("zil-", "");
            Context ctx = getContext();
            RavzaW.p(ctx).edit().putString("zil_sesi", kod).apply();
            // The code must be saved before kanalKur runs so the setup it performs reads the new
            // sound.
            EzanAlarm.kanalKur(ctx);
            JSObject o = new JSObject();
            o.put("ok", true);
            o.put("kanal", EzanAlarm.kanal(ctx));
            call.resolve(o);
        } catch (Throwable t) { call.reject(String.valueOf(t.getMessage())); }
    }

    @PluginMethod
    public void ekle(PluginCall call) {
        try {
            Context ctx = getContext();
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            JSObject o = new JSObject();
            Class<?> sinif = sinif(call.getString("tur", "panel"));
            // The kind is checked first so an unknown name rejects instead of reaching
            // AppWidgetManager with a null class.
            if (sinif == null) { call.reject("bilinmeyen widget"); return; }
            // Pinning exists only from API 26 and still needs launcher support; the boolean from
            // requestPinAppWidget is not checked, so ok true means the request was issued, not
            // that a widget was placed.
            if (Build.VERSION.SDK_INT >= 26 && mgr.isRequestPinAppWidgetSupported()) {
                mgr.requestPinAppWidget(new ComponentName(ctx, sinif), null, null);
                o.put("ok", true);
            } else {
                o.put("ok", false); // başlatıcı sabitlemeyi desteklemiyor
            }
            call.resolve(o);
        } catch (Throwable t) { call.reject(String.valueOf(t.getMessage())); }
    }

    @PluginMethod
    public void liste(PluginCall call) {
        try {
            Context ctx = getContext();
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            com.getcapacitor.JSArray a = new com.getcapacitor.JSArray();
            // Iterates TURLER itself, so sinif never returns null here; each entry counts the
            // bound instances of that kind, with a null id array counted as 0.
            for (String tur : TURLER) {
                JSObject t = new JSObject();
                t.put("tur", tur);
                int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, sinif(tur)));
                t.put("adet", ids == null ? 0 : ids.length);
                a.put(t);
            }
            JSObject o = new JSObject();
            o.put("turler", a);
            // destek uses the same test as ekle, so it tells in advance whether ekle would answer
            // ok true.
            o.put("destek", Build.VERSION.SDK_INT >= 26 && mgr.isRequestPinAppWidgetSupported());
            call.resolve(o);
        } catch (Throwable t) { call.reject(String.valueOf(t.getMessage())); }
    }

    @PluginMethod
    public void ayarlar(PluginCall call) {
        try {
            Context ctx = getContext();
            String kod = String.valueOf(call.getString("tur", "uygulama"));
            Intent i;
            // Unknown codes, and bildirim or alarm below API 26 or 31, fall through to the app
            // details page; e.g. bildirim on API 25 opens app details.
            if ("bildirim".equals(kod) && Build.VERSION.SDK_INT >= 26) {
                i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            } else if ("alarm".equals(kod) && Build.VERSION.SDK_INT >= 31) {
                i = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    android.net.Uri.parse("package:" + ctx.getPackageName()));
            } else if ("tarih".equals(kod)) {
                i = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
            } else if ("depolama".equals(kod)) {
                i = new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
            } else if ("konum".equals(kod)) {
                i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            } else {
                i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:" + ctx.getPackageName()));
            }
            // The plugin Context need not be an Activity, and starting an activity from a
            // non-activity Context requires NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            call.resolve();
        } catch (Throwable t) { call.reject(String.valueOf(t.getMessage())); }
    }

    /**
     * Base64 görseli önbelleğe yazar, FileProvider üzerinden content:// olarak verir ve
     * sistem paylaşım penceresini açar.
     */
    @PluginMethod
    public void resimPaylas(PluginCall call) {
        try {
            String d = call.getString("base64", "");
            if (d == null || d.isEmpty()) { call.reject("bos"); return; }
            // A data URL is cut after its first comma, so "data:image/png;base64,AAAA" becomes
            // "AAAA"; a malformed payload makes decode throw, which ends in a rejection.
            if (d.startsWith("data:")) d = d.substring(d.indexOf(',') + 1);
            byte[] bytes = android.util.Base64.decode(d, android.util.Base64.DEFAULT);
            // Every character outside letters, digits, dot, underscore and hyphen becomes _, e.g.
            // "my pic/1.png" becomes "my_pic_1.png", so the name holds no path separator and the
            // file stays inside paylas.
            String ad = String.valueOf(call.getString("ad", "ravza.png")).replaceAll("[^A-Za-z0-9._-]", "_");
            Context ctx = getContext();
            File dir = new File(ctx.getCacheDir(), "paylas");
            dir.mkdirs();
            File[] eskiler = dir.listFiles();
            if (eskiler != null) for (File f : eskiler) f.delete(); // her paylaşımda önceki dosyalar silinir
            File dosya = new File(dir, ad);
            try (FileOutputStream fos = new FileOutputStream(dosya)) { fos.write(bytes); }
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", dosya);
            Intent send = new Intent(Intent.ACTION_SEND);
            // Anything not ending in .webp or .jpg, including .jpeg, is sent as image/png.
            send.setType(ad.endsWith(".webp") ? "image/webp" : ad.endsWith(".jpg") ? "image/jpeg" : "image/png");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            String metin = call.getString("metin", null);
            if (metin != null && !metin.isEmpty()) send.putExtra(Intent.EXTRA_TEXT, metin);
            // The read grant on both intents plus the ClipData let the app picked in the chooser
            // open the content URI.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            send.setClipData(android.content.ClipData.newRawUri("", uri));
            Intent chooser = Intent.createChooser(send, call.getString("baslik", "Ravza"));
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (getActivity() != null) getActivity().startActivity(chooser);
            else { chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(chooser); }
            JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
        } catch (Throwable t) { call.reject(String.valueOf(t.getMessage())); }
    }

    /** Uygulama içi puanlama akışını açar; sonuç "ok" alanıyla döner. */
    @PluginMethod
    public void puanIste(PluginCall call) {
        try {
            Activity a = getActivity();
            // No Activity, a failed request or any thrown error all resolve with ok false; this
            // method never rejects.
            if (a == null) {
                JSObject o = new JSObject(); o.put("ok", false); call.resolve(o); return;
            }
            com.google.android.play.core.review.ReviewManager mgr =
                com.google.android.play.core.review.ReviewManagerFactory.create(a);
            // Two asynchronous steps: launchReviewFlow runs only after requestReviewFlow succeeds,
            // and ok then reflects only whether that launch task succeeded.
            mgr.requestReviewFlow().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    JSObject o = new JSObject(); o.put("ok", false); call.resolve(o); return;
                }
                mgr.launchReviewFlow(a, task.getResult()).addOnCompleteListener(r -> {
                    JSObject o = new JSObject(); o.put("ok", r.isSuccessful()); call.resolve(o);
                });
            });
        } catch (Throwable t) {
            JSObject o = new JSObject(); o.put("ok", false); call.resolve(o);
        }
    }

    @PluginMethod
    public void yenile(PluginCall call) {
        VakitWidget.hepsiniYenile(getContext(), true);
        call.resolve();
    }

    @PluginMethod
    public void konum(PluginCall call) {
        try {
            Double lat = call.getDouble("lat");
            Double lng = call.getDouble("lng");
            if (lat == null || lng == null || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                call.reject("gecersiz konum"); return;
            }
            Context ctx = getContext();
            SharedPreferences p = ctx.getSharedPreferences("ravza_widget", Context.MODE_PRIVATE);
            // Konum dört ondalıkla saklanır; değişip değişmediği yenilemeye bildirilir
            String la = String.format(java.util.Locale.US, "%.4f", lat);
            String ln = String.format(java.util.Locale.US, "%.4f", lng);
            // On the first call nothing is stored, the comparison is against "", and a change is
            // therefore reported.
            boolean degisti = !la.equals(p.getString("lat", "")) || !ln.equals(p.getString("lng", ""));
            p.edit().putString("lat", la).putString("lng", ln).apply();
            VakitWidget.hepsiniYenile(ctx, degisti);
            JSObject o = new JSObject(); o.put("ok", true); o.put("degisti", degisti);
            call.resolve(o);
        } catch (Throwable t) { call.reject(String.valueOf(t.getMessage())); }
    }
}
