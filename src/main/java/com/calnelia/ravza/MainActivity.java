package com.calnelia.ravza;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  // onCreate'te derin bağlantı yolu başlangıç yolu olarak kurulduysa true.
  private boolean ilkYolKuruldu = false;

  // Widget ve derin bağlantı niyetlerini işler; seeded=true onCreate'ten gelen çağrıdır.
  private void widgetNiyeti(Intent intent, boolean seeded) {
    if (intent == null) return;
    try {
      // Adım widget'ı bu bayrakla aktiviteden fiziksel aktivite iznini ister.
      if (intent.getBooleanExtra("rw_adim_izin", false) && Build.VERSION.SDK_INT >= 29) {
        // The extra is removed so the same intent, if delivered again, does not ask a second time.
        intent.removeExtra("rw_adim_izin");
        // İzin kalıcı reddedildiyse diyalog yerine uygulama ayarları açılır.
        if (getSharedPreferences("rw_izin", 0).getBoolean("adim_kalici_ret", false)) {
          try {
            android.content.Intent i =
                new android.content.Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(android.net.Uri.fromParts("package", getPackageName(), null));
            startActivity(i);
          } catch (Exception ignored) {
          }
        } else {
          // Request code 7101 is matched in onRequestPermissionsResult to track permanent denial.
          requestPermissions(
              new String[] {android.Manifest.permission.ACTIVITY_RECOGNITION}, 7101);
        }
      }
      // İstenen widget'ı ana ekrana sabitleme isteği.
      String wpin = intent.getStringExtra("rw_pin");
      if (wpin != null && Build.VERSION.SDK_INT >= 26) {
        // The extra is removed so the pin request runs only once for this intent.
        intent.removeExtra("rw_pin");
        // If the name is unknown, cg is null and nothing is pinned.
        Class<?> cg = RavzaWidgetPlugin.sinif(wpin);
        android.appwidget.AppWidgetManager am =
            android.appwidget.AppWidgetManager.getInstance(this);
        if (cg != null && am.isRequestPinAppWidgetSupported()) {
          am.requestPinAppWidget(new android.content.ComponentName(this, cg), null, null);
        }
      }
      Uri u = intent.getData();
      // Yalnız SITE'ın şeması ve alan adı; yol ve sorgu kodlanmış haliyle aktarılır.
      if (u != null
          && Uri.parse(RavzaW.SITE).getScheme().equals(u.getScheme())
          && Uri.parse(RavzaW.SITE).getHost().equals(u.getHost())) {
        String tam = u.toString(); // setData(null) öncesi
        intent.setData(null); // niyet tüketilir; yeniden oluşturmada tekrar işlenmez
        com.getcapacitor.Bridge br = this.bridge;
        android.webkit.WebView wv = br != null ? br.getWebView() : null;
        // When called from onCreate, the link was already used as the start path, so the page is
        // not navigated again. onNewIntent always navigates.
        if (wv != null && (!seeded || !ilkYolKuruldu)) {
          // Aynı sayfadaysa dokunmaz; Next.js router varsa onunla, yoksa location.assign ile
          // gider; hata olursa tam URL'ye yönlendirir.
          String yol =
              JSONObject.quote(u.getEncodedPath() + (u.getEncodedQuery() != null ? "?" + u.getEncodedQuery() : ""));
          String iife =
              "(function(){try{"
                  + "var y="
                  + yol
                  + ";"
                  + "if(location.pathname+location.search===y)return 'ayni';"
                  + "if(window.next&&window.next.router&&window.next.router.push){window.next.router.push(y);return 'router'}"
                  + "location.assign(y);return 'assign'}"
                  + "catch(e){location.href="
                  + JSONObject.quote(tam)
                  + ";return 'href'}})()";
          // post runs the script on the WebView's thread.
          wv.post(
              () -> {
                try {
                  wv.evaluateJavascript(iife, null);
                } catch (Throwable e) {
                  try {
                    wv.loadUrl(tam);
                  } catch (Throwable ignored) {
                  }
                }
              });
        }
      }
    } catch (Throwable ignored) {
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which builds the bridge.
    registerPlugin(BackgroundBleServicePlugin.class);
    registerPlugin(RavzaWidgetPlugin.class);
    // İçerik sistem çubuklarının arkasına uzanır; boşluk aşağıda insets ile verilir.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    try {
      // Derin bağlantıyla açılışta Capacitor'un başlangıç yolu bu yola ayarlanır.
      Uri dl = getIntent() != null ? getIntent().getData() : null;
      // A length over 1 excludes the root path "/". The root path keeps the default start path.
      if (dl != null
          && Uri.parse(RavzaW.SITE).getScheme().equals(dl.getScheme())
          && Uri.parse(RavzaW.SITE).getHost().equals(dl.getHost())
          && dl.getPath() != null
          && dl.getPath().length() > 1) {
        CapConfig cfg = CapConfig.loadDefault(this);
        // startPath is set through reflection. If the field is missing, the exception is swallowed
        // and the default start path is used.
        Field sp = CapConfig.class.getDeclaredField("startPath");
        sp.setAccessible(true);
        // Kodlanmış yol + sorgu.
        sp.set(
            cfg,
            dl.getEncodedPath() + (dl.getEncodedQuery() != null ? "?" + dl.getEncodedQuery() : ""));
        // The config must be assigned before super.onCreate reads it.
        this.config = cfg;
        ilkYolKuruldu = true;
      }
    } catch (Throwable ignored) {
    }
    super.onCreate(savedInstanceState);
    // Ezan alarmları ve kilit ekranı bildirimi web katmanı beklenmeden kurulur.
    try {
      EzanAlarm.kanalKur(this);
      EzanAlarm.kur(this);
      KilitVakit.yenile(this);
      if (Build.VERSION.SDK_INT >= 33
          && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
              != PackageManager.PERMISSION_GRANTED) {
        // Bildirim izni yalnız bir kez istenir.
        android.content.SharedPreferences rp =
            getSharedPreferences("rw_izin", MODE_PRIVATE);
        if (!rp.getBoolean("bildirim_soruldu", false)) {
          // The flag is saved before the request, so the dialog appears only once even if it is
          // dismissed.
          rp.edit().putBoolean("bildirim_soruldu", true).apply();
          requestPermissions(
              new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 7102);
        }
      }
      if (Build.VERSION.SDK_INT >= 31) {
        // Kesin alarm izni yoksa ayar ekranı yalnız bir kez açılır.
        android.app.AlarmManager am =
            (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
        android.content.SharedPreferences rp2 = getSharedPreferences("rw_izin", MODE_PRIVATE);
        if (am != null
            && !am.canScheduleExactAlarms()
            && !rp2.getBoolean("kesin_alarm_soruldu", false)) {
          // The flag is saved before the settings screen opens, so the screen is shown at most
          // once.
          rp2.edit().putBoolean("kesin_alarm_soruldu", true).apply();
          android.content.Intent ez =
              new android.content.Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
          ez.setData(android.net.Uri.fromParts("package", getPackageName(), null));
          startActivity(ez);
        }
      }
    } catch (Throwable ignored) {
    }
    // İçerik görünümüne sistem çubukları ve çentik kadar boşluk verilir.
    try {
      final View dekor = getWindow().getDecorView();
      final View wv = dekor.findViewById(android.R.id.content);
      if (wv != null) {
        ViewCompat.setOnApplyWindowInsetsListener(
            wv,
            (v, ins) -> {
              Insets m =
                  ins.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
              // The insets are not consumed, so child views still receive them.
              v.setPadding(m.left, m.top, m.right, m.bottom);
              return ins;
            });
      }
    } catch (Throwable ignored) {
    }
    // WebView'de çerezler ve üçüncü taraf çerezleri açılır.
    try {
      android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
      cm.setAcceptCookie(true);
      android.webkit.WebView wv = this.bridge != null ? this.bridge.getWebView() : null;
      if (wv != null) cm.setAcceptThirdPartyCookies(wv, true);
    } catch (Throwable ignored) {
    }
    // Destekleniyorsa WebView'de web kimlik doğrulaması (WebAuthn) uygulama için açılır.
    try {
      android.webkit.WebView wv = this.bridge != null ? this.bridge.getWebView() : null;
      if (wv != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
        WebSettingsCompat.setWebAuthenticationSupport(
            wv.getSettings(), WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
      }
    } catch (Throwable ignored) {
    }
    widgetNiyeti(getIntent(), true);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return this newest intent.
    setIntent(intent);
    widgetNiyeti(intent, false);
  }

  @Override
  public void onPause() {
    // Flushing writes cookies to storage so they survive if the process is killed while in the
    // background.
    try { CookieManager.getInstance().flush(); } catch (Throwable ignored) {}
    super.onPause();
  }

  @Override
  public void onStop() {
    try { CookieManager.getInstance().flush(); } catch (Throwable ignored) {}
    super.onStop();
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Sürmekte olan başka bir istek (ör. adım izni) yüzünden boş dönen bildirim izni sonraki açılışta yeniden sorulur.
    if (requestCode == 7102 && grantResults != null && grantResults.length == 0)
      getSharedPreferences("rw_izin", MODE_PRIVATE).edit().remove("bildirim_soruldu").apply();
    if (requestCode == 7101) {
      try {
        android.content.SharedPreferences rp =
            getSharedPreferences("rw_izin", MODE_PRIVATE);
        // An empty grantResults array, as from a cancelled request, is handled like a denial.
        if (grantResults != null
            && grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          rp.edit().putBoolean("adim_kalici_ret", false).apply();
        } else if (!shouldShowRequestPermissionRationale(
            android.Manifest.permission.ACTIVITY_RECOGNITION)) {
          // Gerekçe gösterilemiyorsa izin kalıcı reddedilmiştir.
          rp.edit().putBoolean("adim_kalici_ret", true).apply();
        }
        // Widgets are refreshed whatever the result, so the step widget shows the current
        // permission state.
        VakitWidget.hepsiniYenile(this, false);
      } catch (Throwable ignored) {
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // İzin ayarlardan verildiyse kalıcı ret işareti kaldırılır ve widget'lar yenilenir.
    try {
      // ACTIVITY_RECOGNITION is a runtime permission only from API 29.
      if (android.os.Build.VERSION.SDK_INT >= 29
          && RavzaWidgetlar.Adim.izinVar(this)) {
        android.content.SharedPreferences rp =
            getSharedPreferences("rw_izin", MODE_PRIVATE);
        if (rp.getBoolean("adim_kalici_ret", false)) {
          rp.edit().putBoolean("adim_kalici_ret", false).apply();
          VakitWidget.hepsiniYenile(this, false);
        }
      }
    } catch (Throwable ignored) {
    }
  }
}
