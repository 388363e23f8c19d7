/*
 * Builds static lookup tables for the tracker command protocol. The first maps each
 * IdTrackerCommand to a TrackerCommand that holds the command text and a response timeout. The
 * second maps JSON command ids to their own timeouts. The static initializer fills both maps once,
 * when the class is first used. getCommand falls back to the Invalid entry for an id that was
 * never added, and getCommandJsonTimeoutMs falls back to the 6000 ms default.
 * TCMWTrackerConnection reads these tables to pick the text and the timeout for each write.
 */
package com.evtefen.android.react.bluetoothio;

import java.util.HashMap;

public class TCMWTrackerCommands {
  private static final String TAG = "TCMWTrackerCommands";

  // Timeouts
  public static final int TrackerCommandsDefaultTimeoutMs = 6000;
  public static final int TrackerCommandsFilePutTimeoutMs = 12000;
  public static final int TrackerCommandsFilePutFirstPacketTimeoutMs = 16000;
  public static final int TrackerCommandsLogFileDownloadTimeoutMs = 5000;
  public static final int TrackerCommandsWiFiConnectTimeoutMs = 12000;
  /**
   * 13 * 1000 = 13000 ms, which is stored as the response timeout of the UPDATE command.
   */
  public static final int TrackerCommandsUpdateFirmwareDelayMs = 13 * 1000;
  public static final int TrackerCommandsFileRemoveTimeoutMs = 12000;

  /**
   * Keyed by the id each TrackerCommand reports about itself, so no lookup depends on the order in
   * which commands are added.
   */
  static private final HashMap<IdTrackerCommand,TrackerCommand> m_mapIdToCommand = new HashMap<>();
  /**
   * Keys are the "id" strings of JSON commands; any id that is absent here gets the default
   * timeout.
   */
  static private final HashMap<String,Integer> m_mapJsonIdToTimeoutMs = new HashMap<>();

  /**
   * Adding a second command with the same id replaces the first one in the map.
   */
  static void add(TrackerCommand trackerCommand) {
    m_mapIdToCommand.put(trackerCommand.idTrackerCommand(), trackerCommand);
  }

  /**
   * Adding the same JSON id again replaces its earlier timeout.
   */
  static void addTimeoutMs(String jsonId, Integer timeoutMs) {
    m_mapJsonIdToTimeoutMs.put(jsonId, timeoutMs);
  }

  static {

    // Add all the supported command definitions
    add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandInvalid, "<invalid>", 0));
    // A timeout of 0 is stored for the Invalid entry, CALTILT, RUNUPDATE, SETTIME, SVCFG and
    // TOAST; TCMWTrackerConnection.receiveResponseTimeoutStart starts no timer for values of 0 or
    // less.
    add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandSetCalibrationTilt, "CALTILT", 0));
    add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandScreenCapture, "CAPTURE", TrackerCommandsDefaultTimeoutMs));
    add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandChangeDirectory, "CD", TrackerCommandsDefaultTimeoutMs));
    add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandFileGet, "FILEGET", TrackerCommandsDefaultTimeoutMs));
    add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandFilePut, "FILEPUT", TrackerCommandsDefaultTimeoutMs));
    add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandGetInfo, "GETINFO", TrackerCommandsDefaultTimeoutMs));
    add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandGetFeatures, "GETFEATURES", TrackerCommandsDefaultTimeoutMs));
    add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandGetLogs, "GETLOGS", TrackerCommandsDefaultTimeoutMs));
    add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandGetVersion, "GETVER", TrackerCommandsDefaultTimeoutMs));
    // RM waits 12000 ms rather than the 6000 ms default.
    add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandFileRemove, "RM", TrackerCommandsFileRemoveTimeoutMs));
    add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandRemoveFeature, "RMFEATURE", TrackerCommandsDefaultTimeoutMs));
    add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandRunUpdate, "RUNUPDATE", 0));
    add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandSetTime, "SETTIME", 0));
    add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandSaveConfiguration, "SVCFG", 0));
    add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandSetTkModel, "TKMODEL", TrackerCommandsDefaultTimeoutMs));
    add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandToast, "TOAST", 0));
    add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandUpdateFirmware, "UPDATE", TrackerCommandsUpdateFirmwareDelayMs));
    // The binary packet and JSON entries have empty command text; writePacket and sendJson write
    // their own bytes and use these entries only to mark what is pending.
    add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandBinaryPacket, "", TrackerCommandsDefaultTimeoutMs)); //This is a special case - the commandString should not be used
    add(new TrackerCommand(IdTrackerCommand.IdTrackerCommandJson, "", TrackerCommandsDefaultTimeoutMs)); //This is a special case - the commandString should not be used

    // JSON-specific timeouts
    addTimeoutMs("conn", TrackerCommandsWiFiConnectTimeoutMs);
  }

  /**
   * An unregistered id is swapped for the Invalid entry, so the result is the "<invalid>" command
   * with a 0 timeout rather than null, because the Invalid entry is always added.
   */
  static public TrackerCommand getCommand(IdTrackerCommand idCommand) {
    if (!m_mapIdToCommand.containsKey(idCommand))
      idCommand = IdTrackerCommand.IdTrackerCommandInvalid;
    return m_mapIdToCommand.get(idCommand);
  }

  /**
   * For example, "conn" gives 12000 ms, while "foo" or a null id gives 6000 ms, because neither is
   * a key.
   */
  static public int getCommandJsonTimeoutMs(String idCommand) {

    int timeoutMs;

    if (!m_mapJsonIdToTimeoutMs.containsKey(idCommand))
      timeoutMs = TrackerCommandsDefaultTimeoutMs;
    else
      timeoutMs = m_mapJsonIdToTimeoutMs.get(idCommand);

    return timeoutMs;
  }
}
