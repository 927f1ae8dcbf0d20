/*
 * STAND-IN for the app's two servers, which can't be had here: RavzaW.SITE (the web app's /api,
 * session by cookie) and VakitWidget.API (prayer times). One small HTTP server on the loopback
 * address serves exactly the calls the app's native code makes and the fields it reads. Every
 * answer is computed from what was sent (posted counts, the session cookie, lat/lon, month/year),
 * the date and the place: prayer times with the adhan library, the hijri date with HijrahDate,
 * texts from icerik.json picked by the date. Point the app at it with
 * -Dravza.site=<adres()> -Dravza.vakit.api=<adres()>/api/namaz-vakitleri (main prints both).
 */
package com.calnelia.ravza.stubs;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers each request in karsila. It reads the path, query, session cookie and, for POST, the
 * JSON body, then picks a handler by method and path while holding the server's lock, since the
 * counter maps are shared and are not thread-safe. Both GET calls work without a cookie; any other
 * POST under /api/ gets 401 without one. Counts are stored per session under "date|key" keys, and
 * readers look up the key for the given date, so each new day starts from zero. Any
 * RuntimeException, such as bad JSON, a missing field or an unknown zone, becomes a 400 with the
 * exception text.
 */
public final class YerelSunucu {
    /** Oturum çerezinin adı: web uygulaması girişte koyar; bu çerezi taşıyan her istek girişli sayılır. */
    public static final String CEREZ = "oturum";
    /** RavzaW.VK ile aynı sıra ve adlar. */
    static final String[] VK = {"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};
    static final String[] NAMAZ = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
    /** Konum gönderilmezse (gerçek sunucu yeri IP'den bulur, burada olmaz) Kâbe'nin konumu; Kible widget'ıyla aynı. */
    static final double KABE_LAT = 21.4225, KABE_LON = 39.8262;

    private final HttpServer sunucu;
    private final Map<String, Object> icerik;
    /** İşlenmiş request_id'ler ("w:" tesbihat, "k:" kampanya); aynı id ikinci kez sayılmaz. */
    private final Set<String> gorulen = new HashSet<>();
    /** oturum → "yyyy-MM-dd|anahtar" → sayı. */
    private final Map<String, Map<String, Integer>> sayaclar = new HashMap<>();
    private final Map<String, Long> kampanyaToplam = new HashMap<>();

    /** port 0: boş bir port seçilir. */
    public static YerelSunucu baslat(int port) throws IOException { return new YerelSunucu(port); }

    @SuppressWarnings("unchecked")
    private YerelSunucu(int port) throws IOException {
        icerik = (Map<String, Object>) oku(icerikOku());
        sunucu = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sunucu.createContext("/", this::karsila);
        sunucu.start();
    }

    public int port() { return sunucu.getAddress().getPort(); }

    /** Taban adres, ör. http://127.0.0.1:PORT (ravza.site); vakit API'si bunun /api/namaz-vakitleri yolu. */
    public String adres() { return "http://" + sunucu.getAddress().getAddress().getHostAddress() + ":" + port(); }

    public void durdur() { sunucu.stop(0); }

    public static void main(String[] a) throws IOException {
        YerelSunucu s = baslat(a.length > 0 ? Integer.parseInt(a[0]) : 0);
        System.out.println(s.adres());
        System.out.println("-Dravza.site=" + s.adres() + " -Dravza.vakit.api=" + s.adres() + "/api/namaz-vakitleri");
    }

    /** Önce sınıf yolundaki "icerik.json", yoksa stubs/icerik.json dosyası. */
    private static String icerikOku() throws IOException {
        try (InputStream in = YerelSunucu.class.getResourceAsStream("/icerik.json")) {
            if (in != null) return new String(in.readAllBytes(), UTF_8);
        }
        return Files.readString(Path.of("stubs", "icerik.json"), UTF_8);
    }

    @SuppressWarnings("unchecked")
    private void karsila(HttpExchange x) throws IOException {
        int kod = 200;
        Object cevap;
        try {
            String istek = x.getRequestMethod() + " " + x.getRequestURI().getPath();
            Map<String, String> q = sorgu(x.getRequestURI().getRawQuery());
            String oturum = oturum(x.getRequestHeaders().getFirst("Cookie"));
            Map<String, Object> g = istek.startsWith("POST ")
                    ? (Map<String, Object>) oku(new String(x.getRequestBody().readAllBytes(), UTF_8)) : null;
            synchronized (this) {
                Map<String, Integer> s = oturum == null ? null : sayaclar.computeIfAbsent(oturum, k -> new HashMap<>());
                if (istek.equals("GET /api/namaz-vakitleri")) cevap = vakitler(q);
                else if (istek.equals("GET /api/user/widget-ozet")) cevap = ozet(s, q);
                else if (!istek.startsWith("POST /api/")) { kod = 404; cevap = Map.of("hata", "yok"); }
                else if (s == null) { kod = 401; cevap = Map.of("hata", "oturum yok"); }
                else if (istek.equals("POST /api/user/worship-count")) cevap = ibadet(s, g);
                else if (istek.equals("POST /api/campaigns")) cevap = kampanyaEkle(s, g);
                else if (istek.equals("POST /api/user/namaz-kildim")) cevap = kildim(s, g);
                else if (istek.equals("POST /api/adim/senkron")) {
                    s.put(LocalDate.now() + "|adim:" + g.get("oturumId"), sayi(g.get("oturumAdim")));
                    cevap = Map.of("adim", topla(s, "adim:"));
                } else { kod = 404; cevap = Map.of("hata", "yok"); }
            }
        } catch (RuntimeException e) {
            kod = 400;
            cevap = Map.of("hata", String.valueOf(e));
        }
        byte[] b = new JSONObject((Map<?, ?>) cevap).toString().getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(kod, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    // ── VakitWidget.API ──────────────────────────────────────────────────────

    private Object vakitler(Map<String, String> q) {
        ZoneId z = q.containsKey("tz") ? ZoneId.of(q.get("tz")) : ZoneId.systemDefault();
        boolean konum = q.containsKey("lat") && q.containsKey("lon");
        double lat = konum ? Double.parseDouble(q.get("lat")) : KABE_LAT, lon = konum ? Double.parseDouble(q.get("lon")) : KABE_LON;
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new IllegalArgumentException("konum");
        CalculationParameters prm = CalculationMethod.valueOf(q.getOrDefault("method", "MUSLIM_WORLD_LEAGUE").toUpperCase(Locale.US)).getParameters();
        Map<String, Object> o = new LinkedHashMap<>();
        if ("1".equals(q.get("calendar"))) {
            YearMonth ay = YearMonth.of(Integer.parseInt(q.get("year")), Integer.parseInt(q.get("month")));
            List<Object> gunler = new ArrayList<>();
            for (int d = 1; d <= ay.lengthOfMonth(); d++) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("date", ay.atDay(d).toString());
                m.putAll(saatler(lat, lon, ay.atDay(d), prm, z));
                gunler.add(m);
            }
            o.put("calendar", gunler);
            return o;
        }
        LocalDate bugun = LocalDate.now(z);
        o.put("timings", saatler(lat, lon, bugun, prm, z));
        HijrahDate h = HijrahDate.from(bugun);
        int ay = h.get(ChronoField.MONTH_OF_YEAR);
        Map<String, Object> adlar = harita(icerik.get("hicri_aylar"));
        o.put("date", Map.of("hijri", Map.of("day", String.valueOf(h.get(ChronoField.DAY_OF_MONTH)),
                "month", Map.of("number", ay, "en", ((List<?>) adlar.get("en")).get(ay - 1), "ar", ((List<?>) adlar.get("ar")).get(ay - 1)),
                "year", String.valueOf(h.get(ChronoField.YEAR)))));
        // Yer adı burada bulunamaz: ad koordinatlardan, alt saat diliminden kurulur.
        if ("1".equals(q.get("yer")))
            o.put("yer", Map.of("ad", String.format(Locale.US, "%.2f, %.2f", lat, lon), "alt", z.getId()));
        return o;
    }

    private static Map<String, Object> saatler(double lat, double lon, LocalDate g, CalculationParameters prm, ZoneId z) {
        PrayerTimes pt = new PrayerTimes(new Coordinates(lat, lon), new DateComponents(g.getYear(), g.getMonthValue(), g.getDayOfMonth()), prm);
        Date[] t = {pt.fajr, pt.sunrise, pt.dhuhr, pt.asr, pt.maghrib, pt.isha};
        DateTimeFormatter f = DateTimeFormatter.ofPattern("HH:mm").withZone(z);
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < 6; i++) m.put(VK[i], t[i] == null ? "--:--" : f.format(t[i].toInstant()));
        return m;
    }

    // ── RavzaW.SITE ──────────────────────────────────────────────────────────

    /** Tesbihat işlemleri: her op request_id'siyle bir kez sayılır. */
    private Object ibadet(Map<String, Integer> s, Map<String, Object> g) {
        int yeni = 0;
        for (Object o : (List<?>) g.get("ops")) {
            Map<String, Object> op = harita(o);
            Object rid = op.get("request_id");
            if (rid != null && !gorulen.add("w:" + rid)) continue;
            int d = sayi(op.get("delta"));
            String tur = String.valueOf(op.get("item_type"));
            ekle(s, "ezkar".equals(tur) ? "ezkar:" + op.get("item_id") : tur, d);
            // Yüzükten gelen sayımlar (web uygulamasının eşitlemesi) ayrıca yüzük sayısına yazılır.
            if ("ring".equals(op.get("source"))) ekle(s, "yuzuk", d);
            yeni++;
        }
        return Map.of("islenen", yeni, "zikir_bugun", zikirBugun(s));
    }

    private Object kampanyaEkle(Map<String, Integer> s, Map<String, Object> g) {
        String id = String.valueOf(g.get("campaign_id"));
        if (kampanya(id) == null) throw new IllegalArgumentException("kampanya yok: " + id);
        if (gorulen.add("k:" + g.get("request_id"))) {
            int d = sayi(g.get("delta"));
            ekle(s, "kampanya:" + id, d);
            kampanyaToplam.merge(id, (long) d, Long::sum);
        }
        return Map.of("toplam", kampanyaToplam.getOrDefault(id, 0L));
    }

    private Object kildim(Map<String, Integer> s, Map<String, Object> g) {
        String vakit = String.valueOf(g.get("prayer"));
        if (!List.of(NAMAZ).contains(vakit)) throw new IllegalArgumentException("vakit: " + vakit);
        s.put(LocalDate.now() + "|namaz:" + vakit, 1);
        return Map.of("kilinan", kilinan(s, LocalDate.now()));
    }

    /** GET /api/user/widget-ozet: s null ise misafir; içerik yine de verilir. */
    private Object ozet(Map<String, Integer> s, Map<String, String> q) {
        String dil = q.getOrDefault("dil", "tr");
        LocalDate bugun = LocalDate.now();
        int gun = bugun.getDayOfYear();
        HijrahDate h = HijrahDate.from(bugun);
        Map<String, Object> o = new LinkedHashMap<>(), hedefler = harita(icerik.get("hedefler"));
        o.put("giris", s != null);
        o.put("ayet", yerel(sec("ayetler", gun), dil));
        o.put("hadis", yerel(sec("hadisler", gun), dil));
        o.put("esma", yerel(sec("esmalar", gun), dil));
        List<Map<String, Object>> dini = diniGunler(bugun, dil);
        o.put("dini_gunler", dini);
        if (!dini.isEmpty()) {
            Map<String, Object> ilk = dini.get(0);
            Object bas = ilk.get("gece") != null ? ilk.get("gece") : ilk.get("tarih");
            o.put("mubarek", Map.of("ad", ilk.get("ad"), "kalan_gun",
                    Math.max(0, ChronoUnit.DAYS.between(bugun, LocalDate.parse((String) bas)))));
        }
        Map<String, Object> k = kampanya(q.get("kampanya"));
        if (k == null) k = harita(sec("kampanyalar", 0));
        k = harita(yerel(k, dil));
        k.put("benim_bugun", s != null ? al(s, bugun, "kampanya:" + k.get("id")) : 0);
        k.put("toplam", kampanyaToplam.getOrDefault((String) k.get("id"), 0L));
        o.put("kampanya", k);
        if (s == null) return o;
        int zikir = zikirBugun(s);
        o.put("hedef", Map.of("zikir_bugun", zikir, "zikir_hedef", hedefler.get("zikir")));
        o.put("namaz", Map.of("kilinan", kilinan(s, bugun), "seri", seri(s, bugun)));
        o.put("adim", Map.of("adim", topla(s, "adim:"), "hedef", hedefler.get("adim"), "zikir", zikir));
        // Hatim ilerlemesi hicrî günden: ayın her günü "gunluk" birim okunmuş sayılır.
        Map<String, Object> ht = harita(yerel(sec("hatimler", h.get(ChronoField.MONTH_OF_YEAR)), dil));
        int toplam = sayi(ht.remove("toplam")), tamam = Math.min(toplam, (h.get(ChronoField.DAY_OF_MONTH) - 1) * sayi(ht.remove("gunluk")));
        ht.put("toplam", toplam);
        ht.put("tamamlanan", tamam);
        ht.put("aktif_konum", Math.min(toplam, tamam + 1));
        o.put("hatim", ht);
        Map<String, Object> ez = new LinkedHashMap<>();
        for (String v : new String[]{"sabah", "aksam"}) {
            int adet = al(s, bugun, "ezkar:" + v);
            ez.put(v, Map.of("tamam", adet >= ((List<?>) harita(icerik.get("ezkar")).get(v)).size(), "adet", adet));
        }
        o.put("ezkar", ez);
        Map<String, Object> y = new LinkedHashMap<>();
        y.put("bugun", al(s, bugun, "yuzuk"));
        y.put("pil", null); // pil yalnız yüzükten okunur; sunucuya gelen bir değer yok
        o.put("yuzuk", y);
        return o;
    }

    /** Hicrî tarihli günlerin bugünden sonraki miladî tarihleri, sıralı; kandiller bir önceki akşam başlar. */
    private List<Map<String, Object>> diniGunler(LocalDate bugun, String dil) {
        int yil = HijrahDate.from(bugun).get(ChronoField.YEAR);
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object o : (List<?>) icerik.get("dini_gunler")) {
            Map<String, Object> g = harita(o);
            LocalDate t = LocalDate.from(HijrahDate.of(yil, sayi(g.get("ay")), sayi(g.get("gun"))));
            if (t.isBefore(bugun)) t = LocalDate.from(HijrahDate.of(yil + 1, sayi(g.get("ay")), sayi(g.get("gun"))));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("ad", yerel(g.get("ad"), dil));
            m.put("tarih", t.toString());
            m.put("gece", Boolean.TRUE.equals(g.get("gece")) ? t.minusDays(1).toString() : null);
            l.add(m);
        }
        l.sort(Comparator.comparing(m -> (String) m.get("tarih")));
        return l;
    }

    private Map<String, Object> kampanya(String id) {
        for (Object o : (List<?>) icerik.get("kampanyalar"))
            if (harita(o).get("id").equals(id)) return harita(o);
        return null;
    }

    private List<String> kilinan(Map<String, Integer> s, LocalDate g) {
        List<String> l = new ArrayList<>();
        for (String v : NAMAZ) if (al(s, g, "namaz:" + v) > 0) l.add(v);
        return l;
    }

    /** Beşi de kılınmış ardışık günler; bugün henüz tamam değilse dünden geriye sayılır. */
    private int seri(Map<String, Integer> s, LocalDate g) {
        if (kilinan(s, g).size() < 5) g = g.minusDays(1);
        int n = 0;
        for (; kilinan(s, g).size() == 5; g = g.minusDays(1)) n++;
        return n;
    }

    /** Bugünkü zikir: tesbihat ve kampanya sayıları birlikte. */
    private int zikirBugun(Map<String, Integer> s) { return al(s, LocalDate.now(), "zikir") + topla(s, "kampanya:"); }

    /** Bugün anahtarı onek ile başlayan sayıların toplamı; adımda her oturumun son bildirdiği sayı. */
    private static int topla(Map<String, Integer> s, String onek) {
        int n = 0;
        for (Map.Entry<String, Integer> e : s.entrySet()) if (e.getKey().startsWith(LocalDate.now() + "|" + onek)) n += e.getValue();
        return n;
    }

    private static void ekle(Map<String, Integer> s, String anahtar, int d) { s.merge(LocalDate.now() + "|" + anahtar, d, Integer::sum); }

    private static int al(Map<String, Integer> s, LocalDate g, String anahtar) { return s.getOrDefault(g + "|" + anahtar, 0); }

    private Object sec(String liste, int n) {
        List<?> l = (List<?>) icerik.get(liste);
        return l.get(Math.floorMod(n, l.size()));
    }

    /** {tr, en} çiftlerini istenen dile (yoksa İngilizceye) indirger; diğer alanlar olduğu gibi kalır. */
    static Object yerel(Object v, String dil) {
        if (!(v instanceof Map<?, ?> m)) return v;
        if (m.containsKey("en")) return m.containsKey(dil) ? m.get(dil) : m.get("en");
        Map<String, Object> y = new LinkedHashMap<>();
        m.forEach((k, d) -> y.put((String) k, yerel(d, dil)));
        return y;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> harita(Object o) { return (Map<String, Object>) o; }

    static int sayi(Object o) { return ((Number) o).intValue(); }

    static String oturum(String cerez) {
        if (cerez != null) for (String p : cerez.split(";")) {
            p = p.trim();
            if (p.startsWith(CEREZ + "=") && p.length() > CEREZ.length() + 1) return p.substring(CEREZ.length() + 1);
        }
        return null;
    }

    static Map<String, String> sorgu(String q) {
        Map<String, String> m = new HashMap<>();
        if (q != null) for (String p : q.split("&")) {
            int e = p.indexOf('=');
            if (e > 0) m.put(URLDecoder.decode(p.substring(0, e), UTF_8), URLDecoder.decode(p.substring(e + 1), UTF_8));
        }
        return m;
    }

    /** JSON metni org.json ile okunur; nesne → LinkedHashMap, dizi → ArrayList, JSONObject.NULL → null. */
    static Object oku(String metin) {
        try {
            JSONTokener t = new JSONTokener(metin);
            Object o = t.nextValue();
            if (t.nextClean() != 0) throw new JSONException("JSON fazlası");
            return duz(o);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object duz(Object o) {
        if (o instanceof JSONObject j) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> k = j.keys(); k.hasNext(); ) {
                String ad = k.next();
                m.put(ad, duz(j.opt(ad)));
            }
            return m;
        }
        if (o instanceof JSONArray d) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < d.length(); i++) l.add(duz(d.opt(i)));
            return l;
        }
        return JSONObject.NULL.equals(o) ? null : o;
    }
}
