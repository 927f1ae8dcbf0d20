/*
 * Turns raw bytes into command strings. Each chunk is decoded as UTF-8, its NUL characters are
 * dropped, and it is added to a buffer capped at 4096 characters. Splitting happens in three
 * passes over that shared buffer: at CR or LF, then before a Q or R head followed by two digits
 * that comes after a comma or digit, then the leftover text only if it forms a complete command.
 * Anything incomplete stays in the buffer for the next feed. Every public method is synchronized
 * on the same buffer.
 */
package com.calnelia.ravza;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Gelen baytları satır sonlarına veya Q/R komut başlarına göre komut paketlerine böler. */
public final class PacketFramer {
  private static final int MAX_BUFFER = 4096;
  private final StringBuilder buffer = new StringBuilder();

  public synchronized void clear() {
    buffer.setLength(0);
  }

  public synchronized List<String> feed(byte[] value) {
    List<String> packets = new ArrayList<>();
    if (value == null || value.length == 0) return packets;
    String chunk = new String(value, StandardCharsets.UTF_8).replace("\0", "");
    if (chunk.isEmpty()) return packets;
    buffer.append(chunk);
    // The oldest characters are dropped to keep the last 4096; for example, 4000 buffered plus 200
    // new removes the first 104.
    if (buffer.length() > MAX_BUFFER) buffer.delete(0, buffer.length() - MAX_BUFFER);

    while (true) {
      int newline = firstDelimiter(buffer);
      if (newline < 0) break;
      String packet = buffer.substring(0, newline).trim();
      buffer.delete(0, newline + 1);
      // Runs of CR and LF after a delimiter, such as CRLF, are removed so they do not produce
      // empty packets.
      while (buffer.length() > 0 && (buffer.charAt(0) == '\r' || buffer.charAt(0) == '\n')) {
        buffer.deleteCharAt(0);
      }
      if (!packet.isEmpty()) packets.add(packet);
    }

    while (true) {
      // The search starts at 1 so a head at index 0 never splits off an empty packet. For example,
      // "Q01,5R02,7" splits at index 5 into "Q01,5" and "R02,7".
      int next = nextCommandStart(buffer, 1);
      if (next < 0) break;
      String packet = buffer.substring(0, next).trim();
      buffer.delete(0, next);
      if (!packet.isEmpty()) packets.add(packet);
    }

    // Ayraçsız kalan parça yalnız tam bir komutsa gönderilir.
    String packet = buffer.toString().trim();
    if (!packet.isEmpty() && isDispatchable(packet)) {
      packets.add(packet);
      buffer.setLength(0);
    }
    return packets;
  }

  public synchronized String pending() {
    return buffer.toString();
  }

  private static int firstDelimiter(CharSequence text) {
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\r' || c == '\n') return i;
    }
    return -1;
  }

  private static int nextCommandStart(CharSequence text, int from) {
    // A head is matched only when both digits have arrived, so a trailing "Q" or "Q0" waits for
    // the next feed.
    for (int i = Math.max(1, from); i + 2 < text.length(); i++) {
      if (!isCommandHead(text, i)) continue;
      char previous = text.charAt(i - 1);
      // A head after a letter is not a boundary; in "Q01,AQ02" the buffer is not split.
      if (previous == ',' || Character.isDigit(previous)) return i;
    }
    return -1;
  }

  private static boolean isCommandHead(CharSequence text, int i) {
    if (i + 2 >= text.length()) return false;
    char head = text.charAt(i);
    if (head != 'Q' && head != 'R') return false;
    return Character.isDigit(text.charAt(i + 1)) && Character.isDigit(text.charAt(i + 2));
  }

  private static boolean isDispatchable(String packet) {
    if (packet.length() < 3) return false;
    if (!isCommandHead(packet, 0)) return false;
    // Text starting with "Q33+" is never sent from the leftover and waits for a delimiter or a
    // following head.
    if (packet.startsWith("Q33+")) return false;
    String command = packet.substring(0, 3);
    String[] parts = packet.split(",", -1);
    boolean hasArgs = packet.indexOf(',') >= 0;
    // With no comma, only a bare three-character command such as "Q05" counts as complete.
    if (!hasArgs) return packet.length() == 3;
    // split with -1 keeps trailing empty fields, so "Q02,1,2,3,4," has 6 parts and is sent, while
    // "Q02,1,2,3,4" has 5 and waits.
    if ("Q02".equals(command)) return parts.length >= 6;
    if ("Q37".equals(command)) return parts.length >= 7;
    if ("Q13".equals(command)) return parts.length >= 4;
    return parts.length >= 2;
  }
}
