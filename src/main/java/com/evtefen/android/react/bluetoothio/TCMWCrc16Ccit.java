package com.evtefen.android.react.bluetoothio;

/**
 * CRC-16/CCITT as the tracker checks it on files without an extension: polynomial 0x1021, start
 * 0xFFFF, no reflection and no final xor, so "123456789" gives 0x29B1.
 */
public class TCMWCrc16Ccit {
  public static int crc16Ccit(byte[] data) {
    int crc = 0xFFFF;
    for (byte value : data) {
      crc ^= (value & 0xFF) << 8;
      for (int bit = 0; bit < 8; bit++) {
        crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
      }
      crc &= 0xFFFF;
    }
    return crc;
  }
}
