package com.evtefen.android.react.bluetoothio;

/**
 * Tracker model codes as sent by the device; the negative and zero codes are real models.
 */
public enum TCMWTrackerModel {
    TCMWTrackerModelInvalid(32768),
    TCMWTrackerModelCommander7v4(-5),
    TCMWTrackerModelCommanderIntegrated(-4),
    TCMWTrackerModelCommander7(-3),
    TCMWTrackerModelTDRecon(-2),
    TCMWTrackerModelTD(-1),
    TCMWTrackerModelTKQ(0),
    TCMWTrackerModelTKD(1),
    TCMWTrackerModelTK(2),
    TCMWTrackerModelTKRecon4(10),
    TCMWTrackerModelTKRecon2(11),
    TCMWTrackerModelTKRecon1(12),
    TCMWTrackerModelTKMarksmanPlus(20);

    private final int value;

    TCMWTrackerModel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

// Function to convert an integer value back to the enum constant
    public static TCMWTrackerModel fromValue(int value) {
        for (TCMWTrackerModel model : TCMWTrackerModel.values()) {
            if (model.getValue() == value) {
                return model;
            }
        }
        // Fall back to the invalid model if no matching constant is found
        return TCMWTrackerModelInvalid;
    }
}
