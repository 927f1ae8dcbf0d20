/*
 * Maps resource names to int identifiers, grouped in nested holder classes by kind: drawables,
 * layouts, view ids, strings, widget-info XML, colors, styles, launcher mipmaps and raw sounds.
 * Callers reach a resource as AppResources.<kind>.<name>, for example
 * AppResources.drawable.rw_on_panel, and pass the int to Android APIs that take resource ids.
 * Every holder has a private constructor and only static fields, so none is ever instantiated. The
 * fields are static but not final, so they are not compile-time constants and each use reads the
 * current field value rather than a copy inlined into the caller.
 */
package com.calnelia.ravza;

public final class AppResources {
    private AppResources() {}
    /**
     * Drawable ids. The twenty rw_on_* entries carry the same suffixes as the twenty kind names in
     * RavzaWidgetPlugin.TURLER, from panel to kabe, one per widget kind; the remaining entries are
     * not tied to a widget kind.
     */
    public static final class drawable {
        /**
         * Declaration order follows neither TURLER nor ascending value: rw_on_namazlar comes first
         * here but is fifteenth in TURLER, so entries must be picked by name, never by position.
         */
        public static int rw_on_namazlar   = 0x7f08010c;
        public static int rw_on_panel      = 0x7f08010e;
        public static int rw_on_halka      = 0x7f080105;
        public static int rw_on_tesbihat   = 0x7f080110;
        public static int rw_on_ayet       = 0x7f0800ff;
        public static int rw_on_hicri      = 0x7f080108;
        public static int rw_on_hedefler   = 0x7f080107;
        public static int rw_on_oruc       = 0x7f08010d;
        public static int rw_on_serit      = 0x7f08010f;
        public static int rw_on_kampanya   = 0x7f08010a;
        public static int rw_on_kabe       = 0x7f080109;
        public static int rw_on_kible      = 0x7f08010b;
        public static int rw_on_adim       = 0x7f0800fe;
        public static int rw_on_cuma       = 0x7f080100;
        public static int rw_on_hatim      = 0x7f080106;
        public static int rw_on_esma       = 0x7f080102;
        public static int rw_on_ezan       = 0x7f080103;
        public static int rw_on_ezkar      = 0x7f080104;
        public static int rw_on_yuzuk      = 0x7f080111;
        public static int rw_on_dinigun    = 0x7f080101;
        public static int ic_stat_ravza    = 0x7f0800b3;
        public static int widget_vurgu     = 0x7f080117;
        public static int widget_zemin     = 0x7f080118;
        public static int rw_onizleme_zemin= 0x7f080112;
        public static int ic_launcher_background = 0x7f0800a9;
        public static int ic_launcher_foreground = 0x7f0800aa;
        public static int ravza_splash_logo = 0x7f0800fd;
        public static int splash           = 0x7f080113;
        private drawable() {}
    }
    /**
     * Layout ids: one general layout plus two entries under the widget_vakit name, one carrying
     * the kucuk suffix.
     */
    public static final class layout {
        public static int activity_main    = 0x7f0c001d;
        public static int rw_genel        = 0x7f0c006d;
        public static int widget_vakit     = 0x7f0c0073;
        public static int widget_vakit_kucuk = 0x7f0c0074;
        private layout() {}
    }
    /**
     * View ids in two prefix families, rw_ and w_.
     */
    public static final class id {
        public static int rw_ust   = 0x7f09017d;
        /**
         * rw_h1 to rw_h4 are declared before rw_h0, yet the values rise by one from rw_h0 through
         * rw_h4, so rw_h0 has the lowest value of the five.
         */
        public static int rw_h1    = 0x7f090175;
        public static int rw_h2    = 0x7f090176;
        public static int rw_h3    = 0x7f090177;
        public static int rw_h4    = 0x7f090178;
        public static int rw_h0    = 0x7f090174;
        public static int rw_resim = 0x7f09017a;
        public static int rw_kok   = 0x7f090179;
        public static int rw_sayac = 0x7f09017b;
        public static int rw_sayac_orta = 0x7f09017c;
        /**
         * w_r0 to w_r5 and w_s0 to w_s5 form two six-entry series whose values each rise by one in
         * index order, with w_s0 directly following w_r5.
         */
        public static int w_r0            = 0x7f09020c;
        public static int w_r1            = 0x7f09020d;
        public static int w_r2            = 0x7f09020e;
        public static int w_r3            = 0x7f09020f;
        public static int w_r4            = 0x7f090210;
        public static int w_r5            = 0x7f090211;
        public static int w_s0            = 0x7f090212;
        public static int w_s1            = 0x7f090213;
        public static int w_s2            = 0x7f090214;
        public static int w_s3            = 0x7f090215;
        public static int w_s4            = 0x7f090216;
        public static int w_s5            = 0x7f090217;
        public static int w_kok           = 0x7f09020b;
        public static int w_sonraki_ad    = 0x7f090218;
        public static int w_sonraki_saat  = 0x7f090219;
        public static int w_hicri         = 0x7f09020a;
        public static int w_geri          = 0x7f090209;
        private id() {}
    }
    /**
     * String ids. The rw_ad_* and rw_ac_* groups each cover nineteen of the TURLER kinds, every
     * one except panel; the w_* group holds w_imsak through w_yatsi, six entries, alongside w_ad,
     * w_kalan and w_aciklama.
     */
    public static final class string {
        /**
         * Each field here holds only an id, never the text of the string.
         */
        public static int app_name            = 0x7f12001c;
        public static int package_name        = 0x7f1200c7;
        public static int project_id          = 0x7f1200ce;
        public static int google_app_id       = 0x7f120057;
        public static int google_api_key      = 0x7f120056;
        public static int gcm_defaultSenderId = 0x7f120052;
        public static int google_storage_bucket = 0x7f120059;
        public static int google_crash_reporting_api_key = 0x7f120058;
        /**
         * rw_tile_ad stands apart from the per-kind rw_ad_* set, which has no panel entry.
         */
        public static int rw_tile_ad          = 0x7f1200f5;
        public static int rw_ad_adim          = 0x7f1200e2;
        public static int rw_ad_ayet          = 0x7f1200e3;
        public static int rw_ad_cuma          = 0x7f1200e4;
        public static int rw_ad_dinigun       = 0x7f1200e5;
        public static int rw_ad_esma          = 0x7f1200e6;
        public static int rw_ad_ezan          = 0x7f1200e7;
        public static int rw_ad_ezkar         = 0x7f1200e8;
        public static int rw_ad_halka         = 0x7f1200e9;
        public static int rw_ad_hatim         = 0x7f1200ea;
        public static int rw_ad_hedefler      = 0x7f1200eb;
        public static int rw_ad_hicri         = 0x7f1200ec;
        public static int rw_ad_kabe          = 0x7f1200ed;
        public static int rw_ad_kampanya      = 0x7f1200ee;
        public static int rw_ad_kible         = 0x7f1200ef;
        public static int rw_ad_namazlar      = 0x7f1200f0;
        public static int rw_ad_oruc          = 0x7f1200f1;
        public static int rw_ad_serit         = 0x7f1200f2;
        public static int rw_ad_tesbihat      = 0x7f1200f3;
        public static int rw_ad_yuzuk         = 0x7f1200f4;
        public static int w_ad                = 0x7f120101;
        public static int w_kalan             = 0x7f120106;
        public static int w_imsak             = 0x7f120105;
        public static int w_gunes             = 0x7f120103;
        public static int w_ogle              = 0x7f120107;
        public static int w_ikindi            = 0x7f120104;
        public static int w_aksam             = 0x7f120102;
        public static int w_yatsi             = 0x7f120108;
        public static int w_aciklama          = 0x7f120100;
        public static int rw_ac_adim          = 0x7f1200cf;
        public static int rw_ac_ayet          = 0x7f1200d0;
        public static int rw_ac_cuma          = 0x7f1200d1;
        public static int rw_ac_dinigun       = 0x7f1200d2;
        public static int rw_ac_esma          = 0x7f1200d3;
        public static int rw_ac_ezan          = 0x7f1200d4;
        public static int rw_ac_ezkar         = 0x7f1200d5;
        public static int rw_ac_halka         = 0x7f1200d6;
        public static int rw_ac_hatim         = 0x7f1200d7;
        public static int rw_ac_hedefler      = 0x7f1200d8;
        public static int rw_ac_hicri         = 0x7f1200d9;
        public static int rw_ac_kabe          = 0x7f1200da;
        public static int rw_ac_kampanya      = 0x7f1200db;
        public static int rw_ac_kible         = 0x7f1200dc;
        public static int rw_ac_namazlar      = 0x7f1200dd;
        public static int rw_ac_oruc          = 0x7f1200de;
        public static int rw_ac_serit         = 0x7f1200df;
        public static int rw_ac_tesbihat      = 0x7f1200e0;
        public static int rw_ac_yuzuk         = 0x7f1200e1;
        public static int title_activity_main = 0x7f1200ff;
        public static int custom_url_scheme   = 0x7f120042;
        private string() {}
    }
    /**
     * XML ids. widget_vakit_info sits beside nineteen rw_*_info entries, again one per TURLER kind
     * except panel; file_paths and config are not kind-specific.
     */
    public static final class xml {
        public static int widget_vakit_info   = 0x7f150015;
        public static int file_paths          = 0x7f150001;
        public static int config              = 0x7f150000;
        public static int rw_ezan_info        = 0x7f150007;
        public static int rw_halka_info       = 0x7f150009;
        public static int rw_tesbihat_info    = 0x7f150013;
        public static int rw_ayet_info        = 0x7f150003;
        public static int rw_hicri_info       = 0x7f15000c;
        public static int rw_hedefler_info    = 0x7f15000b;
        public static int rw_oruc_info        = 0x7f150011;
        public static int rw_serit_info       = 0x7f150012;
        public static int rw_kampanya_info    = 0x7f15000e;
        public static int rw_kible_info       = 0x7f15000f;
        public static int rw_namazlar_info    = 0x7f150010;
        public static int rw_esma_info        = 0x7f150006;
        public static int rw_cuma_info        = 0x7f150004;
        public static int rw_hatim_info       = 0x7f15000a;
        public static int rw_adim_info        = 0x7f150002;
        public static int rw_dinigun_info     = 0x7f150005;
        public static int rw_kabe_info        = 0x7f15000d;
        public static int rw_ezkar_info       = 0x7f150008;
        public static int rw_yuzuk_info       = 0x7f150014;
        private xml() {}
    }
    /**
     * ic_launcher_background also exists under drawable with a different value; each kind has its
     * own holder class, so a name may repeat across kinds, and the holder used decides which
     * resource is meant.
     */
    public static final class color {
        public static int ic_launcher_background = 0x7f06006e;
        public static int ravza_bildirim         = 0x7f0602e8;
        private color() {}
    }
    public static final class style {
        public static int AppTheme       = 0x7f130009;
        public static int AppTheme_NoActionBar = 0x7f13000b;
        public static int AppTheme_NoActionBarLaunch = 0x7f13000c;
        private style() {}
    }
    /**
     * ic_launcher_foreground likewise appears under drawable with a different value, so drawable
     * and mipmap lookups of that name give different resources.
     */
    public static final class mipmap {
        public static int ic_launcher            = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round      = 0x7f0e0002;
        private mipmap() {}
    }
    /**
     * Seven sound ids. Their suffixes (davet, ezan, hafif, klasik, ney, nur, tesbih) have the same
     * form as the codes RavzaWidgetPlugin.zil saves under zil_sesi after stripping the zil-
     * prefix, where klasik is its default.
     */
    public static final class raw {
        public static int zil_davet   = 0x7f110001;
        public static int zil_ezan    = 0x7f110002;
        public static int zil_hafif   = 0x7f110003;
        public static int zil_klasik  = 0x7f110004;
        public static int zil_ney     = 0x7f110005;
        public static int zil_nur     = 0x7f110006;
        public static int zil_tesbih  = 0x7f110007;
        private raw() {}
    }
}
