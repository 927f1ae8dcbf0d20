package com.calnelia.ravza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        ViewCompat.dispatchApplyWindowInsets(icerik, ins);
        assertEquals(5, icerik.getPaddingLeft());
        assertEquals(24, icerik.getPaddingTop());
        assertEquals(48, icerik.getPaddingBottom());
    }
}
