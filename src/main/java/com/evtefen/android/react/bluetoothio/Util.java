package com.evtefen.android.react.bluetoothio;

/**
 * Text helpers for the logs.
 */
public class Util {
  /**
   * Shows a reply on one readable line: CR as <cr>, LF as <lf> and other control bytes in hex, so
   * "OK\r\n" gives "OK<cr><lf>".
   */
  public static String logString(String text) {
    StringBuilder logText = new StringBuilder();
    for (char c : text.toCharArray()) {
      if (c == '\r') {
        logText.append("<cr>");
      } else if (c == '\n') {
        logText.append("<lf>");
      } else if (c < 0x20 || c == 0x7F) {
        logText.append(String.format("<%02x>", (int) c));
      } else {
        logText.append(c);
      }
    }
    return logText.toString();
  }
}
