package com.calnelia.ravza;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BlurMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.TextPaint;
import android.widget.RemoteViews;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RavzaWidgetlar {
    /** Widget içeriğinin kenar boşluğu. */
    static float pad;

    // ============================== EZAN ==============================

    public static class Ezan extends RwTaban {
        @Override String aciklama(Context c) { return L("ezan"); }
        @Override int[] boyut() { return new int[]{300, 100}; }

        @Override void ciz(Context c, RavzaW.WidgetCanvas cv,
                RemoteViews rv, int taban, JSONObject v) {
            String[] vakit = RavzaW.vakitler(c);
            long[] sira = RavzaW.siradaki(vakit);
            int k = 0;
            int siradakiVakit = (int) sira[0];
            String yer = RavzaW.pv(c).getString("yer_ad", "");
            String baslik = L("ezan");
            // The fallback location label appears only in Turkish; other languages leave it blank.
            if (yer.isEmpty()) yer = RavzaW.tr() ? "T\u00fcrkiye \u00b7 Sab\u00e2" : "";
            RavzaW.ust(cv, baslik, yer, pad);

            // Oynat düğmesi: altın daire ve içinde üçgen.
            float r = Math.min(26f, cv.h * 0.3f);
            float bx = pad + r + 4f;
            float by = cv.h / 2f + 8f;
            RavzaW.altinDugme(cv, bx, by, r, "");
            Paint ucgen = new Paint(Paint.ANTI_ALIAS_FLAG);
            ucgen.setColor(0xFF1A1206);
            Path p = new Path();
            float sol = bx - 0.28f * r;
            float yari = 0.42f * r;
            p.moveTo(sol, by - yari);
            p.lineTo(0.48f * r + bx, by);
            p.lineTo(sol, by + yari);
            p.close();
            cv.cv.drawPath(p, ucgen);

            float tx = bx + r + 16f;
            TextPaint baslikP = RavzaW.yazi(Math.min(17f, cv.h * 0.19f), 0xFFE0C06A, RavzaW.SERIF);
            String satir = RavzaW.vakitAd(c, siradakiVakit)
                    + (RavzaW.tr() ? " ezan\u0131 \u00b7 " : " \u00b7 ") + vakit[siradakiVakit];
            cv.cv.drawText(RavzaW.sigdir(satir, baslikP, cv.w - tx - pad), tx, by - 6f, baslikP);

            // Ses dalgası çubukları.
            float[] yukseklik = {8f, 14f, 22f, 30f, 18f, 26f, 34f, 20f, 12f, 24f, 30f, 16f, 10f,
                    22f, 28f, 14f, 8f, 18f, 26f, 12f, 20f, 28f, 16f, 10f};
            float dalgaMax = Math.min(22f, cv.h * 0.24f);
            // Stops after 24 bars or when the next bar would reach the right padding. Bars are 3
            // wide and 6 apart.
            for (float x = tx; k < 24 && x < cv.w - pad - 4f; x += 6f, k++) {
                // Heights are scaled so that the tallest entry (34) equals dalgaMax.
                float boy = yukseklik[k] / 34f * dalgaMax;
                Paint cubuk = new Paint(Paint.ANTI_ALIAS_FLAG);
                float orta = by + 8f;
                float yarim = boy / 2f;
                cubuk.setShader(new LinearGradient(0f, orta - yarim, 0f, orta + yarim,
                        0xFFF3CF7A, 0xFF2CA4AB, Shader.TileMode.CLAMP));
                float alt = orta + 4f;
                cv.cv.drawRoundRect(new RectF(x, alt - yarim, x + 3f, alt + yarim), 1.5f, 1.5f, cubuk);
            }
            TextPaint dim = RavzaW.yazi(9f, 0x9EF4ECDC, RavzaW.SANS);
            // The hint line is drawn only when there is room below the wave.
            if (cv.h > 90f) {
                cv.cv.drawText(L("dinle"), tx, cv.h - 10f, dim);
            }
        }

        @Override void cizHepsi(Context c) {
            super.cizHepsi(c);
            // Alarm setup runs on every full redraw. Its failures are swallowed so they cannot
            // stop the drawing.
            try { EzanAlarm.kur(c); } catch (Throwable ignored) {}
        }

        @Override public void onDisabled(Context c) {
            super.onDisabled(c);
            // Cancels the alarms when the last Ezan widget is removed. Failures are ignored.
            try { EzanAlarm.iptal(c); } catch (Throwable ignored) {}
        }

        /** Sıradaki vakit girince widget yeniden çizilsin. */
        @Override long sonraki(Context c) {
            // Redraws 2 s after the next prayer time begins, unless the base schedule asks for an
            // earlier time.
            return Math.min(RavzaW.siradaki(RavzaW.vakitler(c))[1] + 2000L, super.sonraki(c));
        }

        @Override String yol() { return "/ezan-vakti"; }
    }

    // ============================= EZKÂR =============================

    public static class Ezkar extends RwTaban {
        @Override String aciklama(Context c) { return L("ezkar"); }
        @Override int[] boyut() { return new int[]{300, 110}; }

        @Override void ciz(Context c, RavzaW.WidgetCanvas cv,
                RemoteViews rv, int taban, JSONObject v) {
            String[] vakit = RavzaW.vakitler(c);
            // Akşam vaktinden sonra akşam kartı öne çıkar.
            boolean aksamMi = System.currentTimeMillis() >= RavzaW.saatMs(vakit[3], 0);
            RavzaW.ust(cv, L("ezkar"),
                    aksamMi ? L("aksam") : L("sabah"), pad);
            if (!v.optBoolean("giris", false)) { misafir(cv, cv.h / 2f + 8f); return; }
            JSONObject ez = v.optJSONObject("ezkar");
            JSONObject sab = ez != null ? ez.optJSONObject("sabah") : null;
            JSONObject akş = ez != null ? ez.optJSONObject("aksam") : null;
            String[][] kartlar = {
                    {L("sabah"), sab != null && sab.optBoolean("tamam")
                            ? L("okundu")
                            : (sab != null && sab.optInt("adet") > 0 ? sab.optInt("adet") + " \u2713" : L("sirada"))},
                    {L("aksam"), akş != null && akş.optBoolean("tamam")
                            ? L("okundu")
                            : (akş != null && akş.optInt("adet") > 0 ? akş.optInt("adet") + " \u2713" : L("sirada"))},
                    {"\u00c2yet\u00fc'l-K\u00fcrs\u00ee \u00b7 \u0130hl\u00e2s \u00b7 Felak \u00b7 N\u00e2s", ""},
            };
            // Card height is the widget height minus 42. Example: h = 110 gives y = 68, so cards
            // span 32 to 100.
            float y = cv.h - 32f - 10f;
            float cw = (cv.w - pad * 2f - 16f) / 2f;
            for (int k = 0; k < 2; k++) {
                boolean tamam = kartlar[k][1].startsWith("\u2713");
                // Card 1 (evening) is in focus when aksamMi is true, otherwise card 0 (morning).
                boolean odak = (k == 1) == aksamMi;
                RectF r = new RectF(pad + k * (cw + 8f), 32f, pad + k * (cw + 8f) + cw, 32f + y);
                Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
                bg.setColor(tamam ? 0x1FE0C06A : 0x0FF4ECDC);
                cv.cv.drawRoundRect(r, 14f, 14f, bg);
                if (odak || tamam) {
                    Paint br = new Paint(Paint.ANTI_ALIAS_FLAG);
                    br.setStyle(Paint.Style.STROKE); br.setStrokeWidth(0.9f);
                    br.setColor(tamam ? 0x66E0C06A : 0x40F4ECDC);
                    cv.cv.drawRoundRect(r, 14f, 14f, br);
                }
                TextPaint bt = RavzaW.yazi(10.5f, 0x9EF4ECDC, RavzaW.SANS);
                cv.cv.drawText(kartlar[k][0], r.left + 10f, r.top + 16f, bt);
                // The status text is capped at 15 and shrinks to 28% of the card height on short
                // widgets.
                float sb = Math.min(15f, y * 0.28f);
                TextPaint bd = RavzaW.yazi(sb, tamam ? 0xFFF3CF7A : 0xFFF4ECDC, RavzaW.SANS_B);
                cv.cv.drawText(RavzaW.sigdir(kartlar[k][1], bd, cw - 20f), r.left + 10f,
                        r.top + 16f + bd.getTextSize() + 5f, bd);
            }
        }

        @Override String yol() { return "/sabah-aksam-ezkari"; }
    }

    // ============================== YÜZÜK ==============================

    public static class Yuzuk extends RwTaban {
        /**
         * Volatile so that the main-thread callback clearing it and later broadcasts checking it
         * see the same value. While true, further throttled events queue nothing.
         */
        static volatile boolean SON_CIZIM_BEKLIYOR;

        static SharedPreferences b(Context c) {
            return BleConnectionService.statePreferences(c);
        }

        /** Bugün (yerel gece yarısından beri) kaydedilen sayaç olaylarının artışlarını toplar. */
        static int bugunYuzuk(Context c) {
            int toplam = 0;
            try {
                Calendar g = Calendar.getInstance();
                g.set(Calendar.HOUR_OF_DAY, 0); g.set(Calendar.MINUTE, 0);
                g.set(Calendar.SECOND, 0); g.set(Calendar.MILLISECOND, 0);
                long baslangic = g.getTimeInMillis();
                JSONArray olaylar = new JSONArray(b(c).getString("counterEvents", "[]"));
                toplam = 0;
                for (int k = 0; k < olaylar.length(); k++) {
                    JSONObject o = olaylar.optJSONObject(k);
                    if (o != null && o.optLong("createdAt") >= baslangic)
                        toplam += Math.max(0, o.optInt("delta"));
                }
                return toplam;
            } catch (Throwable t) { return toplam; }
        }

        /** Verilen andan (en erken bugünün başından) sonraki sayaç artışlarını toplar. */
        static int yuzukSonrasi(Context c, long apiAnindan) {
            int toplam = 0;
            // With no stored summary time this adds nothing, so only the local log counts.
            if (apiAnindan <= 0L) return 0;
            try {
                Calendar g = Calendar.getInstance();
                g.set(Calendar.HOUR_OF_DAY, 0); g.set(Calendar.MINUTE, 0);
                g.set(Calendar.SECOND, 0); g.set(Calendar.MILLISECOND, 0);
                // Events before midnight never count, even when the summary is older than today.
                long baslangic = Math.max(apiAnindan, g.getTimeInMillis());
                JSONArray olaylar = new JSONArray(b(c).getString("counterEvents", "[]"));
                toplam = 0;
                for (int k = 0; k < olaylar.length(); k++) {
                    JSONObject o = olaylar.optJSONObject(k);
                    // Strictly after, so an event stamped exactly at the summary instant is not
                    // added on top of the API figure.
                    if (o != null && o.optLong("createdAt") > baslangic)
                        toplam += Math.max(0, o.optInt("delta"));
                }
                return toplam;
            } catch (Throwable t) { return toplam; }
        }

        @Override String aciklama(Context c) { return L("yuzuk"); }
        @Override int[] boyut() { return new int[]{150, 150}; }

        @Override void ciz(Context c, RavzaW.WidgetCanvas cv,
                RemoteViews rv, int taban, JSONObject v) {
            SharedPreferences bleState = b(c);
            String bleId = bleState.getString("deviceId", "");
            String bleName = bleState.getString("deviceName", "");
            String bleDurum = bleState.getString("state", "idle");
            boolean kullaniciDurdu = bleState.getBoolean("userStopped", false);
            int blePil = bleState.getInt("battery", -1);
            // Kademeli pil bilgisi (0-4) yüzdeye çevrilir.
            if (blePil >= 0 && bleState.getBoolean("battery_kademe", true) && blePil <= 4) blePil *= 25;
            JSONObject y = v != null ? v.optJSONObject("yuzuk") : null;
            // The server's "pil" is used only when the BLE state has no battery value.
            if (blePil < 0 && y != null && !y.isNull("pil")) blePil = y.optInt("pil", -1);

            String alt = L("yuzuk");
            RavzaW.ust(cv, alt, "", pad);

            // Altın yüzük halkası; üstündeki taş bağlantı durumunu gösterir.
            float r = Math.min(cv.w, cv.h) * 0.17f;
            // The ring centre sits 34 below its top edge so the header line stays clear.
            float cx = pad + r + 2f, cy = r + 30f + 4f;
            Paint halka = new Paint(Paint.ANTI_ALIAS_FLAG);
            halka.setStyle(Paint.Style.STROKE); halka.setStrokeWidth(r * 0.32f);
            halka.setShader(new LinearGradient(cx - r, cy - r, cx + r, cy + r,
                    new int[]{0xFFFFF1C4, 0xFFE0C06A, 0xFFA8842F}, null, Shader.TileMode.CLAMP));
            cv.cv.drawCircle(cx, cy, r, halka);
            Paint dolgu = new Paint(Paint.ANTI_ALIAS_FLAG);
            boolean bagli = "ready".equals(bleDurum);
            float tasY = cy - r;
            dolgu.setShader(new RadialGradient(cx - 1f, tasY - 1f, r * 0.42f,
                    new int[]{bagli ? 0xFF7FF0E8 : 0xFFB8C6C2, bagli ? 0xFF2CA4AB : 0xFF55625E},
                    null, Shader.TileMode.CLAMP));
            if (bagli) {
                Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
                glow.setColor(0x992CA4AB);
                glow.setMaskFilter(new BlurMaskFilter(r * 0.50f, BlurMaskFilter.Blur.NORMAL));
                cv.cv.drawCircle(cx, tasY, r * 0.42f, glow);
            }
            cv.cv.drawCircle(cx, tasY, r * 0.34f, dolgu);

            float sx = cx + r + 12f;
            float metinW = cv.w - sx - pad;
            if (bleId.isEmpty()) {
                TextPaint bos = RavzaW.yazi(13f, 0xFFE0C06A, RavzaW.SERIF);
                RavzaW.paragraf(cv, L("y_yok"), bos, sx, cy - 14f, metinW,
                        2, Layout.Alignment.ALIGN_NORMAL, 10f);
                TextPaint ipucu = RavzaW.yazi(9.5f, 0x9EF4ECDC, RavzaW.SANS);
                String bilgi = L("y_yok_ac");
                RavzaW.paragraf(cv, bilgi, ipucu, pad, cy + r + 14f,
                        cv.w - pad * 2f, 2, Layout.Alignment.ALIGN_CENTER,
                        8f);
                return;
            }

            TextPaint isim = RavzaW.yazi(12.5f, 0xFFF4ECDC, RavzaW.SANS_B);
            // Empty or generic device names fall back to the localized widget name.
            String gorunumAdi = bleName.isEmpty() || bleName.equalsIgnoreCase("BLE") || bleName.equalsIgnoreCase("BLE Cihaz") ? L("yuzuk") : bleName;
            cv.cv.drawText(RavzaW.sigdir(gorunumAdi, isim, metinW),
                    sx, cy - 5f, isim);

            String durumMetni = L(bagli ? "y_bagli" : ((!kullaniciDurdu
                    && ("connecting".equals(bleDurum) || "discovering".equals(bleDurum)
                    || "subscribing".equals(bleDurum) || "mtu".equals(bleDurum)
                    || "reconnect_wait".equals(bleDurum))) ? "y_baglaniyor" : "y_kopuk"));
            Paint nokta = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The colour is chosen by comparing with the localized "y_kopuk" text, so that text
            // must stay distinct from the other two states.
            nokta.setColor(bagli ? 0xFF4FD1A5 : (durumMetni.equals(L("y_kopuk")) ? 0xFFE08A6A : 0xFFE0C06A));
            cv.cv.drawCircle(sx + 3.5f, cy + 8f, 3.2f, nokta);
            TextPaint dim = RavzaW.yazi(10f, 0x9EF4ECDC, RavzaW.SANS);
            cv.cv.drawText(RavzaW.sigdir(durumMetni, dim, metinW - 10f),
                    sx + 11f, cy + 11.5f, dim);

            // Bugünkü sayı: yerel olay defteri ile API özeti ve sonrasındaki artışlardan büyük olanı.
            float by = cy + r + 16f;
            int api = y != null ? y.optInt("bugun", 0) : 0;
            long ozetAni = RavzaW.p(c).getLong("ozet_zaman", 0L);
            // The larger of two counts is shown: the local log since midnight, or the API's daily
            // figure plus local increments after its summary time. Example: log 40, API 35, 7
            // later increments gives 42.
            int sonSayi = Math.max(bugunYuzuk(c), api + yuzukSonrasi(c, ozetAni));
            TextPaint bk = RavzaW.yazi(9.5f, 0x9EF4ECDC, RavzaW.SANS);
            cv.cv.drawText(L("y_bugun"), pad, by, bk);
            Paint sayi = RavzaW.altinYazi(Math.min(26f, cv.h * 0.17f),
                    RavzaW.SANS_B, by + 2f, by + 30f);
            cv.cv.drawText(RavzaW.bin(sonSayi), pad, by + 4f + sayi.getTextSize(), sayi);
            if (ozetAni > 0L) {
                // Son eşitleme saati; 20 dakikadan eskiyse uyarı renginde.
                String saat = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ozetAni));
                TextPaint anlik = RavzaW.yazi(8.5f,
                        System.currentTimeMillis() - ozetAni > 1200000L ? 0xFFE08A6A : 0x9EF4ECDC, RavzaW.SANS);
                cv.cv.drawText(RavzaW.sigdir(String.format(L("y_esit_an"), saat), anlik,
                        cv.w - pad * 2f), pad, by + 16f + sayi.getTextSize(), anlik);
            }
            float alt2 = cv.h - 30f;
            if (blePil >= 0) {
                TextPaint pil = RavzaW.yazi(9.5f, 0x9EF4ECDC, RavzaW.SANS);
                cv.cv.drawText(L("y_pil") + " %" + blePil, pad, alt2, pil);
                float bw = cv.w * 0.42f - pad;
                RectF arka = new RectF(pad, alt2 + 5f, pad + bw, alt2 + 11f);
                Paint be = new Paint(Paint.ANTI_ALIAS_FLAG);
                be.setColor(0x29F4ECDC); cv.cv.drawRoundRect(arka, 3f, 3f, be);
                Paint bd2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                bd2.setColor(blePil <= 20 ? 0xFFE08A6A : 0xFF2CA4AB);
                cv.cv.drawRoundRect(new RectF(pad, alt2 + 5f,
                        bw * Math.max(0.04f, Math.min(1f, blePil / 100f)) + pad, alt2 + 11f), 3f, 3f, bd2);
            }
            Paint eTxt = RavzaW.yazi(10f, 0xFF1A1206, RavzaW.SANS_B);
            eTxt.setTextAlign(Paint.Align.CENTER);
            // The button is never narrower than 54, whatever the label length.
            float bw2 = Math.max(eTxt.measureText(L("y_esitle")) + 22f, 54f);
            float ex = cv.w - pad - bw2;
            float ey = cv.h - 14f - 22f;
            RectF eBtn = new RectF(ex, ey, ex + bw2, ey + 22f);
            Paint ep = new Paint(Paint.ANTI_ALIAS_FLAG);
            ep.setShader(new LinearGradient(0, eBtn.top, 0, eBtn.bottom,
                    0xFFF3CF7A, 0xFFA8842F, Shader.TileMode.CLAMP));
            cv.cv.drawRoundRect(eBtn, 11f, 11f, ep);
            cv.cv.drawText(L("y_esitle"), ex + bw2 / 2f, 15f + ey, eTxt);
        }

        @Override void hucreler(Context c, RemoteViews rv, int taban, JSONObject v) {
            // With no paired device, or after the user stopped the link, no sync tap handler is
            // set.
            if (b(c).getString("deviceId", "").isEmpty()
                    || b(c).getBoolean("userStopped", false)) return;
            Intent esle = new Intent(c, BleConnectionService.class)
                    .setAction("com.calnelia.ravza.BLE_SYNC");
            // From API 26 the service must be started as a foreground service. Request code taban
            // + 9180 keeps each widget's intent separate.
            PendingIntent bekleme = Build.VERSION.SDK_INT >= 26
                    ? PendingIntent.getForegroundService(c, taban + 9180, esle, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                    : PendingIntent.getService(c, taban + 9180, esle, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            rv.setOnClickPendingIntent(R.id.rw_h3, bekleme);
            rv.setOnClickPendingIntent(R.id.rw_h4, bekleme);
        }

        @Override public void onReceive(Context c, Intent i) {
            if ("com.calnelia.ravza.BLE_EVENT".equals(i.getAction())) {
                String type = i.getStringExtra("type");
                SharedPreferences sp = RavzaW.p(c);
                long son = sp.getLong("yuzuk_ciz", 0L);
                long simdi = System.currentTimeMillis();
                // A null type and the "packet", "counter_zero" and "counter_silence" types never
                // redraw. Every BLE_EVENT returns before super.onReceive, even when ignored.
                boolean gercekYuzuk = type != null
                        && !"packet".equals(type)
                        && !"counter_zero".equals(type)
                        && !"counter_silence".equals(type);
                // Sık gelen "counter" olayları 2,5 sn'den sık çizdirmez; arada gelenler
                // için tek bir gecikmeli çizim sıraya alınır.
                if (gercekYuzuk) {
                    // A "counter" event within 2.5 s of the last draw does not redraw at once. At
                    // most one delayed draw is queued, and its 2600 ms delay lands just past the
                    // 2500 ms window. Every event in a burst returns here, so the queued draw is
                    // the one that shows the latest count.
                    if ("counter".equals(type) && simdi - son <= 2500L) {
                        if (!SON_CIZIM_BEKLIYOR) {
                            SON_CIZIM_BEKLIYOR = true;
                            // The delayed draw runs after this onReceive has returned, so it holds
                            // the application context rather than the receiver's.
                            final Context uc = c.getApplicationContext();
                            new Handler(Looper.getMainLooper())
                                    .postDelayed(() -> { SON_CIZIM_BEKLIYOR = false;
                                        try {
                                            // The draw time is stored before redrawing, so the
                                            // next 2.5 s window starts from the delayed draw, not
                                            // from the event that queued it.
                                            RavzaW.p(uc).edit().putLong("yuzuk_ciz", System.currentTimeMillis()).apply();
                                            cizHepsi(uc);
                                        } catch (Throwable ignored) {} }, 2600L);
                        }
                        return;
                    }
                    sp.edit().putLong("yuzuk_ciz", simdi).apply();
                    try { cizHepsi(c); } catch (Throwable ignored) {}
                }
                return;
            }
            super.onReceive(c, i);
        }

        @Override String yol() { return "/cihaz-merkezi"; }
    }
}
