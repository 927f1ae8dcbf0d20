/*
 * Shared helpers for the home-screen widgets: counting taps and prayers locally, syncing them to
 * the server, caching the summary and prayer times, and drawing widget bitmaps. A tap updates a
 * per-day counter in SharedPreferences and either adds to a campaign total or appends a queued op.
 * Later, gonderKuyruk posts these with http and removes only what the server accepted.
 * Read-modify-write on the stored JSON runs under the RavzaW.class lock, so a tap cannot be lost
 * while a send is in flight. Drawing helpers paint onto a WidgetCanvas whose canvas is pre-scaled.
 * temaOku and yaziTipleri fill the static colours and fonts those helpers read, so they must run
 * before drawing.
 */
package com.calnelia.ravza;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SizeF;
import android.view.View;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RavzaW {
    static final String DOKUN = "com.example.ravza.RW_DOKUN";
    static final int PETROL = 0xff2ca4ab;
    static Typeface SANS_B;

    static final int ALTIN_A = 0xfffff1c4;
    static final int ALTIN_P = 0xfff3cf7a;
    static final int ALTIN_K = 0xffa8842f;
    static final int KREM_S = 0x9ef4ecdc;
    static final int KREM_SS = 0x29f4ecdc;
    static final int ZUMRUT_1 = 0xff17463a;
    static final int ZUMRUT_2 = 0xff0f3029;
    static final int ZUMRUT_3 = 0xff0a1f1a;
    static Typeface SANS;
    static Typeface SERIF;
    static Typeface ARAP;

    // Widget teması; ayarlanmamışsa varsayılan zümrüt
    static final String[] TEMALAR = {"zumrut", "gece", "altin", "lacivert"};
    /**
     * Three gradient stops for the background in zemin. They pair with the three positions {0,
     * 0.45, 1} given there, so every theme must supply exactly three colours. temaOku replaces
     * this array.
     */
    static int[] zeminRenk = {
        0xff17463a, 0xff0f3029, 0xff0a1f1a   // yeşil (varsayılan)
    };

    /**
     * Lock that serialises whole send passes, so two threads never post the same queue slice or
     * the same campaign delta at once.
     */
    static final Object GONDER = new Object();

    /**
     * Formats with Locale.US grouping and then swaps the separator for languages that group with
     * dots. For example, 1234567 becomes "1,234,567" in English and "1.234.567" when dil() is tr,
     * de, it or nl.
     */
    static String bin(long n) {
        String s = String.format(Locale.US, "%,d", n);
        return (tr() || "de".equals(dil()) || "it".equals(dil()) || "nl".equals(dil())) ? s.replace(',', '.') : s;
    }

    /**
     * Reads the chosen theme into the static zeminRenk array. It must run before zemin for the
     * theme to show. A missing preference, an unreadable preference or an unknown name all fall
     * through to the default green stops.
     */
    static void temaOku(Context c) {
        String tema = "zumrut";
        try {
            tema = p(c).getString("widget_tema", "zumrut");
        } catch (Throwable ignored) {
        }
        switch (tema) {
            case "gece":
                zeminRenk = new int[]{
            0xff1e2433, 0xff141927, 0xff0b0f18
        };
        break;
            case "altin":
                zeminRenk = new int[]{
            0xff5a3a12, 0xff3e270b, 0xff261705
        };
        break;
            case "lacivert":
                zeminRenk = new int[]{
            0xff183a63, 0xff0f2848, 0xff08172c
        };
        break;
            default:
                zeminRenk = new int[]{
            0xff17463a, 0xff0f3029, 0xff0a1f1a
        };
        break;
        }
    }

    static final String SITE = System.getProperty("ravza.site", "https://tesbihat.example");

    private RavzaW() {
    }

    static final String ON = "ravza_widget";
    static final String ON2 = "ravza_widget2";

    /**
     * Main store for counters, the sync queue, campaign totals, pending prayers and the cached
     * summary.
     */
    static SharedPreferences p(Context c) {
        return c.getSharedPreferences(ON2, Context.MODE_PRIVATE);
    }

    /**
     * Separate store that this code only reads: cached prayer times ("json", "tarih", "takvim30").
     */
    static SharedPreferences pv(Context c) {
        return c.getSharedPreferences(ON, Context.MODE_PRIVATE);
    }

    /**
     * The key embeds today's local date, so each day starts a fresh counter at 0. Keys from
     * earlier days are left in place.
     */
    static int sayac(Context c, String anah) {
        return p(c).getInt("say_" + anah + "_" + bugun(), 0);
    }

    static void sayacSifirla(Context c, String anah) {
        p(c).edit().putInt("say_" + anah + "_" + bugun(), 0).apply();
    }

    /**
     * Static synchronized, so this holds the same RavzaW.class monitor as the locked blocks in the
     * send code. Taps and post-send trimming therefore never interleave. With a campaign id, the
     * tap only raises that campaign's stored delta. Otherwise a single-count op with its own
     * random request_id joins the queue. The counter is written in the same edit as the JSON. If
     * the JSON cannot be parsed, the counter is still saved, but the tap is not queued. Returns
     * the new count for today.
     */
    static synchronized int zikirDokun(Context c, String anah, String itemId, String itemName, String campaignId) {
        SharedPreferences pr = p(c);
        String bugun = bugun();
        String anahtar = "say_" + anah + "_" + bugun;
        int yeni = pr.getInt(anahtar, 0) + 1;
        try {
            if (campaignId != null && !campaignId.isEmpty()) {
                JSONObject kamp = new JSONObject(pr.getString("kamp_birikim", "{}"));
                JSONObject one = kamp.optJSONObject(campaignId);
                if (one == null) {
                    one = new JSONObject();
                    one.put("delta", 0);
                    one.put("rid", "");
                }
                // A reserved rid stays with the delta it froze ("giden"), so a retry resends
                // exactly that amount. The taps since then are sent after it succeeds.
                one.put("delta", one.optInt("delta", 0) + 1);
                kamp.put(campaignId, one);
                pr.edit().putInt(anahtar, yeni).putString("kamp_birikim", kamp.toString()).apply();
            } else {
                JSONArray kuyruk = new JSONArray(pr.getString("kuyruk", "[]"));
                JSONObject op = new JSONObject();
                op.put("item_type", "zikir");
                op.put("item_id", itemId);
                op.put("item_name", itemName);
                op.put("delta", 1);
                op.put("request_id", UUID.randomUUID().toString());
                op.put("source", "android_widget");
                kuyruk.put(op);
                pr.edit().putInt(anahtar, yeni).putString("kuyruk", kuyruk.toString()).apply();
            }
        } catch (Throwable ignored) {
            pr.edit().putInt(anahtar, yeni).apply();
        }
        return yeni;
    }

    /**
     * Sends pending prayer marks first, then the tap queue. Network I/O happens while holding
     * GONDER but not RavzaW.class, so taps still go through during a slow request. Call it off the
     * main thread, because http blocks.
     */
    static void gonderKuyruk(Context c) {
        synchronized (GONDER) {
            try {
                namazGonder(c);
            } catch (Throwable ignored) {
            }
            gonderKuyruk0(c);
        }
    }

    /**
     * Two independent phases, each with its own catch. A failure in the campaign phase does not
     * stop the queue phase.
     */
    private static void gonderKuyruk0(Context c) {
        SharedPreferences pr = p(c);
        // Kampanya birikimleri — giden delta düşülüp kalan korunur
        try {
            JSONObject kamp = new JSONObject(pr.getString("kamp_birikim", "{}"));
            JSONArray names = kamp.names();
            if (names != null) for (int i = 0; i < names.length(); i++) {
                String id = names.getString(i);
                JSONObject one = kamp.getJSONObject(id);
                int delta = one.optInt("delta", 0);
                String rid = one.optString("rid", "");
                if (!rid.isEmpty()) delta = one.optInt("giden", delta);
                if (delta <= 0) {
                    kamp.remove(id);
                    continue;
                }
                // Reserving an id: the entry is re-read under the lock so taps since the outer
                // read are included. The delta sent is then frozen together with the new rid and
                // saved. If the send fails, the entry keeps that rid, and the next pass posts the
                // same request_id with the same frozen delta again.
                if (rid.isEmpty()) {
                    synchronized (RavzaW.class) {
                        JSONObject fresh = new JSONObject(pr.getString("kamp_birikim", "{}"));
                        JSONObject fo = fresh.optJSONObject(id);
                        // The entry was cleared by another pass since the outer read, so there is
                        // nothing to send for this id.
                        if (fo == null) continue;
                        delta = fo.optInt("delta", 0);
                        rid = UUID.randomUUID().toString();
                        fo.put("rid", rid);
                        fo.put("giden", delta);
                        pr.edit().putString("kamp_birikim", fresh.toString()).apply();
                    }
                }
                JSONObject b = new JSONObject();
                b.put("campaign_id", id);
                b.put("delta", delta);
                b.put("request_id", rid);
                b.put("dil", dil());
                String r = http(SITE + "/api/campaigns", "POST", b.toString());
                // A null reply means a transport error or a non-2xx status. The stored entry is
                // left untouched for a retry.
                if (r != null) {
                    synchronized (RavzaW.class) {
                        JSONObject fresh = new JSONObject(pr.getString("kamp_birikim", "{}"));
                        JSONObject fo = fresh.optJSONObject(id);
                        // Only what was sent is subtracted from the current total. Example: 5 was
                        // sent, and 2 more taps arrived meanwhile, so the store holds 7. Then
                        // kalan = 2 survives with an empty rid and is sent next time. If kalan is
                        // 0 or less, the entry is dropped.
                        int kalan = (fo != null ? fo.optInt("delta", 0) : 0) - delta;
                        if (kalan > 0) {
                            JSONObject nu = new JSONObject();
                            nu.put("delta", kalan);
                            nu.put("rid", "");
                            fresh.put(id, nu);
                        } else fresh.remove(id);
                        pr.edit().putString("kamp_birikim", fresh.toString()).apply();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            JSONArray kuyruk = new JSONArray(pr.getString("kuyruk", "[]"));
            if (kuyruk.length() == 0) return;
            JSONArray dilim = new JSONArray();
            // her istekte en fazla 200
            for (int i = 0; i < Math.min(kuyruk.length(), 200); i++) dilim.put(kuyruk.get(i));
            JSONObject body = new JSONObject();
            body.put("ops", dilim);
            body.put("lang", dil());
            String r = http(SITE + "/api/user/worship-count", "POST", body.toString());
            if (r != null) {
                // The queue is re-read under the lock, and sent ops are removed by request_id
                // rather than by position. Ops appended by taps during the request therefore
                // survive.
                synchronized (RavzaW.class) {
                    HashSet<String> yollanan = new HashSet<>();
                    for (int i = 0; i < dilim.length(); i++)
                        yollanan.add(dilim.getJSONObject(i).optString("request_id"));
                    JSONArray guncel = new JSONArray(pr.getString("kuyruk", "[]"));
                    JSONArray yeni = new JSONArray();
                    for (int i = 0; i < guncel.length(); i++)
                        if (!yollanan.contains(guncel.getJSONObject(i).optString("request_id")))
                            yeni.put(guncel.get(i));
                    pr.edit().putString("kuyruk", yeni.toString()).putLong("son_gonderim", System.currentTimeMillis()).apply();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * True if the prayer was marked locally today, or if the cached summary's namaz.kilinan list
     * holds either the key vk or the label tr, ignoring case. A missing or malformed summary
     * counts as not prayed.
     */
    static boolean kildiMi(Context c, JSONObject namaz, String vk, String tr) {
        if (p(c).getString("kildim_" + bugun(), "").contains(vk)) return true;
        try {
            JSONObject o = namaz != null ? namaz.optJSONObject("namaz") : null;
            JSONArray k = o != null ? o.optJSONArray("kilinan") : null;
            if (k != null) for (int i = 0; i < k.length(); i++)
                if (k.optString(i).equalsIgnoreCase(vk) || k.optString(i).equalsIgnoreCase(tr))
                    return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Records the prayer twice. It goes into today's local list, which kildiMi reads at once, and
     * into the "date|key," pending list for the server. Posting runs on a new thread with the
     * application context, so the caller is not blocked and no shorter-lived context is held.
     */
    static void namazKildim(Context c, String vk) {
        SharedPreferences pr = p(c);
        String bugun = bugun(), anahtar = "kildim_" + bugun;
        String liste = pr.getString(anahtar, "");
        if (!liste.contains(vk))
            pr.edit().putString(anahtar, liste + vk + ",").apply();
        synchronized (RavzaW.class) {
            String bek = pr.getString("namaz_bekleyen", "");
            String key = bugun() + "|" + vk;
            if (!bek.contains(key))
                pr.edit().putString("namaz_bekleyen", bek + key + ",").apply();
        }
        final Context ctx = c.getApplicationContext();
        new Thread(() -> namazGonder(ctx)).start();
    }

    /**
     * Each pending entry is posted only if it belongs to today. If the post fails, the entry is
     * kept for a later pass. Successful, older-day and malformed entries are all removed. Removal
     * re-reads the list under the lock and deletes the exact "entry," text, so marks added
     * meanwhile are kept.
     */
    static void namazGonder(Context c) {
        SharedPreferences pr = p(c);
        String bek = pr.getString("namaz_bekleyen", "");
        if (bek.isEmpty()) return;
        String bugun = bugun();
        for (String k : bek.split(",")) {
            if (k.isEmpty()) continue;
            String[] p = k.split("\\|");
            if (p.length == 2 && bugun.equals(p[0])) {
                try {
                    String r = http(SITE + "/api/user/namaz-kildim", "POST", new JSONObject().put("prayer", p[1]).toString());
                    if (r == null) continue;
                } catch (Throwable ignored) {
                    continue;
                }
            }
            // gönderilen, eski güne ait ya da bozuk kayıt listeden çıkar
            synchronized (RavzaW.class) {
                pr.edit().putString("namaz_bekleyen", pr.getString("namaz_bekleyen", "").replace(k + ",", "")).apply();
            }
        }
    }

    /**
     * Number of counts not yet accepted by the server: queued ops plus positive campaign deltas.
     * Example: 3 queued ops and campaigns at 5 and -1 give 8.
     */
    static int bekleyen(Context c) {
        int s = 0;
        try {
            s += new JSONArray(p(c).getString("kuyruk", "[]")).length();
        } catch (Throwable ignored) {
        }
        try {
            JSONObject kamp = new JSONObject(p(c).getString("kamp_birikim", "{}"));
            JSONArray ns = kamp.names();
            if (ns != null) for (int i = 0; i < ns.length(); i++)
                s += Math.max(0, kamp.getJSONObject(ns.getString(i)).optInt("delta", 0));
        } catch (Throwable ignored) {
        }
        return s;
    }

    /**
     * Does everything on a background thread. With ozet set, it first forces a full tazele. It
     * then sends an update broadcast with the current widget ids to every provider class in
     * RavzaWidgetlar.HEPSI that has at least one instance. Classes without instances are skipped.
     */
    static void herseyiYenile(Context ctx, boolean ozet) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            if (ozet) try {
                tazele(app, true);
            } catch (Throwable ignored) {
            }
            for (Class<?> cls : RavzaWidgetlar.HEPSI) {
                try {
                    AppWidgetManager m = AppWidgetManager.getInstance(app);
                    int[] ids = m.getAppWidgetIds(new ComponentName(app, cls));
                    if (ids == null || ids.length <= 0) continue;
                    Intent i = new Intent(app, cls).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    app.sendBroadcast(i);
                } catch (Throwable ignored) {
                }
            }
        }).start();
    }

    /**
     * Unless zorla is set, returns early when the cached summary is under 15 minutes old and from
     * today. The queue is flushed first, so the fetched summary already includes the local taps. A
     * reply is cached only if it looks like a JSON object. On failure the old summary is kept.
     */
    static void tazele(Context c, boolean zorla) {
        SharedPreferences pr = p(c);
        long son = pr.getLong("ozet_zaman", 0);
        if (!zorla && System.currentTimeMillis() - son < 15 * 60 * 1000L
                && bugun().equals(pr.getString("ozet_gun", ""))) return;
        gonderKuyruk(c);
        // Vakitleri de canlı çek
        boolean cihazKonum = VakitWidget.cihazKonumu(c);
        try {
            // Times are refetched when forced, when device location is in use, or when
            // VakitWidget.gerekirseCek reports that they are due.
            if (zorla || cihazKonum || VakitWidget.gerekirseCek(c))
                VakitWidget.cek(c);
        } catch (Throwable ignored) {
        }
        String url = SITE + "/api/user/widget-ozet?dil=" + dil();
        // Seçili bir kampanya varsa onu iste
        String secili = pr.getString("kampanya_secim", "");
        if (!secili.isEmpty()) url += "&kampanya=" + Uri.encode(secili);
        String r = http(url, "GET", null);
        if (r != null && r.startsWith("{")) {
            pr.edit().putString("ozet", r).putLong("ozet_zaman", System.currentTimeMillis()).putString("ozet_gun", bugun()).apply();
        }
    }

    /**
     * Cached summary from the last tazele. Returns an empty object when nothing is cached or the
     * cache is unreadable, so callers can use opt* without null checks.
     */
    static JSONObject ozet(Context c) {
        try {
            return new JSONObject(p(c).getString("ozet", "{}"));
        } catch (Throwable e) {
            return new JSONObject();
        }
    }

    /**
     * Blocking request that returns the response body only for 2xx statuses. Any other status or
     * any exception gives null, which callers treat as "retry later". Lines are joined without
     * separators, which is harmless for JSON bodies. Cookies are shared with the WebView in both
     * directions, so REST calls use the same login as pages in the app. Android rejects network
     * calls on the main thread, so callers run it on a worker thread.
     */
    static String http(String urlStr, String method, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(8_000);
            conn.setReadTimeout(12_000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "RavzaWidget/2.0 Android");
            // Cookie köprüsü: WebView oturumu için yazılmış cookie'leri REST isteklerine ekle
            try {
                String cookies = CookieManager.getInstance().getCookie(SITE);
                if (cookies != null && !cookies.isEmpty()) conn.setRequestProperty("Cookie", cookies);
            } catch (Throwable ignored) {
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes("UTF-8"));
                }
            }
            int code = conn.getResponseCode();
            // Dönen Set-Cookie'leri WebView CookieManager'a yaz
            try {
                List<String> sc = conn.getHeaderFields().get("Set-Cookie");
                // Header lookup is by exact key, so both spellings are tried.
                if (sc == null) sc = conn.getHeaderFields().get("set-cookie");
                if (sc != null && !sc.isEmpty()) {
                    CookieManager cm = CookieManager.getInstance();
                    for (String s : sc) cm.setCookie(SITE, s);
                    cm.flush();
                }
            } catch (Throwable ignored) {
            }
            if (code < 200 || code >= 300) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            return sb.toString();
        } catch (Throwable e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Parses a trimmed integer. Null or non-numeric input gives 0.
     */
    static int sayiYaz(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Local calendar date. Locale.US keeps the digits ASCII, so the keys built from it stay stable
     * whatever the device language.
     */
    static String bugun() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
    }

    static boolean tr() {
        return "tr".equals(dil());
    }

    /**
     * Size in dp follows the launcher convention: in portrait, the minimum width and maximum
     * height; in landscape, the maximum width and minimum height. Values of 40 or less, or missing
     * options, leave the given defaults in place. The result is in dpPx format.
     */
    static int[] boyutPx(Context c, AppWidgetManager am, int id, int defDp, int defDpH) {
        try {
            Bundle opt = am.getAppWidgetOptions(id);
            boolean port = c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            int wMin = opt.getInt(port ? AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH : AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
            int hMin = opt.getInt(port ? AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
            if (wMin > 40) defDp = wMin;
            if (hMin > 40) defDpH = hMin;
        } catch (Throwable ignored) {
        }
        return dpPx(c, defDp, defDpH);
    }

    /**
     * On Android 12 and above, collects up to four distinct sizes the launcher may show. Entries
     * under 40 dp on either side are dropped. Entries within 2 dp of one already kept count as
     * duplicates. Below Android 12 the list is empty.
     */
    static List<SizeF> boyutlar(AppWidgetManager am, int id) {
        List<SizeF> out = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                Bundle opt = am.getAppWidgetOptions(id);
                ArrayList<SizeF> szs = opt.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
                if (szs != null) for (SizeF s : szs) {
                    if (s.getWidth() < 40 || s.getHeight() < 40) continue;
                    boolean yeni = true;
                    for (SizeF o : out) {
                        if (Math.abs(o.getWidth() - s.getWidth()) < 2
                                && Math.abs(o.getHeight() - s.getHeight()) < 2) {
                            yeni = false;
                            break;
                        }
                    }
                    if (yeni && out.size() < 4) out.add(s);
                }
            } catch (Throwable ignored) {
            }
        }
        return out;
    }

    /**
     * Returns {width px, height px, scale×1000, density×1000}. Scale is density capped at 2.75 to
     * bound bitmap size, and each side is at least 80 px. Example: density 3.5 and 300×150 dp give
     * 825×412 px, 2750 and 3500. tuval divides the last two by 1000 again.
     */
    static int[] dpPx(Context c, float wDp, float hDp) {
        float d = c.getResources().getDisplayMetrics().density, scale = Math.min(d, 2.75f);
        return new int[]{Math.max(80, (int) (wDp * scale)), Math.max(80, (int) (hDp * scale)),
                (int) (scale * 1000), (int) (d * 1000)};
    }

    static WidgetCanvas tuval(int[] px) {
        return new WidgetCanvas(px[0], px[1], px[2] / 1000f, px[3] / 1000f);
    }

    /**
     * Opens the main activity at SITE plus path. CLEAR_TOP reuses an existing instance. Widgets
     * that use the same req share one PendingIntent whose data is replaced. For step-counter paths
     * without permission, an extra asks the activity to prompt for it.
     */
    static PendingIntent ac(Context c, String path, int req) {
        Intent i = new Intent(c, MainActivity.class);
        // Adım sayar açılacaksa ama izin verilmemişse, izin istemini aç
        if (path.startsWith("/adim-sayar") && !RavzaWidgetlar.Adim.izinVar(c)) {
            i.putExtra("rw_adim_izin", true);
        }
        i.setAction(Intent.ACTION_VIEW);
        i.setData(Uri.parse(SITE + path));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(c, req, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Broadcast back to a widget provider class. The request code keeps intents with different req
     * values distinct. With the same req, the newest action and extras replace the old ones.
     */
    static PendingIntent yayin(Context ctx, Class<?> cls, String action, int req, Bundle extras) {
        Intent i = new Intent(ctx, cls).setAction(action);
        if (extras != null) i.putExtras(extras);
        return PendingIntent.getBroadcast(ctx, req, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static final String YENILE = "com.example.ravza.RW_YENILE";

    /**
     * One-shot alarm that sends YENILE to the class. RTC does not wake a sleeping device. The
     * request code is the class name's hash, so each provider has one alarm, and rescheduling
     * replaces the previous one. Failures are ignored.
     */
    static void planla(Context c, Class<?> cls, long at) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(c, cls).setAction(YENILE);
            am.set(AlarmManager.RTC, at, PendingIntent.getBroadcast(c, cls.getName().hashCode(), i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses the first five characters as "HH:MM" on today shifted by gunFarki days, at second 0.
     * Example: "05:12 (+03)" with 1 gives tomorrow at 05:12. Text that cannot be parsed gives -1.
     */
    static long saatMs(String hhmm, int gunFarki) {
        try {
            String[] p = hhmm.trim().substring(0, 5).split(":");
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, gunFarki);
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(p[1]));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTimeInMillis();
        } catch (Throwable e) {
            return -1;
        }
    }

    // {sıradaki vaktin indeksi, sıradaki vaktin zamanı, önceki vaktin zamanı}; güneş atlanır
    static long[] siradaki(String[] v) {
        // Candidate indexes skip 1 (Sunrise). The first time still ahead wins, and the previous
        // time is its predecessor. Before Fajr, the previous time is yesterday's Isha. Example: at
        // 14:00 with Dhuhr at 13:10 and Asr at 16:40, it returns {3, Asr today, Dhuhr today}.
        // After Isha it returns {0, Fajr tomorrow, Isha today}.
        long simdi = System.currentTimeMillis();
        int[] sira = {0, 2, 3, 4, 5};
        for (int i = 0; i < 5; i++) {
            long ms = saatMs(v[sira[i]], 0);
            if (ms > simdi) {
                long onceki = i == 0 ? saatMs(v[5], -1) : saatMs(v[sira[i - 1]], 0);
                return new long[]{sira[i], ms, onceki};
            }
        }
        return new long[]{0, saatMs(v[0], 1), saatMs(v[5], 0)};
    }

    /**
     * Creates the fonts once, with SANS as the guard. Drawing helpers use these statics, which
     * stay null until this runs.
     */
    static void yaziTipleri(Context c) {
        if (SANS != null) return;
        SANS = Typeface.create("sans-serif", Typeface.NORMAL);
        SANS_B = Typeface.create("sans-serif-medium", Typeface.BOLD);
        SERIF = Typeface.create("serif", Typeface.BOLD);
        ARAP = Typeface.create("serif", Typeface.NORMAL);
    }

    /**
     * Bitmap plus a canvas scaled by s, so all drawing uses dp-like units and w and h are the size
     * in those units. d keeps the real density. rtl is taken once from the default locale.
     */
    static final class WidgetCanvas {
        final Bitmap bmp;
        final Canvas cv;
        final float h;
        final float d;
        final float s;

        /**
         * Total vertical shift applied to the shared canvas by kaydir, so ust can undo it.
         */
        float dy = 0.0f;
        final boolean rtl;
        final float w;

        /**
         * Shares the bitmap and canvas and translates that same canvas. The shift is permanent for
         * every view of it, so sub-areas must be created and drawn in order from top to bottom.
         */
        private WidgetCanvas(WidgetCanvas src, float dy, float h2) {
            this.bmp = src.bmp;
            this.cv = src.cv;
            this.s = src.s;
            this.d = src.d;
            this.w = src.w;
            this.h = h2;
            this.rtl = src.rtl;
            this.dy = src.dy + dy;
            this.cv.translate(0.0f, dy);
        }

        WidgetCanvas kaydir(float dy, float h2) {
            return new WidgetCanvas(this, dy, h2);
        }

        WidgetCanvas(int bmpW, int bmpH, float s, float d) {
            this.bmp = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);
            this.cv = new Canvas(bmp);
            this.s = s;
            this.d = d;
            this.w = bmpW / s;
            this.h = bmpH / s;
            this.cv.scale(s, s);
            this.rtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        }
    }

    /**
     * Text size is in canvas units, so on a WidgetCanvas it scales with s.
     */
    static TextPaint yazi(float sp, int renk, Typeface tf) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        p.setTextSize(sp);
        p.setColor(renk);
        p.setTypeface(tf);
        return p;
    }

    /**
     * Keeps the RGB of c and replaces only its alpha.
     */
    static int renkA(int c, int alpha) {
        return Color.argb(alpha, Color.red(c), Color.green(c), Color.blue(c));
    }

    /**
     * Vertical gold gradient between y1 and y2 in canvas coordinates. Pass the text's top and
     * bottom so the full ramp falls on the glyphs. Outside that band the end colours are clamped.
     */
    static TextPaint altinYazi(float sp, Typeface tf, float y1, float y2) {
        TextPaint p = yazi(sp, ALTIN, tf);
        p.setShader(new LinearGradient(0, y1, 0, y2,
        new int[]{ALTIN_A, ALTIN, ALTIN_K},
        new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        return p;
    }

    static final int KREM = 0xfff4ecdc;
    static final int ALTIN = 0xffe0c06a;

    /**
     * Paints the card in layers: gradient fill, then a star pattern, a corner glow and bottom
     * shading, all clipped to the rounded shape. The border is drawn last, outside the clip. The
     * 0.5 inset keeps the stroke inside the bitmap.
     */
    static void zemin(WidgetCanvas wc, float r) {
        Canvas c = wc.cv;
        RectF rect = new RectF(0.5f, 0.5f, wc.w - 0.5f, wc.h - 0.5f);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(0, 0, wc.w * 0.55f, wc.h * 1.1f,
        zeminRenk, new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        c.drawRoundRect(rect, r, r, p);

        int cp = c.save();
        Path clip = new Path();
        clip.addRoundRect(rect, r, r, Path.Direction.CW);
        c.clipPath(clip);

        // sekiz köşeli yıldız deseni
        final float spc = 28f, R = 12.04f;
        Paint ro = new Paint(Paint.ANTI_ALIAS_FLAG);
        ro.setStyle(Paint.Style.STROKE);
        ro.setStrokeWidth(0.45f);
        ro.setColor(0x1ce0c06a); // %11 saydam altın
        // Tiling starts one cell before 0 and runs one cell past each edge, so stars cut by the
        // edges are still drawn.
        for (float oy = -spc; oy < wc.h + spc; oy += spc) for (float ox = -spc; ox < wc.w + spc; ox += spc) {
            float cx = ox + spc / 2f, cyy = oy + spc / 2f;
            Path star = new Path();
            // Eight points, 45° apart, starting at the top, alternating between the outer radius
            // and the inner one.
            for (int i = 0; i < 8; i++) {
                double a = -Math.PI / 2 + i * (Math.PI / 4);
                float rr = (i % 2 == 0 ? R : 5.852f);
                float px = cx + (float) Math.cos(a) * rr;
                float py = cyy + (float) Math.sin(a) * rr;
                if (i == 0) star.moveTo(px, py);
                else star.lineTo(px, py);
            }
            star.close();
            c.drawPath(star, ro);
            c.drawCircle(cx, cyy, 3.08f, ro);
        }

        Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The glow centre sits above the top-right corner, and the radius of 0.75× the longer side
        // lets it fade out across the card.
        float gr = Math.max(wc.w, wc.h) * 0.75f;
        gp.setShader(new RadialGradient(wc.w * 0.92f, -wc.h * 0.15f, gr,
        new int[]{0x47e0c06a, 0x00e0c06a}, null,
        Shader.TileMode.CLAMP));
        c.drawRect(0, 0, wc.w, wc.h, gp);

        Paint ep = new Paint(Paint.ANTI_ALIAS_FLAG);
        ep.setShader(new LinearGradient(0, wc.h * 0.55f, 0, wc.h,
        0x00000000, 0x33000000, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, wc.w, wc.h, ep);

        // Restoring before the border stops the clip from cutting the outer half of its stroke.
        c.restoreToCount(cp);

        Paint bd = new Paint(Paint.ANTI_ALIAS_FLAG);
        bd.setStyle(Paint.Style.STROKE);
        bd.setStrokeWidth(0.9f);
        bd.setShader(new LinearGradient(0, 0, wc.w, wc.h,
        new int[]{0x80e0c06a, 0x29e0c06a, 0x5ce0c06a}, null,
        Shader.TileMode.CLAMP));
        c.drawRoundRect(rect, r, r, bd);
    }

    /**
     * The header belongs at the top of the whole bitmap. On a shifted view, the kaydir offset is
     * undone for the drawing and restored afterwards, even if drawing throws.
     */
    static void ust(WidgetCanvas wc, String ad, String sayi, float x) {
        if (wc.dy != 0f) {
            wc.cv.save();
            wc.cv.translate(0, -wc.dy);
            try {
                ust0(wc, ad, sayi, x);
            } finally {
                wc.cv.restore();
            }
            return;
        }
        ust0(wc, ad, sayi, x);
    }

    /**
     * x is both the side inset and the top offset of a gold dot of radius 6.5 with a blurred halo.
     * The name goes beside the dot, ellipsized to 55% of the width. The count goes at the opposite
     * edge, capped at 42%. In RTL both positions and alignments are mirrored.
     */
    static void ust0(WidgetCanvas wc, String ad, String sayi, float x) {
        Canvas c = wc.cv;
        float y = x + 6.5f, r = 6.5f;
        float dx = wc.rtl ? wc.w - x - r : x + r;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new SweepGradient(dx, y, new int[]{ALTIN, ALTIN_K, ALTIN_A, ALTIN}, null));
        Paint g = new Paint(Paint.ANTI_ALIAS_FLAG);
        g.setColor(0x55e0c06a);
        g.setMaskFilter(new BlurMaskFilter(5f, BlurMaskFilter.Blur.NORMAL));
        c.drawCircle(dx, y, r + 1.5f, g);
        c.drawCircle(dx, y, r, p);

        TextPaint tp = yazi(10.5f, ALTIN, SANS_B);
        tp.setLetterSpacing(0.04f);
        if (ad != null && !ad.isEmpty()) {
            if (wc.rtl) {
                tp.setTextAlign(Paint.Align.RIGHT);
                String adg = sigdir(ad, tp, wc.w * 0.55f);
                c.drawText(adg, dx - r - 6f, y + 3.7f, tp);
            } else
                c.drawText(sigdir(ad, tp, wc.w * 0.55f), dx + r + 6f, y + 3.7f, tp);
        }

        if (sayi != null && !sayi.isEmpty()) {
            TextPaint sp = yazi(10f, KREM_S, SANS);
            sp.setTextAlign(wc.rtl ? Paint.Align.LEFT : Paint.Align.RIGHT);
            c.drawText(sigdir(sayi, sp, wc.w * 0.42f), wc.rtl ? x : wc.w - x, y + 3.5f, sp);
        }
    }

    /**
     * Keys into the timings JSON. Their order gives the indexes 0–5 used by vakitAd, VAKIT_AR,
     * vakitler and siradaki.
     */
    static final String[] VK = {"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};

    static String vakitAd(Context c, int i) {
        return c.getString(new int[]{R.string.w_imsak, R.string.w_gunes, R.string.w_ogle,
                R.string.w_ikindi, R.string.w_aksam, R.string.w_yatsi}[i]);
    }

    /**
     * Returns six "HH:MM" strings, or "--:--" for each missing time. If the stored day is not
     * today, today's entry from the takvim30 cache is used when present. A present value shorter
     * than five characters makes substring throw, and then all six become "--:--".
     */
    static String[] vakitler(Context c) {
        String[] out = new String[6];
        try {
            JSONObject v = new JSONObject(pv(c).getString("json", "{}")).optJSONObject("timings");
            try {
                String bugun = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                if (!bugun.equals(pv(c).getString("tarih", ""))) {
                    JSONObject takvim = new JSONObject(pv(c).getString("takvim30", "{}"));
                    JSONObject dun = takvim.optJSONObject(bugun);
                    if (dun != null) v = dun;
                }
            } catch (Throwable ignored) {
            }
            for (int i = 0; i < 6; i++) out[i] = v != null ? v.optString(VK[i], "--:--").substring(0, 5) : "--:--";
        } catch (Throwable e) {
            for (int i = 0; i < 6; i++) out[i] = "--:--";
        }
        return out;
    }

    /**
     * Raw cached times object. Returns an empty object if nothing is stored or the data cannot be
     * parsed.
     */
    static JSONObject vakitJson(Context c) {
        try {
            return new JSONObject(pv(c).getString("json", "{}"));
        } catch (Throwable e) {
            return new JSONObject();
        }
    }

    static final String[] VAKIT_AR = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};

    /**
     * Layers are drawn in order: a shadow blurred and shifted down by 18% of R, a faint ring 4
     * units wider, then the gold body. The text baseline is cy - (ascent+descent)/2, which centres
     * the glyphs vertically on cy.
     */
    static void altinDugme(WidgetCanvas wc, float cx, float cy, float R, String text) {
        Canvas c = wc.cv;
        Paint g = new Paint(Paint.ANTI_ALIAS_FLAG);
        g.setColor(0x73000000);
        g.setMaskFilter(new BlurMaskFilter(R * 0.5f, BlurMaskFilter.Blur.NORMAL));
        c.drawCircle(cx, cy + R * 0.18f, R, g);
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setColor(0x2ee0c06a);
        c.drawCircle(cx, cy, R + 4, ring);
        Paint grad = new Paint(Paint.ANTI_ALIAS_FLAG);
        grad.setShader(new RadialGradient(cx - R * 0.3f, cy - R * 0.4f, R * 1.4f,
        new int[]{0xfffff4d0, ALTIN, ALTIN_K},
        new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, R, grad);
        TextPaint tp = yazi(R * 1.15f, 0xff1a1206, SANS);
        tp.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = tp.getFontMetrics();
        c.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2f, tp);
    }

    /**
     * Track 5 units high. oran is clamped to 0..1, and at 0 only the empty track is drawn. The
     * fill gradient spans only the filled part, and a blurred copy at lower alpha under it gives
     * the glow. With nokta set, a glowing knob marks the fill end.
     */
    static void cubuk(WidgetCanvas wc, float x, float y, float w, float oran, boolean nokta) {
        Canvas c = wc.cv;
        float h = 5, r = 2.5f;
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(KREM_SS);
        c.drawRoundRect(new RectF(x, y, x + w, y + h), r, r, bg);
        oran = Math.max(0, Math.min(1, oran));
        if (oran <= 0) return;
        float dx = x + w * oran;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(x, 0, dx, 0,
        PETROL, ALTIN, Shader.TileMode.CLAMP));
        Paint pb = new Paint(p);
        pb.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));
        pb.setAlpha(150);
        RectF rr = new RectF(x, y, dx, y + h);
        c.drawRoundRect(rr, r, r, pb);
        c.drawRoundRect(rr, r, r, p);
        if (nokta) {
            Paint dp = new Paint(Paint.ANTI_ALIAS_FLAG);
            dp.setColor(0xfffff3cf);
            Paint g = new Paint(Paint.ANTI_ALIAS_FLAG);
            g.setColor(0xaae0c06a);
            g.setMaskFilter(new BlurMaskFilter(7, BlurMaskFilter.Blur.NORMAL));
            c.drawCircle(dx, y + h / 2f, 7, g);
            c.drawCircle(dx, y + h / 2f, 5, dp);
        }
    }

    /**
     * The track is a full circle, and progress runs clockwise from the top. The sweep shader is
     * rotated -90° so its start matches the arc's start. The colour stop sits at oran but never
     * below 0.05. Ratios at or below 0.002 draw only the track.
     */
    static void halka(WidgetCanvas wc, float cx, float cy, float R, float stroke, float oran, int iz, int ac, int hedef) {
        Canvas c = wc.cv;
        Paint izp = new Paint(Paint.ANTI_ALIAS_FLAG);
        izp.setStyle(Paint.Style.STROKE);
        izp.setStrokeWidth(stroke);
        izp.setColor(iz);
        c.drawCircle(cx, cy, R, izp);
        oran = Math.max(0, Math.min(1, oran));
        if (oran <= 0.002f) return;
        RectF r = new RectF(cx - R, cy - R, cx + R, cy + R);
        Paint ap = new Paint(Paint.ANTI_ALIAS_FLAG);
        ap.setStyle(Paint.Style.STROKE);
        ap.setStrokeWidth(stroke);
        ap.setStrokeCap(Paint.Cap.ROUND);
        ap.setShader(new SweepGradient(cx, cy, new int[]{ac, hedef, hedef}, new float[]{0f, Math.max(0.05f, oran), 1f}));
        Matrix mx = new Matrix();
        mx.setRotate(-90, cx, cy);
        ap.getShader().setLocalMatrix(mx);
        Paint gp = new Paint(ap);
        gp.setMaskFilter(new BlurMaskFilter(stroke * 0.9f, BlurMaskFilter.Blur.NORMAL));
        gp.setAlpha(140);
        c.drawArc(r, -90, 360 * oran, false, gp);
        c.drawArc(r, -90, 360 * oran, false, ap);
    }

    /**
     * Null gives an empty string. Otherwise the text is cut with an end ellipsis to fit w at this
     * paint's size.
     */
    static String sigdir(String s, TextPaint p, float w) {
        if (s == null) return "";
        return TextUtils.ellipsize(s, p, w, TextUtils.TruncateAt.END).toString();
    }

    /**
     * Lays out at most maxSatir lines. While the last line is ellipsized, the size drops by 0.5
     * until minBoy. Example: 14 → 13.5 → 13… stops once the text fits or minBoy is reached. The
     * size found stays set on tp. Returns the height drawn, or 0 for null or empty text, which
     * draws nothing.
     */
    static float paragraf(WidgetCanvas wc, String s, TextPaint tp, float x, float y, float w, int maxSatir,
            Layout.Alignment hiza, float minBoy) {
        if (s == null || s.isEmpty()) return 0f;
        float boy = tp.getTextSize();
        StaticLayout sl;
        // Son satır kesiliyorsa yazıyı alt sınıra kadar küçült
        while (true) {
            tp.setTextSize(boy);
            sl = StaticLayout.Builder.obtain(s, 0, s.length(), tp, (int) w).setAlignment(hiza)
                    .setLineSpacing(0f, 1.12f).setMaxLines(maxSatir).setEllipsize(TextUtils.TruncateAt.END).build();
            if (sl.getLineCount() <= 0 || sl.getEllipsisCount(sl.getLineCount() - 1) <= 0 || boy <= minBoy) break;
            boy -= 0.5f;
        }
        wc.cv.save();
        wc.cv.translate(x, y);
        sl.draw(wc.cv);
        wc.cv.restore();
        return sl.getHeight();
    }

    /**
     * The default locale's two-letter language if it is one of the supported codes, otherwise
     * "en". Used in request bodies, query strings and number formatting.
     */
    static String dil() {
        String l = Locale.getDefault().getLanguage();
        return (l != null && "tr en ar de fr it nl ru ku ja zh".contains(l) && l.length() == 2) ? l : "en";
    }

}
