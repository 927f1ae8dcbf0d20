package com.calnelia.ravza;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Ezan vakti girince seçilen zil sesiyle bildirim verir; ardından sıradaki açık vakte alarm kurar.
 */
public class EzanAlarm extends BroadcastReceiver {
    static final String EZAN = "com.example.ravza.EZAN_VAKTI";
    /** Alarm request code and notification id; they follow VakitAsistan's 971x codes. */
    static final int R_EZAN = 9721;
    static final int N_EZAN = 9722;

    /** Ezan sesi alarm akışından mı çalınsın (vakitAyar "alarm_sesi"); varsayılan: hayır, bildirim sesi. */
    static boolean alarmSesi(Context c) {
        return RavzaW.p(c).getBoolean("ezan_alarm_sesi", false);
    }

    /**
     * A channel's sound cannot change once it is created, so the id carries the sound code and the
     * stream. Example: "ravza_ezan_klasik", or "ravza_ezan_ney_alarm" with the alarm stream on.
     */
    static String kanal(Context c) {
        return "ravza_ezan_" + RavzaW.p(c).getString("zil_sesi", "klasik") + (alarmSesi(c) ? "_alarm" : "");
    }

    /** raw/zil_<kod>, looked up by name; an unknown code falls back to the default notification sound. */
    private static Uri ses(Context c) {
        int id = c.getResources().getIdentifier("zil_" + RavzaW.p(c).getString("zil_sesi", "klasik"),
                "raw", c.getPackageName());
        return id == 0 ? Settings.System.DEFAULT_NOTIFICATION_URI
                : Uri.parse("android.resource://" + c.getPackageName() + "/" + id);
    }

    /** Seçili sesin kanalını kurar; var olan kanal olduğu gibi kalır (kullanıcı ayarları korunur). */
    static void kanalKur(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || nm.getNotificationChannel(kanal(c)) != null) return;
        NotificationChannel ch = new NotificationChannel(kanal(c), RavzaWidgetlar.L("ezan"),
                NotificationManager.IMPORTANCE_HIGH);
        ch.setSound(ses(c), new AudioAttributes.Builder()
                .setUsage(alarmSesi(c) ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    /** Extras do not count when PendingIntents are matched, so iptal cancels whatever kur set. */
    private static PendingIntent pi(Context c, long h, int idx) {
        return PendingIntent.getBroadcast(c, R_EZAN, new Intent(c, EzanAlarm.class).setAction(EZAN)
                .putExtra("hedef", h).putExtra("idx", idx),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Kapatılmamış sıradaki vakte tek alarm kurar; vakit yoksa ya da hepsi kapalıysa iptal eder. */
    static void kur(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            String[] v = RavzaW.vakitler(c);
            // Names as vakitAyar stores them, e.g. "Fajr,Asr"; commas around each keep "Asr" exact.
            String kapali = "," + RavzaW.p(c).getString("ezan_kapali_vakitler", "") + ",";
            long now = System.currentTimeMillis();
            int idx = -1;
            long hedef = 0;
            // Güneş atlanır; bugün kalan ilk açık vakit, yoksa yarının ilk açık vakti. "--:--" gives
            // saatMs -1, so with no times known nothing is found.
            int[] sira = {0, 2, 3, 4, 5};
            for (int g = 0; g < 2 && idx < 0; g++) {
                for (int i : sira) {
                    long ms = RavzaW.saatMs(v[i], g);
                    if (ms > now && !kapali.contains("," + RavzaW.VK[i] + ",")) {
                        idx = i;
                        hedef = ms;
                        break;
                    }
                }
            }
            if (idx < 0) am.cancel(pi(c, 0, 0));
            else VakitAsistan.kur(am, hedef, pi(c, hedef, idx));
        } catch (Throwable ignored) {
        }
    }

    /** Ezan widget'ının sonuncusu kaldırılınca alarmı iptal eder. */
    static void iptal(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(pi(c, 0, 0));
    }

    /** Ezan bildirimini gösterir (bildirimler kapalı değilse) ve sonraki vakte alarmı kurar. */
    @Override
    public void onReceive(Context c, Intent i) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            long h = i == null ? 0 : i.getLongExtra("hedef", 0);
            int idx = i == null ? 0 : i.getIntExtra("idx", 0);
            if (h > 0 && nm != null && nm.areNotificationsEnabled()) {
                kanalKur(c);
                boolean alarm = alarmSesi(c);
                Notification.Builder b = VakitAsistan.bld(c, kanal(c))
                        .setContentTitle("🕌 " + RavzaW.vakitAd(c, idx) + " "
                                + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(h)))
                        .setContentText(RavzaWidgetlar.L("ezan"))
                        .setAutoCancel(true).setShowWhen(true).setWhen(h)
                        .setCategory(alarm ? Notification.CATEGORY_ALARM : Notification.CATEGORY_REMINDER);
                // Kanal yoksa (API 26 öncesi) ses ve öncelik bildirimin kendisine verilir.
                if (Build.VERSION.SDK_INT < 26) {
                    b.setSound(ses(c), alarm ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION)
                            .setPriority(Notification.PRIORITY_HIGH);
                }
                nm.notify(N_EZAN, b.build());
            }
        } catch (Throwable ignored) {
        }
        // Zincir sürsün: bildirim başarısız olsa da sonraki vakit kurulur.
        kur(c);
    }
}
