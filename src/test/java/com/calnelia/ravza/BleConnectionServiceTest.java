package com.calnelia.ravza;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import com.getcapacitor.JSObject;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BleConnectionServiceTest {
    private static final String ADRES = "AA:BB:CC:DD:EE:01";
    private MainActivity a;
    private Application app;
    private BleConnectionService servis;
    private BluetoothDevice cihaz;
    private BluetoothGatt gatt;
    private BluetoothGattCallback geri;
    private BluetoothGattCharacteristic bildirim;
    private final List<String> yazilan = new ArrayList<>();
    private int no;

    @Before
    public void kur() {
        a = Uygulama.baslat(new Intent(Intent.ACTION_MAIN)).get();
        app = a.getApplication();
        servis = Robolectric.buildService(BleConnectionService.class).create().get();
        cihaz = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADRES);
    }

    private JSONObject cagir(String yontem, Object... alan) throws Exception {
        JSObject o = new JSObject();
        for (int i = 0; i + 1 < alan.length; i += 2) o.put((String) alan[i], alan[i + 1]);
        try {
            return Uygulama.cagir(a, "BackgroundBleService", yontem, o);
        } catch (JSONException | NullPointerException yanitYok) {
            return son(); // addListener answers not at all
        }
    }

    /** The last answer or event the bridge handed to the web layer. */
    private JSONObject son() throws JSONException {
        JSONObject son = Uygulama.son(a);
        return son == null ? new JSONObject() : son;
    }

    /** Hands the intents the plugin started to the service, as Android would; returns their count. */
    private int teslim() {
        int n = 0;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; n++) servis.onStartCommand(i, 0, ++no);
        shadowOf(Looper.getMainLooper()).idle();
        return n;
    }

    /** The ring notifies the given text. */
    private void yuzuk(String metin) {
        geri.onCharacteristicChanged(gatt, bildirim, metin.getBytes());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connects through the plugin and plays the ring up to "ready" and the end of the handshake. */
    private void bagla() throws Exception {
        cagir("connect", "deviceId", ADRES, "deviceName", "Tesbih");
        teslim();
        gatt = shadowOf(cihaz).getBluetoothGatts().get(0);
        geri = shadowOf(gatt).getGattCallback();
        BluetoothGattService s = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        bildirim = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        bildirim.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        s.addCharacteristic(bildirim);
        s.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(gatt).addDiscoverableService(s);
        shadowOf(gatt).allowCharacteristicNotification(bildirim);
        // The stand-in ring reports every write to this callback; it notes them and passes all on.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int s, int n) { geri.onConnectionStateChange(g, s, n); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int s) { geri.onServicesDiscovered(g, s); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { geri.onDescriptorWrite(g, d, s); }
            @Override public void onMtuChanged(BluetoothGatt g, int m, int s) { geri.onMtuChanged(g, m, s); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                yazilan.add(new String(c.getValue()));
                geri.onCharacteristicWrite(g, c, s);
            }
        });
        shadowOf(gatt).notifyConnection(ADRES);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLooper.idleMainLooper(2500, MILLISECONDS);
    }

    private static String kodlar(List<String> komutlar) {
        StringBuilder b = new StringBuilder();
        for (String k : komutlar) b.append(k, 0, 3).append(' ');
        return b.toString().trim();
    }

    @Test
    public void baglanir_elSikisir_pilVeSurumuSaklar() throws Exception {
        bagla();
        assertEquals("P01 P37 P02 P12", kodlar(yazilan));
        yuzuk("Q02,1,3,V1.1,a,b\r\nQ37,0,0,,0,0,V1.2\n");
        JSONObject d = cagir("getState");
        assertEquals("ready", d.getString("state"));
        assertEquals(3, d.getInt("battery"));
        assertEquals("V1.2", d.getString("firmware"));
        assertEquals(247, d.getInt("mtu"));
        assertEquals(bildirim.getUuid().toString(), d.getString("notifyUuid"));
    }

    @Test
    public void sayac_olayYazar_webeIletir_widgetiCizer() throws Exception {
        AppWidgetManager wm = AppWidgetManager.getInstance(app);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, RavzaWidgetlar.Yuzuk.class);
        shadowOf(wm).addInstalledProvider(info);
        shadowOf(wm).bindAppWidgetId(7, info.provider);
        bagla();
        // Loaded as on API 30, the plugin takes BLE_EVENT only from holders of the app's own signature permission.
        BackgroundBleServicePlugin p = (BackgroundBleServicePlugin) a.getBridge().getPlugin("BackgroundBleService").getInstance();
        p.handleOnDestroy();
        shadowOf(app).grantPermissions(app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION"); // granted at install
        Uygulama.api30(p::load);
        String izin = null;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.intentFilter.hasAction("com.example.ravza.BLE_EVENT")) izin = w.broadcastPermission;
        assertEquals(app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", izin);
        cagir("addListener", "eventName", "bleEvent");
        Bitmap once = WidgetlarTest.resim(shadowOf(wm).getViewFor(7));
        yuzuk("Q12,0,10"); // stored count: only the baseline
        yuzuk("Q07,12,20260101");
        JSONObject olay = son();
        assertEquals("addListener", olay.getString("methodName"));
        assertEquals("counter", olay.getJSONObject("data").getString("type"));
        assertEquals(2, olay.getJSONObject("data").getInt("delta"));
        JSONArray olaylar = new JSONArray(cagir("getState").getString("counterEvents"));
        assertEquals(1, olaylar.length());
        assertEquals(12, olaylar.getJSONObject(0).getInt("counter"));
        ShadowLooper.idleMainLooper(2600, MILLISECONDS);
        assertNotSame(once, WidgetlarTest.resim(shadowOf(wm).getViewFor(7)));
        assertEquals(2, RavzaWidgetlar.Yuzuk.bugunYuzuk(app));
    }

    @Test
    public void esitle_saatiKonumlaPiliVeSayilariYazar() throws Exception {
        bagla();
        cagir("setLocation", "latitude", 41.5, "longitude", -8.25);
        yazilan.clear();
        cagir("sync");
        assertEquals(1, teslim());
        assertEquals("P01 P02 P12", kodlar(yazilan));
        assertTrue(yazilan.get(0), yazilan.get(0).endsWith(",41.50000,-8.25000"));
    }

    @Test
    public void komut_adliVeHamIzinliyseYazilir_digerleriReddedilir() throws Exception {
        bagla();
        yazilan.clear();
        assertFalse(cagir("sendCommand", "name", "led", "duration", 3, "brightness", 40).has("message"));
        assertFalse(cagir("sendCommand", "command", " P36,20260101120000000,1,2 ").has("message"));
        assertEquals(2, teslim());
        assertTrue(yazilan.get(0), yazilan.get(0).matches("P36,\\d{17},3,40"));
        assertEquals("P36,20260101120000000,1,2", yazilan.get(1));
        assertEquals("unknown_iqibla_command_name", cagir("sendCommand", "name", "yok").getString("message"));
        assertEquals("invalid_iqibla_command", cagir("sendCommand", "command", "P10,20260101120000000").getString("message"));
        assertEquals(0, teslim());
    }

    @Test
    public void kopunca_yenidenBaglanir_durdurulunca_kapanirVeBaglanmaz() throws Exception {
        bagla();
        shadowOf(gatt).notifyDisconnection(ADRES);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reconnect_wait", cagir("getState").getString("state"));
        ShadowLooper.idleMainLooper(5000, MILLISECONDS);
        assertEquals(2, shadowOf(cihaz).getBluetoothGatts().size());
        cagir("stop");
        assertEquals(1, teslim());
        cagir("sync");
        teslim();
        ShadowLooper.idleMainLooper(10000, MILLISECONDS);
        JSONObject d = cagir("getState");
        assertEquals("idle", d.getString("state"));
        assertTrue(d.getBoolean("userStopped"));
        assertTrue(shadowOf(shadowOf(cihaz).getBluetoothGatts().get(1)).isClosed());
        assertEquals(2, shadowOf(cihaz).getBluetoothGatts().size());
    }

    @Test
    public void unut_cihaziVeBilgileriniSiler() throws Exception {
        bagla();
        yuzuk("Q02,1,3,V1.1,a,b");
        cagir("forget");
        teslim();
        JSONObject d = cagir("getState");
        assertEquals("idle", d.getString("state"));
        assertEquals("", d.getString("deviceId"));
        assertEquals(-1, d.getInt("battery"));
        assertEquals("", d.getString("notifyUuid"));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void esles_bagDurumunuSaklar() throws Exception {
        cagir("connect", "deviceId", ADRES);
        shadowOf(cihaz).setCreatedBond(true);
        cagir("bond");
        assertEquals(2, teslim());
        assertEquals(BluetoothDevice.BOND_BONDED, cagir("getState").getInt("bondState"));
    }

    @Test
    public void baglanamazsa_nedeniyleBostaKalir() throws Exception {
        cagir("addListener", "eventName", "bleEvent");
        cagir("connect", "deviceId", "yuzuk");
        teslim();
        assertEquals("no_device", son().getJSONObject("data").getString("reason"));
        shadowOf(cihaz).setShouldThrowSecurityExceptions(true); // BLUETOOTH_CONNECT not granted
        cagir("connect", "deviceId", ADRES);
        teslim();
        assertEquals("permission_required", son().getJSONObject("data").getString("reason"));
        assertEquals("idle", cagir("getState").getString("state"));
    }

    @Test
    public void konum_saklanirOkunur_gecersiziReddedilir() throws Exception {
        JSONObject d = cagir("setLocation", "latitude", 41.02, "longitude", 28.97);
        assertEquals(41.02, d.getDouble("latitude"), 0);
        assertEquals("background_ble_location_invalid", cagir("setLocation", "latitude", 91, "longitude", 0).getString("message"));
        assertEquals("background_ble_location_missing", cagir("setLocation", "latitude", 1).getString("message"));
        d = cagir("getLocation");
        assertEquals(41.02, d.getDouble("latitude"), 1e-5);
        assertEquals(28.97, d.getDouble("longitude"), 1e-5);
    }

    @Test
    public void sayacOlaylariTemizlenir() throws Exception {
        BleConnectionService.statePreferences(app).edit().putString("counterEvents", "[{\"delta\":1}]").commit();
        cagir("clearCounterEvents");
        assertEquals("[]", cagir("getState").getString("counterEvents"));
    }
}
