package com.evtefen.android.react.bluetoothio;

// =============================
// TCMW connection delegate: the callbacks of a TCMWBluetoothConnection.
interface TCMWConnectionDelegate {
    /**
     * Data has arrived in the connection's receive buffer.
     */
    void readyRead();

    /**
     * No reply came within the timeout of the last write.
     */
    void receiveTimeout();

    /**
     * The link to the device is open.
     */
    void connected(TCMWBluetoothDeviceInfo deviceInfo);

    /**
     * The link could not be opened.
     */
    void error(int index, String desc);
}
