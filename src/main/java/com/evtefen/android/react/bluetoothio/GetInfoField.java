package com.evtefen.android.react.bluetoothio;

/**
 * The fields of a GETINFO "$TSI" reply in their order on the line, so the ordinal is a field's
 * index after the line is split at its commas.
 */
public enum GetInfoField {
    GetInfoFieldType,
    GetInfoFieldVersion,
    GetInfoFieldVersionDsp,
    GetInfoFieldOnTimeMinutes,
    GetInfoFieldSerialNumber,
    GetInfoFieldTrackerModel,
    GetInfoFieldRadioRegionCode,
    GetInfoFieldBluetoothName,
    GetInfoFieldBluetoothAddress,
    GetInfoFieldDateTimeCurrent,
    GetInfoFieldDateTimeManufacture,
    GetInfoFieldDateTimeWarranty,
    GetInfoFieldTrackerControl
}
