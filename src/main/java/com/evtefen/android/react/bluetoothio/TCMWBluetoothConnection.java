package com.evtefen.android.react.bluetoothio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.UUID;

/**
 * Bluetooth serial (RFCOMM) link to one device. A thread of its own opens the socket and then reads
 * on: every arrival goes into the receive buffer and the delegate's readyRead() is called. The
 * buffer holds bytes; the strings over it are ISO-8859-1, one char a byte.
 *
 * A listener stack lets a file transfer take the incoming data while it runs;
 * m_connectionListenerDelegate is its top, null when it is empty.
 */
public class TCMWBluetoothConnection {
  private static final String TAG = "TCMWBluetoothConnection";
  private static final boolean D = DebugHelper.isDebug();

  static final int ErrorConnectFailed = 1;

  private final Context m_context;
  private final StringBuilder m_receiveBuffer = new StringBuilder();
  private final ArrayDeque<TCMWConnectionDelegate> m_listenerDelegates = new ArrayDeque<>();
  volatile TCMWConnectionDelegate m_connectionListenerDelegate = null;
  TCMWConnectionDelegate m_delegate = null;
  TCMWBluetoothDeviceInfo m_deviceInfo = null;
  volatile BluetoothSocket m_socket = null;

  void DbgLog(String message) {
    if (D) Log.d(TAG, message);
  }

  public TCMWBluetoothConnection(Context context) {
    m_context = context;
  }

  public void setDelegate(TCMWConnectionDelegate delegate) {
    m_delegate = delegate;
  }

  public void pushListenerDelegate(TCMWConnectionDelegate listenerDelegate) {
    m_listenerDelegates.push(listenerDelegate);
    m_connectionListenerDelegate = listenerDelegate;
  }

  public void popListenerDelegate() {
    m_listenerDelegates.pop();
    m_connectionListenerDelegate = m_listenerDelegates.peek();
  }

  /**
   * Returns at once; the delegate hears connected() or error() from the link's thread.
   */
  public void connectToService(TCMWBluetoothDeviceInfo deviceInfo, String serviceUuid) {
    m_deviceInfo = deviceInfo;
    Thread linkThread = new Thread(() -> connectAndRead(serviceUuid), "bt-link");
    linkThread.setDaemon(true);
    linkThread.start();
  }

  private void connectAndRead(String serviceUuid) {
    try {
      BluetoothManager bluetoothManager = (BluetoothManager) m_context.getSystemService(Context.BLUETOOTH_SERVICE);
      BluetoothDevice device = bluetoothManager.getAdapter().getRemoteDevice(m_deviceInfo.address());
      m_socket = device.createRfcommSocketToServiceRecord(UUID.fromString(serviceUuid));
      m_socket.connect();
    } catch (IOException | IllegalArgumentException | SecurityException e) {
      Log.e(TAG, String.format("Cannot connect to %s", m_deviceInfo.address()), e);
      close();
      m_delegate.error(ErrorConnectFailed, e.toString());
      return;
    }
    onConnect();

    try {
      InputStream inputStream = m_socket.getInputStream();
      byte[] buffer = new byte[1024];
      int count;
      while ((count = inputStream.read(buffer)) > 0) {
        writeStringToReceiveBuffer(new String(buffer, 0, count, StandardCharsets.ISO_8859_1));
        m_delegate.readyRead();
      }
    } catch (IOException e) {
      DbgLog(String.format("Link closed: %s", e));
    }
  }

  void onConnect() {
    DbgLog(String.format("Connected to %s", m_deviceInfo.address()));
    m_delegate.connected(m_deviceInfo);
  }

  public void close() {
    try {
      if (m_socket != null) m_socket.close();
    } catch (IOException e) {
      Log.e(TAG, "Cannot close the socket", e);
    }
  }

  // Default delegate handlers, for a subclass that is its own delegate.
  public void connected(TCMWBluetoothDeviceInfo deviceInfo) {
    DbgLog(String.format("connected: %s", deviceInfo.name()));
  }

  public void error(int index, String desc) {
    DbgLog(String.format("error %d: %s", index, desc));
  }

  public void receiveTimeout() {
    DbgLog("receiveTimeout");
  }

  /**
   * Writes the text and then starts the response timeout; a timeout of 0 or less waits for nothing.
   */
  public void writeString(String text, int timeoutMs) {
    writeData(text.getBytes(StandardCharsets.UTF_8), timeoutMs);
  }

  public void writeData(byte[] data, int timeoutMs) {
    try {
      if (m_socket == null) throw new IOException("Not connected");
      m_socket.getOutputStream().write(data);
      m_socket.getOutputStream().flush();
    } catch (IOException e) {
      Log.e(TAG, "Cannot write to the socket", e);
    }
    receiveResponseTimeoutStart(timeoutMs);
  }

  // Response timeout: a subclass that waits for replies starts a timer here and, when it fires,
  // calls responseTimeout().
  void receiveResponseTimeoutStart(int msec) {
  }

  public void receiveResponseTimeoutStop() {
  }

  void responseTimeout() {
    m_delegate.receiveTimeout();
  }

  // Receive buffer
  public synchronized int readBytesAvailable() {
    return m_receiveBuffer.length();
  }

  public synchronized int indexOf(String pattern) {
    return m_receiveBuffer.indexOf(pattern);
  }

  // All unread data, left in the buffer.
  public synchronized String bufferRead() {
    return m_receiveBuffer.toString();
  }

  // Takes the first byteCount bytes, or all there are.
  public synchronized String readData(int byteCount) {
    int count = Math.min(byteCount, m_receiveBuffer.length());
    String data = m_receiveBuffer.substring(0, count);
    m_receiveBuffer.delete(0, count);
    return data;
  }

  // Appends as if the data had been received, without calling readyRead().
  public synchronized void writeStringToReceiveBuffer(String data) {
    m_receiveBuffer.append(data);
  }
}
