/*
 * Runs the tracker's text command protocol over the Bluetooth link inherited from
 * TCMWBluetoothConnection. sendCommand, sendJson and writePacket record what was sent in
 * m_commandSent, then write with that command's response timeout. Incoming data arrives through
 * readyRead, which goes to a substate listener if one is set and otherwise to parseDataReceived.
 * That method uses m_commandSent to decide how to cut the buffer: as one JSON object when a JSON
 * command is pending, otherwise as CR LF-terminated lines. GETINFO lines update the shared
 * m_trackerConfiguration and are reported to the TCMWTrackerManager delegate. A one-shot Timer
 * reports a missing reply as a timeout, and file transfer and log download are handed to helper
 * objects built on this connection.
 */
package com.evtefen.android.react.bluetoothio;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TCMWTrackerConnection extends TCMWBluetoothConnection implements TCMWConnectionDelegate {
  private static final String TAG = "TCMWTrackerConnection";
  private static final boolean D = DebugHelper.isDebug();

  private final ReactApplicationContext m_reactContext;
  TCMWTrackerManager m_trackerManager;
  TCMWTrackerFileSend m_trackerFileSend;
  // With no command pending it holds the Invalid command, so replies are parsed as unexpected lines.
  TrackerCommand m_commandSent = TCMWTrackerCommands.getCommand(IdTrackerCommand.IdTrackerCommandInvalid);
  /**
   * Holds at most one pending timer; each start cancels and replaces it, and each complete reply
   * stops it.
   */
  Timer m_responseTimeoutTimer = null;
  /**
   * The last requested timeout, kept only for the timeout log message.
   */
  int m_timeoutMs = 0;
  /**
   * The same object is parsed again in place for each GETINFO reply, and the manager receives this
   * instance.
   */
  TCMWTrackerConfiguration m_trackerConfiguration = new TCMWTrackerConfiguration();

  @Override
  void DbgLog(String message) {
    if (D) Log.d(TAG, message);
  }

  public ReactApplicationContext getReactApplicationContext() {
    return m_reactContext;
  }

  public TCMWTrackerConnection(ReactApplicationContext reactContext) {
    super(reactContext);
    m_reactContext = reactContext;
  }

  /**
   * Registers this object as the base connection's delegate, so readyRead and error arrive here.
   * It keeps the manager for forwarding, and must run before data or timeouts arrive, since those
   * paths call delegate() directly.
   */
  public void setDelegate(TCMWTrackerManager trackerManager) {
    m_trackerManager = trackerManager;
    super.setDelegate(this);
  }

  public TCMWTrackerManager delegate() {
    return m_trackerManager;
  }

  /**
   * Puts the connection back into the "nothing pending" state, in which every line is treated as
   * unexpected.
   */
  void setIdle() {
    DbgLog("TrackerConnection setIdle listening...");
    m_commandSent = TCMWTrackerCommands.getCommand(IdTrackerCommand.IdTrackerCommandInvalid);
  }

  public TCMWTrackerConfiguration trackerConfiguration() { return m_trackerConfiguration; }

  public void parseDataReceived() {

    // The null check only guards this log line; m_commandSent is used without a check further
    // down.
    if (m_commandSent != null)
      DbgLog(String.format("parseDataReceived m_commandSent: %s"
        ,  m_commandSent.commandString().length() > 0 ? m_commandSent.commandString() : "<no command sent>"));

    int bytesAvailable;
    // Consumes buffered replies one at a time, until the buffer is empty or holds no complete
    // reply.
    while ( (bytesAvailable = readBytesAvailable()) > 0)
    {
      DbgLog(String.format("parseDataReceived %d bytes", bytesAvailable));

      String deviceReplyLine;
      String patternEol = "\r\n";
      // A result of -1 is treated as "no complete CR LF line yet".
      int pos = indexOf(patternEol);

      // is valid json?
      WritableMap jsonMap = null;
      String jsonString = bufferRead();

      // The buffered text is tried as JSON only while a JSON command is pending; otherwise jsonMap
      // stays null and line handling applies.
      if (m_commandSent.idTrackerCommand() == IdTrackerCommand.IdTrackerCommandJson) {
        jsonMap = TCMWReactNativeJson.jsonStringToWritableMap(jsonString);
      }

      boolean jsonResponseFound = (null != jsonMap);

      if (pos != -1 || jsonResponseFound) {
        // Any complete reply stops the response timer before it is handled.
        receiveResponseTimeoutStop();
        DbgLog("Pattern Found for default handler");

        if (jsonResponseFound) {
          // A JSON reply consumes exactly the text that parsed. A line consumes up to and
          // including CR LF: for example, "OK\r\n" gives pos 2, and 4 characters are read.
          pos = jsonString.length();
        } else {
          pos += 2;// add two for cr lf - end of line
        }

        deviceReplyLine = readData(pos);
        DbgLog(String.format("rx[%d]={%s}", deviceReplyLine.length(), Util.logString(deviceReplyLine)));
        DbgLog(String.format("lineResponse: {%s}", deviceReplyLine));

        if (null != jsonMap) {
          DbgLog(String.format("JSON command found. RX data json: %s", jsonString));
          DbgLog(String.format("readBytesAvailable: %d", readBytesAvailable()));

          // Returning hands control back, so bytes still buffered wait for the next readyRead.
          // m_commandSent stays JSON, so later data is again tried as JSON.
          delegate().jsonReply(jsonMap);
          return;
        }

        // Handle partial Tracker responses here (and complete processing)
        if (IdTrackerCommand.IdTrackerCommandChangeDirectory == m_commandSent.idTrackerCommand() &&
          deviceReplyLine.startsWith("CD ERROR")) {
          // The failure line has already been consumed and is only logged; nothing is reported to
          // the manager.
          DbgLog("*** Error change directory failed");
          DbgLog(String.format("bytesAvailable: %d", readBytesAvailable()));

          // Complete Change Directory processing
          return;
        }

        if (IdTrackerCommand.IdTrackerCommandGetInfo == m_commandSent.idTrackerCommand() &&
              deviceReplyLine.startsWith("$TSI")) {
            DbgLog("Found GETINFO");
            DbgLog(String.format("bytesAvailable: %d", readBytesAvailable()));

            // The line still ends in CR LF here; the parser trims each field, and the validity
            // result is not checked before the manager is told.
            m_trackerConfiguration.parseGetInfoString(deviceReplyLine);
            // The map is built here only to log a few values.
            WritableMap map = m_trackerConfiguration.getMap();

            DbgLog("*** Found device: ***");
            DbgLog(String.format("bluetoothName:%s", map.getString("bluetoothName")));
            DbgLog(String.format("serialNumber.:%s",  map.getString("serialNumber")));
            DbgLog(String.format("version......:%s", map.getString("version")));

            delegate().trackerConfigurationUpdated(m_trackerConfiguration);

            return;
          }

          // Lines that no case claims are consumed and dropped, and the loop moves on to the next
          // buffered line.
          DbgLog(String.format("*** Unexpected response received to: %s", m_commandSent.commandString()));
          DbgLog(String.format("lineResponse[%d]: {%s}", deviceReplyLine.length(), deviceReplyLine));
          DbgLog(String.format("bytesAvailable: %d", readBytesAvailable()));
      } else {
        DbgLog(String.format("*** Pattern Not Found: %s", patternEol));
        // An incomplete line stays buffered until more data triggers readyRead again.
        break;
      }
    }
  }

  @Override
  void responseTimeout() {
    DbgLog(String.format("*** responseTimeout %d ms", m_timeoutMs, m_commandSent.commandString()));
    // While a substate listener is set it receives the timeout; otherwise the manager does.
    if (m_connectionListenerDelegate != null) {
      m_connectionListenerDelegate.receiveTimeout();
    } else {
      delegate().receiveTimeout();
    }
  }

  @Override
  void receiveResponseTimeoutStart(int msec) {
    // Records the value before the checks, so even a 0 request is the one the timeout log shows.
    m_timeoutMs = msec;

    // Cancelling first ensures that a reply to an earlier command cannot be timed out by an older
    // timer.
    if (m_responseTimeoutTimer != null) {
      m_responseTimeoutTimer.cancel();
      m_responseTimeoutTimer = null;
    }

    // A value of 0 or less leaves no timer running, so no timeout is ever reported for that write.
    if (msec <= 0) return;

    // Each start creates a new Timer thread, so responseTimeout runs on that thread, not on the
    // caller's.
    m_responseTimeoutTimer = new Timer("rx-timeout");
    final TimerTask callBack = new TimerTask() {

      @Override
      public void run() {
        responseTimeout();
      }
    };
    // One-shot: fires once after msec ms unless stopped or replaced first.
    m_responseTimeoutTimer.schedule(callBack, msec);
  }

  @Override
  public void receiveResponseTimeoutStop() {
    DbgLog("receiveResponseTimeoutStop");
    if (m_responseTimeoutTimer != null) {
      m_responseTimeoutTimer.cancel();
      m_responseTimeoutTimer = null;
    }
  }

  // TCMWConnectionDelegate
  @Override
  public void readyRead() {
    DbgLog("readyRead");
    // A substate listener, such as a file transfer, takes all incoming data while set, and the
    // default parser is skipped entirely.
    if (m_connectionListenerDelegate != null) {
      DbgLog("Call substate delegate");
      m_connectionListenerDelegate.readyRead();
      return;
    }

    // just default handler
    parseDataReceived();
  }

  @Override
  void onConnect() {
    super.onConnect();
  }

  // A link error goes up to the manager.
  @Override
  public void error(int index, String desc) {
    delegate().error(index, desc);
  }

  /**
   * Builds "<command> <args>" and, optionally, CR LF. For example, GETINFO with "" sends
   * "GETINFO\r\n", and RM with "a.txt" sends "RM a.txt\r\n". args must not be null, since its
   * length is read. An unregistered id sends the "<invalid>" text with a 0 timeout.
   */
  public void sendCommand(IdTrackerCommand idTrackerCommand, String args, boolean lineTermination) {

    DbgLog(String.format("sendCommand idTrackerCommand: %d, arg: '%s', appendCrLf:%b",
      idTrackerCommand.getValue(), args, lineTermination));
        
    TrackerCommand trackerCommand = TCMWTrackerCommands.getCommand(idTrackerCommand);

    String command = trackerCommand.commandString();

    StringBuilder cBuffer = new StringBuilder(command);
    if (args.length() > 0) {
      cBuffer.append(String.format(" %s", args));
    }

    DbgLog(String.format("sendCommand: \"%s\"", cBuffer));

    if (lineTermination) {
      cBuffer.append("\r\n"); // <cr><lf>
    }

    // No delay happens in this method; the 13 s appear only as the response timeout passed to
    // writeString.
    if (IdTrackerCommand.IdTrackerCommandUpdateFirmware ==
      trackerCommand.idTrackerCommand()) {
      DbgLog("Delaying 13 seconds...");
    }

    // Set before the write, so a reply that arrives quickly is parsed against this command.
    m_commandSent = trackerCommand;

    writeString(cBuffer.toString(), trackerCommand.responseTimeoutMs());
  }

  public void sendCommand(IdTrackerCommand idTrackerCommand, String args) {
    sendCommand(idTrackerCommand, args, true);
  }

  public void sendCommand(IdTrackerCommand idTrackerCommand) {
    sendCommand(idTrackerCommand, "");
  }

  /**
   * For example, {"id":"conn"} is written as one JSON line with a 12000 ms timeout. A
   * JSONException is printed, and nothing is sent or recorded.
   */
  public void sendJson(ReadableMap map) {
    try {
      JSONObject json = TCMWReactNativeJson.readableMapToJsonObject(map);

      // A command without an "id" is sent with the default timeout.
      int timeoutMs = TCMWTrackerCommands.getCommandJsonTimeoutMs(json.has("id") ? json.getString("id") : null);

      // Switches parseDataReceived to JSON mode for the reply.
      m_commandSent = TCMWTrackerCommands.getCommand(IdTrackerCommand.IdTrackerCommandJson);

      writeString(json.toString() + "\r\n", /* timeoutMS: */ timeoutMs);

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  void sendFilePut(String path, String destinationPath, boolean replaceExisting) {
    // A new sender is created for each call, tied to this connection.
    TCMWTrackerFileSend fileSend = new TCMWTrackerFileSend(this);
    fileSend.sendFilePut(path, destinationPath, replaceExisting);
  }

  void sendFileList(ReadableArray fileList) {
    TCMWTrackerFileSend fileSend = new TCMWTrackerFileSend(this);
    fileSend.sendFileList(fileList);
  }

  void downloadStart() {
    // GETLOGS and GETFEATURES share the same reader, which differs only in the command passed in.
    TCMWTrackerLogFileReader fileReader = new TCMWTrackerLogFileReader(this);
    fileReader.downloadStart(IdTrackerCommand.IdTrackerCommandGetLogs);
  }

  void getFeatures() {
    TCMWTrackerLogFileReader fileReader = new TCMWTrackerLogFileReader(this);
    fileReader.downloadStart(IdTrackerCommand.IdTrackerCommandGetFeatures);
  }

  public void writePacket(byte[] packet, int responseTimeoutMs) {
    // Marks a binary packet as pending, so the default parser treats any reply as lines rather
    // than JSON.
    m_commandSent = TCMWTrackerCommands.getCommand(IdTrackerCommand.IdTrackerCommandBinaryPacket);
    writeData(packet, responseTimeoutMs);
  }

  public void writePacket(ByteBuffer packet, int responseTimeoutMs) {
    // ByteBuffer.array() returns the whole backing array, whatever the position and limit, and
    // throws for buffers with no accessible array.
    writePacket(packet.array(), responseTimeoutMs);
  }

}
