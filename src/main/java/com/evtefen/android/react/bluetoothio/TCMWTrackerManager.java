/*
 * Exposes one tracker connection to React Native JavaScript and relays that connection's callbacks
 * back to JS as device events. Calls from JS arrive on the @ReactMethod methods, which pass their
 * arguments straight to the TCMWTrackerConnection built in the constructor. The connection reports
 * back through the delegate overrides and the package-level progress, status and configuration
 * methods. Each of these packs its values into a WritableMap and hands it to sendEvent, the single
 * path out to JS.
 */
package com.evtefen.android.react.bluetoothio;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nullable;

public class TCMWTrackerManager  extends ReactContextBaseJavaModule implements TCMWConnectionDelegate {
  private static final String TAG = TCMWTrackerManager.class.getSimpleName();
  /**
   * Read once when the class loads; DbgLog writes to logcat only when it is true, though callers
   * still build their message strings when it is false.
   */
  private static final boolean D = DebugHelper.isDebug();
  @Nullable
  private TCMWTrackerConnection m_trackerConnection = null;

  void DbgLog(String message) {
    if (D) {
      Log.d(TAG, message);
    }
  }

  public TCMWTrackerManager(ReactApplicationContext reactContext) {
    super(reactContext);
    m_reactContext = reactContext;
    m_trackerConnection = new TCMWTrackerConnection(m_reactContext);
    m_trackerConnection.setDelegate(this);
  }

  @Override
  public String getName() {
    // React Native registers the module under this name, so JS reaches it as TCMWTrackerManager,
    // and renaming the class changes the name JS must use.
    return TAG;
  }

  private final ReactApplicationContext m_reactContext;


  private void sendEvent(String eventName, @Nullable WritableMap map) {
    // Emitting needs a live JS instance; without one the event is dropped, not queued, so
    // callbacks that arrive before JS loads or after it is torn down are lost.
    if (m_reactContext.hasActiveCatalystInstance()) {
      DbgLog("Sending event: " + eventName);
      m_reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, map);
    }
  }

  private void connectionFailed() {
    DbgLog("sendEvent: connectionFailed");
    sendEvent("connectionFailed", null);
  }

  // The module holds one connection; its id is 0, and every connectionId names it.
  @ReactMethod
  public void connectionNew(Callback promise) {
    DbgLog("connectionNew");
    promise.invoke(0);
  }

  @ReactMethod
  public void connectionDelete(String connectionId) {
    DbgLog("connectionDelete");
    // Delete and close end in the same close() call on the shared connection; the connection
    // object itself is kept.
    m_trackerConnection.close();
  }

  @ReactMethod
  public void connectionClose(String connectionId) {
    DbgLog("connectionClose");
    m_trackerConnection.close();
  }

  @ReactMethod
  public void connectToService(int connectionId, ReadableMap deviceInfoMap, String serviceUuid) {
    DbgLog("TCMWTrackerManager connectToService");
    TCMWBluetoothDeviceInfo deviceInfo = new TCMWBluetoothDeviceInfo(deviceInfoMap);
    // Pointing the delegate here again before each connect makes sure this attempt reports back to
    // this module.
    m_trackerConnection.setDelegate(this);
    m_trackerConnection.connectToService(deviceInfo, serviceUuid);
    DbgLog("connectToService exit");
  }

  @ReactMethod
  public void sendCommand(int connectionId, int trackerCommandIndex, String commandString, boolean addNewLine) {
    DbgLog(String.format("sendCommand appendCrLf: %b", addNewLine));
    // JS passes the command as its ordinal in IdTrackerCommand, so 0 selects the first declared
    // constant; a negative or too-large index throws ArrayIndexOutOfBoundsException before
    // anything is sent.
    IdTrackerCommand trackerCommand = IdTrackerCommand.values()[trackerCommandIndex];
    m_trackerConnection.sendCommand(trackerCommand, commandString, addNewLine);
  }

  @ReactMethod
  public void sendJson(int connectionId, ReadableMap trackerCommandMap) {
    DbgLog("sendJson:");
    m_trackerConnection.sendJson(trackerCommandMap);
  }


  @ReactMethod
  public void sendGetInfo(int connectionId) {
    DbgLog("sendGetInfo");
    // Uses the one-argument sendCommand overload, so no command string and no newline flag go with
    // it.
    m_trackerConnection.sendCommand(IdTrackerCommand.IdTrackerCommandGetInfo);
  }

  @ReactMethod
  public void downloadStart(int connectionId) {
    DbgLog("downloadStart");
    m_trackerConnection.downloadStart();
  }

  @ReactMethod
  public void getFeatures(int connectionId) {
    DbgLog("getFeatures");
    m_trackerConnection.getFeatures();
  }

  @ReactMethod
  public void sendFilePut(int connectionId, String fileName, String fileData, boolean addNewLine) {
    DbgLog(String.format("sendFilePut: %s", fileName));
    m_trackerConnection.sendFilePut(fileName, fileData, addNewLine);
  }

  @ReactMethod
  public void sendFileList(int connectionId, ReadableArray fileList) {
    DbgLog(String.format("Dbg: sendFileList fileList[%d]", fileList.size()));
    m_trackerConnection.sendFileList(fileList);
  }

  void trackerConfigurationUpdated(TCMWTrackerConfiguration trackerConfiguration) {
    DbgLog("trackerConfigurationUpdated");
    // The configuration object builds the payload itself; this method only forwards it under the
    // trackerConfigurationUpdated event.
    WritableMap map =  trackerConfiguration.getMap();
    sendEvent("trackerConfigurationUpdated", map);
  }

  public void jsonReply(WritableMap map) {
    // The reply map is emitted unchanged, so its keys are whatever the connection put into it.
    sendEvent("jsonReply", map);
  }

  // Module implementation of TrackerConnectionDelegate interface
  @Override
  public void receiveTimeout() {
    DbgLog("*** TCMWTrackerManager receiveTimeout sendEvent");
    sendEvent("receiveTimeout", null);
  }


  void downloadProgress(String fileName, int fileCount, int expectedFileCount, int fileBytesDownloaded, int fileSizeBytes) {
    // The percentage only feeds the debug log: 512 of 2048 bytes gives 51200 / 2048 = 25, and a
    // size of 0 gives 0 instead of dividing by zero. JS receives the raw byte counts.
    int percentage = fileSizeBytes > 0 ? fileBytesDownloaded * 100 / fileSizeBytes : 0;
    DbgLog(String.format("downloadProgress (%d / %d): %s %d %%", fileCount, expectedFileCount, fileName, percentage));
    WritableMap map = Arguments.createMap();
    map.putString("fileName", fileName);
    map.putInt("fileCount", fileCount);
    map.putInt("fileCountExpected", expectedFileCount);
    map.putInt("bytesReceived", fileBytesDownloaded);
    map.putInt("bytesExpected", fileSizeBytes);
    sendEvent("downloadProgress", map);
  }


  void downloadFileCompleted(String fileName, int fileCount, int totalFileCount, String fileData) {
    try {
      DbgLog("************************************");
      // A null fileData fails on length() here and lands in the catch, so JS then sees a failed
      // downloadStatusChanged instead of downloadFileCompleted.
      DbgLog(String.format("* File: %s (%d bytes)", fileName, fileData.length()));
      DbgLog("************************************");
      DbgLog(String.format("fileCount: %d", fileCount));
      DbgLog(String.format("fileCountExpected: %d", totalFileCount));
      DbgLog("fileData:");
      DebugHelper.logBigString(fileData);
      DbgLog("\n************************************\n");

      WritableMap map = Arguments.createMap();
      map.putString("fileName", fileName);
      map.putInt("fileCount", fileCount);
      map.putInt("fileCountExpected", totalFileCount);
      map.putString("fileData", fileData);
      // The encoding is always reported as utf8, whatever bytes the file held.
      map.putString("fileEncoding", "utf8");
      sendEvent("downloadFileCompleted", map);

    } catch (Exception e) {
      Log.e(TAG, "Exception downloadFileCompleted: %@", e);
      // Any exception while logging or building the payload becomes a failed transfer that keeps
      // the same file counts.
      downloadStatusChanged(TCMWFileTransferStatus.TCMWFileTransferStatusFailed, fileCount, totalFileCount);
    }
  }

  void downloadStatusChanged(TCMWFileTransferStatus fileTransferStatus, int fileCount, int expectedFileCount) {

    DbgLog(String.format("downloadStatusChanged %d", fileTransferStatus.getValue()));
    WritableMap map = Arguments.createMap();
    // JS receives the status as its numeric value, not its enum name.
    map.putInt("fileTransferStatus", fileTransferStatus.getValue());
    map.putInt("fileCount", fileCount);
    map.putInt("fileCountExpected", expectedFileCount);
    sendEvent("downloadStatusChanged", map);
  }


  void uploadProgress(String fileName, int fileCount, int expectedFileCount, int fileBytesUploaded, int fileSizeBytes) {
    int percentage = fileSizeBytes > 0 ? fileBytesUploaded * 100 / fileSizeBytes : 0;
    DbgLog(String.format("uploadProgress (%d / %d): %s %d %%", fileCount, expectedFileCount, fileName, percentage));
    WritableMap map = Arguments.createMap();
    map.putString("fileName", fileName);
    map.putInt("fileCount", fileCount);
    map.putInt("fileCountExpected", expectedFileCount);
    // Upload progress reuses the download key names, including bytesReceived for bytes sent, so
    // both progress events have the same shape.
    map.putInt("bytesReceived", fileBytesUploaded);
    map.putInt("bytesExpected", fileSizeBytes);
    sendEvent("uploadProgress", map);
  }


  void uploadStatusChanged(TCMWFileTransferStatus fileTransferStatus, int fileCount, int expectedFileCount) {
    DbgLog(String.format("uploadStatusChanged: %d", fileTransferStatus.getValue()));
    String status;
    String statusMessage;
    // Every status other than Success counts as Error here; the status and message reach only the
    // debug log, while JS gets the numeric status.
    if(TCMWFileTransferStatus.TCMWFileTransferStatusSuccess != fileTransferStatus) {
      status = "Error";
      statusMessage = "*** File transfer failed";
    } else {
      status = "Success";
      statusMessage = "File transfer complete!";
    }
    DbgLog(String.format("%s = %s", status, statusMessage));

    WritableMap map = Arguments.createMap();
    map.putInt("fileTransferStatus", fileTransferStatus.getValue());
    map.putInt("fileCount", fileCount);
    map.putInt("fileCountExpected", expectedFileCount);
    sendEvent("uploadStatusChanged", map);
  }

  /**
   * This module does not handle readyRead or connected; if the connection calls either, an
   * AssertionError is thrown. A link that cannot be opened reaches JS as connectionFailed.
   */
  @Override
  public void readyRead() {
    DbgLog("readyRead");
    throw new AssertionError(
            String.format(
                    "**** %s interface TCMConnectionDelagate readyRead",
                    TCMWTrackerManager.class.getSimpleName())
    );
  }

  @Override
  public void error(int index, String desc) {
    DbgLog(String.format("error %d: %s", index, desc));
    // The index and description stay in the debug log; JS receives only connectionFailed with no
    // payload.
    connectionFailed();
  }

  @Override
  public void connected(TCMWBluetoothDeviceInfo deviceInfo) {
    DbgLog("error");
    throw new AssertionError(
            String.format(
                    "**** %s interface TCMConnectionDelagate connected",
                    TCMWTrackerManager.class.getSimpleName())
    );
  }

}
