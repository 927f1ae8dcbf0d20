/*
 * Keeps a home-screen prayer-time panel supplied with data and draws it. hepsiniYenile runs on a
 * worker thread and does three things in order. It saves a new device location through
 * cihazKonumu. It calls cek when forced, when the location moved, or when gerekirseCek finds the
 * cache stale; cek then runs takvimCek. Finally it asks RavzaW.herseyiYenile to redraw. All of
 * these share one preferences file, with keys such as lat, lng, zaman, tarih, json, vakit_surum,
 * yer_ad and takvim30. ciz draws from the current timings, sonraki picks the next redraw time
 * around prayer and kerahat boundaries, and onReceive turns time, date, zone and locale broadcasts
 * into a refresh.
 */
package com.calnelia.ravza;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextPaint;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vakit paneli:
 *   • Üst: konum + hicri tarih
 *   • Sol blok: sıradaki vakit adı (+ Arapçası) ve büyük geri sayım
 *   • Sağ blok: dini gün (ad + tarih + "N gün kaldı")
 *   • Kerahat rozeti ya da "kılınabilir" rozeti, vakit aralık çubuğu
 *   • Alt şerit: vakit hücreleri, aktif vakit vurgulu
 */
public class VakitWidget extends RavzaWidgetlar.RwTaban {
    /**
     * Name of the preferences file that the fetch, location and staleness methods all read and
     * write.
     */
    static final String ON    = "ravza_widget";
    /**
     * Base endpoint, which can be overridden by a JVM system property; both cek and takvimCek
     * append their query strings to it.
     */
    static final String API   = System.getProperty("ravza.vakit.api", "https://prayer-times.example/api/namaz-vakitleri");
    /** Vakit şeması sürümü — önbellektekinden farklıysa vakitler yeniden çekilir. */
    static final int VAKIT_SURUM = 2;
    static final String YENILE = "com.example.ravza.WIDGET_YENILE";
    static final String[] HICRI_TR = {"Muharrem", "Safer", "Rebi\u00fclevvel", "Rebi\u00fclahir", "Cemaziyelevvel",
            "Cemaziyelahir", "Recep", "\u015eaban", "Ramazan", "\u015eevval", "Zilkade", "Zilhicce"};
    /** Kerahat penceresinin uzun bölümlerinin süresi (ms). */
    static final long KERAHAT_TUTANAK = 45L * 60_000L;

    /** Günün vakitlerini (konum varsa yer adıyla) çeker; ardından takvimi de günceller. */
    static void cek(Context c) {
        SharedPreferences pv = c.getSharedPreferences(ON, 0);
        String lat = pv.getString("lat", ""), lon = pv.getString("lng", "");
        String url = API;
        // Coordinates are sent only when both are saved; otherwise the bare endpoint is requested
        // with no location or place name.
        if (!lat.isEmpty() && !lon.isEmpty())
            url = API + "?lat=" + lat + "&lon=" + lon + "&yer=1&dil=" + Locale.getDefault().getLanguage();
        HttpURLConnection cn = null;
        try {
            cn = (HttpURLConnection) new URL(url).openConnection();
            cn.setConnectTimeout(8000);
            cn.setReadTimeout(10000);
            cn.setRequestProperty("Accept", "application/json");
            cn.setRequestProperty("User-Agent", "RavzaWidget/2.0 Android");
            // A non-200 status ends here without calling takvimCek; only the exception path below
            // also tries the calendar.
            if (cn.getResponseCode() != 200) { cn.disconnect(); return; }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(cn.getInputStream(), "UTF-8"))) {
                String satır; while ((satır = rd.readLine()) != null) sb.append(satır);
            }
            JSONObject o = new JSONObject(sb.toString());
            // A body without "timings" is not cached, so the previous day's data stays in use.
            if (!o.has("timings")) { cn.disconnect(); return; }
            String bugun = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
            // The body is stored together with today's date, the fetch time and the schema
            // version, which are exactly the three things gerekirseCek checks.
            SharedPreferences.Editor ed = pv.edit().putString("json", o.toString()).putString("tarih", bugun)
                    .putLong("zaman", System.currentTimeMillis()).putInt("vakit_surum", VAKIT_SURUM);
            JSONObject yer = o.optJSONObject("yer");
            // The place name is written only when the response has a non-empty one, so an earlier
            // yer_ad survives a response that lacks it.
            if (yer != null && !yer.optString("ad").isEmpty())
                ed.putString("yer_ad", yer.optString("ad")).putString("yer_alt", yer.optString("alt"));
            ed.apply();
        } catch (Throwable e) {
            if (cn != null) cn.disconnect();
            takvimCek(c); // hata olsa da takvim denenir
            return;
        }
        cn.disconnect();
        takvimCek(c);
    }

    /** Cihazın son bilinen konumu kayıtlı konumdan belirgin farklıysa kaydeder; kaydettiyse true. */
    static boolean cihazKonumu(Context c) {
        try {
            // Either coarse or fine permission is enough; without both, nothing is read.
            if (c.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED
                    && c.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED)
                return false;
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return false;
            Location en = null;
            // Only enabled providers are asked, and the newest fix by timestamp wins; a provider
            // that throws SecurityException is skipped rather than aborting the loop.
            for (String saglayici : lm.getProviders(true)) {
                try {
                    Location l = lm.getLastKnownLocation(saglayici);
                    if (l != null && (en == null || l.getTime() > en.getTime())) en = l;
                } catch (SecurityException ignored) {}
            }
            if (en == null) return false;
            if (System.currentTimeMillis() - en.getTime() > 21600000L) return false; // 6 saatten eski konum kullanılmaz
            SharedPreferences pv = c.getSharedPreferences(ON, 0);
            float[] mesafe = new float[1];
            String lat = pv.getString("lat", ""), lon = pv.getString("lng", "");
            if (!lat.isEmpty() && !lon.isEmpty()) {
                try {
                    // Fills mesafe[0] with metres between the saved and new points; if parsing
                    // fails, it stays 0.
                    Location.distanceBetween(Double.parseDouble(lat), Double.parseDouble(lon),
                            en.getLatitude(), en.getLongitude(), mesafe);
                } catch (Throwable ignored) {}
            }
            // With saved coordinates, a move under 500 m counts as the same place. Unparsable
            // saved values leave the distance at 0, so they also return false here.
            if (!lat.isEmpty() && !lon.isEmpty() && mesafe[0] < 500.0F) return false; // 500 m içinde: aynı konum
            // Stores four decimals, about 11 m of latitude. Resetting zaman to 0 makes the 6-hour
            // age test in gerekirseCek true, so the next check refetches for the new place.
            pv.edit().putString("lat", String.format(Locale.US, "%.4f", en.getLatitude()))
                    .putString("lng", String.format(Locale.US, "%.4f", en.getLongitude()))
                    .putLong("zaman", 0L).apply();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Önbellekteki vakitler eskidiyse (sürüm, gün ya da 6 saat) true. */
    static boolean gerekirseCek(Context c) {
        SharedPreferences pv = c.getSharedPreferences(ON, 0);
        // A cache written under another schema version is stale regardless of its date.
        if (pv.getInt("vakit_surum", 0) != VAKIT_SURUM) return true;
        String bugun = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        // konum var ama yer adı gelmemişse dakikada bir yeniden dene
        if (pv.getString("yer_ad", "").isEmpty() && !pv.getString("lat", "").isEmpty()
                && System.currentTimeMillis() - pv.getLong("zaman", 0L) > 60000L) return true;
        // Stale when the stored day differs from today or the last fetch is over 6 hours old. A
        // missing zaman of 0 always counts as old.
        return !bugun.equals(pv.getString("tarih", ""))
                || System.currentTimeMillis() - pv.getLong("zaman", 0L) > 21600000L;
    }

    /**
     * Entry point for refreshing data and widgets; zorla forces a fetch and is passed through to
     * the redraw.
     */
    static void hepsiniYenile(Context c, boolean zorla) {
        // Only the application context is captured, so the thread does not hold the caller's
        // context.
        Context app = c.getApplicationContext();
        new Thread(() -> {
            // Location is checked first so that a changed position leads straight into cek with
            // the new coordinates.
            boolean konumDegisti = cihazKonumu(app);
            try {
                if (zorla || konumDegisti || gerekirseCek(app)) cek(app);
            } catch (Throwable ignored) {}
            // Runs even when the fetch threw, so the widgets redraw from whatever is cached.
            RavzaW.herseyiYenile(app, zorla);
        }).start();
    }

    /** Şu an içinde bulunulan kerahat penceresi [baş, bit]; pencere dışındaysa null. */
    static long[] kerahat(String[] timings, long now) {
        // Needs at least six entries because indices 1, 2 and 4 are read, matching the six strip
        // cells in ciz.
        if (timings == null || timings.length < 6) return null;
        long ogle = RavzaW.saatMs(timings[1], 0);
        long imsak = RavzaW.saatMs(timings[2], 0);
        long ikindi = RavzaW.saatMs(timings[4], 0);
        // Three windows, each [start, end): 45 minutes from timings[1], 10 minutes before
        // timings[2], and 45 minutes before timings[4]. If saatMs gives T for timings[4], that
        // window is [T−2,700,000, T).
        long[][] pencereler = {
                { ogle, ogle + KERAHAT_TUTANAK },
                { imsak - 10L * 60_000L, imsak },
                { ikindi - KERAHAT_TUTANAK, ikindi },
        };
        // Windows with a non-positive start are ignored. The first window containing now is
        // returned as the same array, so callers get both bounds.
        for (long[] w : pencereler) if (w[0] > 0 && now >= w[0] && now < w[1]) return w;
        return null;
    }

    /** Bir sonraki kerahat penceresinin başlangıcı (ms); yoksa 0. */
    static long kerahatSonrakiBas(String[] timings, long now) {
        if (timings == null || timings.length < 6) return 0;
        // The same three window starts as in kerahat, kept in the same order and offsets so the
        // two methods agree.
        long[] atlar = {
                RavzaW.saatMs(timings[1], 0),
                RavzaW.saatMs(timings[2], 0) - 10L * 60_000L,
                RavzaW.saatMs(timings[4], 0) - KERAHAT_TUTANAK,
        };
        long en = 0;
        // Takes the smallest start still in the future; 0 means none remain for the day.
        for (long t : atlar) if (t > now && (en == 0 || t < en)) en = t;
        return en;
    }

    @Override String yol() { return "/ezan-vakti"; }

    @Override String aciklama(Context c) { return c.getString(R.string.w_ad); }

    @Override int[] boyut() { return new int[]{300, 150}; }

    /**
     * Draws the panel from top to bottom. The header comes first, then the next prayer's name and
     * countdown, the religious-day block on the right, the remaining-time line with its badge, the
     * range bar and the cell strip. Narrow cards under 220 wide drop the Arabic name, the right
     * block and the strip, and low cards under 128 high stop after the badge.
     */
    @Override void ciz(Context c, RavzaW.WidgetCanvas wc, RemoteViews rv, int wid, JSONObject yemek) {
        String[] vakitler = RavzaW.vakitler(c);
        long[] sonraki = RavzaW.siradaki(vakitler);
        // As used here, siradaki returns the next prayer's index in [0], its time in [1] and the
        // start of the current interval in [2].
        int vi = (int) sonraki[0];
        long zS = System.currentTimeMillis();
        // Fraction of the current interval already elapsed. Math.max(1, …) avoids dividing by
        // zero, and a non-positive start yields 0. For example, a start 30 minutes ago and a
        // target 90 minutes ahead gives 0.25.
        float aralik = sonraki[2] > 0 ? (zS - sonraki[2]) / (float) Math.max(1, sonraki[1] - sonraki[2]) : 0;

        // başlık: konum + hicri tarih
        String loc = RavzaW.pv(c).getString("yer_ad", "");
        String hicri = "";
        try {
            // A missing date or hijri object throws here, and the catch leaves hicri empty, so the
            // header shows only the place.
            JSONObject h = RavzaW.vakitJson(c).optJSONObject("date").optJSONObject("hijri");
            hicri = h.optString("day", "") + " " + RavzaWidgetlar.hicriAy(c, h) + " " + h.optString("year", "");
        } catch (Throwable ignored) {}
        RavzaW.ust(wc, loc.isEmpty() ? "Ravza" : loc, wc.w < 220 ? "" : hicri.trim(), 14);

        boolean dar = wc.w < 220;
        boolean alca = wc.h < 128;   // alçak kart: çubuk ve şerit çizilmez
        TextPaint ainc = RavzaW.yazi(dar ? 13 : 15, RavzaW.ALTIN, RavzaW.SERIF);
        String vad = RavzaW.vakitAd(c, vi);
        float vaY = 28 + 18;
        wc.cv.drawText(vad, 14, vaY, ainc);
        // vakit adının yanında Arapça karşılığı (dar kartta yok)
        if (!dar) {
            TextPaint aar = RavzaW.yazi(15, RavzaW.KREM_S, RavzaW.ARAP);
            wc.cv.drawText(RavzaW.VAKIT_AR[vi], 14 + ainc.measureText(vad) + 8, vaY, aar);
        }

        // büyük geri sayım; orta/geniş kartta kart yüksekliğine göre büyür
        float cinsS = dar ? 26 : Math.min(36, wc.h * 0.24f);
        // Counts down to the next prayer time in sonraki[1].
        RavzaWidgetlar.RwTaban.sayac(wc, rv, sonraki[1], 13, 48, cinsS, false);

        // sağ blok: dini gün (dar kartta yok)
        JSONArray dini = yemek != null ? yemek.optJSONArray("dini_gunler") : null;
        if (!dar && dini != null) {
            JSONObject s = null;
            long sTs = 0, now = System.currentTimeMillis();
            // henüz bitmemiş ilk dini gün
            for (int i = 0; i < dini.length() && s == null; i++) {
                JSONObject o = dini.optJSONObject(i); if (o == null) continue;
                String g = o.optString("gece", "");
                // An entry is an evening one when "gece" is non-empty and not the literal text
                // "null".
                boolean akşam = !g.isEmpty() && !"null".equals(g);
                RavzaW.saatMs("00:00", 0);
                try {
                    SimpleDateFormat pf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    // Dates are read in the Europe/Istanbul zone, whatever the device zone is.
                    pf.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));
                    long baş = pf.parse(akşam ? g : o.optString("tarih")).getTime();
                    if (akşam) baş += 18L * 3600_000L; // gece başlangıcı ~18:00
                    // Evening entries start at 18:00 on the gece date and last 12 hours; others
                    // cover their whole tarih day of 24 hours.
                    long bit = baş + (akşam ? 12L : 24L) * 3600_000L;
                    if (bit > now) { s = o; sTs = baş; }
                } catch (Exception ignored) {}
            }
            if (s != null) {
                String g = s.optString("gece", ""); boolean akşam = !g.isEmpty() && !"null".equals(g);
                // Whole days until the start, rounded down: a start 60 hours away shows 2.
                long kalan = Math.max(0, (sTs - now) / 86400000L);
                String ms = "";
                try {
                    SimpleDateFormat pf = new SimpleDateFormat("yyyy-MM-dd", Locale.US); pf.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));
                    // The displayed date always comes from tarih, even for evening entries, and is
                    // formatted in the same zone it was parsed in.
                    SimpleDateFormat cf = new SimpleDateFormat("d MMM EEE", Locale.getDefault()); cf.setTimeZone(pf.getTimeZone());
                    ms = cf.format(pf.parse(s.optString("tarih")));
                } catch (Exception ignored) {}
                float sx = wc.w - 14;
                TextPaint dk = RavzaW.yazi(12.5f, RavzaW.ALTIN, RavzaW.SERIF);
                dk.setTextAlign(Paint.Align.RIGHT); dk.setFakeBoldText(true);
                TextPaint dk2 = RavzaW.yazi(9.5f, RavzaW.KREM_S, RavzaW.SANS);
                dk2.setTextAlign(Paint.Align.RIGHT);
                TextPaint dk3 = RavzaW.yazi(12, RavzaW.ALTIN_P, RavzaW.SANS_B);
                dk3.setTextAlign(Paint.Align.RIGHT);
                // Each text is cut to 42% of the card width so it does not run into the countdown
                // on the left.
                float gen = wc.w * 0.42f;
                wc.cv.drawText(RavzaW.sigdir(s.optString("ad"), dk, gen), sx, 64, dk);
                wc.cv.drawText(RavzaW.sigdir(ms + (akşam ? " · " + RavzaWidgetlar.L("aksam_baslar") : ""), dk2, gen), sx, 78, dk2);
                // Once the start has passed, the line shows a today or tonight label instead of a
                // day count.
                String gun = sTs <= now ? RavzaWidgetlar.L(akşam ? "bu_gece" : "bugun")
                        : RavzaWidgetlar.L("gun_kaldi", kalan);
                wc.cv.drawText(gun, sx, 93, dk3);
            }
        }

        // kalan süre satırı
        TextPaint et = RavzaW.yazi(10.5f, RavzaW.KREM_S, RavzaW.SANS);
        // Places the line below the countdown, which grows with cinsS. With 36 this is 105; with
        // 26 it is 92.5.
        float cubY = 50 + 1.25f * cinsS + 10; // sayaç bloğunun altından akar
        long zN = System.currentTimeMillis();
        long[] kerahat = kerahat(vakitler, zN);
        String ipucu = c.getString(R.string.w_kalan).toLowerCase(Locale.getDefault()) + " · " + vad + " " + vakitler[vi];
        wc.cv.drawText(ipucu, 14, cubY, et);
        // kerahat / kılınabilir rozeti sağda (dar kartta yalnızca kerahat noktası)
        if (!dar) {
            String etiket; int zemin, kenar, yazi;
            if (kerahat != null) {
                // Minutes left, rounded up and at least 1: 61 seconds left gives
                // (61,000+59,999)/60,000 = 2.
                long dkSon = Math.max(1, (kerahat[1] - zN + 59999) / 60000);
                java.text.SimpleDateFormat sf = new java.text.SimpleDateFormat("HH:mm", Locale.getDefault());
                etiket = "⚠ " + RavzaWidgetlar.L("kerahat") + " · " + sf.format(new Date(kerahat[0])) + "–" + sf.format(new Date(kerahat[1])) + " · " + dkSon + " " + RavzaWidgetlar.L("dk_kisa");
                zemin = 0x59C04A2E; kenar = 0x99F0735C; yazi = 0xFFFFB3A8;
            } else {
                etiket = "✓ " + RavzaWidgetlar.L("kilinabilir");
                zemin = 0x382EA06E; kenar = 0x738FF0C3; yazi = 0xFF8FF0C3;
            }
            TextPaint rt = RavzaW.yazi(10.5f, yazi, RavzaW.SANS_B);
            // The badge text is cut to half the card width, less its padding.
            String rozet = RavzaW.sigdir(etiket, rt, wc.w * 0.5f - 18);
            // The badge is right-aligned 14 px from the edge. Its pill is 18 high, with 9 px of
            // padding on each side of the text.
            float rw = rt.measureText(rozet) + 18, rx = wc.w - 14 - rw, ry = cubY - 13;
            RectF rr1 = new RectF(rx, ry, rw + rx, 18 + ry);
            Paint bz = new Paint(Paint.ANTI_ALIAS_FLAG); bz.setColor(zemin); wc.cv.drawRoundRect(rr1, 9, 9, bz);
            Paint kr = new Paint(Paint.ANTI_ALIAS_FLAG); kr.setStyle(Paint.Style.STROKE); kr.setStrokeWidth(0.9f); kr.setColor(kenar);
            wc.cv.drawRoundRect(rr1, 9, 9, kr);
            wc.cv.drawText(rozet, rx + 9, cubY, rt);
        } else if (kerahat != null) {
            // dar kartta rozet yok — yerine küçük bir nokta: "şu an kerahat" belli olsun
            Paint du = new Paint(Paint.ANTI_ALIAS_FLAG); du.setColor(0xFFF0735C);
            wc.cv.drawCircle(wc.w - 14 - 4, cubY - 4, 3.5f, du);
        }
        if (alca) return;   // alçak kartta çubuk ve şerit yok
        // vakit aralık çubuğu
        RavzaW.cubuk(wc, 16, cubY + 9, wc.w - 28 - 4, aralik, true);

        // alt şerit: vakit hücreleri (aktif vurgulu)
        if (dar) return; // dar kartta şerit yok
        // The strip starts 22 px below the line and fills down to 8 px from the bottom. On a
        // 300×200 card with cubY 105, this gives satY 127 and yuk 65.
        float satY = cubY + 9 + 13, yuk = wc.h - satY - 8;
        // On a 150-high card yuk comes to 15, so the strip is skipped.
        if (yuk < 26) return; // şerit için yer yok
        // Six equal cells across the inner width: 300 wide gives about 45.3 each.
        float hucr = (wc.w - 28) / 6f;
        long zSim = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            float hx = 14 + i * hucr;
            boolean akt = i == vi;
            // geçmiş vakitler soluk (sıradaki vakit imsak ve 6 saatten uzaksa soluklaştırma yok)
            boolean gecti = !akt && RavzaW.saatMs(vakitler[i], 0) < zSim && !(vi == 0 && sonraki[1] > zSim + 6 * 3600_000L);
            RectF hr = new RectF(hx + 2, satY, hx + hucr - 2, satY + yuk);
            if (akt) {
                Paint hfill = new Paint(Paint.ANTI_ALIAS_FLAG);
                hfill.setShader(new LinearGradient(0, satY, 0, satY + yuk,
                        0x3DE0C06A, 0x0FE0C06A, Shader.TileMode.CLAMP));
                wc.cv.drawRoundRect(hr, 11, 11, hfill);
                Paint hst = new Paint(Paint.ANTI_ALIAS_FLAG); hst.setStyle(Paint.Style.STROKE);
                hst.setStrokeWidth(0.9f); hst.setColor(0x80E0C06A);
                wc.cv.drawRoundRect(hr, 11, 11, hst);
            }
            // üstte vakit adı, altta saat
            TextPaint hl = RavzaW.yazi(9.5f, akt ? RavzaW.ALTIN_P : RavzaW.KREM_S, RavzaW.SANS);
            hl.setTextAlign(Paint.Align.CENTER);
            if (gecti) hl.setAlpha(110);
            wc.cv.drawText(RavzaW.sigdir(RavzaW.vakitAd(c, i), hl, hucr - 4),
                    hx + hucr / 2, satY + 0.42f * yuk, hl);
            // The time size shrinks with the cell, at 27% of its width capped at 13.5: a 45.3-wide
            // cell gives about 12.2.
            TextPaint ht = RavzaW.yazi(Math.min(13.5f, hucr * 0.27f), akt ? RavzaW.ALTIN_P : RavzaW.KREM, RavzaW.SANS_B);
            ht.setTextAlign(Paint.Align.CENTER);
            if (gecti) ht.setAlpha(110);
            wc.cv.drawText(vakitler[i], hx + hucr / 2, satY + 0.42f * yuk + 15, ht);
        }
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        String a = intent.getAction();
        // Sistem saat/tarih/saat dilimi/dil değişiklikleri de yenilemeyi tetikler.
        if (YENILE.equals(a) || Intent.ACTION_TIME_CHANGED.equals(a) || Intent.ACTION_TIMEZONE_CHANGED.equals(a)
                || Intent.ACTION_DATE_CHANGED.equals(a) || Intent.ACTION_LOCALE_CHANGED.equals(a)) {
            // saf is true for any system broadcast, and for YENILE only when the "ag" extra is
            // set.
            boolean saf = !YENILE.equals(a) || intent.getBooleanExtra("ag", false);
            intent = new Intent(intent).setAction(RavzaW.YENILE).putExtra("ag", saf);
            RavzaW.herseyiYenile(ctx, false);
        }
        // Every broadcast, matched or not, is also handed to the base class.
        super.onReceive(ctx, intent);
    }

    /** Bir sonraki çizim zamanı: vakit değişimi, en geç 15 dk, kerahat sınırları. */
    @Override long sonraki(Context c) {
        String[] vakitler = RavzaW.vakitler(c);
        long[] siradaki = RavzaW.siradaki(vakitler);
        long now = System.currentTimeMillis();
        // Starts from the earliest of three times: the base class's time, 2 seconds after the next
        // prayer, and at most 15 minutes from now.
        long min = Math.min(super.sonraki(c), Math.min(siradaki[1] + 2000L, 900000L + now));
        long[] k = kerahat(vakitler, now);
        // Inside a kerahat window it redraws at least every minute so the badge's minute count
        // keeps moving, and 1 second after the window ends.
        if (k != null) return Math.min(min, Math.min(k[1] + 1000L, now + 60000L));
        long bas = kerahatSonrakiBas(vakitler, now);
        // Otherwise it wakes 1 second after the next window opens so the badge switches on time.
        if (bas > now) return Math.min(min, bas + 1000L);
        return min;
    }

    /** Bu ayın ve gelecek ayın takvimini çekip bugünden itibaren günleri "takvim30" olarak saklar. */
    static void takvimCek(Context c) {
        SharedPreferences pv = c.getSharedPreferences(ON, 0);
        String lat = pv.getString("lat", ""), lon = pv.getString("lng", "");
        if (lat.isEmpty() || lon.isEmpty()) return;
        String bugun = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        String konum = lat + "|" + lon;
        // The key is today's date plus both coordinates, so a new day or a saved move triggers a
        // new download.
        if ((bugun + "|" + konum).equals(pv.getString("takvim30_anahtar", ""))) return; // aynı gün + konum: zaten çekilmiş
        try {
            JSONObject m = new JSONObject();
            Calendar aCal = Calendar.getInstance();
            // Two passes: the current month, then the next.
            for (int ay = 0; ay < 2; ay++) {
                HttpURLConnection cm = null;
                try {
                    String ca = API + "?calendar=1&lat=" + lat + "&lon=" + lon
                            + "&month=" + (aCal.get(Calendar.MONTH) + 1) + "&year=" + aCal.get(Calendar.YEAR);
                    cm = (HttpURLConnection) new URL(ca).openConnection();
                    cm.setConnectTimeout(8000);
                    cm.setReadTimeout(12000);
                    cm.setRequestProperty("Accept", "application/json");
                    cm.setRequestProperty("User-Agent", "RavzaWidget/2.0 Android");
                    // A failed month returns before saving, so a partial calendar is never stored
                    // and the key is left unchanged for a retry.
                    if (cm.getResponseCode() != 200) return; // eksik takvim saklanmaz
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader rd = new BufferedReader(new InputStreamReader(cm.getInputStream(), "UTF-8"))) {
                        String satır; while ((satır = rd.readLine()) != null) sb.append(satır);
                    }
                    JSONArray arr = new JSONObject(sb.toString()).optJSONArray("calendar");
                    if (arr == null) return;
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject g = arr.optJSONObject(i); if (g == null) continue;
                        String tarih = g.optString("date");
                        // Skips entries whose date is not ten characters long or is before today;
                        // string order matches date order for this format.
                        if (tarih.length() != 10 || tarih.compareTo(bugun) < 0) continue; // geçmişi biriktirme
                        JSONObject tk = new JSONObject();
                        // Each day keeps only the RavzaW.VK keys, with "--:--" where the response
                        // has no value.
                        for (String key : RavzaW.VK) tk.put(key, g.optString(key, "--:--"));
                        m.put(tarih, tk);
                    }
                } finally { if (cm != null) cm.disconnect(); }
                // Moving the month and then setting day 1 avoids month-end problems: January 31
                // becomes February 1, not March.
                aCal.add(Calendar.MONTH, 1); aCal.set(Calendar.DATE, 1);
            }
            // Stored only with at least 25 days. On the 20th of a 30-day month, the current month
            // gives 11 days and the next month adds up to about 30.
            if (m.length() >= 25) pv.edit().putString("takvim30", m.toString()).putString("takvim30_anahtar", bugun + "|" + konum).apply();
        } catch (Throwable ignored) {}
    }
}
