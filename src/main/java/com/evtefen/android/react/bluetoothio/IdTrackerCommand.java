package com.evtefen.android.react.bluetoothio;

/**
 * Tracker command ids in the order that TCMWTrackerCommands registers them. JS sends the ordinal,
 * so this order is part of the JS interface.
 */
public enum IdTrackerCommand {
    IdTrackerCommandInvalid,
    IdTrackerCommandSetCalibrationTilt,
    IdTrackerCommandScreenCapture,
    IdTrackerCommandChangeDirectory,
    IdTrackerCommandFileGet,
    IdTrackerCommandFilePut,
    IdTrackerCommandGetInfo,
    IdTrackerCommandGetFeatures,
    IdTrackerCommandGetLogs,
    IdTrackerCommandGetVersion,
    IdTrackerCommandFileRemove,
    IdTrackerCommandRemoveFeature,
    IdTrackerCommandRunUpdate,
    IdTrackerCommandSetTime,
    IdTrackerCommandSaveConfiguration,
    IdTrackerCommandSetTkModel,
    IdTrackerCommandToast,
    IdTrackerCommandUpdateFirmware,
    IdTrackerCommandBinaryPacket,
    IdTrackerCommandJson;

    public int getValue() {
        return ordinal();
    }
}
