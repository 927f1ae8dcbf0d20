/*
 * Unit tests for the ring protocol helpers, with no Android runtime. The tests cover three parts:
 * the text each command builder produces, and whether the bridge allow-list accepts it; how
 * incoming Q/R packets are parsed into Message fields; and how the packet framer splits a raw byte
 * stream into packets.
 */
package com.calnelia.ravza;

import static com.calnelia.ravza.IqiblaProtocol.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.calnelia.ravza.IqiblaProtocol.Message;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;

public class IqiblaProtocolTest {
    /**
     * Encodes the text as UTF-8 and feeds it to the framer, returning whatever whole packets that
     * chunk completed.
     */
    private static List<String> besle(PacketFramer f, String s) {
        return f.feed(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void komutlarinTelMetni_veKopruIzinListesi() {
        TimeZone eski = TimeZone.getDefault();
        // A zone of GMT-05:30 makes the time-sync command carry the offset as "-5.5". The finally
        // block restores the zone so other tests are not affected.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:30"));
        String p01;
        try {
            p01 = syncTimeCommand(true, 21.4225, 39.8262);
        } finally {
            TimeZone.setDefault(eski);
        }
        // Each pair is a built command followed by its expected text, with the timestamp written
        // as "T". The pairs show the argument rules. Numeric text is trimmed and non-numbers
        // become 0. Reminder offsets are signed two-digit values joined by '#', with entries
        // joined by ':'. A recitation count of 0 drops the texts. A reboot address is written in
        // reversed byte order without colons.
        String[] k = {
            p01, "P01,T,0,1,-5.5,21.42250,39.82620",
            batteryCommand(), "P02,T",
            flipScreenCommand(), "P03,T",
            findPhoneCommand(true), "P04,T,1",
            countForTickCommand(" 20240101 "), "P06,T,20240101",
            armCounterCommand(" 33 "), "P07,T,33",
            armCounterCommand("x", "3%"), "P07,T,0",
            storedCountsCommand(), "P12,T",
            deviceSettingsCommand(), "P13,T",
            screenBrightnessCommand(3), "P15,T,3",
            ringLanguageCommand(2), "P16,T,2",
            tasbihTaskInfoCommand(null), "P20,T,0",
            screenOffTimeCommand(15), "P22,T,15",
            prayerReminderCommand(new boolean[] {true, false, true, true, false},
                    new int[] {5, 0, -3, 10, 0}, new int[] {-10, 0, 0, 2, 0}),
            "P23,T,1#+05#-10:0#+00#+00:1#-03#+00:1#+10#+02:0#+00#+00",
            customCountReminderCommand(true, false, 33), "P24,T,1#0#33",
            readPrayerReminderCommand(), "P25,T",
            userInfoCommand(1, 2, 3, 4, 5, 6, 7), "P26,T,1,2,3,4,5,6,7",
            currentStepsCommand(), "P27,T",
            historyStepsCommand(), "P29,T",
            timeDisplayTypeCommand(1), "P33,T,1",
            prayerCountInfoCommand("2024,01"), "P34,T,0",
            ledCommand(1, 2), "P36,T,1,2",
            deviceInfoCommand(), "P37,T",
            storedPrayerCountsCommand(), "P40,T",
            prayerCountCommand(PRAYER_ASR, 1), "P41,T,2,1",
            qibleCareCommand(false, 135, (short) 7), "P48,T,135",
            qibleCareCommand(true, 135, (short) 7), "P48,T,135,7,0",
            cancelSosCommand(), "P50,T",
            audioPlaybackCommand(true), "P51,T,1",
            channelConfigCommand(2, true, 1, 3, 4, 5), "P56,T,0,1,1#1,0,3#4#5",
            deleteChannelCommand(9), "P57,T,4",
            channelInfoCommand(0), "P60,T,0",
            channelNameCommand(3, false, 65, 66, 67), "P63,T,2,0,0,0,0",
            channelNameCommand(3, true, 65, 66, 67), "P63,T,2,1,65,66,67",
            powerSaveCommand(false), "P64,T,0",
            deviceOperationCommand(4), "P66,T,4",
            channelHideCommand(new boolean[] {true, false, true}), "P67,T,1#0#1",
            recitationReminderCommand(true, "a", "b", 2), "P11,T,2,a#b",
            recitationReminderCommand(true, "a", "b", 0), "P11,T,0",
            rebootCommand("AA:BB:CC"), "P10,T,CCBBAA",
            rebootCommand(" "), "P10,T",
        };
        for (int i = 0; i < k.length; i += 2) {
            // Every command carries a 17-digit timestamp right after its code. The regex swaps
            // that timestamp for "T", so the rest can be compared exactly.
            assertEquals(k[i + 1], k[i].replaceFirst("^(P\\d\\d),\\d{17}", "$1,T"));
            // Each built command, even when padded with spaces, must pass the bridge allow-list,
            // except reboot (P10), which must be refused.
            assertEquals(k[i], !k[i].startsWith("P10"), isAllowedBridgeCommand(" " + k[i] + " "));
        }
        // The allow-list must reject null, a bare code, a short timestamp, code P05, and a non-P
        // prefix.
        for (String s : new String[] {null, "P02", "P02,2024", "P05,20240101120000000", "X02,20240101120000000"})
            assertFalse(s, isAllowedBridgeCommand(s));
        // The prayer-reminder builder needs five-entry arrays, so a four-entry flag array must
        // throw.
        assertThrows(IllegalArgumentException.class,
                () -> prayerReminderCommand(new boolean[4], new int[5], new int[5]));
    }

    @Test
    public void parse_herMesajTuru() {
        // The trailing NUL is stripped from the firmware name, and the two fields before it are
        // skipped.
        Message m = parse("Q02,1,85,V1.2,a,b,Ring\0");
        assertEquals(asList("Q02", "1", 85, "V1.2", "Ring"), asList(m.type, m.chargingState, m.battery, m.firmware, m.firmwareName));
        // The wire channel is reported one higher: 2 becomes 3 here, and 4 becomes 5 in the Q12
        // case below. A short Q07 leaves the missing fields at -1, with channel 0.
        m = parse("R07,15,T1,3,33,a,b,120,2");
        assertEquals(asList(15, "T1", 3, 0, 120, 3), asList(m.counter, m.tick, m.taskStatus, m.tasbihNumber, m.totalToday, m.channelId));
        m = parse("Q07,15,T1");
        assertEquals(asList(15, -1, -1, -1, 0), asList(m.counter, m.taskStatus, m.tasbihNumber, m.totalToday, m.channelId));
        m = parse("Q12,x,7,33,99,4");
        assertEquals(asList(7, 33, 99, 5), asList(m.counter, m.tasbihNumber, m.totalToday, m.channelId));
        m = parse("Q37,a,b,64,c,d,V2,Ring2");
        assertEquals(asList(64, "V2", "Ring2"), asList(m.battery, m.firmware, m.firmwareName));
        m = parse("Q06,S,E,12,T,1,1");
        assertEquals(asList("S", "E", 12, "T", 1, 2), asList(m.startTime, m.endTime, m.counter, m.tick, m.endFlag, m.channelId));
        assertEquals(4321, parse("Q27,4321").steps);
        m = parse("Q29,0,240101");
        assertEquals(asList(0, true, "240101"), asList(m.batchIndex, m.batchComplete, m.packedDate));
        // Channel entries are eight '#'-separated ints, and the unparsable "bad" entry is dropped.
        // In the expected arrays the first field goes up by one and the seventh flips between 0
        // and 1.
        m = parse("Q60,0#1#1#0#5#1#0#1,bad,4#2#0#1#3#0#1#0");
        assertEquals(2, m.channels.size());
        assertArrayEquals(new int[] {1, 1, 1, 0, 5, 1, 1, 1}, m.channels.get(0));
        assertArrayEquals(new int[] {5, 2, 0, 1, 3, 0, 0, 0}, m.channels.get(1));
        // The ':' groups become {flag, offset, second} rows, with signs kept. The last field
        // supplies mode33, mode100 and the custom count.
        m = parse("Q25,30,1#+05#-10:0#+00#+00,1#0#33");
        assertArrayEquals(new int[][] {{1, 5, -10}, {0, 0, 0}}, m.prayerConfig);
        assertEquals(asList(30, 1, 0, 33), asList(m.screenOffTime, m.mode33, m.mode100, m.customCount));
        assertTrue(parse("Q33,1").acknowledgement);
        m = parse("Q99,1");
        assertEquals(asList("Q99", false), asList(m.type, m.acknowledgement));
        // Both null and a packet too short to have a full code parse to type "UNKNOWN".
        assertEquals(asList("UNKNOWN", "UNKNOWN"), asList(parse(null).type, parse("Q0\0").type));
    }

    @Test
    public void framer_satirSonu_komutBasi_parca_tasma() {
        PacketFramer f = new PacketFramer();
        // CR/LF ends a packet, and the empty line between the two packets yields nothing.
        assertEquals(asList("Q27,100", "Q02,1,85,V,a,b"), besle(f, "Q27,100\r\n\r\nQ02,1,85,V,a,b\n"));
        // A new start code splits packets even without a newline, as between the first three
        // packets here.
        assertEquals(asList("Q27,5", "R07,1,T2", "Q07,abcR12x"), besle(f, "Q27,5R07,1,T2Q07,abcR12x"));
        // The NUL byte is dropped and the unfinished packet stays pending until the next chunk
        // completes it.
        assertEquals(Collections.emptyList(), besle(f, "Q02,1,\08"));
        assertEquals("Q02,1,8", f.pending());
        assertEquals(asList("Q02,1,85,V,a,b"), besle(f, "5,V,a,b"));
        // "Q33+1,2" stays pending until a newline. The newline is then followed by "Q05", which
        // the expected output lists as its own packet.
        assertEquals(Collections.emptyList(), besle(f, "Q33+1,2"));
        assertEquals(asList("Q33+1,2", "Q05"), besle(f, "\nQ05"));
        assertEquals(Collections.emptyList(), besle(f, "Q0"));
        f.clear();
        // After a clear, 5000 bytes with no packet end give nothing, and the pending buffer is
        // capped at 4096 characters. A null chunk returns an empty list.
        assertEquals(Collections.emptyList(), besle(f, new String(new char[5000]).replace('\0', '1')));
        assertEquals(4096, f.pending().length());
        assertEquals(Collections.emptyList(), f.feed(null));
    }
}
