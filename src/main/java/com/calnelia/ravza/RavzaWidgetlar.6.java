package com.calnelia.ravza;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ana ekran widget'ları: her biri bir Bitmap üzerine çizilir ve RemoteViews ile
 * gösterilir. Tıklamalar uygulamayı widget'ın yoluna açar.
 */
public final class RavzaWidgetlar {
    static float pad;

    // ── Ortak widget tabanı ──────────────────────────────────────────────────

    /** Paylaşılan iskelet: ilk çizim → tazeleme → yeniden çizim ve zamanlı yenileme. */
    public static abstract class RwTaban extends AppWidgetProvider {
        abstract String yol();

        abstract int[] boyut();

        abstract void ciz(Context context, RavzaW.WidgetCanvas wc, RemoteViews views, int widgetId, JSONObject ozet);

        @Override
        public void onUpdate(final Context context, AppWidgetManager manager, int[] ids) {
            // goAsync keeps the receiver alive until finish(). Every step catches Throwable, so
            // finish() is always reached and a failed draw or refresh never leaves the broadcast
            // pending.
            final PendingResult result = goAsync();
            new Thread(() -> {
                // The first draw uses whatever data is already stored, so the widget shows content
                // before the network refresh in the next step completes.
                try { cizHepsi(context); } catch (Throwable ignored) {}
                try {
                    RavzaW.tazele(context, false);
                    cizHepsi(context);
                } catch (Throwable ignored) {}
                result.finish();
            }).start();
        }

        @Override
        public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId, Bundle newOptions) {
            try { cizBir(context, manager, appWidgetId); } catch (Throwable ignored) {}
        }

        void cizHepsi(Context context) {
            RavzaW.temaOku(context);
            AppWidgetManager wm = AppWidgetManager.getInstance(context);
            int[] ids = wm.getAppWidgetIds(new ComponentName(context, getClass()));
            if (ids == null) return;
            for (int id : ids) {
                try { cizBir(context, wm, id); } catch (Throwable ignored) {}
            }
            RavzaW.planla(context, getClass(), sonraki(context));
            if (this instanceof VakitWidget || this instanceof Ezan) {
                // Vakit widget'ları kilit ekranı görünümünü de yeniler.
                try {
                    KilitVakit.yenile(context);
                } catch (Throwable ignored) {}
            }
        }

        long sonraki(Context context) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 2);
            cal.set(Calendar.SECOND, 0);
            // The next redraw is whichever comes first: 00:02 tomorrow, or one hour from now. At
            // 14:30 it is 15:30; at 23:40 it is 00:02.
            return Math.min(cal.getTimeInMillis(), System.currentTimeMillis() + 3600000L);
        }

        void cizBir(Context context, AppWidgetManager wm, int id) {
            RavzaW.yaziTipleri(context);
            int[] boyut = boyut();
            // When the host reports a list of sizes, one view is built per size and the fallback
            // size from boyut() is not used.
            java.util.List<SizeF> boyutlar = RavzaW.boyutlar(wm, id);
            if (!boyutlar.isEmpty()) {
                java.util.Map<SizeF, RemoteViews> map = new java.util.HashMap<>();
                for (SizeF s : boyutlar) {
                    int[] px = RavzaW.dpPx(context, s.getWidth(), s.getHeight());
                    map.put(s, gorunum(context, id, px));
                }
                wm.updateAppWidget(id, RemoteViewsFactory.create(map));
                return;
            }
            int[] px = RavzaW.boyutPx(context, wm, id, boyut[0], boyut[1]);
            wm.updateAppWidget(id, gorunum(context, id, px));
        }

        RemoteViews gorunum(Context context, int id, int[] px) {
            RavzaW.WidgetCanvas wc = RavzaW.tuval(px);
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.rw_genel);
            // Sayaçlar gizli başlar.
            rv.setViewVisibility(R.id.rw_sayac, View.GONE);
            rv.setViewVisibility(R.id.rw_sayac_orta, View.GONE);
            JSONObject ozet = RavzaW.ozet(context);
            RavzaW.zemin(wc, 22f);
            // İçerik doğal oranına yakın bir yüksekliğe sığdırılır; artan alan üstte ve altta eşit kalır.
            float restoreHeight = Math.max(boyut()[1] * 0.90f, Math.min(wc.w * (boyut()[1] / (float) boyut()[0]) * 1.12f, boyut()[1] * 1.45f));
            float contentHeight = wc.h - restoreHeight;
            // A surplus of 24 or less is ignored and the full canvas is used. With wc.h = 300 the
            // surplus is 98.4, so the content is offset by 49.2.
            RavzaW.WidgetCanvas icerik = contentHeight > 24f ? wc.kaydir(contentHeight / 2f, restoreHeight) : wc;
            ciz(context, icerik, rv, id, ozet);
            rv.setImageViewBitmap(R.id.rw_resim, wc.bmp);
            String desc = aciklama(context);
            rv.setContentDescription(R.id.rw_resim, desc);

            String target = yol();
            // Each widget owns request codes id*10 to id*10+5. The app intent uses +0 and the five
            // cells use +1 to +5, so PendingIntents from different widgets do not replace each
            // other.
            int reqBase = id * 10;
            PendingIntent uygulamaPi = RavzaW.ac(context, target, reqBase);
            rv.setOnClickPendingIntent(R.id.rw_ust, uygulamaPi);

            // Dokunmatik hücreler widget'a yayın gönderir, diğerleri uygulamayı açar.
            int[] hucreId = new int[]{R.id.rw_h0, R.id.rw_h1, R.id.rw_h2, R.id.rw_h3, R.id.rw_h4};
            for (int i = 0; i < hucreId.length; i++) {
                // When touch is off, every cell opens the app, the same as the header.
                if (!dokunmatikMi(ozet)) { rv.setOnClickPendingIntent(hucreId[i], uygulamaPi); continue; }
                Intent dokun = new Intent(context, getClass()).setAction("com.calnelia.ravza.RW_DOKUN")
                        .setData(android.net.Uri.parse("rw://" + getClass().getSimpleName() + "/" + id + "/" + (i + 1)))
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("hucre", i + 1);
                rv.setOnClickPendingIntent(hucreId[i], PendingIntent.getBroadcast(context, reqBase + 1 + i, dokun,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            hucreler(context, rv, id, ozet);
            return rv;
        }

        /** Alt sınıfların hücre görünümlerini doldurması için. */
        void hucreler(Context context, RemoteViews rv, int id, JSONObject ozet) {}

        boolean dokunmatikMi(JSONObject ozet) { return altDokunmatik(); }

        boolean altDokunmatik() { return false; }

        boolean dokun(Context context, int id, int hucre) { return false; }

        String aciklama(Context context) { return "Ravza"; }

        // ── Yenileme ve dokunma yayınları ──

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Standard update and options broadcasts are still dispatched by the superclass before
            // the custom actions are handled.
            super.onReceive(context, intent);
            String action = intent.getAction();
            if ("com.calnelia.ravza.RW_YENILE".equals(action)) {
                final PendingResult result = goAsync();
                // If the "ag" extra is missing, the network refresh runs. When it is false, the
                // widgets are only redrawn from stored data.
                final boolean ag = intent.getBooleanExtra("ag", true);
                new Thread(() -> {
                    try {
                        if (ag) RavzaW.tazele(context, false);
                        cizHepsi(context);
                    } catch (Throwable ignored) {}
                    result.finish();
                }).start();
                return;
            }
            if (!"com.calnelia.ravza.RW_DOKUN".equals(action)) return;
            // A missing widget id or cell number arrives as 0.
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            int hucre = intent.getIntExtra("hucre", 0);
            boolean degisti = false;
            try { degisti = dokun(context, id, hucre); } catch (Throwable ignored) {}
            // Nothing is redrawn, stamped or sent unless the subclass reports that the tap changed
            // state.
            if (!degisti) return;
            try { cizBir(context, AppWidgetManager.getInstance(context), id); } catch (Throwable ignored) {}
            RavzaW.p(context).edit().putLong("son_dokunus", System.currentTimeMillis()).apply();
            // Dokunuş önce cihazda işlenir; kuyruk kısa bir gecikmeyle arka planda gönderilir.
            final Context app = context.getApplicationContext();
            synchronized (RwTaban.class) {
                if (GONDERICI == null) GONDERICI = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
                // Each new tap cancels a send that has not started yet and restarts the 1200 ms
                // wait, so a burst of taps produces one send. cancel(false) lets a send that is
                // already running finish.
                if (BEKLEYEN_IS != null) BEKLEYEN_IS.cancel(false);
                BEKLEYEN_IS = GONDERICI.schedule(() -> {
                    try {
                        int once = RavzaW.bekleyen(app);
                        RavzaW.gonderKuyruk(app);
                        // Kuyruk azaldıysa veriyi tazele ve her şeyi yeniden çiz.
                        if (RavzaW.bekleyen(app) < once) {
                            RavzaW.tazele(app, true);
                            RavzaW.herseyiYenile(app, false);
                        }
                    } catch (Throwable ignored) {}
                }, 1200L, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        }

        /** Dokunuşları debounce ile toplayan tek arka plan gönderici. */
        static ScheduledExecutorService GONDERICI;
        static ScheduledFuture<?> BEKLEYEN_IS;

        /**
         * Widget içi canlı geri sayım: hedefe kalan süre sistem Chronometer'ı ile
         * akar; süre her çizimde yeniden hesaplanır.
         */
        static void sayac(RavzaW.WidgetCanvas wc, RemoteViews rv, long hedefMs, float xDp, float yDp, float sp, boolean orta) {
            // A target of zero or below leaves the counter hidden, as gorunum set it.
            if (hedefMs <= 0) return;
            int view = orta ? R.id.rw_sayac_orta : R.id.rw_sayac;
            // The wall-clock target is converted to the elapsedRealtime base the Chronometer
            // counts against. A target 90 s away gives base = elapsed + 90000, and the counter
            // shows 01:30.
            rv.setChronometer(view, SystemClock.elapsedRealtime() + (hedefMs - System.currentTimeMillis()), null, true);
            rv.setChronometerCountDown(view, true);
            rv.setTextViewTextSize(view, android.util.TypedValue.COMPLEX_UNIT_DIP, sp);
            // Offsets are given in dp and scaled by wc.d; negative results are clamped to 0. The
            // centred counter gets no left offset.
            rv.setViewPadding(view, Math.max(0, orta ? 0 : (int) (xDp * wc.d)), Math.max(0, (int) ((yDp + wc.dy) * wc.d)), 0, 0);
            rv.setViewVisibility(view, View.VISIBLE);
        }
    }

    // ── Dini günler ──────────────────────────────────────────────────────────

    public static class DiniGun extends RwTaban {
        @Override String yol() { return "/kandil"; }

        @Override String aciklama(Context context) { return L("dini_gunler"); }

        @Override int[] boyut() { return new int[]{250, 150}; }

        /** {hedef zaman, akşam başlıyorsa 1}; gece varsa hedef o günün 18:00'i (İstanbul). */
        static long[] hedef(JSONObject g) {
            String gece = g.optString("gece", "");
            // optString turns a JSON null into the text "null", so that value is treated as
            // absent, the same as an empty string.
            boolean aksam = !gece.isEmpty() && !"null".equals(gece);
            try {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));
                // An evening start targets 18:00 Istanbul time on the "gece" date; otherwise the
                // target is midnight Istanbul time on "tarih". A missing or unparsable date
                // returns null, and the caller skips that entry.
                return new long[]{df.parse(aksam ? gece : g.optString("tarih")).getTime() + (aksam ? 18L * 3600000L : 0L), aksam ? 1L : 0L};
            } catch (Exception e) {
                return null;
            }
        }

        /** "yyyy-MM-dd" tarihini yerel biçimde yazar; çözülemezse olduğu gibi döner. */
        static String tarihYaz(String tarih) {
            try {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));
                SimpleDateFormat cikti = new SimpleDateFormat("d MMMM EEE", Locale.getDefault());
                cikti.setTimeZone(df.getTimeZone());
                tarih = cikti.format(df.parse(tarih));
            } catch (Exception ignored) {}
            return tarih;
        }

        @Override
        void ciz(Context context, RavzaW.WidgetCanvas wc, RemoteViews rv, int id, JSONObject ozet) {
            RavzaW.ust(wc, L("dini_gunler"), "", pad);
            JSONArray gunler = ozet != null ? ozet.optJSONArray("dini_gunler") : null;
            java.util.List<JSONObject> secili = new java.util.ArrayList<>();
            java.util.List<long[]> hedefler = new java.util.ArrayList<>();
            long simdi = System.currentTimeMillis();
            if (gunler != null) {
                // At most four upcoming days are kept, in the order they appear in the array.
                for (int i = 0; i < gunler.length() && secili.size() < 4; i++) {
                    JSONObject g = gunler.optJSONObject(i);
                    if (g == null) continue;
                    long[] h = hedef(g); if (h == null) continue;
                    // An evening-start day stays listed until 12 h after 18:00, which is 06:00 the
                    // next day. Other days stay listed until 24 h after midnight.
                    long bitis = h[0] + (h[1] == 1 ? 12L : 24L) * 3600000L;
                    if (bitis <= simdi) continue;
                    secili.add(g); hedefler.add(h);
                }
            }
            if (secili.isEmpty()) { misafir(wc, wc.h * 0.55f); return; }
            JSONObject g = secili.get(0);
            long[] h = hedefler.get(0);
            boolean aksam = h[1] == 1;
            float w = wc.w, hh = wc.h;
            // Geniş yüzeyde yan tarafta sonraki günler listelenir; dar yüzeyde başlık tam genişlikte kalır.
            boolean yanal = w > hh * 1.5f;
            float icW = yanal ? w * 0.55f : w - pad * 2f;
            float x = wc.rtl ? w - pad : pad;
            Paint.Align a = wc.rtl ? Paint.Align.RIGHT : Paint.Align.LEFT;
            float y = pad + 40f;
            TextPaint p;
            p = RavzaW.altinYazi(Math.min(20f, hh * 0.14f), RavzaW.SERIF, y - 18f, y);
            p.setTextAlign(a); p.setFakeBoldText(true);
            wc.cv.drawText(RavzaW.sigdir(g.optString("ad"), p, icW), x, y, p);
            p = RavzaW.yazi(10f, 0x9EF4ECDC, RavzaW.SANS);
            p.setTextAlign(a);
            wc.cv.drawText(RavzaW.sigdir(tarihYaz(g.optString("tarih")) + (aksam ? " · " + L("aksam_baslar") : ""), p, icW), x, y + 16f, p);
            long kalan = h[0] - simdi;
            int sign = kalan < 0 ? -1 : (kalan == 0 ? 0 : 1);
            // A target that has passed shows "tonight" or "today". Otherwise whole days and hours
            // are shown: 2 d 5 h 30 min becomes "2 days 5 hours". Under one day the hours are
            // shown with a minimum of 1, so 40 min reads as 1 hour.
            String metin = sign <= 0 ? L(aksam ? "bu_gece" : "bugun") : (kalan / 86400000L > 0 ? L("gun_n", (int) (kalan / 86400000L)) + " " + L("saat_n", (int) ((kalan % 86400000L) / 3600000L)) : L("saat_n", (int) Math.max(1L, (kalan % 86400000L) / 3600000L)));
            float sy = y + 16f + Math.min(34f, wc.h * 0.22f) + 8f;
            p = RavzaW.altinYazi(Math.min(30f, wc.h * 0.2f), RavzaW.SANS_B, sy - 26f, sy);
            p.setTextAlign(a); wc.cv.drawText(RavzaW.sigdir(metin, p, icW), x, sy, p);
            if (sign > 0) { p = RavzaW.yazi(10f, 0x9EF4ECDC, RavzaW.SANS); p.setTextAlign(a); wc.cv.drawText(L("kaldi"), x, sy + 14f, p); }
            // Sonraki günler: geniş widget için yan liste.
            if (yanal && secili.size() > 1) {
                float sx = wc.rtl ? pad : w - pad;
                Paint.Align sa = wc.rtl ? Paint.Align.LEFT : Paint.Align.RIGHT;
                float sw = w * 0.38f;
                Paint ayrac = new Paint(Paint.ANTI_ALIAS_FLAG); ayrac.setColor(0x29F4ECDC); ayrac.setStrokeWidth(1f);
                float lx = wc.rtl ? pad + sw + 6f : w - pad - sw - 6f;
                wc.cv.drawLine(lx, pad + 26f, lx, hh - pad, ayrac);
                p = RavzaW.yazi(9f, 0xFFE0C06A, RavzaW.SANS_B); p.setTextAlign(sa); p.setLetterSpacing(0.06f);
                wc.cv.drawText(L("sonraki"), sx, pad + 34f, p);
                float satir = pad + 34f;
                // Up to three following days are listed, from index 1 to 3.
                for (int i = 1; i < secili.size() && i < 4; i++) {
                    satir += 26f;
                    p = RavzaW.yazi(10.5f, 0xFFF4ECDC, RavzaW.SANS_B); p.setTextAlign(sa);
                    wc.cv.drawText(RavzaW.sigdir(secili.get(i).optString("ad"), p, sw), sx, satir, p);
                    // A day whose target has passed but which has not yet ended shows 0 days,
                    // never a negative count.
                    long gun = Math.max(0, (hedefler.get(i)[0] - simdi) / 86400000L);
                    p = RavzaW.yazi(9f, 0x9EF4ECDC, RavzaW.SANS); p.setTextAlign(sa);
                    wc.cv.drawText(RavzaW.sigdir(tarihYaz(secili.get(i).optString("tarih")) + " · " + L("gun_n", (int) gun), p, sw), sx, satir + 12f, p);
                }
            }
        }

        /**
         * Refreshes every 30 minutes, replacing the midnight-or-hourly schedule.
         */
        @Override long sonraki(Context context) { return System.currentTimeMillis() + 30L * 60000L; }
    }

    public static class KabeCanli extends RwTaban {
        @Override String yol() { return "/kabe-canli"; }

        @Override String aciklama(Context context) { return L("kabe_canli"); }

        @Override int[] boyut() { return new int[]{250, 110}; }

        @Override
        void ciz(Context context, RavzaW.WidgetCanvas wc, RemoteViews rv, int id, JSONObject ozet) {
            RavzaW.ust(wc, L("kabe_canli"), "", pad);
            float x = wc.rtl ? wc.w - pad : pad;
            Paint.Align a = wc.rtl ? Paint.Align.RIGHT : Paint.Align.LEFT;
            float by = pad + 6f;
            float bx = wc.rtl ? pad : wc.w - pad;
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG); bg.setColor(0xFFE0453A);
            Paint bt = RavzaW.yazi(9.5f, Color.WHITE, RavzaW.SANS_B); bt.setLetterSpacing(0.08f);
            // The width covers the text plus 22 for the dot and margins. The dot sits at left + 8
            // and the text starts at left + 14.
            float bw = bt.measureText("LIVE") + 22f;
            RectF rct = wc.rtl ? new RectF(bx, by, bx + bw, by + 18f) : new RectF(bx - bw, by, bx, by + 18f);
            wc.cv.drawRoundRect(rct, 9f, 9f, bg);
            Paint nokta = new Paint(Paint.ANTI_ALIAS_FLAG); nokta.setColor(Color.WHITE); wc.cv.drawCircle(rct.left + 8f, rct.centerY(), 3f, nokta);
            wc.cv.drawText("LIVE", rct.left + 14f, rct.centerY() + 3.5f, bt);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Riyadh"));
            String saat = sdf.format(new Date());
            // Saat ve alt not aynı satıra taşmasın: önce saat için yükseklik ayrılır,
            // ardından alt not saatin altına ayrı bir baseline ile çizilir.
            float saatY = Math.min(wc.h - pad - 18f, pad + 30f + Math.min(40f, wc.h * 0.36f));
            TextPaint sp = RavzaW.altinYazi(Math.min(40f, wc.h * 0.36f), RavzaW.SANS_B, saatY - 32f, saatY); sp.setTextAlign(a);
            wc.cv.drawText(saat, x, saatY, sp);
            TextPaint alt = RavzaW.yazi(10f, 0x9EF4ECDC, RavzaW.SANS); alt.setTextAlign(a);
            wc.cv.drawText(RavzaW.sigdir(L("mekke_saati") + " · " + L("izle"), alt, wc.w - pad * 2f), x, Math.min(wc.h - 6f, saatY + 16f), alt);
        }

        /**
         * Rounds up to the next full minute, so the clock stays current. At 10:15:42 the next
         * redraw is at 10:16:00.
         */
        @Override long sonraki(Context context) { return (System.currentTimeMillis() / 60000L + 1L) * 60000L; }
    }
}
