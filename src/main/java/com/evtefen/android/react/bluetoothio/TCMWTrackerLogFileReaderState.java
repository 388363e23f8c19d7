package com.evtefen.android.react.bluetoothio;

/**
 * TCMWTrackerLogFileReader declares a nested enum with this name and uses that one, not this.
 */
public enum TCMWTrackerLogFileReaderState {
    TCMWTrackerLogFileReaderStateInvalid(0),
    TCMWTrackerLogFileReaderStateInit(1),
    TCMWTrackerLogFileReaderStateSentGetLogs(2),
    TCMWTrackerLogFileReaderStateReceivingFileHeader(3),
    TCMWTrackerLogFileReaderStateReceivingFileData(4),
    TCMWTrackerLogFileReaderStateDone(5);

    private final int value;

    public int getValue() {
        return value;
    }

    TCMWTrackerLogFileReaderState(int value) {
        this.value = value;
    }
}
