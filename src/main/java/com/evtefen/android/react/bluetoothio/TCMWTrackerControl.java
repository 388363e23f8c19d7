/*
 * Maps the tracker's primary control mode to and from its integer code, falling back to Invalid.
 * fromValue scans every constant, so an unknown code such as 3 yields TCMWTrackerControlInvalid
 * rather than an exception.
 */
package com.evtefen.android.react.bluetoothio;

// Primary Tracker device control mode
public enum TCMWTrackerControl {
    TCMWTrackerControlInvalid(0xffff),
    TCMWTrackerControlDrillLok(1),
    TCMWTrackerControlClassic(2);

    private final int value;

    public int getValue() {
        return value;
    }

    TCMWTrackerControl(int value) {
        this.value = value;
    }

    public static TCMWTrackerControl fromValue(int value) {
        final TCMWTrackerControl[] values = TCMWTrackerControl.values();
        for(final TCMWTrackerControl e: values)
            if(e.getValue() == value)
                return e;

        return TCMWTrackerControlInvalid;
    }

}
