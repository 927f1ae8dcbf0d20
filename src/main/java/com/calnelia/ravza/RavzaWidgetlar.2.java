package com.calnelia.ravza;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Layout;
import android.text.TextPaint;
import android.widget.RemoteViews;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;

public final class RavzaWidgetlar {
    // Yardımcılar -----------------------------------------------
    // Widget bu genişliğin altındaysa tesbihat başlığı yerine kısa "zikirmatik" başlığı kullanılır.
    private static final float MIN_DOKUNMATIK_G = 200f;

    /**
     * The order of these codes must match the order of the values passed to m() for every key,
     * because L() picks a value by its position here.
     */
    private static final String[] D = {"tr", "en", "ar", "de", "fr", "it", "nl", "ru", "ku", "ja", "zh"};
    private static final Map<String, String[]> M = new HashMap<String, String[]>();

    private RavzaWidgetlar() {}

    // Anahtarın geçerli dildeki karşılığı; dil listede yoksa İngilizce, anahtar yoksa anahtarın kendisi.
    static String L(String key) {
        String[] values = M.get(key);
        if (values == null) return key;
        String lang = RavzaW.dil();
        for (int i = 0; i < D.length; i++) {
            if (D[i].equals(lang)) return values[i];
        }
        // This fallback relies on index 1 being "en" in D. A value array shorter than D throws
        // here, or in the loop above, instead of falling back.
        return values[1];
    }

    static String L(String key, Object... args) {
        // The translated text must contain format specifiers that match args. For "kaldi_gun", the
        // argument is an Integer.
        return String.format(Locale.getDefault(), L(key), args);
    }

    private static void m(String key, String... values) {
        M.put(key, values);
    }

    static float pad;

    // Hicri ayın adı: Türkçede Türkçe tablodan, Arapçada Arapça adıyla, diğer dillerde İngilizce adıyla.
    static String hicriAy(Context c, JSONObject hijri) {
        try {
            JSONObject month = hijri.optJSONObject("month");
            int ayNo = month != null ? month.optInt("number", 0) : 0;
            String dil = RavzaW.dil();
            // HICRI_TR is indexed from 0, so only month numbers 1 to 12 use it. Any other number
            // falls through to the English name.
            if ("tr".equals(dil) && ayNo >= 1 && ayNo <= 12) return VakitWidget.HICRI_TR[ayNo - 1];
            if ("ar".equals(dil) && month != null) return month.optString("ar", "");
            return month != null ? month.optString("en", "") : "";
        } catch (Throwable ignored) { return ""; }
    }

    static void misafir(RavzaW.WidgetCanvas w, float cy) {
        TextPaint p = RavzaW.yazi(11f, -1628115748, RavzaW.SANS);
        p.setTextAlign(Paint.Align.CENTER);
        w.cv.drawText(RavzaW.sigdir(L("giris"), p, w.w - pad * 2), w.w / 2f, cy, p);
    }

    static void ortaYazi(RavzaW.WidgetCanvas w, String s, float y, TextPaint p) {
        p.setTextAlign(Paint.Align.CENTER);
        w.cv.drawText(RavzaW.sigdir(s, p, w.w - pad * 2), w.w / 2f, y, p);
    }

    static long pazaraKadar(int i) {
        return i;
    }

    // TESBİHAT — sıra Sübhânallâh → Elhamdülillâh → Allâhü Ekber (33 · 33 · 34);
    // her 100 sayımda bir tur tamamlanır ve yeniden Sübhânallâh'a dönülür.
    public static class Tesbihat extends RwTaban {
        static final String[] AR = {"\u0633\u064f\u0628\u0652\u062d\u064e\u0627\u0646\u064e \u0627\u0644\u0644\u0651\u0670\u0647\u0650",
                "\u0627\u064e\u0644\u0652\u062d\u064e\u0645\u0652\u062f\u064f \u0644\u0650\u0644\u0651\u0670\u0647\u0650",
                "\u0627\u064e\u0644\u0644\u0651\u0670\u0647\u064f \u0623\u064e\u0643\u0652\u0628\u064e\u0631\u064f"};
        static final String[] TR = {"Sübhânallâh", "Elhamdülillâh", "Allâhü Ekber"};
        static final String[] EN = {"Subhanallah", "Alhamdulillah", "Allahu Akbar"};
        static final String[] ID = {"subhanallah", "elhamdulillah", "allahuekber"};
        static final int[] HEDEF = {33, 33, 34};

        static int toplam(Context c) { return RavzaW.sayac(c, "tesbihat"); }

        @Override String aciklama(Context c) { return RavzaWidgetlar.L("tesbihat"); }
        @Override int[] boyut() { return new int[]{150, 150}; }
        @Override String yol() { return "/tesbih"; }
        // Alt bant dokunmatik.
        @Override boolean altDokunmatik() { return true; }

        @Override
        void ciz(Context c, RavzaW.WidgetCanvas w, RemoteViews rv, int boy, JSONObject v) {
            int adet = toplam(c);
            // Each 100 taps make one round. For example, adet=250 gives dongu=2 and r=50, so
            // tesbih=1 and kalan=17.
            int dongu = adet / 100;
            int r = adet % 100;
            // An exact multiple of 100 (200, for example) shows the completion screen rather than
            // "0 / 33". The next tap then starts Sübhânallâh again.
            boolean tamam = adet > 0 && r == 0;
            // The limits 33 and 66 are the running sums of HEDEF. The third tesbih covers r from
            // 66 to 99, so kalan reaches at most 33 against "/ 34". dokun() repeats this split and
            // must stay in step with it.
            int tesbih = r < 33 ? 0 : (r < 66 ? 1 : 2);
            int kalan = tesbih == 0 ? r : (tesbih == 1 ? r - 33 : r - 66);

            RavzaW.ust(w, L(w.w < MIN_DOKUNMATIK_G ? "zikirmatik" : "tesbihat"),
                dongu > 0 ? "× " + dongu : "33·33·34", pad);

            if (tamam) {
                TextPaint a = RavzaW.altinYazi(17f, RavzaW.SERIF, 84 - 30, 84);
                ortaYazi(w, L("tamam"), 74, a);
                ortaYazi(w, "33 · 33 · 34", 94, RavzaW.yazi(11f, -1628115748, RavzaW.SANS));
            } else {
                TextPaint ar = RavzaW.altinYazi(Math.min(24f, w.w * 0.15f), RavzaW.ARAP, 68 - 34, 68);
                ortaYazi(w, AR[tesbih], 60, ar);
                ortaYazi(w, RavzaW.tr() ? TR[tesbih] : EN[tesbih], 76,
                    RavzaW.yazi(10f, -1628115748, RavzaW.SANS));

                TextPaint sayi = RavzaW.yazi(Math.min(38f, w.h * 0.24f), -725796, RavzaW.SANS_B);
                sayi.setTextAlign(Paint.Align.CENTER);
                String s = String.valueOf(kalan);
                float yy = 76 + sayi.getTextSize() * 1.05f;
                w.cv.drawText(s, w.w / 2f, yy, sayi);
                Paint hedef = RavzaW.yazi(11f, -1628115748, RavzaW.SANS);
                hedef.setTextAlign(Paint.Align.LEFT);
                // The number is centred, so the target is placed 4 px right of the number's right
                // edge, taken from its measured width.
                w.cv.drawText("/ " + HEDEF[tesbih],
                    w.w / 2f + sayi.measureText(s) / 2f + 4, yy, hedef);
            }

            // Üç tesbih için durum işareti; tamamlanan ve başlanan altın, şimdiki biraz büyük, kalanlar sönük.
            float y = w.h - 26;
            float x0 = w.w / 2f - 22;
            for (int i = 0; i < 3; i++) {
                Paint d = new Paint(Paint.ANTI_ALIAS_FLAG);
                // A dot is gold when the round is complete, when its tesbih is already passed, or
                // when it is the current one with at least one tap.
                if (tamam || i < tesbih || (i == tesbih && kalan > 0)) {
                    d.setShader(new RadialGradient(x0 + i * 22 - 1.5f, y - 1.5f, 6,
                        new int[]{-3121, -2047894, -7706078}, null, Shader.TileMode.CLAMP));
                } else {
                    d.setColor(703917276);
                }
                // The current tesbih's dot is drawn larger, except on the completion screen.
                w.cv.drawCircle(x0 + i * 22, y, i == tesbih && !tamam ? 5.5f : 4.5f, d);
            }
            // Dokunma ipucu
            Paint ip = RavzaW.yazi(9.5f, -1628115748, RavzaW.SANS);
            ip.setTextAlign(Paint.Align.CENTER);
            w.cv.drawText(L("dokun_say"), w.w / 2f, w.h - 9, ip);
        }

        @Override
        boolean dokun(Context c, int genislik, int yukseklik) {
            int r = toplam(c) % 100;
            // The tesbih found here must match the one ciz() shows, or a tap is counted under a
            // different ID and label than the one on screen. When r is 0 after a round, this gives
            // index 0.
            int t = r < 33 ? 0 : (r < 66 ? 1 : 2);
            RavzaW.zikirDokun(c, "tesbihat", ID[t], TR[t], null);
            return true;
        }
    }

    // EZAN VAKTİ — sıradaki vakte kalan süre halkası
    public static class Halka extends RwTaban {
        @Override String aciklama(Context c) { return L("vakit"); }
        @Override int[] boyut() { return new int[]{150, 150}; }
        @Override String yol() { return "/ezan-vakti"; }

        @Override
        long sonraki(Context c) {
            long[] t = RavzaW.siradaki(RavzaW.vakitler(c));
            // The next redraw is whichever comes first: the parent's time, 2 seconds after the
            // next prayer time (so the ring has moved on by then), or 15 minutes from now.
            return Math.min(super.sonraki(c), Math.min(t[1] + 2000, System.currentTimeMillis() + 15 * 60000L));
        }

        @Override
        void ciz(Context c, RavzaW.WidgetCanvas w, RemoteViews rv, int boy, JSONObject v) {
            String[] vakitler = RavzaW.vakitler(c);
            long[] t = RavzaW.siradaki(vakitler);
            int sira = (int) t[0];
            float oran = 0;
            // t[2] is the previous prayer time. If it is 0 or less, the ring stays empty. Math.max
            // keeps the division away from zero when both times are equal.
            if (t[2] > 0) oran = (float) (System.currentTimeMillis() - t[2]) / Math.max(1, t[1] - t[2]);

            float cw = w.w, ch = w.h;
            float cy = ch / 2f + 6, r = Math.min(cw, ch) * 0.36f;

            RavzaW.ust(w, "", "", pad);
            RavzaW.halka(w, cw / 2f, cy, r, 8f, oran, 703917276, -13851477, -798854);

            // Halka üzerinde eşit aralıklı beş nokta
            Paint n = new Paint(Paint.ANTI_ALIAS_FLAG);
            n.setColor(-2047894);
            for (int i = 0; i < 5; i++) {
                // Starting at -π/2 puts the first dot at the top. The dots are 72° apart, so i=1
                // sits at -18°.
                double ang = -Math.PI / 2 + i * (2 * Math.PI) / 5;
                w.cv.drawCircle(cw / 2f + r * (float) Math.cos(ang), cy + r * (float) Math.sin(ang), 2.2f, n);
            }

            TextPaint kz = RavzaW.yazi(14f, -2047894, RavzaW.SERIF);
            ortaYazi(w, RavzaW.vakitAd(c, sira), cy - r * 0.32f, kz);
            TextPaint sa = RavzaW.yazi(10.5f, -1628115748, RavzaW.SANS);
            ortaYazi(w, "" + vakitler[sira], cy + r * 0.52f, sa);
            sayac(w, rv, t[1], cw / 2f, cy - r * 0.2f, 19f, true);
        }
    }

    // AYET / HADİS — ayetin meali yoksa hadis gösterilir
    public static class Ayet extends RwTaban {
        @Override String aciklama(Context c) { return L("ayet"); }
        @Override int[] boyut() { return new int[]{300, 150}; }
        @Override String yol() { return "/kuran"; }

        @Override
        void ciz(Context c, RavzaW.WidgetCanvas w, RemoteViews rv, int boy, JSONObject v) {
            JSONObject a = v.optJSONObject("ayet");
            // A missing ayet or an empty translation switches to the hadith. If there is no hadith
            // either, only the header is drawn.
            boolean hadis = a == null || a.optString("meal", "").isEmpty();
            JSONObject h = v.optJSONObject("hadis");
            String tarih = new SimpleDateFormat("d MMMM", Locale.getDefault()).format(Calendar.getInstance().getTime());
            RavzaW.ust(w, L(hadis ? "hadis" : "ayet"), tarih, pad);
            float gen = w.w - pad * 2;

            if (!hadis) {
                TextPaint ar = RavzaW.altinYazi(19f, RavzaW.ARAP, 34, 94);
                float y = 34 + RavzaW.paragraf(w, a.optString("ar"), ar, pad, 34, gen, 2,
                    Layout.Alignment.ALIGN_CENTER, 13f) + 6;
                Paint inc = new Paint(Paint.ANTI_ALIAS_FLAG);
                inc.setShader(new LinearGradient(w.w / 2f - 70, 0, w.w / 2f + 70, 0,
                    new int[]{14729322, -2047894, 14729322}, null, Shader.TileMode.CLAMP));
                w.cv.drawRect(w.w / 2f - 70, y, w.w / 2f + 70, y + .8f, inc);
                y += 7;
                TextPaint me = RavzaW.yazi(12.5f, -725796, RavzaW.SERIF);
                me.setTextSkewX(-0.12f);
                // This is the number of translation lines that fit above the 22 px kept for the
                // source, at 15 px per line, with at least 1. For example, h=150 and y=90 give 2
                // lines.
                int satir = Math.max(1, (int) ((w.h - y - 22) / 15));
                y += RavzaW.paragraf(w, "“" + a.optString("meal") + "”", me, pad, y, gen, satir,
                    Layout.Alignment.ALIGN_CENTER, 9.5f);
                TextPaint ks = RavzaW.yazi(9.5f, -2047894, RavzaW.SANS_B);
                ks.setLetterSpacing(0.06f);
                ortaYazi(w, a.optString("kaynak").toUpperCase(Locale.getDefault()),
                    Math.min(w.h - 10, y + 13), ks);
            } else if (h != null) {
                TextPaint me = RavzaW.yazi(12.5f, -725796, RavzaW.SERIF);
                float y = 34 + RavzaW.paragraf(w, "“" + h.optString("metin") + "”", me,
                    pad, 38, gen, 5, Layout.Alignment.ALIGN_CENTER, 9.5f);
                TextPaint ks = RavzaW.yazi(9.5f, -2047894, RavzaW.SANS_B);
                ortaYazi(w, h.optString("kaynak"), Math.min(w.h - 10, y + 18), ks);
            }
        }
    }

    // HİCRİ TAKVİM — yaklaşan mübarek gün bandıyla
    public static class Hicri extends RwTaban {
        @Override String aciklama(Context c) { return L("hicri"); }
        @Override int[] boyut() { return new int[]{150, 150}; }
        @Override String yol() { return "/takvim"; }

        @Override
        void ciz(Context c, RavzaW.WidgetCanvas w, RemoteViews rv, int boy, JSONObject v) {
            JSONObject hd = RavzaW.vakitJson(c).optJSONObject("date");
            JSONObject hijri = hd != null ? hd.optJSONObject("hijri") : null;
            String gun = hijri != null ? hijri.optString("day", "") : "";
            String yil = hijri != null ? hijri.optString("year", "") : "";
            RavzaW.ust(w, L("hicri"), yil, pad);

            JSONObject gelecek = v.optJSONObject("mubarek");
            boolean mubarek = gelecek != null && !gelecek.optString("ad").isEmpty();

            // The band needs 52 px at the bottom. The day number sits 48% of the way between the
            // 30 px header and that limit. For example, h=150 with a band gives alt=98 and
            // yo≈62.6.
            float alt = mubarek ? w.h - 52 : w.h - 10;
            float yo = 30 + (alt - 30) * .48f;
            TextPaint g1 = RavzaW.altinYazi(Math.min(52f, w.h * 0.32f), RavzaW.SERIF, yo - 46, yo);
            ortaYazi(w, gun.isEmpty() ? "—" : gun, yo, g1);
            TextPaint ar = RavzaW.yazi(15f, -2047894, RavzaW.ARAP);
            // Gün sayısının altında Arapça ay adı, en altta ay adı ve miladi tarih.
            String hicriAdAr = "";
            // A missing hijri or month object throws here, which leaves the Arabic name empty.
            try { hicriAdAr = hijri.optJSONObject("month").optString("ar", ""); } catch (Throwable ignored) {}
            ortaYazi(w, hicriAdAr, yo + 19, ar);
            TextPaint mi = RavzaW.yazi(9.5f, -1628115748, RavzaW.SANS);
            String milady = new SimpleDateFormat("d MMMM EEEE", Locale.getDefault())
                .format(Calendar.getInstance().getTime());
            // An empty object makes hicriAy return an empty name when there is no hijri date.
            ortaYazi(w, hicriAy(c, hijri != null ? hijri : new JSONObject()) + " · " + milady, yo + 33, mi);

            if (mubarek) {
                RectF bant = new RectF(pad - 2, w.h - 44, w.w - pad + 2, w.h - 10);
                Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
                bg.setColor(534823018);
                w.cv.drawRoundRect(bant, 14, 14, bg);
                Paint bd = new Paint(Paint.ANTI_ALIAS_FLAG);
                bd.setStyle(Paint.Style.STROKE);
                bd.setStrokeWidth(.8f);
                bd.setColor(1507901546);
                w.cv.drawRoundRect(bant, 14, 14, bd);
                TextPaint ke = RavzaW.yazi(9.5f, -725796, RavzaW.SANS);
                ortaYazi(w, gelecek.optString("ad"), bant.top + 13, ke);
                // A missing kalan_gun reads as 0 and is shown as "today".
                int kalan = gelecek.optInt("kalan_gun", 0);
                TextPaint ki = RavzaW.yazi(12f, -798854, RavzaW.SANS_B);
                ortaYazi(w, kalan == 0 ? L("bugun") :
                    L("kaldi_gun", Integer.valueOf(kalan)), bant.top + 27, ki);
            }
        }
    }

    // HEDEFLERİM — üç halka
    public static class Hedefler extends RwTaban {
        @Override String aciklama(Context c) { return L("hedeflerim"); }
        @Override int[] boyut() { return new int[]{150, 150}; }
        @Override String yol() { return "/amel-defterim"; }

        @Override
        void ciz(Context c, RavzaW.WidgetCanvas w, RemoteViews rv, int boy, JSONObject v) {
            RavzaW.ust(w, L("bugun"), L("hedeflerim"), pad);
            // Guests see only the sign-in prompt, and no rings.
            if (!v.optBoolean("giris", false)) { misafir(w, w.h / 2f + 6); return; }

            String[] vakitler = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
            int k = 0;
            for (String s : vakitler) {
                if (RavzaW.kildiMi(c, v, s, s)) k++;
            }
            int zikir = v.optJSONObject("hedef") != null
                ? v.optJSONObject("hedef").optInt("zikir_bugun", 0) : 0;
            // The count from RavzaW.bekleyen is added to the day's zikir total, so taps it still
            // holds appear in the ring.
            zikir += RavzaW.bekleyen(c);
            int hedef = v.optJSONObject("hedef") != null
                ? Math.max(1, v.optJSONObject("hedef").optInt("zikir_hedef", 1000)) : 1000;
            JSONObject ez = v.optJSONObject("ezkar");
            int ez2 = 0;
            if (ez != null) {
                if (ez.optJSONObject("sabah") != null && ez.optJSONObject("sabah").optBoolean("tamam")) ez2++;
                if (ez.optJSONObject("aksam") != null && ez.optJSONObject("aksam").optBoolean("tamam")) ez2++;
            }

            float cw = w.w, ch = w.h;
            // The radius fits both 34% of the width and the height left between the 30 px header
            // and the 26 px label row.
            float r = Math.min(cw * 0.34f, (ch - 30 - 26) * 0.46f);
            float cx = cw / 2f, cy = 30 + r + 4;
            float p1 = k / 5f, p2 = Math.min(1f, (float) zikir / hedef), p3 = ez2 / 2f;
            // Dıştan içe: namaz, zikir ve ezkar halkaları
            RavzaW.halka(w, cx, cy, r, 7.5f, p1, 652263530, -2047894, -798854);
            // Each inner ring is 10.5 px smaller: the 7.5 px stroke plus a 3 px gap.
            RavzaW.halka(w, cx, cy, r - 10.5f, 7.5f, p2, 774677675, -13851477, -10694442);
            RavzaW.halka(w, cx, cy, r - 21, 7.5f, p3, 620031196, -1450816, -725796);

            float sy = w.h - 10;
            // The label row is split into three equal columns, and each text is fitted to its
            // column minus 2 px.
            float sw = (w.w - pad * 2) / 3f;
            String[] yaz = {L("namaz") + " " + k + "/5",
                L("zikir") + " " + Math.min(999, zikir * 100 / hedef) + "%",
                L("ezkar_k") + " " + ez2 + "/2"};
            int[] ren = {-2047894, -13851477, -725796};
            for (int i = 0; i < 3; i++) {
                TextPaint t = RavzaW.yazi(9f, ren[i], RavzaW.SANS_B);
                t.setTextAlign(Paint.Align.CENTER);
                w.cv.drawText(RavzaW.sigdir(yaz[i], t, sw - 2),
                    pad + i * sw + sw / 2f, sy, t);
            }
        }
    }
}
