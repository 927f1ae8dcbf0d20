/*
 * Keeps an ongoing notification, visible on the lock screen, that counts down to the next prayer
 * time or, inside a kerahat window, to that window's end. Every path through onReceive ends in
 * yenile, which redraws through goster, refreshes the tile and the assistant, and then sets a TAZE
 * alarm back to this receiver just after the next boundary, so each delivery schedules the next
 * one. acikMi is the shared gate for both showing and scheduling. It combines the "kilit_vakit"
 * setting with the day stored by the hide action. When the notification is hidden for today, the
 * alarm is moved to 00:01 the next day, and the chain picks up again from there.
 */
package com.calnelia.ravza;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Kilit ekranında da görünen, sıradaki vakte (veya kerahat bitişine) geri sayan
 * kalıcı bildirim. Her vakit/kerahat sınırında kurulan alarmla kendini yeniler.
 */
public class KilitVakit extends BroadcastReceiver {
  static final String KANAL = "ravza_kilit_vakit";
  static final int NID = 9701;
  static final String TAZE = "com.example.ravza.KILIT_TAZE";
  static final String GIZLE = "com.example.ravza.KILIT_GIZLE";

  @Override
  public void onReceive(Context context, Intent intent) {
    // A null intent or null action skips the hide branch and falls through to a plain refresh.
    String action = intent == null ? null : intent.getAction();
    // [Gizle] aksiyonu: bildirim bugün için kapatılır, ertesi gün yeniden gösterilir.
    if (GIZLE.equals(action)) {
      // Once today's key is stored, acikMi returns false until bugun() returns a different day, so
      // both goster and yenile treat the notification as off for the rest of the day.
      RavzaW.p(context)
          .edit()
          .putString("kilit_gizli_gun", RavzaW.bugun())
          .apply();
      try {
        NotificationManager nm =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NID);
      } catch (Throwable ignored) {
      }
      // The refresh must still run so the pending TAZE alarm is cancelled and replaced by the
      // next-day restart alarm.
      yenile(context);
      return;
    }
    // TAZE alarms and any other action land here, and each one redraws and re-arms.
    yenile(context);
  }

  /** Ayar kapalıysa veya bugün gizlenmişse false. */
  static boolean acikMi(Context context) {
    SharedPreferences p = RavzaW.p(context);
    // A missing setting counts as enabled because of the true default.
    if (!p.getBoolean("kilit_vakit", true)) return false;
    return !RavzaW.bugun().equals(p.getString("kilit_gizli_gun", ""));
  }

  static void kanal(Context context, NotificationManager nm) {
    // Channels exist only from API 26; on older versions goster sets a low priority on the builder
    // instead.
    if (Build.VERSION.SDK_INT < 26) return;
    // An existing channel is left as it is, so its name, description and silent settings are
    // applied only when it is first created.
    if (nm.getNotificationChannel(KANAL) != null) return;
    NotificationChannel ch =
        new NotificationChannel(
            KANAL,
            RavzaWidgetlar.L("kilit_kanal"),
            NotificationManager.IMPORTANCE_LOW);
    ch.setDescription(RavzaWidgetlar.L("kilit_kanal_ac"));
    ch.setShowBadge(false);
    ch.enableVibration(false);
    ch.setSound(null, null);
    ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(ch);
  }

  /** Sıradaki sınır: vakit geçişi, kerahat bitişi veya sonraki kerahat başı; hangisi önceyse. */
  static long sonrakiSinir(Context context) {
    // Takes the earliest of three candidates: the next prayer time, the end of the current
    // kerahat, and the start of the next kerahat. The last two count only if they are later than
    // now and earlier than the current pick. For example, at 12:40 with the next time at 13:05 and
    // kerahat ending at 12:50, the result is 12:50. Any exception returns 0, and yenile replaces
    // that with a 15-minute retry.
    try {
      String[] vakitler = RavzaW.vakitler(context);
      long an = System.currentTimeMillis();
      long[] sira = RavzaW.siradaki(vakitler);
      long sinir = sira[1];
      long[] kk = VakitWidget.kerahat(vakitler, an);
      if (kk != null && kk[1] > an && kk[1] < sinir) sinir = kk[1];
      long kb = VakitWidget.kerahatSonrakiBas(vakitler, an);
      if (kb > an && kb < sinir) sinir = kb;
      return sinir;
    } catch (Throwable t) {
      return 0L;
    }
  }

  static void goster(Context context) {
    try {
      NotificationManager nm =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      // The notification is shown only if the setting allows it and the system allows
      // notifications; otherwise any existing one is removed rather than left out of date.
      boolean ac = acikMi(context);
      boolean izinli = nm.areNotificationsEnabled();
      if (!ac || !izinli) {
        nm.cancel(NID);
        return;
      }
      String[] vakitler = RavzaW.vakitler(context);
      // Fewer than six entries, or "--:--" in the first entry, means the times are not loaded, so
      // nothing is shown.
      if (vakitler == null
          || vakitler.length < 6
          || "--:--".equals(vakitler[0])) {
        // Vakit bilgisi yoksa bildirim kaldırılır.
        nm.cancel(NID);
        return;
      }
      kanal(context, nm);
      long an = System.currentTimeMillis();
      long[] sira = RavzaW.siradaki(vakitler);
      // sira[0] is the index of the next prayer time, used for its name, and sira[1] is its time
      // in milliseconds.
      int vakit = (int) sira[0];
      long hedef = sira[1];
      long[] kk = VakitWidget.kerahat(vakitler, an);
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
      // Kerahat içindeysek sayaç kerahat bitişine, değilse sıradaki vakte kurulur.
      int renk;
      String n2, n1;
      // In the kerahat branch, n1 uses the next prayer time from hedef before hedef is overwritten
      // with the kerahat end. Reordering these lines would show the wrong time in the text.
      if (kk != null) {
        n2 =
            "⚠ "
                + RavzaWidgetlar.L("kerahat")
                + " · "
                + sdf.format(new Date(kk[0]))
                + "–"
                + sdf.format(new Date(kk[1]));
        n1 =
            RavzaWidgetlar.L("kilit_kerahat_alt")
                + " · "
                + RavzaW.vakitAd(context, vakit)
                + " "
                + sdf.format(new Date(hedef));
        hedef = kk[1];
        renk = 0xFFC0392B;
      } else {
        n2 = "🕌 " + RavzaW.vakitAd(context, vakit) + " " + sdf.format(new Date(hedef));
        String yer = RavzaW.pv(context).getString("yer_ad", "");
        n1 = RavzaWidgetlar.L("kilit_kalan") + (yer.isEmpty() ? "" : " · " + yer);
        renk = RavzaW.ALTIN;
      }
      Notification.Builder b;
      if (Build.VERSION.SDK_INT >= 26) {
        b = new Notification.Builder(context, KANAL);
      } else {
        b = new Notification.Builder(context);
      }
      // The status icon is looked up by name at run time; if it is missing, the id is 0 and the
      // app icon is used.
      int simge = context.getResources().getIdentifier("ic_stat_ravza", "drawable", context.getPackageName());
      b.setSmallIcon(simge != 0 ? simge : context.getApplicationInfo().icon)
          .setContentTitle(n2)
          .setContentText(n1)
          .setOngoing(true)
          .setOnlyAlertOnce(true)
          .setShowWhen(true)
          .setWhen(hedef)
          .setUsesChronometer(true) // "… kaldı" geri sayımı
          .setColor(renk)
          .setCategory(Notification.CATEGORY_STATUS)
          .setVisibility(Notification.VISIBILITY_PUBLIC)
          .setContentIntent(RavzaW.ac(context, "/ezan-vakti", NID));
      b.setChronometerCountDown(true);
      // Android 16 API'leri; eski SDK ile derlenebilmesi için reflection ile çağrılır.
      if (Build.VERSION.SDK_INT >= 36) {
        try {
          Notification.Builder.class
              .getMethod("setRequestPromotedOngoing", boolean.class)
              .invoke(b, Boolean.TRUE);
        } catch (Throwable ignored) {
        }
        // Çip metni 14 karaktere kırpılır.
        try {
          Notification.Builder.class
              .getMethod("setShortCriticalText", String.class)
              .invoke(b, n2.length() > 14 ? n2.substring(0, 14) : n2);
        } catch (Throwable ignored) {
        }
      }
      // Canlı etkinlik çipi / durum çubuğu için ek alanlar.
      try {
        // These are plain extras; if building them throws, the notification is still posted
        // without them.
        Bundle ekstra = new Bundle();
        ekstra.putInt("android.ongoingActivityNoti.style", 1);
        ekstra.putString("android.ongoingActivityNoti.primaryInfo", n2);
        ekstra.putString("android.ongoingActivityNoti.secondaryInfo", n1);
        ekstra.putString(
            "android.ongoingActivityNoti.chipExpandedText",
            n2.length() > 14 ? n2.substring(0, 14) : n2);
        ekstra.putInt("android.ongoingActivityNoti.chipBgColor", renk);
        ekstra.putString("android.ongoingActivityNoti.nowbarPrimaryInfo", n2);
        ekstra.putString("android.ongoingActivityNoti.nowbarSecondaryInfo", n1);
        ekstra.putInt("android.ongoingActivityNoti.actionType", 1);
        ekstra.putInt("android.ongoingActivityNoti.actionPrimarySet", 0);
        b.addExtras(ekstra);
      } catch (Throwable ignored) {
      }
      if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_LOW);
      // Tek aksiyon [Gizle]: bildirimi bugün için kapatır.
      PendingIntent gizle =
          PendingIntent.getBroadcast(
              context,
              NID + 1,
              new Intent(context, KilitVakit.class).setAction(GIZLE),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      b.addAction(
          new Notification.Action.Builder(
                  null, RavzaWidgetlar.L("kilit_gizle"), gizle)
              .build());
      // Posting under the same NID replaces the previous notification; setOnlyAlertOnce stops each
      // redraw from alerting again.
      nm.notify(NID, b.build());
    } catch (Throwable ignored) {
    }
  }

  /** Bildirimi, vakit tile'ını ve asistanı tazeler; sonraki sınır için alarm kurar. */
  static void yenile(Context context) {
    goster(context);
    // The tile is refreshed on every call, whether or not the notification was shown.
    VakitTile.tazele(context);
    try {
      // A failure here is ignored so the refresh alarm below is still set.
      VakitAsistan.planla(context);
    } catch (Throwable ignored) {
    }
    try {
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      // The fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
      // so each new alarm replaces the pending one and at most one refresh is queued.
      PendingIntent pi =
          PendingIntent.getBroadcast(
              context,
              NID + 2,
              new Intent(context, KilitVakit.class).setAction(TAZE),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // With the setting off, the alarm is cancelled and nothing is rescheduled; the chain
      // restarts only when something calls yenile again, as MainActivity.onCreate does.
      if (!acikMi(context)) {
        am.cancel(pi);
        // Ayar açık ama bugün gizlendiyse, ertesi gün 00:01'de yeniden başlat.
        if (RavzaW.p(context).getBoolean("kilit_vakit", true)) {
          // For example, a call at 22:30 schedules 00:01:00 the next day; milliseconds are not
          // cleared, and the alarm is inexact.
          Calendar yarin = Calendar.getInstance();
          yarin.add(Calendar.DAY_OF_YEAR, 1);
          yarin.set(Calendar.HOUR_OF_DAY, 0);
          yarin.set(Calendar.MINUTE, 1);
          yarin.set(Calendar.SECOND, 0);
          am.setAndAllowWhileIdle(AlarmManager.RTC, yarin.getTimeInMillis(), pi);
        }
        return;
      }
      long anlik = sonrakiSinir(context);
      // A result of 0 or a time already past means the next boundary is unknown, so the receiver
      // retries in 15 minutes.
      if (anlik <= System.currentTimeMillis()) anlik = System.currentTimeMillis() + 15 * 60_000L;
      // Firing after the boundary rather than on it lets the next run see the boundary as crossed
      // and count toward the following one.
      long tetik = anlik + 1500L; // sınırı 1.5 sn geçince tetiklenir
      // An exact alarm is used below API 31, where it needs no permission, and from API 31 only
      // when the permission allows it. Otherwise the alarm may fire late.
      if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC, tetik, pi);
      } else {
        am.setAndAllowWhileIdle(AlarmManager.RTC, tetik, pi);
      }
    } catch (Throwable ignored) {
    }
  }
}
