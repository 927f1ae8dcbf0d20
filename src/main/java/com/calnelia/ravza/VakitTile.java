/*
 * Drives a Quick Settings tile showing the next prayer time and the time left, or a warning while
 * VakitWidget.kerahat reports a range. guncelle recomputes and pushes the tile whenever the system
 * starts listening or the tile is added, and tazele lets other code ask the system for that. A tap
 * opens MainActivity on the ezan-vakti page of RavzaW.SITE.
 */
package com.calnelia.ravza;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Hızlı Ayarlar kutusu: bir sonraki vakit + kalan süre. Dokununca ezan vakti sayfasını açar. */
public class VakitTile extends TileService {

    /**
     * The system calls this when the tile becomes visible, so each opening of the panel refreshes
     * the numbers.
     */
    @Override public void onStartListening() { super.onStartListening(); guncelle(); }
    @Override public void onTileAdded()      { super.onTileAdded();      guncelle(); }

    @Override public void onClick() {
        super.onClick();
        Intent i = new Intent(this, MainActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        i.setData(Uri.parse(RavzaW.SITE + "/ezan-vakti"));
        // NEW_TASK is needed to start an activity from a service context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            // From API 34 the Intent overload of startActivityAndCollapse is deprecated and can
            // throw, so a PendingIntent is passed.
            if (Build.VERSION.SDK_INT >= 34) {
                PendingIntent pi = PendingIntent.getActivity(this, 7710, i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                startActivityAndCollapse(pi);
            } else {
                startActivityAndCollapseEski(i);
            }
        } catch (Throwable t) {
            // Fallback launch if either call fails, without collapsing the panel.
            try { startActivity(i); } catch (Throwable ignored) {}
        }
    }

    /**
     * The wrapper confines the deprecation suppression to the pre-34 call.
     */
    @SuppressWarnings("deprecation")
    private void startActivityAndCollapseEski(Intent i) {
        startActivityAndCollapse(i);
    }

    private void guncelle() {
        Tile t = getQsTile();
        // No tile object exists while the service is not bound to a tile.
        if (t == null) return;
        try {
            String[] v = RavzaW.vakitler(this);
            // The placeholder time is routed to the catch fallback.
            if ("--:--".equals(v[0])) throw new IllegalStateException("vakit yok");
            long[] d = RavzaW.siradaki(v);
            long now = System.currentTimeMillis();
            DateFormat hf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String vn = RavzaW.vakitAd(this, (int) d[0]);
            // Whole minutes left, floored and never negative.
            long kalan = Math.max(0, (d[1] - now) / 60000);
            // Example: 135 minutes gives 2:15, 45 minutes gives 45'.
            String ks = kalan >= 60 ? (kalan / 60) + ":" + String.format(Locale.US, "%02d", kalan % 60) : kalan + "'";
            long[] k = VakitWidget.kerahat(v, now);
            // A non-null kerahat result replaces the countdown with a warning and makes the tile
            // inactive below.
            String durum = k != null ? ("⚠ " + RavzaWidgetlar.L("kerahat")) : (ks + " " + RavzaWidgetlar.L("kilit_kalan"));
            t.setLabel(vn + " " + hf.format(new Date(d[1])));
            if (Build.VERSION.SDK_INT >= 29) {
                t.setSubtitle(durum);
            } else {
                // Before API 29 tiles have no subtitle, so the status is appended to the label.
                t.setLabel(vn + " " + hf.format(new Date(d[1])) + " · " + durum);
            }
            t.setContentDescription(vn + " " + hf.format(new Date(d[1])) + ", " + durum);
            t.setState(k != null ? Tile.STATE_INACTIVE : Tile.STATE_ACTIVE);
        } catch (Throwable ex) {
            // Any failure, or no times known, shows just the tile name, inactive.
            t.setLabel(getString(R.string.rw_tile_ad));
            if (Build.VERSION.SDK_INT >= 29) t.setSubtitle(null);
            t.setState(Tile.STATE_INACTIVE);
        }
        // The icon is replaced only when the drawable exists.
        int sm = getResources().getIdentifier("ic_stat_ravza", "drawable", getPackageName());
        if (sm != 0) t.setIcon(Icon.createWithResource(this, sm));
        // Changes reach the panel only after updateTile.
        t.updateTile();
    }

    /** Kutunun yeniden dinlenip tazelenmesini ister. */
    static void tazele(Context c) {
        try {
            // Asks the system to call onStartListening so guncelle runs; failures are ignored.
            TileService.requestListeningState(c, new ComponentName(c, VakitTile.class));
        } catch (Throwable ignored) {}
    }
}
