package com.evtefen.android.react.bluetoothio;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The module's debug switch and log helpers. Debug logging is on when the tag "TCMW" is loggable
 * at DEBUG (adb shell setprop log.tag.TCMW DEBUG); each class reads the switch once, when it loads.
 */
public class DebugHelper {
  private static final String TAG = "TCMW";
  // Logcat cuts longer lines.
  private static final int LogLineLength = 4000;

  public static boolean isDebug() {
    return Log.isLoggable(TAG, Log.DEBUG);
  }

  public static void logBigString(String text) {
    if (!isDebug()) return;
    for (int start = 0; start < text.length(); start += LogLineLength) {
      Log.d(TAG, text.substring(start, Math.min(text.length(), start + LogLineLength)));
    }
  }

  // Logs the first count bytes, 16 to a line.
  public static void dumpHexBytes(byte[] data, int count) {
    if (!isDebug()) return;
    count = Math.min(count, data.length);
    for (int offset = 0; offset < count; offset += 16) {
      Log.d(TAG, String.format("%04x: %s", offset, hexBytes(data, offset, Math.min(count, offset + 16))));
    }
  }

  public static void debugDumpHexBytes(ByteBuffer buffer, int count) {
    dumpHexBytes(buffer.array(), count);
  }

  public static void debugDumpHexBytes(ByteBuffer buffer) {
    debugDumpHexBytes(buffer, buffer.capacity());
  }

  // The bytes of a receive buffer string, e.g. "90 00 03".
  public static String stringToByteHexString(String text) {
    byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
    return hexBytes(data, 0, data.length);
  }

  private static String hexBytes(byte[] data, int from, int to) {
    StringBuilder hex = new StringBuilder();
    for (int index = from; index < to; index++) {
      hex.append(String.format(index > from ? " %02x" : "%02x", data[index] & 0xFF));
    }
    return hex.toString();
  }
}
