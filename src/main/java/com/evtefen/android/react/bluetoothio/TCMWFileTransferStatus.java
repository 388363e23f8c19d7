package com.evtefen.android.react.bluetoothio;

/**
 * Status of a file download or upload; JS receives getValue().
 */
public enum TCMWFileTransferStatus {
    TCMWFileTransferStatusSuccess(0),
    TCMWFileTransferStatusFailed(1);

    private final int value;

    TCMWFileTransferStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
