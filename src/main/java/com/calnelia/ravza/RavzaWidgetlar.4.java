package com.calnelia.ravza;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BlurMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Layout;
import android.text.TextPaint;
import android.widget.RemoteViews;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public final class RavzaWidgetlar {
    /**
     * Horizontal padding shared by every widget in this file.
     */
    static float pad;

    /** Günlük adım sayacı widget'ı. */
    public static class Adim extends RwTaban {
        static boolean izinVar(Context context) {
            // From API 29 step data needs the runtime permission; 0 is
            // PackageManager.PERMISSION_GRANTED.
            return Build.VERSION.SDK_INT < 29
                    || context.checkSelfPermission("android.permission.ACTIVITY_RECOGNITION") == 0;
        }

        /** Sensör adımını sunucuya en çok 10 dakikada bir, değiştiyse gönderir. */
        static void senkron(Context context, int adim) {
            if (adim > 0) {
                SharedPreferences preferences = RavzaW.p(context);
                String gun = RavzaW.bugun();
                // Sends only when the value differs from what was last sent today, and either 10
                // minutes have passed since the last send or nothing has been sent today yet.
                if (preferences.getInt("adim_gonder_" + gun, -1) != adim && (System.currentTimeMillis()
                        - preferences.getLong("adim_gonder_zaman", 0L) >= 600000L
                        || preferences.getInt("adim_gonder_" + gun, -1) < 0)) {
                    try {
                        JSONObject istek = new JSONObject();
                        // The session id changes once per day, tied to the same day key as the
                        // stored counts.
                        istek.put("oturumId", "android-sensor-" + gun);
                        istek.put("oturumAdim", adim);
                        if (RavzaW.http("https://api.example/api/adim/senkron", "POST", istek.toString())
                                != null) {
                            // Sent value and time are recorded only when the request returned a
                            // result, so a failed send is retried on a later call.
                            preferences.edit().putInt("adim_gonder_" + gun, adim)
                                    .putLong("adim_gonder_zaman", System.currentTimeMillis()).apply();
                        }
                    } catch (Throwable e) {}
                }
            }
        }

        /**
         * Adım sensöründen bugünkü adımı okur.
         * -2: izin yok, -1: sensör yok.
         */
        static int sensorAdim(Context context) {
            if (!izinVar(context)) {
                return -2;
            }
            SensorManager sensorManager = (SensorManager) context.getSystemService("sensor");
            Sensor adimSensoru;
            if (sensorManager != null) {
                // Type 19 is Sensor.TYPE_STEP_COUNTER, a running total since the last reboot, so a
                // daily count needs a stored base.
                adimSensoru = sensorManager.getDefaultSensor(19);
            } else {
                adimSensoru = null;
            }
            if (adimSensoru == null) {
                return -1;
            }
            // -1 marks "no event received"; a real counter reading is never negative.
            float[] deger = {-1.0F};
            CountDownLatch latch = new CountDownLatch(1);
            SensorEventListener dinleyici = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    deger[0] = event.values[0];
                    latch.countDown();
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            };
            HandlerThread thread = new HandlerThread("rw_adim");
            thread.start();
            try {
                // The listener runs on its own HandlerThread so events can arrive while this
                // thread blocks on the latch; delivered to the calling thread's looper, they could
                // not be handled until the wait ended.
                sensorManager.registerListener(dinleyici, adimSensoru, 3, new Handler(thread.getLooper()));
                // Waits at most 2.5 s for one event; on timeout deger stays at -1 and the last
                // stored count for today is returned below.
                latch.await(2500L, TimeUnit.MILLISECONDS);
            } catch (Throwable e) {}
            try {
                sensorManager.unregisterListener(dinleyici);
            } catch (Throwable e) {}
            thread.quitSafely();
            SharedPreferences preferences = RavzaW.p(context);
            String gun = RavzaW.bugun();
            float ham = deger[0];
            if (ham < 0.0F) {
                return preferences.getInt("adim_son_" + gun, 0);
            }
            long toplam = (long) ham;
            long taban = preferences.getLong("adim_taban_" + gun, -1L);
            String hamGun = preferences.getString("adim_ham_gun", "");
            long hamSon = preferences.getLong("adim_ham_son", -1L);
            // First reading of a day: if the last stored raw value is from an earlier day and the
            // counter has not dropped below it, that value becomes today's base, so steps taken
            // since that reading count for today (yesterday's last 12000, now 12500 → 500 steps);
            // otherwise counting starts from the current value.
            if (taban < 0L) {
                // Gün değiştiyse, önceki günün son ham değeri bugünün tabanı olur
                if (!hamGun.isEmpty() && !gun.equals(hamGun) && hamSon >= 0L && toplam >= hamSon) {
                    taban = hamSon;
                } else {
                    taban = toplam;
                }
            } else if (toplam < taban) {
                // Sayaç sıfırlandı (ör. yeniden başlatma): bugünkü sayımı koru
                taban = toplam - preferences.getInt("adim_son_" + gun, 0);
            }
            preferences.edit().putLong("adim_taban_" + gun, taban).apply();
            // Today's count is the raw total minus the base, never below zero (raw 12500, base
            // 12000 → 500).
            int adim = (int) Math.max(0L, toplam - taban);
            // The raw value and its day are stored on every reading so the next day's first
            // reading can use them as its base.
            preferences.edit().putLong("adim_ham_son", toplam).putString("adim_ham_gun", gun)
                    .putInt("adim_son_" + gun, adim).apply();
            return adim;
        }

        @Override
        String aciklama(Context context) {
            return RavzaWidgetlar.L("adim");
        }

        @Override
        int[] boyut() {
            return new int[]{150, 150};
        }

        @Override
        void ciz(Context context, RavzaW.WidgetCanvas wc, RemoteViews views, int widgetId, JSONObject ozet) {
            RavzaW.ust(wc, RavzaWidgetlar.L("adim"), RavzaWidgetlar.L("bugun"), RavzaWidgetlar.pad);
            JSONObject adimVerisi = ozet.optJSONObject("adim");
            int varsayilanZikir = 0;
            int sunucuAdim = adimVerisi != null ? adimVerisi.optInt("adim", 0) : 0;
            int sensorAdim = sensorAdim(context);
            // Only signed-in users push sensor steps to the server.
            if (sensorAdim > 0 && ozet.optBoolean("giris", false)) {
                senkron(context, sensorAdim);
            }
            // Shows the larger of the server and sensor counts; the negative sensor codes (-1, -2)
            // count as 0 here.
            int adim = Math.max(sunucuAdim, Math.max(0, sensorAdim));
            // The permission prompt replaces the ring only when the server has no steps either.
            if (sensorAdim == -2 && adim == 0) {
                TextPaint paint = RavzaW.yazi(11.0F, -2047894, RavzaW.SANS_B);
                RavzaWidgetlar.ortaYazi(wc, RavzaWidgetlar.L("izin"), wc.h / 2.0F + 4.0F, paint);
                return;
            }
            // Guests still see the ring when a sensor reading exists; only guests without one get
            // the guest view.
            if (!ozet.optBoolean("giris", false) && sensorAdim < 0) {
                RavzaWidgetlar.misafir(wc, wc.h / 2.0F + 6.0F);
                return;
            }
            // Goal is at least 1 so the ratio and percentage below never divide by zero.
            int hedef = adimVerisi != null ? Math.max(1, adimVerisi.optInt("hedef", 10000)) : 10000;
            // Fixed 0.75 m per step: 10000 steps → 7.5 km.
            double km = adim * 0.00075;
            int zikir = adimVerisi != null ? adimVerisi.optInt("zikir", 0) : varsayilanZikir;
            // Ring radius is the smaller of 30% of the width and half the height left after 60 px
            // for header and text.
            float yaricap = Math.min(wc.w * 0.3F, (wc.h - 60.0F) * 0.5F);
            float cx = wc.w / 2.0F;
            float cy = 2.0F + (30.0F + yaricap);
            RavzaW.halka(wc, cx, cy, yaricap, 7.0F, Math.min(1.0F, (float) adim / hedef), 774677675, -13851477,
                    -798854);
            TextPaint paint = RavzaW.yazi(12.0F, -725796, RavzaW.SANS_B);
            long toplam = adim;
            // Multiplied as long so large counts cannot overflow, then capped at 100 (2500 of
            // 10000 → 25).
            RavzaWidgetlar.ortaYazi(wc, "%" + Math.min(100, (int) (100L * toplam / hedef)), cy + 4.0F, paint);
            float yaziBoyu = Math.min(22.0F, wc.h * 0.15F);
            Typeface typeface = RavzaW.SANS_B;
            float halkaAlti = cy + yaricap;
            TextPaint paint1 = RavzaW.altinYazi(yaziBoyu, typeface, halkaAlti + 4.0F, 26.0F + halkaAlti);
            RavzaWidgetlar.ortaYazi(wc, RavzaW.bin(toplam), 22.0F + halkaAlti, paint1);
            TextPaint paint2 = RavzaW.yazi(9.5F, -1628115748, RavzaW.SANS);
            RavzaWidgetlar.ortaYazi(wc,
                    sensorAdim == -2 ? RavzaWidgetlar.L("izin")
                    : adim == 0 ? RavzaWidgetlar.L("adim_bos")
                    : new StringBuilder().append(RavzaWidgetlar.L("adim_birim")).append(" \u00b7 ")
                    .append(RavzaWidgetlar.L("km", Double.valueOf(km)))
                    .append(zikir > 0 ? " \u00b7 " + RavzaWidgetlar.L("zikir") + " " + RavzaW.bin(zikir) : "")
                    .toString(),
                    Math.min(wc.h - 8.0F, halkaAlti + 36.0F), paint2);
        }

        @Override
        long sonraki(Context context) {
            // En geç yarım saatte bir tazelenir
            return Math.min(super.sonraki(context), System.currentTimeMillis() + 1800000L);
        }

        @Override
        String yol() {
            return "/adim-sayar";
        }
    }

    /** Cuma namazına kalan gün widget'ı. */
    public static class Cuma extends RwTaban {
        @Override
        String aciklama(Context context) {
            return RavzaWidgetlar.L("cuma");
        }

        @Override
        int[] boyut() {
            return new int[]{150, 150};
        }

        @Override
        void ciz(Context context, RavzaW.WidgetCanvas wc, RemoteViews views, int widgetId, JSONObject ozet) {
            // Cumaya kalan gün sayısı (Calendar.FRIDAY == 6)
            int kalanGun = (13 - Calendar.getInstance().get(7)) % 7;
            String[] vakitler = RavzaW.vakitler(context);
            RavzaW.ust(wc, RavzaWidgetlar.L("cuma"), kalanGun == 0 ? "" : RavzaWidgetlar.L("cuma_namazina"),
                    RavzaWidgetlar.pad);
            float h = wc.h;
            float y = 0.44F * h;
            TextPaint paint = RavzaW.altinYazi(Math.min(34.0F, h * 0.22F), RavzaW.SERIF, y - 32.0F, y);
            RavzaWidgetlar.ortaYazi(wc,
                    kalanGun == 0 ? RavzaWidgetlar.L("bugun_cuma")
                    : RavzaWidgetlar.L("gun_n", Integer.valueOf(kalanGun)), y, paint);
            Calendar tarih = Calendar.getInstance();
            // Field 6 is DAY_OF_YEAR; adding rolls over month and year ends, giving the coming
            // Friday's date.
            tarih.add(6, kalanGun);
            TextPaint paint1 = RavzaW.yazi(10.0F, -1628115748, RavzaW.SANS);
            String tarihMetni = new SimpleDateFormat("d MMMM", Locale.getDefault()).format(tarih.getTime());
            RavzaWidgetlar.ortaYazi(wc,
                    new StringBuilder().append(tarihMetni)
                    .append(kalanGun == 0 ? " \u00b7 " + RavzaW.vakitAd(context, 2) + " " + vakitler[2] : "")
                    .toString(), y + 16.0F,
                    paint1);
            float pad;
            float h1;
            RectF kutu = new RectF((pad = RavzaWidgetlar.pad) - 2.0F, (h1 = wc.h) - 46.0F, wc.w - pad + 2.0F,
                    h1 - 10.0F);
            Paint paint2 = new Paint(1);
            paint2.setColor(450936938);
            wc.cv.drawRoundRect(kutu, 14.0F, 14.0F, paint2);
            Paint paint3 = new Paint(1);
            paint3.setStyle(Paint.Style.STROKE);
            paint3.setStrokeWidth(0.8F);
            paint3.setColor(1306574954);
            wc.cv.drawRoundRect(kutu, 14.0F, 14.0F, paint3);
            TextPaint paint4 = RavzaW.yazi(9.5F, -725796, RavzaW.SANS);
            RavzaWidgetlar.ortaYazi(wc, RavzaWidgetlar.L("cuma_sunnet"), kutu.top + 14.0F, paint4);
            TextPaint paint5 = RavzaW.yazi(9.5F, -798854, RavzaW.SANS);
            RavzaWidgetlar.ortaYazi(wc, RavzaWidgetlar.L("cuma_hatirlat"), kutu.top + 28.0F, paint5);
        }

        @Override
        String yol() {
            return "/takvim";
        }
    }

    /** Aktif hatmin 30 cüzlük ilerleme widget'ı. */
    public static class Hatim extends RwTaban {
        @Override
        String aciklama(Context context) {
            return RavzaWidgetlar.L("hatim");
        }

        @Override
        int[] boyut() {
            return new int[]{150, 150};
        }

        @Override
        void ciz(Context context, RavzaW.WidgetCanvas wc, RemoteViews views, int widgetId, JSONObject ozet) {
            JSONObject hatim = ozet.optJSONObject("hatim");
            if (!ozet.optBoolean("giris", false)) {
                RavzaW.ust(wc, RavzaWidgetlar.L("hatim"), "", RavzaWidgetlar.pad);
                RavzaWidgetlar.misafir(wc, wc.h / 2.0F);
                return;
            }
            if (hatim == null) {
                RavzaW.ust(wc, RavzaWidgetlar.L("hatim"), "", RavzaWidgetlar.pad);
                Typeface typeface = RavzaW.SERIF;
                float h = wc.h;
                TextPaint paint = RavzaW.altinYazi(16.0F, typeface, h / 2.0F - 14.0F, h / 2.0F + 4.0F);
                RavzaWidgetlar.ortaYazi(wc, RavzaWidgetlar.L("hatim_yok"), wc.h / 2.0F + 4.0F, paint);
                return;
            }
            // Defaults to 604 pages; kept at least 1 because both juz formulas divide by it.
            int toplam = Math.max(1, hatim.optInt("toplam", 604));
            int tamamlanan = hatim.optInt("tamamlanan", 0);
            // Without a stored position, the active unit is the one after the last completed.
            int aktifKonum = Math.max(1, hatim.optInt("aktif_konum", tamamlanan + 1));
            // Toplam 30 ise birim cüzdür, değilse sayfadır
            int cuzBazli;
            // A total of exactly 30 is read as juz units; any other total as pages.
            if (toplam == 30) {
                cuzBazli = 1;
            } else {
                cuzBazli = 0;
            }
            int biten;
            if (cuzBazli != 0) {
                biten = tamamlanan;
            } else {
                // Pages are mapped onto 30 juz and rounded down: 302 of 604 pages → 15 finished
                // juz.
                biten = (int) Math.floor(tamamlanan * 30.0 / toplam);
            }
            // Active juz is zero-based and capped at 29: page 303 of 604 → 15, shown as "16."; in
            // juz mode 30 completed still highlights the last cell.
            int aktifCuz = Math.min(29, cuzBazli == 0 ? (int) Math.floor((aktifKonum - 1) * 30.0 / toplam)
                    : tamamlanan);
            RavzaW.ust(wc, RavzaWidgetlar.L("hatim"),
                    new StringBuilder().append(aktifCuz + 1).append(". ").append(RavzaW.tr() ? "c\u00fcz" : "juz")
                    .toString(),
                    RavzaWidgetlar.pad);
            TextPaint paint = RavzaW.yazi(14.0F, -2047894, RavzaW.SERIF);
            wc.cv.drawText(RavzaW.sigdir(hatim.optString("ad", ""), paint, wc.w - RavzaWidgetlar.pad * 2.0F),
                    RavzaWidgetlar.pad, 46.0F, paint);
            TextPaint paint1 = RavzaW.yazi(9.5F, -1628115748, RavzaW.SANS);
            if (cuzBazli == 0) {
                wc.cv.drawText(RavzaWidgetlar.L("sayfa", Integer.valueOf(aktifKonum)) + " / " + toplam,
                        RavzaWidgetlar.pad, 60.0F, paint1);
            }
            float pad = RavzaWidgetlar.pad;
            // Ten cells per row with nine 3 px gaps between them, hence the 27.
            float hucreEn = (wc.w - pad * 2.0F - 27.0F) / 10.0F;
            // Cell height is at most 10 px and three rows must fit between y 70 and the footer
            // text.
            float hucreBoy = Math.min(10.0F, (wc.h - 70.0F - 26.0F - 6.0F) / 3.0F);
            // 3 satır x 10 sütun cüz ızgarası
            for (int cuz = 0; cuz < 30; cuz++) {
                float x = cuz % 10 * (hucreEn + 3.0F) + pad;
                float y = 70.0F + cuz / 10 * (hucreBoy + 3.0F);
                Paint paint2 = new Paint(1);
                // Finished juz get the gradient; the active unfinished one is highlighted; the
                // rest stay dim.
                if (cuz < biten) {
                    paint2.setShader(new LinearGradient(0.0F, y, 0.0F, y + hucreBoy, -798854, -5733329,
                            Shader.TileMode.CLAMP));
                } else {
                    paint2.setColor(cuz == aktifCuz ? -13851477 : 703917276);
                }
                wc.cv.drawRoundRect(new RectF(x, y, x + hucreEn, y + hucreBoy), 2.5F, 2.5F, paint2);
            }
            TextPaint paint2 = RavzaW.yazi(9.5F, -1628115748, RavzaW.SANS);
            // Remaining count never goes negative even if more than 30 are reported finished.
            RavzaWidgetlar.ortaYazi(wc, RavzaWidgetlar.L("hatme_kaldi", Integer.valueOf(Math.max(0, 30 - biten))),
                    wc.h - 10.0F, paint2);
        }

        @Override
        String yol() {
            return "/hatimler";
        }
    }

    /** Günün esması widget'ı. */
    public static class Esma extends RwTaban {
        @Override
        String aciklama(Context context) {
            return RavzaWidgetlar.L("esma");
        }

        @Override
        int[] boyut() {
            return new int[]{150, 150};
        }

        @Override
        void ciz(Context context, RavzaW.WidgetCanvas wc, RemoteViews views, int widgetId, JSONObject ozet) {
            JSONObject esma = ozet.optJSONObject("esma");
            RavzaW.ust(wc, RavzaWidgetlar.L("esma"), RavzaWidgetlar.L("gunun_ismi"), RavzaWidgetlar.pad);
            if (esma != null) {
                float h = wc.h;
                float y = h * 0.42F;
                TextPaint paint = RavzaW.altinYazi(Math.min(34.0F, h * 0.22F), RavzaW.ARAP, y - 34.0F, y + 4.0F);
                RavzaWidgetlar.ortaYazi(wc, esma.optString("ar"), y, paint);
                TextPaint paint1 = RavzaW.yazi(14.0F, -2047894, RavzaW.SERIF);
                RavzaWidgetlar.ortaYazi(wc, esma.optString("ad"), y + 20.0F, paint1);
                TextPaint paint2 = RavzaW.yazi(9.5F, -1628115748, RavzaW.SANS);
                String anlam = esma.optString("anlam");
                float pad = RavzaWidgetlar.pad;
                float paragraf = RavzaW.paragraf(wc, anlam, paint2, pad, 26.0F + y, wc.w - pad * 2.0F, 2,
                        Layout.Alignment.ALIGN_CENTER, 8.0F);
                int adet = esma.optInt("adet", 0);
                if (adet > 0) {
                    Paint paint3 = RavzaW.yazi(9.5F, -798854, RavzaW.SANS_B);
                    paint3.setTextAlign(Paint.Align.CENTER);
                    String adetMetni = RavzaWidgetlar.L("kez", Integer.valueOf(adet));
                    float rozetEn = paint3.measureText(adetMetni) + 20.0F;
                    // Badge sits below the meaning text but no lower than 22 px above the bottom
                    // edge.
                    float rozetY = Math.min(wc.h - 22.0F, y + 30.0F + paragraf + 4.0F);
                    Paint paint4 = new Paint(1);
                    paint4.setColor(618709098);
                    float w;
                    float yariEn;
                    wc.cv.drawRoundRect(new RectF((w = wc.w) / 2.0F - (yariEn = rozetEn / 2.0F), rozetY,
                            w / 2.0F + yariEn, 17.0F + rozetY),
                            9.0F, 9.0F, paint4);
                    wc.cv.drawText(adetMetni, wc.w / 2.0F, rozetY + 12.0F, paint3);
                }
            }
        }

        @Override
        String yol() {
            return "/esma";
        }
    }

    /** Günün beş vakit namazını işaretleme widget'ı. */
    public static class Namazlar extends RwTaban {
        static final String[] PR = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
        /** Her namazın vakitler dizisindeki indeksi (1: güneş atlanır). */
        static final int[] VI = {0, 2, 3, 4, 5};

        @Override
        String aciklama(Context context) {
            return RavzaWidgetlar.L("namazlarim");
        }

        @Override
        int[] boyut() {
            return new int[]{300, 110};
        }

        @Override
        void ciz(Context context, RavzaW.WidgetCanvas wc, RemoteViews views, int widgetId, JSONObject ozet) {
            JSONObject namaz = ozet.optJSONObject("namaz");
            int seri;
            if (namaz != null) {
                seri = namaz.optInt("seri", 0);
            } else {
                seri = 0;
            }
            RavzaW.ust(wc, RavzaWidgetlar.L("namazlarim"), RavzaWidgetlar.L("bugun"), RavzaWidgetlar.pad);
            if (!ozet.optBoolean("giris", false)) {
                RavzaWidgetlar.misafir(wc, wc.h / 2.0F + 8.0F);
                return;
            }
            String[] vakitler = RavzaW.vakitler(context);
            long simdi = System.currentTimeMillis();
            long[] siradaki = RavzaW.siradaki(vakitler);
            float h = wc.h;
            float ust = 0.32F * h;
            float sutunEn = wc.w / 5.0F;
            float alan = h - ust;
            float yaricap = Math.min(sutunEn * 0.3F, alan * 0.24F);
            float cy = ust + alan * 0.4F;
            for (int sira = 0; sira < 5; sira++) {
                float cx = sira * sutunEn + sutunEn / 2.0F;
                String vakit = PR[sira];
                boolean kildiMi = RavzaW.kildiMi(context, ozet, vakit, vakit);
                int[] vakitIndeksleri = VI;
                // Vakit girdi mi
                int girdi;
                // A prayer counts as entered once its time is at or before now; only then can it
                // be tapped.
                if (RavzaW.saatMs(vakitler[vakitIndeksleri[sira]], 0) <= simdi) {
                    girdi = 1;
                } else {
                    girdi = 0;
                }
                // Şu anki, henüz kılınmamış vakit
                int aktif;
                // Active means the time has entered, the next prayer's time has not, and it is not
                // yet marked; Isha has no next time, so once entered it stays active until marked.
                if (girdi != 0 && ((sira == 4 || RavzaW.saatMs(vakitler[vakitIndeksleri[sira + 1]], 0) > simdi)
                        && !kildiMi)) {
                    aktif = 1;
                } else {
                    aktif = 0;
                }
                if (kildiMi) {
                    Paint paint = new Paint(1);
                    paint.setColor(-2132754326);
                    paint.setMaskFilter(new BlurMaskFilter(yaricap * 0.5F, BlurMaskFilter.Blur.NORMAL));
                    wc.cv.drawCircle(cx, cy, yaricap, paint);
                    Paint paint1 = new Paint(1);
                    paint1.setShader(new RadialGradient(cx - yaricap * 0.3F, cy - 0.35F * yaricap, yaricap * 1.4F,
                            new int[]{-2864, -2047894, -5733329}, new float[]{0.0F, 0.5F, 1.0F},
                            Shader.TileMode.CLAMP));
                    wc.cv.drawCircle(cx, cy, yaricap, paint1);
                    Paint paint2 = RavzaW.yazi(1.1F * yaricap, -15068666, RavzaW.SANS_B);
                    paint2.setTextAlign(Paint.Align.CENTER);
                    wc.cv.drawText("\u2713", cx, 0.38F * yaricap + cy, paint2);
                } else {
                    Paint paint = new Paint(1);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(aktif != 0 ? 2.0F : 1.6F);
                    paint.setColor(aktif != 0 ? -2047894 : girdi != 0 ? -2131432228 : 871689436);
                    wc.cv.drawCircle(cx, cy, yaricap, paint);
                    if (aktif != 0) {
                        Paint paint1 = new Paint(1);
                        paint1.setColor(-2047894);
                        wc.cv.drawCircle(cx, cy, 2.6F, paint1);
                    }
                }
                TextPaint paint = RavzaW.yazi(9.5F, kildiMi ? -725796 : -1628115748, RavzaW.SANS);
                paint.setTextAlign(Paint.Align.CENTER);
                // Labels are shortened to fit their column with 2 px on each side.
                wc.cv.drawText(RavzaW.sigdir(RavzaW.vakitAd(context, vakitIndeksleri[sira]), paint, sutunEn - 4.0F),
                        cx, cy + yaricap + 12.0F, paint);
            }
            TextPaint paint = RavzaW.yazi(9.5F, -1628115748, RavzaW.SANS);
            paint.setTextAlign(Paint.Align.CENTER);
            String altYazi = new StringBuilder().append(RavzaWidgetlar.L("dokun_isaretle"))
                    .append(seri > 0 ? " \u00b7 " + RavzaWidgetlar.L("seri", Integer.valueOf(seri)) : "").toString();
            // Footer text is drawn only when the widget is taller than 95 px, leaving room below
            // the labels.
            if (wc.h > 95.0F) {
                wc.cv.drawText(RavzaW.sigdir(altYazi, paint, wc.w - RavzaWidgetlar.pad * 2.0F), wc.w / 2.0F,
                        wc.h - 8.0F, paint);
            }
            void_(siradaki);
        }

        /** Girmiş bir vaktin dairesine dokunulunca o namazı kılındı olarak işaretler. */
        @Override
        boolean dokun(Context context, int widgetId, int bolge) {
            // Tap regions 1–5 map to the five columns left to right, so region minus one indexes
            // PR and VI.
            if (bolge >= 1 && bolge <= 5) {
                // Marking needs a signed-in summary, matching dokunmatikMi.
                if (!RavzaW.ozet(context).optBoolean("giris", false)) {
                    return false;
                }
                String[] vakitler = RavzaW.vakitler(context);
                int[] vakitIndeksleri = VI;
                int sira = bolge - 1;
                // A prayer whose time has not yet come cannot be marked.
                if (RavzaW.saatMs(vakitler[vakitIndeksleri[sira]], 0) > System.currentTimeMillis()) {
                    return false;
                }
                RavzaW.namazKildim(context, PR[sira]);
                return true;
            }
            return false;
        }

        @Override
        boolean dokunmatikMi(JSONObject ozet) {
            return ozet.optBoolean("giris", false);
        }

        @Override
        String yol() {
            return "/namaz";
        }

        static void void_(Object o) {}

        @Override
        boolean altDokunmatik() {
            return true;
        }
    }
}
