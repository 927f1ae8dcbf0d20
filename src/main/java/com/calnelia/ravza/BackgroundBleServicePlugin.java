/*
 * Forwards calls from the JavaScript side to BleConnectionService and passes the service's results
 * back. Most plugin methods build an Intent with a com.example.ravza action and start the service
 * with it. The call resolves once the intent is handed off, not when the device acts on it. State
 * that the service keeps in statePreferences is read back directly by getLocation and getState and
 * written by clearCounterEvents. BLE_EVENT broadcasts from the service are turned into bleEvent
 * listener events by a receiver that load registers and handleOnDestroy removes. sendCommand can
 * build device commands by name through IqiblaProtocol, and every command must pass that class's
 * bridge allowlist before it is sent.
 */
package com.calnelia.ravza;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

@CapacitorPlugin(name = "BackgroundBleService")
public final class BackgroundBleServicePlugin extends Plugin {

    /**
     * Created in load and released in handleOnDestroy, so it is null before load and after
     * destroy.
     */
    private BroadcastReceiver receiver;

    /**
     * Shared by start and connect, so both send the same connect action with the device id and
     * name taken from the call. A missing deviceId goes out as the empty string. SecurityException
     * is caught first so that a permission failure gets its own rejection code, and any other
     * failure falls through to the general code.
     */
    private void startService(PluginCall call) {
        try {
            Intent intent = new Intent(getContext(), BleConnectionService.class);
            intent.setAction("com.example.ravza.BLE_CONNECT");
            intent.putExtra("deviceId", call.getString("deviceId", ""));
            intent.putExtra("deviceName", call.getString("deviceName", "Ravza cihazı"));
            // From API 26 a service started while the app may be in the background has to be
            // started as a foreground service, so ContextCompat.startForegroundService is used
            // there and plain startService is used below that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(getContext(), intent);
            } else {
                getContext().startService(intent);
            }
            // Resolving here only means the intent was delivered. Connection progress reaches
            // JavaScript later as bleEvent events.
            call.resolve();
        } catch (SecurityException error) {
            call.reject("background_ble_permission_required", error);
        } catch (Exception error) {
            call.reject("background_ble_service_failed", error);
        }
    }

    @PluginMethod
    public void start(PluginCall call) {
        startService(call);
    }

    /**
     * Alias of start; both methods take the same path with the same arguments.
     */
    @PluginMethod
    public void connect(PluginCall call) {
        startService(call);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            // This action is sent with startService on every API level, without the
            // foreground-start branch that the other actions use.
            Intent intent = new Intent(getContext(), BleConnectionService.class);
            intent.setAction("com.example.ravza.BLE_STOP");
            getContext().startService(intent);
            call.resolve();
        } catch (Exception error) {
            call.reject("background_ble_stop_failed", error);
        }
    }

    @PluginMethod
    public void forget(PluginCall call) {
        try {
            // Carries no extras from the call; the action alone tells the service what to do. The
            // same holds for bond and sync.
            Intent intent = new Intent(getContext(), BleConnectionService.class);
            intent.setAction("com.example.ravza.BLE_FORGET");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(getContext(), intent);
            } else {
                getContext().startService(intent);
            }
            call.resolve();
        } catch (Exception error) {
            call.reject("background_ble_forget_failed", error);
        }
    }

    @PluginMethod
    public void bond(PluginCall call) {
        try {
            Intent intent = new Intent(getContext(), BleConnectionService.class);
            intent.setAction("com.example.ravza.BLE_BOND");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(getContext(), intent);
            } else {
                getContext().startService(intent);
            }
            call.resolve();
        } catch (Exception error) {
            call.reject("background_ble_bond_failed", error);
        }
    }

    @PluginMethod
    public void sync(PluginCall call) {
        try {
            Intent intent = new Intent(getContext(), BleConnectionService.class);
            intent.setAction("com.example.ravza.BLE_SYNC");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(getContext(), intent);
            } else {
                getContext().startService(intent);
            }
            call.resolve();
        } catch (Exception error) {
            call.reject("background_ble_sync_failed", error);
        }
    }

    @PluginMethod
    public void setLocation(PluginCall call) {
        try {
            // If either coordinate is missing from the call, the call is rejected before any range
            // check runs.
            Double latitude = call.getDouble("latitude");
            Double longitude = call.getDouble("longitude");
            if (latitude == null || longitude == null) {
                call.reject("background_ble_location_missing");
                return;
            }
            // NaN and infinite values fail. Because the comparisons are strict, the bounds ±90 and
            // ±180 are accepted, while a latitude of 90.5 or a longitude of -180.1 is rejected.
            if (Double.isNaN(latitude) || Double.isNaN(longitude) || Double.isInfinite(latitude) || Double.isInfinite(longitude) ||
                latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
                call.reject("background_ble_location_invalid");
                return;
            }
            // Storage happens only after both checks pass, and the result echoes the accepted
            // values.
            BleConnectionService.storeLocation(getContext(), latitude, longitude);
            JSObject result = new JSObject();
            result.put("latitude", latitude);
            result.put("longitude", longitude);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("background_ble_set_location_failed", error);
        }
    }

    @PluginMethod
    public void getLocation(PluginCall call) {
        try {
            SharedPreferences preferences = BleConnectionService.statePreferences(getContext());
            JSObject result = new JSObject();
            // When nothing has been stored, both values come back as 0, so this result cannot tell
            // "unset" apart from the point (0, 0).
            result.put("latitude", preferences.getFloat("latitude", 0f));
            result.put("longitude", preferences.getFloat("longitude", 0f));
            call.resolve(result);
        } catch (Exception error) {
            call.reject("background_ble_get_location_failed", error);
        }
    }

    // Builds the iqibla command for a named command; returns null for unknown names.
    private String buildNamedCommand(PluginCall call, String name) {
        // Each argument that is missing from the call falls back to the literal default written in
        // its case. For example, userInfo sent with only age 40 uses gender 1, height 170, weight
        // 70, step goal 6000, unit type 0 and extra 0.
        switch (name) {
            case "tasbihTaskInfo":
                return IqiblaProtocol.tasbihTaskInfoCommand(call.getString("tick", "0"));
            case "historySteps":
                return IqiblaProtocol.historyStepsCommand();
            case "prayerReminder":
                // An IllegalArgumentException from the builder becomes null here, so sendCommand
                // rejects it as unknown_iqibla_command_name rather than with a separate error.
                try {
                    return IqiblaProtocol.prayerReminderCommand(
                        boolArrayArg(call, "enabled"),
                        intArrayArg(call, "minuteOffsets"),
                        intArrayArg(call, "secondOffsets")
                    );
                } catch (IllegalArgumentException error) {
                    return null;
                }
            case "timeDisplayType":
                return IqiblaProtocol.timeDisplayTypeCommand(intArg(call, "displayType", 0));
            case "ringLanguage":
                return IqiblaProtocol.ringLanguageCommand(intArg(call, "language", 0));
            case "prayerCount":
                return IqiblaProtocol.prayerCountCommand(intArg(call, "first", 0), intArg(call, "second", 0));
            case "battery":
                return IqiblaProtocol.batteryCommand();
            case "userInfo":
                return IqiblaProtocol.userInfoCommand(
                    intArg(call, "gender", 1),
                    intArg(call, "age", 30),
                    intArg(call, "heightCm", 170),
                    intArg(call, "weightKg", 70),
                    intArg(call, "stepGoal", 6000),
                    intArg(call, "unitType", 0),
                    intArg(call, "extra", 0)
                );
            case "screenOffTime":
                return IqiblaProtocol.screenOffTimeCommand(intArg(call, "seconds", 10));
            case "audioPlayback":
                return IqiblaProtocol.audioPlaybackCommand(boolArg(call, "enabled", true));
            case "storedCounts":
                return IqiblaProtocol.storedCountsCommand();
            case "led":
                return IqiblaProtocol.ledCommand(intArg(call, "duration", 5), intArg(call, "brightness", 50));
            case "qibleCare":
                // The int is narrowed to short by the cast, so an input of 70000 arrives as 4464.
                return IqiblaProtocol.qibleCareCommand(boolArg(call, "enabled", true), intArg(call, "mode", 0), (short) intArg(call, "value", 0));
            case "channelHide":
                return IqiblaProtocol.channelHideCommand(boolArrayArg(call, "hidden"));
            case "channelInfo":
                return IqiblaProtocol.channelInfoCommand(intArg(call, "channel", 1));
            case "channelName":
                return IqiblaProtocol.channelNameCommand(intArg(call, "channel", 1), boolArg(call, "enabled", true), intArg(call, "a", 0), intArg(call, "b", 0), intArg(call, "c", 0));
            case "findPhone":
                return IqiblaProtocol.findPhoneCommand(boolArg(call, "start", true));
            case "cancelSos":
                return IqiblaProtocol.cancelSosCommand();
            case "deviceOperation":
                return IqiblaProtocol.deviceOperationCommand(intArg(call, "operation", 0));
            case "deleteChannel":
                return IqiblaProtocol.deleteChannelCommand(intArg(call, "channel", 1));
            case "deviceInfo":
                return IqiblaProtocol.deviceInfoCommand();
            case "countForTick":
                return IqiblaProtocol.countForTickCommand(call.getString("tick", "0"));
            case "powerSave":
                return IqiblaProtocol.powerSaveCommand(boolArg(call, "enabled", true));
            case "flipScreen":
                return IqiblaProtocol.flipScreenCommand();
            case "prayerCountInfo":
                return IqiblaProtocol.prayerCountInfoCommand(call.getString("tick", "0"));
            case "deviceSettings":
                return IqiblaProtocol.deviceSettingsCommand();
            case "readPrayerReminder":
                return IqiblaProtocol.readPrayerReminderCommand();
            case "storedPrayerCounts":
                return IqiblaProtocol.storedPrayerCountsCommand();
            case "currentSteps":
                return IqiblaProtocol.currentStepsCommand();
            case "screenBrightness":
                return IqiblaProtocol.screenBrightnessCommand(intArg(call, "brightness", 1));
            default:
                return null;
        }
    }

    /**
     * Uses the fallback only when the key is absent. An explicit false stays false.
     */
    private boolean boolArg(PluginCall call, String name, boolean fallback) {
        Boolean value = call.getBoolean(name);
        return value == null ? fallback : value;
    }

    /**
     * Uses the fallback only when the key is absent. An explicit 0 is kept.
     */
    private int intArg(PluginCall call, String name, int fallback) {
        Integer value = call.getInt(name);
        return value == null ? fallback : value;
    }

    /**
     * A missing array gives an empty array. If any element cannot be read as an int, the whole
     * result is empty rather than partial: [5, "x"] gives [], and no elements at all are passed
     * on.
     */
    private int[] intArrayArg(PluginCall call, String name) {
        try {
            JSONArray source = call.getArray(name);
            if (source == null) return new int[0];
            int[] target = new int[source.length()];
            for (int index = 0; index < target.length; index++) target[index] = source.getInt(index);
            return target;
        } catch (Exception ignored) {
            return new int[0];
        }
    }

    /**
     * Same rule as intArrayArg. One unreadable element discards the whole array, so the builder
     * receives an empty array.
     */
    private boolean[] boolArrayArg(PluginCall call, String name) {
        try {
            JSONArray source = call.getArray(name);
            if (source == null) return new boolean[0];
            boolean[] target = new boolean[source.length()];
            for (int index = 0; index < target.length; index++) target[index] = source.getBoolean(index);
            return target;
        } catch (Exception ignored) {
            return new boolean[0];
        }
    }

    @PluginMethod
    public void sendCommand(PluginCall call) {
        // A non-blank name takes precedence, and the raw command is then replaced by the built
        // one. An unknown name is rejected before the allowlist check. With a blank or missing
        // name, the raw command string is checked as given.
        String command = call.getString("command", "");
        String name = call.getString("name", "");
        if (name != null && !name.trim().isEmpty()) {
            command = buildNamedCommand(call, name.trim());
            if (command == null) {
                call.reject("unknown_iqibla_command_name");
                return;
            }
        }
        // Named and raw commands both pass this check before any intent is built.
        if (!IqiblaProtocol.isAllowedBridgeCommand(command)) {
            call.reject("invalid_iqibla_command");
            return;
        }
        try {
            Intent intent = new Intent(getContext(), BleConnectionService.class);
            intent.setAction("com.example.ravza.BLE_COMMAND");
            // The check above sees the untrimmed string, but the service receives the trimmed
            // form.
            intent.putExtra("command", command.trim());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(getContext(), intent);
            } else {
                getContext().startService(intent);
            }
            call.resolve();
        } catch (Exception error) {
            call.reject("background_ble_command_failed", error);
        }
    }

    @PluginMethod
    public void clearCounterEvents(PluginCall call) {
        // Resets the stored event list to an empty JSON array string. apply updates the in-memory
        // preferences at once and writes to disk in the background, so a getState that follows
        // immediately already sees [].
        BleConnectionService.statePreferences(getContext())
            .edit()
            .putString("counterEvents", "[]")
            .apply();
        call.resolve();
    }

    @PluginMethod
    public void getState(PluginCall call) {
        // Returns a snapshot of what the service has persisted. packetHistory and counterEvents
        // are JSON strings passed through without parsing. Each key has a default for when the
        // service has never written it, for example state "idle", mtu 23, battery -1 and bondState
        // BOND_NONE.
        SharedPreferences preferences = BleConnectionService.statePreferences(getContext());
        JSObject result = new JSObject();
        result.put("state", preferences.getString("state", "idle"));
        result.put("lastEvent", preferences.getString("lastEvent", ""));
        result.put("packetHistory", preferences.getString("packetHistory", "[]"));
        result.put("counterEvents", preferences.getString("counterEvents", "[]"));
        result.put("eventSequence", preferences.getLong("eventSequence", 0));
        result.put("deviceId", preferences.getString("deviceId", ""));
        result.put("deviceName", preferences.getString("deviceName", ""));
        result.put("notifyUuid", preferences.getString("notifyUuid", ""));
        result.put("commandUuid", preferences.getString("commandUuid", ""));
        result.put("mtu", preferences.getInt("mtu", 23));
        result.put("battery", preferences.getInt("battery", -1));
        result.put("firmware", preferences.getString("firmware", ""));
        result.put("bondState", preferences.getInt("bondState", BluetoothDevice.BOND_NONE));
        result.put("userStopped", preferences.getBoolean("userStopped", false));
        call.resolve(result);
    }

    @Override
    public void load() {
        super.load();
        // Runs for each matching broadcast and re-emits it to JavaScript with a fixed set of keys.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignores a null intent or any other action, even though the filter below only
                // matches BLE_EVENT.
                if (intent == null || !"com.example.ravza.BLE_EVENT".equals(intent.getAction())) return;
                // String extras that are absent from the intent become null in the event, and int
                // and long extras use the defaults given here, such as counter -1 and seq 0.
                JSObject result = new JSObject();
                result.put("type", intent.getStringExtra("type"));
                result.put("seq", intent.getLongExtra("seq", 0));
                result.put("deviceId", intent.getStringExtra("deviceId"));
                result.put("deviceName", intent.getStringExtra("deviceName"));
                result.put("service", intent.getStringExtra("service"));
                result.put("characteristic", intent.getStringExtra("characteristic"));
                result.put("valueHex", intent.getStringExtra("valueHex"));
                result.put("reason", intent.getStringExtra("reason"));
                result.put("notificationCount", intent.getIntExtra("notificationCount", 0));
                result.put("counter", intent.getIntExtra("counter", -1));
                result.put("delta", intent.getIntExtra("delta", 0));
                result.put("tick", intent.getStringExtra("tick"));
                result.put("channelId", intent.getIntExtra("channelId", 0));
                result.put("messageType", intent.getStringExtra("messageType"));
                result.put("payload", intent.getStringExtra("payload"));
                notifyListeners("bleEvent", result);
            }
        };
        // Registered in load, so events only reach JavaScript after the plugin has loaded.
        IntentFilter filter = new IntentFilter("com.example.ravza.BLE_EVENT");
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering BLE_EVENT here. On older API
        // levels ContextCompat requires the app's own signature permission from the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else ContextCompat.registerReceiver(getContext(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void handleOnDestroy() {
        // Unregistering can throw if the receiver is not registered, and that error is swallowed.
        // Clearing the field makes a second destroy do nothing.
        if (receiver != null) {
            try { getContext().unregisterReceiver(receiver); } catch (Exception ignored) {}
            receiver = null;
        }
        super.handleOnDestroy();
    }
}
