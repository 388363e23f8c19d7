package com.evtefen.android.react.bluetoothio;

import com.facebook.react.bridge.ReadableMap;

/**
 * The Bluetooth device that JS names with a map {name, address}.
 */
public class TCMWBluetoothDeviceInfo {
  private final String m_name;
  private final String m_address;

  public TCMWBluetoothDeviceInfo(ReadableMap deviceInfoMap) {
    m_name = deviceInfoMap.getString("name");
    m_address = deviceInfoMap.getString("address");
  }

  public String name() { return m_name; }
  public String address() { return m_address; }
}
