/*
 * Schedules and handles three broadcast alarms around the next prayer time: a reminder some
 * minutes before it, a switch of the ringer to vibrate when it arrives, and a switch back after a
 * set number of minutes. planla reads the times and the two minute settings and sets or cancels
 * the ONCE and SESSIZ alarms. onReceive acts on whichever alarm fired and then calls planla again,
 * so each firing arms the next one. The preference keys sessiz_bizde and sessiz_bitis carry state
 * from the SESSIZ step to the GERI step.
 */
package com.calnelia.ravza;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Vakitten önce bildirim verir; vakit girince telefonu titreşime alır ve süre dolunca geri açar.
 */
public class VakitAsistan extends BroadcastReceiver {
    /**
     * Action strings select the branch in onReceive; distinct request codes keep each alarm's
     * PendingIntent separate, so setting or cancelling one does not replace another.
     */
    static final String SESSIZ = "com.example.ravza.VAKIT_SESSIZ";
    static final String GERI = "com.example.ravza.VAKIT_SESSIZ_GERI";
    static final String ONCE = "com.example.ravza.VAKIT_ONCE";
    static final int R_ONCE = 9711;
    static final int R_SESSIZ = 9712;
    static final int R_GERI = 9713;
    /**
     * Notification ids; posting again under the same id replaces the earlier reminder or status
     * notification.
     */
    static final int N_ONCE = 9714;
    static final int N_SESSIZ = 9715;

    /**
     * Zero, the default, turns the vibrate step off; planla and the SESSIZ branch act only when
     * this is positive.
     */
    static int sessizDk(Context c) {
        return RavzaW.p(c).getInt("vakit_sessiz_dk", 0);
    }

    /**
     * Minutes before the time to remind; zero or less disables the reminder and cancels any
     * pending one.
     */
    static int onceDk(Context c) {
        return RavzaW.p(c).getInt("ezan_once_dk", 0);
    }

    /**
     * Extras do not count when Android matches PendingIntents, so a call with the same action and
     * request code but other extras refers to the same alarm, and FLAG_UPDATE_CURRENT swaps in the
     * new extras; cancelling with placeholder extras therefore still hits it.
     */
    static PendingIntent pi(Context c, String act, int rc, long h, int idx) {
        return PendingIntent.getBroadcast(c, rc, new Intent(c, VakitAsistan.class).setAction(act)
                .putExtra("hedef", h).putExtra("idx", idx),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Sonraki vakit için önce-bildirimi ve sessiz mod alarmlarını kurar ya da iptal eder. */
    static void planla(Context c) {
        // Any exception ends planning silently; alarms already set or cancelled before it stay
        // that way.
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            String[] v = RavzaW.vakitler(c);
            // Without at least six times, or with the placeholder first time, nothing is changed
            // and existing alarms stay as they are.
            if (v == null || v.length < 6 || "--:--".equals(v[0])) return;
            long now = System.currentTimeMillis();
            // The result is used as the index of the next time and its moment in milliseconds.
            long[] d = RavzaW.siradaki(v);
            int idx = (int) d[0];
            long hedef = d[1];
            int once = onceDk(c);
            PendingIntent p = pi(c, ONCE, R_ONCE, hedef, idx);
            if (once > 0) {
                // Example: target 12:30 with once 10 gives 12:20; if now is 12:25 that moment has
                // passed and the reminder moves to the following time.
                long onces = hedef - once * 60000L;
                // Vaktin öncesi geçtiyse bir sonraki vakte kur
                if (onces <= now) {
                    // sonraki is given the current target rather than now, so it returns the first
                    // listed time after that target.
                    long[] d2 = sonraki(v, hedef);
                    if (d2 != null) {
                        idx = (int) d2[0];
                        hedef = d2[1];
                        onces = hedef - once * 60000L;
                        p = pi(c, ONCE, R_ONCE, hedef, idx);
                    }
                }
                // The cancel covers the case where even the moved reminder moment is not in the
                // future.
                if (onces > now) kur(am, onces, p);
                else am.cancel(p);
            } else am.cancel(p);
            // Vakit girince sessiz moda geçiş alarmı
            long[] d3 = RavzaW.siradaki(v);
            // The next time is looked up again because idx and hedef may have been moved forward
            // for the reminder, while the vibrate alarm must stay on the current next time.
            PendingIntent ps = pi(c, SESSIZ, R_SESSIZ, d3[1], (int) d3[0]);
            // When the feature is off or the time is not in the future, any earlier vibrate alarm
            // is cancelled.
            if (sessizDk(c) > 0 && d3[1] > now) kur(am, d3[1], ps);
            else am.cancel(ps);
        } catch (Throwable ignored) {
        }
    }

    /** Önce-bildirimi, sessiz moda geçişi ve geri alma eylemlerini işler; ardından alarmları yeniden kurar. */
    @Override
    public void onReceive(Context c, Intent i) {
        try {
            // A null intent yields a null action, which matches no action and falls to the final
            // check.
            String a = i == null ? null : i.getAction();
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            SharedPreferences p = RavzaW.p(c);
            DateFormat hf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            if (ONCE.equals(a)) {
                long h = i.getLongExtra("hedef", 0);
                // Index 2 is used when the extra is missing.
                int idx = i.getIntExtra("idx", 2);
                // A reminder that arrives after its target, or while notifications are off, is
                // dropped and only replanning runs.
                if (h > System.currentTimeMillis() && nm != null && nm.areNotificationsEnabled()) {
                    EzanAlarm.kanalKur(c);
                    // Minutes left, rounded and at least 1: 9.6 minutes shows 10, and 20 seconds
                    // shows 1 rather than 0.
                    int kalan = (int) Math.max(1, Math.round((h - System.currentTimeMillis()) / 60000.0));
                    String vn = RavzaW.vakitAd(c, idx);
                    // When is set to the target so the counting-down chronometer shows the time
                    // left; the notification times out at the target but never sooner than one
                    // minute.
                    Notification.Builder b = bld(c, EzanAlarm.kanal(c))
                            .setContentTitle("🕌 " + vn + " " + hf.format(new Date(h)))
                            .setContentText(RavzaWidgetlar.L("once_metin", kalan))
                            .setAutoCancel(true).setCategory(Notification.CATEGORY_REMINDER)
                            .setShowWhen(true).setWhen(h).setUsesChronometer(true)
                            .setTimeoutAfter(Math.max(60_000, h - System.currentTimeMillis()));
                    b.setChronometerCountDown(true);
                    nm.notify(N_ONCE, b.build());
                }
            } else if (SESSIZ.equals(a)) {
                int dk = sessizDk(c);
                AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
                // Yalnız zil sesi açıkken devreye gir.
                if (dk > 0 && am != null && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    // setRingerMode can throw or not take effect, so the mode is read again below
                    // and state is recorded only if vibrate actually took hold.
                    try { am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE); } catch (Throwable ignored) {}
                    if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                        // End moment: dk 15 at 13:00 gives 13:15.
                        long bitis = System.currentTimeMillis() + dk * 60000L;
                        // sessiz_bizde marks that this receiver made the switch; sessiz_bitis lets
                        // a missed restore be caught on a later broadcast.
                        p.edit().putBoolean("sessiz_bizde", true).putLong("sessiz_bitis", bitis).apply();
                        AlarmManager amm = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                        // Restore alarm; the GERI branch does not read its extras.
                        if (amm != null) kur(amm, bitis, pi(c, GERI, R_GERI, bitis, 0));
                        if (nm != null) {
                            KilitVakit.kanal(c, nm);
                            // Ongoing status notification counting down to the end; its button
                            // fires GERI with request code 9813, separate from R_GERI, so
                            // cancelling the alarm leaves the button intact.
                            Notification.Builder b = bld(c, "ravza_kilit_vakit")
                                    .setContentTitle("📳 " + RavzaWidgetlar.L("sessiz_baslik"))
                                    .setContentText(RavzaWidgetlar.L("sessiz_metin", hf.format(new Date(bitis))))
                                    .setOngoing(true).setShowWhen(true).setWhen(bitis).setUsesChronometer(true)
                                    .setCategory(Notification.CATEGORY_STATUS)
                                    .addAction(new Notification.Action.Builder(null, RavzaWidgetlar.L("sessiz_ac"),
                                            pi(c, GERI, 9813, 0, 0)).build());
                            b.setChronometerCountDown(true);
                            nm.notify(N_SESSIZ, b.build());
                        }
                    }
                }
            } else if (GERI.equals(a)) {
                // The ringer is restored only if this receiver set vibrate and it is still
                // vibrate, so a mode the user picked meanwhile is kept.
                AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
                // Yalnız titreşime biz geçirdiysek sesi geri aç.
                if (p.getBoolean("sessiz_bizde", false) && am != null
                        && am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    try { am.setRingerMode(AudioManager.RINGER_MODE_NORMAL); } catch (Throwable ignored) {}
                }
                // State, restore alarm and status notification are cleared in every case,
                // including a button press before the alarm fires.
                p.edit().remove("sessiz_bizde").remove("sessiz_bitis").apply();
                AlarmManager amm = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                // Placeholder extras still match the alarm set with R_GERI.
                if (amm != null) amm.cancel(pi(c, GERI, R_GERI, 0, 0));
                if (nm != null) nm.cancel(N_SESSIZ);
            } else if (p.getBoolean("sessiz_bizde", false)
                    && p.getLong("sessiz_bitis", 0) < System.currentTimeMillis()) {
                // Geri alma alarmı kaçırıldıysa sesi şimdi geri aç
                onReceive(c, new Intent(c, VakitAsistan.class).setAction(GERI));
                // Return because the recursive GERI call already ends by calling planla.
                return;
            }
            // Each path reaching here rebuilds the alarms from the current times and settings.
            planla(c);
        } catch (Throwable ignored) {
        }
    }

    /**
     * RTC_WAKEUP takes wall-clock milliseconds and wakes the device; the AllowWhileIdle forms let
     * the alarm fire in Doze.
     */
    static void kur(AlarmManager am, long at, PendingIntent p) {
        // Exact timing below API 31, and on API 31+ with permission. Otherwise the alarm is
        // inexact and may be delayed.
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms())
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
    }

    /**
     * Shared base for both notifications: channel-based from API 26 through
     * NotificationBuilderCompat, plain before; a tap opens the ezan-vakti page via RavzaW.ac with
     * request code N_ONCE.
     */
    static Notification.Builder bld(Context c, String ch) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? NotificationBuilderCompat.newChannelBuilder(c, ch) : new Notification.Builder(c);
        int sm = c.getResources().getIdentifier("ic_stat_ravza", "drawable", c.getPackageName());
        // getIdentifier returns 0 when the drawable does not exist, so the app icon is used
        // instead.
        if (sm == 0) sm = c.getApplicationInfo().icon;
        b.setSmallIcon(sm).setVisibility(Notification.VISIBILITY_PUBLIC)
          .setContentIntent(RavzaW.ac(c, "/ezan-vakti", N_ONCE));
        return b;
    }

    /** v'ye bak, [idx,msHedef] döndür (vakitler dizisinde). */
    static long[] sonraki(String[] v, long now) {
        // Index 1 of the times is never considered here.
        int[] ix = {0, 2, 3, 4, 5};
        for (int k = 0; k < 5; k++) {
            int idx = ix[k];
            long m = RavzaW.saatMs(v[idx], 0);
            // Example: if now equals the time at index 2, that entry fails the strict comparison
            // and index 3 is returned if it is later.
            if (m > now) return new long[]{idx, m};
        }
        // No listed time is later, so index 0 is returned via saatMs with second argument 1
        // instead of 0.
        return new long[]{0, RavzaW.saatMs(v[0], 1)};
    }
}
