package com.calnelia.ravza;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Layout;
import android.text.TextPaint;
import android.widget.RemoteViews;
import java.util.Locale;
import org.json.JSONObject;

/**
 * Ana ekran widget'ları; çizim yardımcıları {@link RavzaW} içinde.
 */
public final class RavzaWidgetlar {

    static float pad;

    // ---------------------------------------------------------------
    // ORUÇ — imsak/iftar arası güneş yayı + geri sayım
    // ---------------------------------------------------------------
    public static class Oruc extends RwTaban {
        @Override String yol() { return "/ramazan"; }
        @Override String aciklama(Context c) { return RavzaWidgetlar.L("oruc"); }
        @Override int[] boyut() { return new int[]{300, 120}; }

        @Override
        void ciz(Context c, RavzaW.WidgetCanvas wc, RemoteViews rv, int id, JSONObject ozet) {
            String[] v = RavzaW.vakitler(c);
            long imsak = RavzaW.saatMs(v[0], 0);
            long iftar = RavzaW.saatMs(v[4], 0);
            long simdi = System.currentTimeMillis();
            // The fasting window is [imsak, iftar). The first millisecond of iftar already counts
            // as not fasting.
            boolean oructa = simdi >= imsak && simdi < iftar;
            // oruçtayken iftara, değilse (bugünün ya da yarının) imsakına sayılır
            long hedef = oructa ? iftar : simdi < imsak ? imsak : RavzaW.saatMs(v[0], 1);
            // hicri tarih: ramazan ayında başlıkta gün numarası
            JSONObject hicri = null;
            try {
                // Any missing level throws and is swallowed, leaving hicri null.
                hicri = RavzaW.vakitJson(c).optJSONObject("date").optJSONObject("hijri");
            } catch (Throwable ignored) {}
            int ay = 0;
            int gun;
            // A null hicri throws before ay is set, so the title falls back to the plain label. If
            // only the day fails to parse, ay may still be 9 and the title shows day 0.
            try {
                ay = hicri.optJSONObject("month").optInt("number");
                gun = Integer.parseInt(hicri.optString("day"));
            } catch (Throwable e) {
                gun = 0;
            }
            // Month 9 of the Hijri calendar is Ramadan.
            RavzaW.ust(wc, ay == 9 ? RavzaWidgetlar.L("ramazan_gun", gun) : RavzaWidgetlar.L("oruc"), "", pad);
            Paint etiket = RavzaW.yazi(10f, 0x9EF4ECDC, RavzaW.SANS);
            Paint saat = RavzaW.yazi(Math.min(22f, wc.h * 0.2f), 0xFFF4ECDC, RavzaW.SANS_B);
            float sy = wc.h * 0.62f + 8;
            // sol: imsak
            etiket.setTextAlign(Paint.Align.LEFT);
            saat.setTextAlign(Paint.Align.LEFT);
            wc.cv.drawText(RavzaW.vakitAd(c, 0), pad, sy - saat.getTextSize() - 2, etiket);
            wc.cv.drawText(v[0], pad, sy, saat);
            // sağ: iftar
            etiket.setTextAlign(Paint.Align.RIGHT);
            saat.setTextAlign(Paint.Align.RIGHT);
            wc.cv.drawText(RavzaWidgetlar.L("iftar"), wc.w - pad, sy - saat.getTextSize() - 2, etiket);
            wc.cv.drawText(v[4], wc.w - pad, sy, saat);
            // iki saat arasında kesikli yay
            float x1 = pad + saat.measureText("00:00") + 14;
            float x2 = wc.w - pad - saat.measureText("00:00") - 14;
            float yayY = wc.h * 0.62f;
            Path yay = new Path();
            yay.moveTo(x1, yayY);
            // The control point sits above the header band. For h = 120, yayY = 74.4 and the
            // control y is 11.78, which puts the curve's apex at y ≈ 43.1.
            yay.quadTo((x1 + x2) / 2f, 34 - (yayY - 34) * 0.55f, x2, yayY);
            Paint kesikli = new Paint(Paint.ANTI_ALIAS_FLAG);
            kesikli.setStyle(Paint.Style.STROKE);
            kesikli.setStrokeWidth(1.3f);
            kesikli.setColor(0x2EF4ECDC);
            kesikli.setPathEffect(new DashPathEffect(new float[]{3f, 4f}, 0f));
            wc.cv.drawPath(yay, kesikli);
            // yayın geçen kısmı
            float ilerleme;
            if (oructa) {
                // max(1L, …) avoids division by zero when imsak equals iftar.
                ilerleme = (float) (simdi - imsak) / Math.max(1L, iftar - imsak);
            } else {
                // Before imsak the sun sits at the arc start; after iftar it sits at the end.
                ilerleme = simdi < imsak ? 0 : 1;
            }
            PathMeasure olcu = new PathMeasure(yay, false);
            Path dolu = new Path();
            olcu.getSegment(0f, olcu.getLength() * ilerleme, dolu, true);
            Paint doluP = new Paint(Paint.ANTI_ALIAS_FLAG);
            doluP.setStyle(Paint.Style.STROKE);
            doluP.setStrokeWidth(2.6f);
            doluP.setStrokeCap(Paint.Cap.ROUND);
            doluP.setColor(0xFFE0C06A);
            wc.cv.drawPath(dolu, doluP);
            // yay üzerindeki güneş (hale + çekirdek)
            float[] konum = new float[2];
            // The sun is placed at the same distance along the arc as the end of the filled
            // segment.
            olcu.getPosTan(olcu.getLength() * ilerleme, konum, null);
            Paint hale = new Paint(Paint.ANTI_ALIAS_FLAG);
            hale.setColor(0xAAE0C06A);
            hale.setMaskFilter(new BlurMaskFilter(9f, BlurMaskFilter.Blur.NORMAL));
            wc.cv.drawCircle(konum[0], konum[1], 9f, hale);
            Paint gunes = new Paint(Paint.ANTI_ALIAS_FLAG);
            gunes.setColor(0xFFFFF1C4);
            wc.cv.drawCircle(konum[0], konum[1], 5.5f, gunes);
            // alt: "iftara / imsaka" + geri sayım
            Paint alt = RavzaW.yazi(9.5f, 0x9EF4ECDC, RavzaW.SANS);
            alt.setTextAlign(Paint.Align.CENTER);
            wc.cv.drawText(RavzaWidgetlar.L(oructa ? "iftara" : "imsaka"), wc.w / 2f, yayY + 10, alt);
            RwTaban.sayac(wc, rv, hedef, 0f, yayY + 12, 17f, true);
        }

        @Override long sonraki(Context c) {
            // Redraw at least every 15 minutes (900000 ms) so the sun keeps moving along the arc.
            return Math.min(super.sonraki(c), System.currentTimeMillis() + 900000L);
        }
    }

    // ---------------------------------------------------------------
    // KAMPANYA — günlük hedef sayacı
    // ---------------------------------------------------------------
    public static class Kampanya extends RwTaban {
        @Override String yol() { return "/kampanya"; }
        @Override String aciklama(Context c) { return RavzaWidgetlar.L("kampanya"); }
        @Override int[] boyut() { return new int[]{300, 150}; }

        @Override
        void ciz(Context c, RavzaW.WidgetCanvas wc, RemoteViews rv, int id, JSONObject ozet) {
            JSONObject k = ozet.optJSONObject("kampanya");
            int ben = RavzaW.sayac(c, "kampanya");
            // Without a campaign the target defaults to 100.
            int target = k != null ? k.optInt("gunluk_hedef", 100) : 100;
            RavzaW.ust(wc, RavzaWidgetlar.L("kampanya"), RavzaWidgetlar.L("bugunku_hedef", target), pad);
            // The header is drawn before this return, so it shows even in the guest view.
            if (k == null) { misafir(wc, wc.h / 2f); return; }
            // başlık + arapça
            TextPaint bas = RavzaW.yazi(10f, 0x9EF4ECDC, RavzaW.SANS);
            wc.cv.drawText(RavzaW.sigdir(k.optString("baslik"), bas, wc.w * 0.5f),
                    pad, 22 + 14, bas);
            TextPaint ar = RavzaW.altinYazi(Math.min(24f, wc.h * 0.17f), RavzaW.ARAP, 32, 62);
            ar.setTextAlign(Paint.Align.RIGHT);
            wc.cv.drawText(RavzaW.sigdir(k.optString("arapca"), ar, wc.w * 0.55f),
                    wc.w - pad, 22 + 36, ar);
            // büyük sayaç hesabı
            int kb = 0;
            try {
                JSONObject bh = new JSONObject(RavzaW.p(c).getString("kamp_birikim", "{}"));
                JSONObject b = bh.optJSONObject(k.optString("id"));
                // A negative stored delta is clamped to 0. Missing or malformed JSON leaves kb at
                // 0.
                kb = b != null ? Math.max(0, b.optInt("delta", 0)) : 0;
            } catch (Throwable ignored) {}
            // Logged in, the count is the campaign's own figure plus the stored delta for this
            // campaign id. Otherwise it is the local "kampanya" counter.
            int bugun = ozet.optBoolean("giris", false)
                    ? k.optInt("benim_bugun", 0) + kb : ben;
            // büyük "bugün" sayısı (altın) + "/ hedef"
            Paint buyuk = RavzaW.altinYazi(Math.min(36f, wc.h * 0.26f), RavzaW.SANS_B, 70, 108);
            float by = 72 + buyuk.getTextSize() * 0.9f;
            wc.cv.drawText(String.valueOf(bugun), pad, by, buyuk);
            TextPaint hat = RavzaW.yazi(11.5f, 0x9EF4ECDC, RavzaW.SANS);
            float bx = pad + buyuk.measureText(String.valueOf(bugun)) + 6;
            wc.cv.drawText(RavzaW.sigdir("/ " + target + " · " + k.optString("okunus"),
                    hat, wc.w * 0.55f), bx, by, hat);
            // ilerleme çubuğu + özet satırı (ummet · hedef)
            float cz = by + 10, cx2 = wc.w - pad - 52;
            RavzaW.cubuk(wc, pad, cz, cx2 - pad,
                    Math.min(1f, (float) bugun / target), false);
            TextPaint us = RavzaW.yazi(9.5f, 0x9EF4ECDC, RavzaW.SANS);
            // The same stored delta is also added to the community total.
            long topU = k.optLong("toplam", 0) + kb, hd = k.optLong("hedef", 0);
            String ustr = RavzaWidgetlar.L("ummet") + " " + RavzaW.bin(topU) + " / " + RavzaW.bin(hd);
            wc.cv.drawText(RavzaW.sigdir(ustr, us, cx2 - pad), pad, cz + 19, us);
            // giriş uyarısı
            if (!ozet.optBoolean("giris", false)) {
                TextPaint wt = RavzaW.yazi(9f, 0xFFE0C06A, RavzaW.SANS);
                // The line is kept at least 6 px above the widget's bottom edge.
                wc.cv.drawText(RavzaW.sigdir(RavzaWidgetlar.L("giris"), wt, cx2 - pad), pad, Math.min(wc.h - 6, cz + 32), wt);
            }
            // yuvarlak altın buton (alt-sağ)
            float dcx = wc.w - pad - 22, dcy = wc.h - pad - 20;
            // A check mark replaces the plus once the daily target is reached.
            RavzaW.altinDugme(wc, dcx, dcy, 21, bugun >= target ? "✓" : "+");
        }

        @Override boolean dokunmatikMi(JSONObject ozet) {
            // Taps are accepted only for a logged-in user with a campaign present.
            return ozet.optBoolean("giris", false) && ozet.optJSONObject("kampanya") != null;
        }

        @Override boolean altDokunmatik() { return true; }

        @Override boolean dokun(Context c, int ix, int iy) {
            JSONObject k = RavzaW.ozet(c).optJSONObject("kampanya");
            // The summary is read again at tap time; if the conditions no longer hold, nothing is
            // recorded.
            if (k == null || !RavzaW.ozet(c).optBoolean("giris", false)) return false;
            RavzaW.zikirDokun(c, "kampanya", "campaign:" + k.optString("id"), k.optString("baslik"), k.optString("id"));
            return true;
        }
    }

    // ---------------------------------------------------------------
    // VAKİT ŞERİDİ — vakit halkası + kalan süre + sonraki vakit
    // ---------------------------------------------------------------
    public static class Serit extends RwTaban {
        @Override String yol() { return "/ezan-vakti"; }
        @Override String aciklama(Context c) { return RavzaWidgetlar.L("vakit"); }
        @Override int[] boyut() { return new int[]{300, 70}; }

        @Override
        void ciz(Context c, RavzaW.WidgetCanvas wc, RemoteViews rv, int id, JSONObject ozet) {
            String[] v = RavzaW.vakitler(c);
            // s[0] is used as the current index, s[1] as the countdown target and s[2] as the
            // period start, all in ms.
            long[] s = RavzaW.siradaki(v);
            int gi = (int) s[0];
            float ilerleme = 0;
            // Progress is computed only when a start time exists; max(1, …) avoids division by
            // zero.
            if (s[2] > 0) ilerleme = (float) (System.currentTimeMillis() - s[2]) / Math.max(1, s[1] - s[2]);
            // sol: ilerleme halkası
            float halkaÇap = Math.min(wc.h * 0.32f, 24);
            float cx = 12 + halkaÇap + 4, cy = wc.h / 2f;
            RavzaW.halka(wc, cx, cy, halkaÇap, 4.5f, ilerleme, 0x29F4ECDC, 0xFF2CA4AB, 0xFFF3CF7A);
            TextPaint ko = RavzaW.yazi(9f, 0xFFE0C06A, RavzaW.SANS_B);
            ko.setTextAlign(Paint.Align.CENTER);
            wc.cv.drawText(RavzaW.sigdir(RavzaW.vakitAd(c, gi), ko, halkaÇap * 1.7f), cx, cy + 3, ko);
            // orta: vakit + saat + kalan
            float mx = cx + halkaÇap + 14;
            TextPaint vb = RavzaW.yazi(Math.min(20f, wc.h * 0.3f), 0xFFF4ECDC, RavzaW.SANS_B);
            wc.cv.drawText(RavzaW.vakitAd(c, gi) + " " + v[gi], mx, cy - 1, vb);
            Paint ka = RavzaW.yazi(10f, 0x9EF4ECDC, RavzaW.SANS);
            wc.cv.drawText(c.getString(R.string.w_kalan) + ":", mx, cy + 14, ka);
            // The countdown starts 4 px after the measured width of the label.
            RwTaban.sayac(wc, rv, s[1], mx + ka.measureText(c.getString(R.string.w_kalan) + ":") + 4, cy + 3.5f, 11.5f, false);
            // sağ: sonraki vakit + saat
            int sn = gi == 5 ? 0 : gi == 0 ? 2 : gi + 1;
            Paint gk = RavzaW.yazi(9.5f, 0x9EF4ECDC, RavzaW.SANS);
            gk.setTextAlign(Paint.Align.RIGHT);
            Paint gv = RavzaW.yazi(13f, 0xFFF4ECDC, RavzaW.SANS_B);
            gv.setTextAlign(Paint.Align.RIGHT);
            wc.cv.drawText(RavzaW.vakitAd(c, sn), wc.w - pad, cy - 6, gk);
            wc.cv.drawText(v[sn], wc.w - pad, cy + 10, gv);
        }

        @Override long sonraki(Context c) {
            long[] s = RavzaW.siradaki(RavzaW.vakitler(c));
            // Wake 2 s after the next time, so the next pass already sees the following one, and
            // never later than 15 minutes from now.
            return Math.min(s[1] + 2000, System.currentTimeMillis() + 900000L);
        }
    }

    // ---------------------------------------------------------------
    // KIBLE — pusula (kadran + ibre + Kabe simgesi)
    // ---------------------------------------------------------------
    public static class Kible extends RwTaban {
        @Override String yol() { return "/kible"; }
        @Override String aciklama(Context c) { return RavzaWidgetlar.L("kible"); }
        @Override int[] boyut() { return new int[]{150, 150}; }

        // [0]=kıble açısı [1]=Kabe uzaklığı (km)
        static double[] aciMesafe(double enlem, double boylam) {
            // Initial great-circle bearing from the given point to fixed Kaaba coordinates,
            // measured clockwise from north.
            double lat = Math.toRadians(enlem), lng = Math.toRadians(boylam);
            double kLat = Math.toRadians(21.4225), kLng = Math.toRadians(39.8262);
            double dLng = kLng - lng;
            double y = Math.sin(dLng) * Math.cos(kLat);
            double x2 = Math.cos(lat) * Math.sin(kLat) - Math.sin(lat) * Math.cos(kLat) * Math.cos(dLng);
            // atan2 returns -180..180 degrees; adding 360 and taking % 360 maps it to 0..360, so
            // -30 becomes 330.
            double aci = (Math.toDegrees(Math.atan2(y, x2)) + 360) % 360;
            // Rounding can push the cosine slightly past ±1, and acos would then give NaN, so it
            // is clamped first.
            double kos = Math.acos(Math.max(-1, Math.min(1, Math.sin(lat) * Math.sin(kLat)
                    + Math.cos(lat) * Math.cos(kLat) * Math.cos(dLng))));
            // The central angle in radians times 6371, the mean Earth radius in km, gives the
            // distance in km.
            return new double[]{aci, 6371 * kos};
        }

        @Override
        void ciz(Context c, RavzaW.WidgetCanvas wc, RemoteViews rv, int id, JSONObject ozet) {
            String lat = RavzaW.pv(c).getString("lat", ""), lng = RavzaW.pv(c).getString("lng", "");
            RavzaW.ust(wc, RavzaWidgetlar.L("kible"), "", pad);
            if (lat.isEmpty() || lng.isEmpty()) {
                RavzaW.paragraf(wc, RavzaWidgetlar.L("konum_yok"), RavzaW.yazi(10.5f, 0x9EF4ECDC, RavzaW.SANS),
                        pad, wc.h / 2f - 8, wc.w - pad * 2, 3, Layout.Alignment.ALIGN_CENTER, 8);
                return;
            }
            // Only empty strings are screened above, so the stored values must parse as decimals.
            double[] km = aciMesafe(Double.parseDouble(lat), Double.parseDouble(lng));
            float kibleAcisi = (float) km[0];
            double mesafe = km[1];
            float ustBosluk = 26; float altBilgi = 22;            // kutu başlığı · Kabe satırı
            float cx = wc.w / 2f, cy = ustBosluk + (wc.h - ustBosluk - altBilgi) / 2f;
            // The radius fits both width and the space left between header and footer. For 150x150
            // that space is 102, so r = min(60, 48.96) = 48.96.
            float r = Math.min(wc.w * 0.4f, (wc.h - ustBosluk - altBilgi) * 0.48f);
            Canvas can = wc.cv;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // kadran + çerçeve
            p.setColor(0x59050809); can.drawCircle(cx, cy, r, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.2f);
            p.setColor(0x73E0C06A); can.drawCircle(cx, cy, r, p);
            // 36 tik (10°'de bir); her 90°'de bir uzun tik
            for (int i = 0; i < 36; i++) {
                // i = 0, 9, 18, 27 are the 0°, 90°, 180° and 270° ticks.
                boolean ana = i % 9 == 0;
                p.setColor(ana ? 0x8CF4ECDC : 0x40F4ECDC); p.setStrokeWidth(ana ? 1.5f : 0.9f);
                can.save(); can.rotate(i * 10f, cx, cy);
                can.drawLine(cx, cy - r + 2, cx, cy - r + (ana ? 8 : 5), p);
                can.restore();
            }
            // kuzey harfi
            Paint hg = RavzaW.yazi(9.5f, 0xFFF4ECDC, RavzaW.SANS_B); hg.setTextAlign(Paint.Align.CENTER);
            String y = RavzaW.tr() ? "K" : ("ar".equals(RavzaW.dil()) ? "ش" : "N");
            can.drawText(y, cx, cy - r + 19, hg);
            // ibre, kıble açısına döndürülmüş: parlayan altın gövde + gölge
            can.save(); can.rotate(kibleAcisi, cx, cy);
            Path bic = new Path();
            bic.moveTo(cx, cy - r + 12); bic.lineTo(cx + 6, cy); bic.lineTo(cx, cy - 4); bic.lineTo(cx - 6, cy); bic.close();
            Paint ig = new Paint(Paint.ANTI_ALIAS_FLAG);
            ig.setShader(new LinearGradient(cx, cy - r, cx, cy, 0xFFFFF1C4, 0xFFA8842F, Shader.TileMode.CLAMP));
            Paint gc = new Paint(Paint.ANTI_ALIAS_FLAG); gc.setColor(0x80E0C06A);
            gc.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
            can.drawPath(bic, gc); can.drawPath(bic, ig);
            // ibrenin kuyruğu
            Path gu = new Path();
            gu.moveTo(cx, cy + r - 14); gu.lineTo(cx + 4.5f, cy); gu.lineTo(cx - 4.5f, cy); gu.close();
            Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG); gp.setColor(0x40F4ECDC); can.drawPath(gu, gp);
            // ibre ucunda Kabe simgesi
            float gy = cy - r + 4;
            // Counter-rotating about the icon's own centre cancels the needle rotation for the
            // icon only.
            can.save(); can.rotate(-kibleAcisi, cx, gy);     // simge ekrana göre düz kalsın
            Paint gf = new Paint(Paint.ANTI_ALIAS_FLAG); gf.setColor(0xFF0B1511);
            RectF eb = new RectF(cx - 6, gy - 6, cx + 6, gy + 6);
            can.drawRoundRect(eb, 1.5f, 1.5f, gf);
            Paint gs = new Paint(Paint.ANTI_ALIAS_FLAG); gs.setColor(0xFFE0C06A);
            can.drawRect(cx - 6, gy - 2.5f, cx + 6, gy - 1.2f, gs);     // altın kuşak
            Paint ge = new Paint(Paint.ANTI_ALIAS_FLAG); ge.setStyle(Paint.Style.STROKE); ge.setStrokeWidth(1f); ge.setColor(0xFFE0C06A);
            can.drawRoundRect(eb, 1.5f, 1.5f, ge);
            // The first restore drops the icon rotation and the second drops the needle rotation.
            // The save/restore pairs must stay nested in this order.
            can.restore();
            can.restore();
            // ortadaki altın göbek
            Paint gd = new Paint(Paint.ANTI_ALIAS_FLAG); gd.setColor(0xFFE0C06A);
            can.drawCircle(cx, cy, 3.8f, gd);
            // alt: Kabe · yön · mesafe
            TextPaint kb = RavzaW.yazi(10f, 0x9EF4ECDC, RavzaW.SANS); kb.setTextAlign(Paint.Align.CENTER);
            String kabeStr = RavzaWidgetlar.L("kabe") + " " + String.format(Locale.getDefault(), "%.1f°", kibleAcisi)
                    + " · " + RavzaW.bin(Math.round(mesafe)) + " km";
            can.drawText(RavzaW.sigdir(kabeStr, kb, wc.w - pad * 2), cx, wc.h - 9, kb);
        }
    }
}
