/*
 * Robolectric tests of the main activity's start-up behaviour. The tests check that it registers
 * the two bridge plugins and pads the content view for system bars and cutouts. They check how the
 * step-counter permission request responds to redelivered intents, to denials and to a later
 * grant. They also check that widget-pinning extras pin one widget, and that the notification and
 * exact-alarm prompts appear at most once across launches.
 */
package com.calnelia.ravza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void baslar_eklentileriKaydeder_vePaddingVerir() {
        MainActivity a = Uygulama.baslat(new Intent(Intent.ACTION_MAIN)).get();
        assertNotNull(a.getBridge().getWebView());
        assertNotNull(a.getBridge().getPlugin("RavzaWidget"));
        assertNotNull(a.getBridge().getPlugin("BackgroundBleService"));
        View icerik = a.findViewById(android.R.id.content);
        WindowInsetsCompat ins = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(5, 0, 0, 0)).build();
        // The left padding is expected to be 5, the larger of the system-bar inset (1) and the
        // cutout inset (5). Top and bottom take the system-bar values.
        ViewCompat.dispatchApplyWindowInsets(icerik, ins);
        assertEquals(5, icerik.getPaddingLeft());
        assertEquals(24, icerik.getPaddingTop());
        assertEquals(48, icerik.getPaddingBottom());
    }

    /** The runtime-permission names of every permission dialog started so far (drains the started list). */
    private static List<String> sorulanlar(MainActivity a) {
        List<String> l = new ArrayList<>();
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()))
                l.addAll(Arrays.asList(i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        return l;
    }

    @Test
    public void adimIzni_birKezSorulur_kalicidaAyarlarAcilir_verilinceIsaretKalkar() throws Exception {
        ActivityController<MainActivity> c = Uygulama.baslat(new Intent().putExtra("rw_adim_izin", true));
        MainActivity a = c.get();
        ShadowActivity sa = shadowOf(a);
        assertEquals(List.of(Manifest.permission.ACTIVITY_RECOGNITION), sorulanlar(a));
        ShadowActivity.PermissionsRequest r = sa.getLastRequestedPermission();
        // Redelivering the same intent must not ask again, so the last request stays the very same
        // object.
        c.newIntent(a.getIntent());
        assertSame(r, sa.getLastRequestedPermission());
        // Binds an Adim widget so that permission changes have a widget to redraw.
        shadowOf(AppWidgetManager.getInstance(a.getApplicationContext()))
                .bindAppWidgetId(5, new ComponentName(a, RavzaWidgetlar.Adim.class));
        SharedPreferences rp = a.getSharedPreferences("rw_izin", 0);
        String[] ar = {Manifest.permission.ACTIVITY_RECOGNITION};
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(ar[0], true);
        // A denial under request code 7101, while the system would still show a rationale, is not
        // treated as permanent. The same denial without a rationale sets "adim_kalici_ret".
        a.onRequestPermissionsResult(7101, ar, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(rp.getBoolean("adim_kalici_ret", false));
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(ar[0], false);
        a.onRequestPermissionsResult(7101, ar, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(rp.getBoolean("adim_kalici_ret", false));
        // Waits until the Adim provider has received its second update broadcast, after the
        // permanent denial.
        RavzaWidgetPluginTest.guncelleme(RavzaWidgetlar.Adim.class, 2);
        // Once the denial is permanent, the extra opens this app's details settings instead of
        // asking again. The assertion that follows confirms no new permission request was made.
        c.newIntent(new Intent().putExtra("rw_adim_izin", true));
        Intent ayar = sa.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ayar.getAction());
        assertEquals("package:com.calnelia.ravza", ayar.getDataString());
        assertSame(r, sa.getLastRequestedPermission());
        // Clears earlier broadcasts so that the next wait counts only updates caused by the grant.
        shadowOf(a.getApplication()).clearBroadcastIntents();
        shadowOf(a.getApplication()).grantPermissions(ar);
        // A resume after the grant is expected to clear the permanent-denial flag and redraw the
        // Adim widget once.
        c.pause().resume();
        assertFalse(rp.getBoolean("adim_kalici_ret", true));
        RavzaWidgetPluginTest.guncelleme(RavzaWidgetlar.Adim.class, 1);
    }

    @Test
    public void pin_bilinenWidgetiSabitler_bilinmeyendeHicbirSey() {
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).setRequestPinAppWidgetSupported(true);
        // Redelivering "kible" must not pin a second widget, and the unknown "yok" pins nothing.
        // Across all providers exactly one Kible widget should exist.
        ActivityController<MainActivity> c = Uygulama.baslat(new Intent().putExtra("rw_pin", "kible"));
        MainActivity a = c.get();
        c.newIntent(a.getIntent());
        c.newIntent(new Intent().putExtra("rw_pin", "yok"));
        AppWidgetManager am = AppWidgetManager.getInstance(a);
        int toplam = 0;
        for (Class<?> k : RavzaWidgetlar.HEPSI) toplam += am.getAppWidgetIds(new ComponentName(a, k)).length;
        assertEquals(1, toplam);
        assertEquals(1, am.getAppWidgetIds(new ComponentName(a, RavzaWidgetlar.Kible.class)).length);
    }

    @Test
    public void bildirimIzniVeKesinAlarmEkrani_enCokBirKez() {
        // When exact alarms cannot be scheduled, the first launch opens the exact-alarm screen and
        // asks for notifications under code 7102. A second, separate activity launch prompts for
        // neither, so the "already asked" state outlives one activity instance.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        MainActivity a = Uygulama.baslat(new Intent(Intent.ACTION_MAIN)).get();
        Intent ez = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, ez.getAction());
        assertEquals("package:com.calnelia.ravza", ez.getDataString());
        assertEquals(7102, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), sorulanlar(a));
        MainActivity d = Uygulama.baslat(new Intent(Intent.ACTION_MAIN)).get();
        assertNull(shadowOf(d).getLastRequestedPermission());
        assertNull(shadowOf(d).getNextStartedActivity());
    }
}
