package com.calnelia.ravza;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Pure, Android-free implementation of the Iqibla vendor protocol.
 * Every understood command reduces to a single comma-separated ASCII string.
 */
public final class IqiblaProtocol {

    private static final String[] BRIDGE_ALLOWED_COMMANDS = {
        "P01", "P02", "P03", "P04", "P06", "P07", "P12", "P13", "P15", "P16",
        "P20", "P22", "P27", "P29", "P34", "P36", "P37", "P40", "P41", "P50",
        "P51", "P57", "P60", "P64", "P66", "P67",
        "P11", "P23", "P24", "P25", "P26", "P33", "P48", "P56", "P63"
    };

    // ---------------------------------------------------------------------
    // Commands
    // ---------------------------------------------------------------------

    public static String nowTimestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    /** P01 - sync device clock. The timezone is derived from the host UTC offset in hours. */
    public static String syncTimeCommand(boolean metric, double latitude, double longitude) {
        String time = nowTimestamp();
        String metricFlag = metric ? "0" : "1";
        String latitudeStr = String.format(Locale.US, "%.5f", latitude);
        String longitudeStr = String.format(Locale.US, "%.5f", longitude);
        return "P01," + time + "," + metricFlag + ",1," + String.valueOf(timezoneOffsetHours()) + "," + latitudeStr + "," + longitudeStr;
    }

    /** P02 - read battery. */
    public static String batteryCommand() {
        return "P02," + nowTimestamp();
    }

    /** P03 - flip screen. */
    public static String flipScreenCommand() {
        return "P03," + nowTimestamp();
    }

    /** P04 - find phone. */
    public static String findPhoneCommand(boolean on) {
        return "P04," + nowTimestamp() + "," + (on ? "1" : "0");
    }

    /** P07 - arm counter. A null or blank value, or one containing % or ',', is sent as 0. */
    public static String armCounterCommand(String number) {
        String safeNumber = number == null || number.trim().isEmpty() ? "0" : number.trim();
        if (safeNumber.indexOf('%') >= 0 || safeNumber.indexOf(',') >= 0) safeNumber = "0";
        return "P07," + nowTimestamp() + "," + safeNumber;
    }

    /** P07 - arm counter; the first argument is ignored. */
    public static String armCounterCommand(String ignored, String number) {
        return armCounterCommand(number);
    }

    /** P06 - query count totals for a tick. */
    public static String countForTickCommand(String tick) {
        return "P06," + nowTimestamp() + "," + sanitizeTick(tick);
    }

    /** P12 - read stored counts. */
    public static String storedCountsCommand() {
        return "P12," + nowTimestamp();
    }

    /** P13 - read device settings. */
    public static String deviceSettingsCommand() {
        return "P13," + nowTimestamp();
    }

    /** P15 - screen brightness. */
    public static String screenBrightnessCommand(int brightness) {
        return "P15," + nowTimestamp() + "," + brightness;
    }

    /** P16 - ring language. */
    public static String ringLanguageCommand(int language) {
        return "P16," + nowTimestamp() + "," + language;
    }

    /** P20 - read tasbih task info for a tick. */
    public static String tasbihTaskInfoCommand(String tick) {
        return "P20," + nowTimestamp() + "," + sanitizeTick(tick);
    }

    /** P22 - screen-off time. */
    public static String screenOffTimeCommand(int seconds) {
        return "P22," + nowTimestamp() + "," + seconds;
    }

    /** P23 - prayer reminders: per prayer an enabled flag and two signed minute offsets. */
    public static String prayerReminderCommand(boolean[] enabled, int[] beforeMinutes, int[] afterMinutes) {
        if (enabled == null || beforeMinutes == null || afterMinutes == null) {
            throw new IllegalArgumentException("prayerReminderCommand: all three arrays are required");
        }
        if (enabled.length != PRAYER_COUNT || beforeMinutes.length != PRAYER_COUNT || afterMinutes.length != PRAYER_COUNT) {
            throw new IllegalArgumentException("prayerReminderCommand: expected exactly " + PRAYER_COUNT + " prayer times (Fajr, Dhuhr, Asr, Maghrib, Isha)");
        }
        StringBuilder prayerData = new StringBuilder();
        for (int i = 0; i < PRAYER_COUNT; i++) {
            if (i > 0) prayerData.append(':');
            prayerData.append(flag(enabled[i])).append('#').append(signedOffset(beforeMinutes[i])).append('#').append(signedOffset(afterMinutes[i]));
        }
        return String.format(Locale.US, "P23,%s,%s", nowTimestamp(), prayerData);
    }

    /** P24 - custom count reminder. */
    public static String customCountReminderCommand(boolean minutesEnabled, boolean customEnabled, int minutesCodeOrCount) {
        String slots = flag(minutesEnabled) + "#" + flag(customEnabled) + "#" + minutesCodeOrCount;
        return String.format(Locale.US, "P24,%s,%s", nowTimestamp(), slots);
    }

    /** P25 - read prayer reminder configuration. */
    public static String readPrayerReminderCommand() {
        return "P25," + nowTimestamp();
    }

    /** P26 - write user info. */
    public static String userInfoCommand(int major, int minor, int sub, int minutes, int a, int b, int c) {
        return String.format(Locale.US, "P26,%s,%d,%d,%d,%d,%d,%d,%d", nowTimestamp(), major, minor, sub, minutes, a, b, c);
    }

    /** P27 - query step count snapshot. */
    public static String currentStepsCommand() {
        return "P27," + nowTimestamp();
    }

    /** P29 - request historical step records. */
    public static String historyStepsCommand() {
        return "P29," + nowTimestamp();
    }

    /** P33 - time-display type. */
    public static String timeDisplayTypeCommand(int type) {
        return String.format(Locale.US, "P33,%s,%d", nowTimestamp(), type);
    }

    /** P34 - read prayer count info for a tick. */
    public static String prayerCountInfoCommand(String timeYYYYMMDD) {
        return "P34," + nowTimestamp() + "," + sanitizeTick(timeYYYYMMDD);
    }

    /** P36 - LED control. */
    public static String ledCommand(int indicator, int mode) {
        return String.format(Locale.US, "P36,%s,%d,%d", nowTimestamp(), indicator, mode);
    }

    /** P37 - read device info. */
    public static String deviceInfoCommand() {
        return "P37," + nowTimestamp();
    }

    /** P40 - read stored prayer counts. */
    public static String storedPrayerCountsCommand() {
        return "P40," + nowTimestamp();
    }

    /** P41 - prayer count for one prayer (see the PRAYER_* indices). */
    public static String prayerCountCommand(int prayer, int enabled) {
        return String.format(Locale.US, "P41,%s,%d,%d", nowTimestamp(), prayer, enabled);
    }

    /** P48 - Qibla setting; the offset is only sent when on. */
    public static String qibleCareCommand(boolean on, int qibleDegrees, short offset3Bytes) {
        if (!on)
            return String.format(Locale.US, "P48,%s,%d", nowTimestamp(), qibleDegrees);
        return String.format(Locale.US, "P48,%s,%d,%d,%d", nowTimestamp(), qibleDegrees, offset3Bytes, 0);
    }

    /** P50 - cancel SOS. */
    public static String cancelSosCommand() {
        return "P50," + nowTimestamp();
    }

    /** P51 - audio playback enable flag. */
    public static String audioPlaybackCommand(boolean enabled) {
        return String.format(Locale.US, "P51,%s,%d", nowTimestamp(), enabled ? 1 : 0);
    }

    /** P60 - query channel/config. */
    public static String channelInfoCommand(int channel) {
        return String.format(Locale.US, "P60,%s,%d", nowTimestamp(), wireChannel(channel));
    }

    /** P56 - configure one counter channel. */
    public static String channelConfigCommand(int channel, boolean frameEnabled, int counterMode, int majorPoint, int minorPoint, int fontColor) {
        String frameSetting = (frameEnabled ? "1#" : "0#") + counterMode;
        String pointSetting = majorPoint + "#" + minorPoint + "#" + fontColor;
        return String.format(Locale.US, "P56,%s,0,%d,%s,0,%s", nowTimestamp(), wireChannel(channel), frameSetting, pointSetting);
    }

    /** P57 - delete channel. */
    public static String deleteChannelCommand(int channel) {
        return String.format(Locale.US, "P57,%s,%d", nowTimestamp(), wireChannel(channel));
    }

    /** P63 - channel name configuration. */
    public static String channelNameCommand(int channel, boolean useAscii, int first, int second, int third) {
        if (!useAscii)
            return String.format(Locale.US, "P63,%s,%d,0,0,0,0", nowTimestamp(), wireChannel(channel));
        return String.format(Locale.US, "P63,%s,%d,1,%d,%d,%d", nowTimestamp(), wireChannel(channel), first, second, third);
    }

    /** P66 - device operation. */
    public static String deviceOperationCommand(int operation) {
        return String.format(Locale.US, "P66,%s,%d", nowTimestamp(), operation);
    }

    /** P67 - set per-channel hide flags, joined by '#'. */
    public static String channelHideCommand(boolean[] shouldHide) {
        StringBuilder flags = new StringBuilder();
        if (shouldHide != null)
            for (int i = 0; i < shouldHide.length; i++) {
                if (i > 0) flags.append('#');
                flags.append(shouldHide[i] ? 1 : 0);
            }
        return String.format(Locale.US, "P67,%s,%s", nowTimestamp(), flags.toString());
    }

    /** P64 - battery saver. */
    public static String powerSaveCommand(boolean on) {
        return String.format(Locale.US, "P64,%s,%d", nowTimestamp(), on ? 1 : 0);
    }

    // --- Rare long tail --------------------------------------------------

    /** P10 - reboot; an optional ':'-separated id is sent with its parts in reverse order. */
    public static String rebootCommand(String productTypeString) {
        if (productTypeString == null || productTypeString.trim().isEmpty())
            return "P10," + nowTimestamp();
        String[] parts = productTypeString.trim().split(":");
        StringBuilder deviceId = new StringBuilder();
        for (int i = parts.length - 1; i >= 0; i--) deviceId.append(parts[i]);
        return String.format(Locale.US, "P10,%s,%s", nowTimestamp(), deviceId.toString());
    }

    /** P11 - recitation reminder; the slot data is only sent when enabled with a non-zero slot. */
    public static String recitationReminderCommand(boolean activate, String nameSlot, String recitationSlot, int selectedSlot) {
        String base = String.format(Locale.US, "P11,%s", nowTimestamp());
        if (!activate || selectedSlot == 0) return base + ",0";
        return base + "," + selectedSlot + "," + nameSlot + "#" + recitationSlot;
    }

    // ---------------------------------------------------------------------
    // Allow-list predicates, parser, and helpers
    // ---------------------------------------------------------------------

    public static boolean isAllowedBridgeCommand(String command) {
        if (command == null) return false;
        String trimmed = command.trim();
        if (!trimmed.matches("P\\d{2},\\d{17}(,[^,]*)*")) return false;
        String code = trimmed.length() >= 3 ? trimmed.substring(0, 3) : "";
        for (String allowed : BRIDGE_ALLOWED_COMMANDS)
            if (allowed.equals(code)) return true;
        return false;
    }

    public static boolean isCounterMessage(String tag) {
        return "Q07".equals(tag) || "Q12".equals(tag) || "R07".equals(tag) || "R12".equals(tag);
    }

    public static boolean isRealtimeCounterMessage(String tag) {
        return "Q07".equals(tag) || "R07".equals(tag);
    }

    public static int positiveDelta(int previous, int current) {
        if (current < 0) return 0;
        if (previous < 0) return current > 0 ? 1 : 0;
        return current > previous ? current - previous : 0;
    }

    private static String sanitizeTick(String tick) {
        String value = tick == null || tick.trim().isEmpty() ? "0" : tick.trim();
        if (value.indexOf('%') >= 0 || value.indexOf(',') >= 0) value = "0";
        return value;
    }

    private static String flag(boolean on) {
        return on ? "1" : "0";
    }

    private static String signedOffset(int minutes) {
        return (minutes >= 0 ? "+" : "-") + String.format(Locale.US, "%02d", Math.abs(minutes));
    }

    /** Clamps a 1-based channel to 1..5 and returns its 0-based wire index. */
    private static int wireChannel(int channel) {
        if (channel < 1) channel = 1;
        if (channel > 5) channel = 5;
        return channel - 1;
    }

    private static int integer(String value, int fallback) {
        try
        {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String field(String[] parts, int index) {
        return index >= 0 && index < parts.length ? parts[index] : "";
    }

    public static Message parse(String raw) {
        String text = raw == null ? "" : raw.replace("\u0000", "").trim();
        if (text.length() < 3) return new Message("UNKNOWN", text);
        String tag = text.substring(0, 3);
        Message message = new Message(tag, text);
        String[] parts = text.split(",", -1);
        try {
            if ("Q02".equals(tag)) {
                message.chargingState = field(parts, 1);
                message.battery = integer(field(parts, 2), -1);
                message.firmware = field(parts, 3);
                message.firmwareName = parts.length > 6 ? field(parts, 6) : message.firmware;
            } else if ("Q07".equals(tag) || "R07".equals(tag)) {
                message.counter = integer(field(parts, 1), -1);
                message.tick = field(parts, 2);
                message.taskStatus = parts.length >= 4 ? integer(field(parts, 3), -1) : -1;
                message.tasbihNumber = parts.length >= 5 ? integer(field(parts, 4), -1) : -1;
                message.totalToday = parts.length >= 8 ? integer(field(parts, 7), 0) : -1;
                message.channelId = parts.length >= 9 ? integer(field(parts, 8), 0) + 1 : 0;
                if (message.taskStatus == 3 || message.taskStatus == 4) message.tasbihNumber = 0;
            } else if ("Q12".equals(tag) || "R12".equals(tag)) {
                message.counter = parts.length >= 3 ? integer(field(parts, 2), -1) : -1;
                message.tasbihNumber = parts.length >= 4 ? integer(field(parts, 3), -1) : -1;
                message.totalToday = parts.length >= 5 ? integer(field(parts, 4), -1) : -1;
                message.channelId = parts.length >= 6 ? integer(field(parts, 5), 0) + 1 : 0;
            } else if ("Q37".equals(tag)) {
                message.battery = integer(field(parts, 3), -1);
                message.firmware = field(parts, 6);
                message.firmwareName = parts.length > 7 ? field(parts, 7) : message.firmware;
            } else if ("Q06".equals(tag)) {
                message.startTime = field(parts, 1);
                message.endTime = field(parts, 2);
                message.counter = integer(field(parts, 3), -1);
                message.tick = field(parts, 4);
                message.endFlag = integer(field(parts, 5), -1);
                message.channelId = parts.length >= 7 ? integer(field(parts, 6), -1) + 1 : 0;
            } else if ("Q27".equals(tag)) {
                message.steps = integer(field(parts, 1), -1);
            } else if ("Q29".equals(tag)) {
                message.batchIndex = integer(field(parts, 1), -1);
                message.batchComplete = message.batchIndex == 0;
                message.packedDate = field(parts, 2);
            } else if ("Q60".equals(tag)) {
                List<int[]> channels = new ArrayList<int[]>();
                for (int i = 1; i < parts.length; i++) {
                    String[] fields = parts[i].split("#", -1);
                    if (fields.length >= 8)
                        channels.add(new int[]{integer(fields[0], -1) + 1, integer(fields[1], -1), integer(fields[2], 0) == 1 ? 1 : 0, integer(fields[3], 0) == 1 ? 1 : 0, integer(fields[4], -1), integer(fields[5], 0) == 1 ? 1 : 0, integer(fields[6], -1) == 0 ? 1 : 0, integer(fields[7], 0) == 1 ? 1 : 0});
                }
                message.channels = channels;
            } else if ("Q25".equals(tag)) {
                message.screenOffTime = integer(field(parts, 1), -1);
                String[] rows = field(parts, 2).split(":", -1);
                List<int[]> prayerTimes = new ArrayList<int[]>();
                for (String row : rows) {
                    String[] fields = row.split("#", -1);
                    if (fields.length >= 3) prayerTimes.add(new int[]{integer(fields[0], -1), integer(fields[1], 0), integer(fields[2], 0)});
                }
                message.prayerConfig = prayerTimes.toArray(new int[prayerTimes.size()][]);
                String custom = parts.length > 3 ? field(parts, 3) : field(parts, parts.length - 1);
                String[] flags = custom.split("#", -1);
                if (flags.length >= 3) {
                    message.mode33 = integer(flags[0], 0) == 1 ? 1 : 0;
                    message.mode100 = integer(flags[1], 0) == 1 ? 1 : 0;
                    message.customCount = integer(flags[2], -1);
                }
            } else if ("Q11".equals(tag) || "Q13".equals(tag) || "Q20".equals(tag) || "Q23".equals(tag) || "Q24".equals(tag) || "Q26".equals(tag) || "Q30".equals(tag) || "Q33".equals(tag) || "Q48".equals(tag) || "Q56".equals(tag) || "Q63".equals(tag)) {
                message.acknowledgement = true;
            }
        } catch (RuntimeException ignored) {
        }
        return message;
    }

    public final static class Message {
        public final String type;
        public final String raw;

        public int counter = -1;
        public String tick = "";
        public int channelId = 0;
        public int battery = -1;
        public int totalToday = -1;
        public int taskStatus = -1;
        public int tasbihNumber = -1;
        public String firmware = "";
        public String firmwareName = "";
        public String chargingState = "";
        public String startTime = "";
        public String endTime = "";
        public int endFlag = -1;
        public int steps = -1;
        public int batchIndex = -1;
        public boolean batchComplete = false;
        public String packedDate = "";
        public List<int[]> channels = new ArrayList<int[]>();
        public int screenOffTime = -1;
        public int[][] prayerConfig = new int[][]{};
        public int mode33 = -1;
        public int mode100 = -1;
        public int customCount = -1;
        public boolean acknowledgement = false;

        private Message(String type, String raw) {
            this.type = type;
            this.raw = raw;
        }
    }

    public static final int PRAYER_FAJR = 0;
    public static final int PRAYER_DHUHR = 1;
    public static final int PRAYER_ASR = 2;
    public static final int PRAYER_MAGHRIB = 3;
    public static final int PRAYER_ISHA = 4;
    public static final int PRAYER_COUNT = 5;

    /** Handshake timings. */
    public static final long HANDSHAKE_STEP_DELAY_MS = 500L;
    public static final long HANDSHAKE_FIRST_DELAY_MS = 1000L;

    private IqiblaProtocol() {
    }

    public static double timezoneOffsetHours() {
        Date now = new Date();

        TimeZone defaultTimeZone = TimeZone.getDefault();
        TimeZone deviceTimeZone = TimeZone.getTimeZone(defaultTimeZone.getID());
        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");

        int deviceOffset = deviceTimeZone.inDaylightTime(now)
                ? deviceTimeZone.getRawOffset() + deviceTimeZone.getDSTSavings()
                : deviceTimeZone.getRawOffset();
        int utcOffset = utcTimeZone.inDaylightTime(now)
                ? utcTimeZone.getRawOffset() + utcTimeZone.getDSTSavings()
                : utcTimeZone.getRawOffset();

        boolean negative = deviceOffset < 0;
        int diffMillis = Math.abs(Math.abs(utcOffset) - deviceOffset);
        int totalSeconds = diffMillis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        double hoursFraction = minutes / 60.0;
        double timezoneOffset = hours + hoursFraction;
        return negative ? -timezoneOffset : timezoneOffset;
    }
}
