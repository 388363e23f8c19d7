/*
 * Turns the tracker's comma-separated GETINFO reply, which starts with "$TSI", into typed fields
 * and hands them to React Native as a WritableMap. parseGetInfoString first resets every field
 * through initializer, then splits the reply and checks each piece against the pattern for its
 * position. It then passes the piece to setProperty, which picks a GetInfoField by position and
 * converts the text to an int, an enum value or a Date. A piece that fails its pattern or its
 * conversion leaves that field at its default. Validity depends only on there being 12 or 13
 * pieces and on no exception escaping the parse. getMap re-formats the stored dates as ISO 8601
 * strings.
 */
package com.evtefen.android.react.bluetoothio;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TCMWTrackerConfiguration {
  private static final String TAG = "TCMWTrackerConfiguration";
  /**
   * Debug flag read once; when it is false, DbgLog writes nothing.
   */
  private static final boolean D = DebugHelper.isDebug();

  private Boolean _valid;                 // is the configuration valid?
  private String _infoDataString;         // GETINFO response from Tracker
  private String _version;                // Version
  private String _dspVersion;             // DSP Version
  private int _onTimeMinutes;             // Current Up Time (in minutes)
  private String _serialNumber;           // Serial Number
  /**
   * The initializer is set here so the enum getters never return null, even before initializer
   * runs; initializer sets the same value again.
   */
  private TCMWTrackerModel _trackerModel = TCMWTrackerModel.TCMWTrackerModelInvalid;                 // Tracker Model
  private TCMWTrackerRadioRegion _radioRegionCode = TCMWTrackerRadioRegion.TCMWTrackerRadioRegionUnknown;              // Radio Region Code
  private String _bluetoothName;          // Bluetooth Name
  private String _bluetoothAddress;       // Bluetooth Address
  private Date _dateTimeCurrent;          // Current Date/Time
  private Date _dateTimeOfManufacture;    // Manufactured Date/Time
  private Date _dateTimeWarranty;         // Warranty Date/Time
  private TCMWTrackerControl _trackerControl = TCMWTrackerControl.TCMWTrackerControlInvalid;                // Control Code

  /**
   * Debug-only logging; error logs elsewhere go through Log.e whatever the flag.
   */
  void DbgLog(String message) {
    if (D) Log.d(TAG, message);
  }

  public String version() { return _version; }
  public String dspVersion() { return _dspVersion; }
  public int onTimeMinutes() { return _onTimeMinutes; }
  public String serialNumber() { return _serialNumber; }
  public TCMWTrackerModel trackerModel() { return _trackerModel; }
  public TCMWTrackerRadioRegion radioRegionCode() { return _radioRegionCode; }
  public String bluetoothName() { return _bluetoothName; }
  public String bluetoothAddress() { return _bluetoothAddress; }
  public Date dateTimeCurrent() { return _dateTimeCurrent; }
  public Date dateTimeOfManufacture() { return _dateTimeOfManufacture; }

  public TCMWTrackerControl trackerControl() { return _trackerControl; }

  /**
   * Yields an all-default configuration with _valid false, as the connection holds before any
   * GETINFO reply arrives.
   */
  public TCMWTrackerConfiguration() {
    initializer();
  }

  /**
   * parseGetInfoString runs initializer itself first; the boolean it returns is dropped here.
   */
  public TCMWTrackerConfiguration(String infoDataString) {
    DbgLog("TCMWTrackerConfiguration constructor");
    parseGetInfoString(infoDataString);
  }

  /**
   * Parses the tracker's compact form in the device's default time zone, for example
   * "20140930T194243" becomes 30 Sep 2014 19:42:43. Empty or malformed text throws inside the try,
   * is logged, and yields the epoch Date(0).
   */
  private Date iso8601StringToDate(String iso8601Date) {
    //2014 09 30 T 19:42:43
    Date convertedDate = new Date(0);
    try {
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
      convertedDate = dateFormat.parse(iso8601Date);
      // Keeps the result non-null so that getMap can format it without a null check.
      if (convertedDate == null)
        convertedDate = new Date(0);
    }
    catch (Exception e) {
      Log.e(TAG, "Cannot parse iso8601StringToDate", e);
    }
    return convertedDate;
  }

  /**
   * Uses fieldIndex as an ordinal into GetInfoField, so that enum's constants must follow the
   * reply's field order. An index past the last constant, or non-numeric text in a numeric field
   * (including the empty string a failed pattern leaves), throws. The exception is caught and
   * logged, and the field keeps its initializer default.
   */
  private void setProperty(int fieldIndex, String value) {

    try {
      GetInfoField field = GetInfoField.values()[fieldIndex];
      switch (field) {
        // Position 0 is the "$TSI" marker and carries no value.
        case GetInfoFieldType:
          break;
        case GetInfoFieldVersion:
          _version = value;
          break;
        case GetInfoFieldVersionDsp:
          _dspVersion = value;
          break;
        case GetInfoFieldOnTimeMinutes:
          // For example, "1440" is stored as 1440; "" throws NumberFormatException and leaves 0.
          _onTimeMinutes = Integer.parseInt(value);
          break;
        case GetInfoFieldSerialNumber:
          _serialNumber = value;
          break;
        case GetInfoFieldTrackerModel:
          // The number is mapped to an enum through fromValue; only the number is validated by
          // parseInt here.
          _trackerModel = TCMWTrackerModel.fromValue(Integer.parseInt(value));
          break;
        case GetInfoFieldRadioRegionCode:
          _radioRegionCode = TCMWTrackerRadioRegion.fromValue(Integer.parseInt(value));
          break;
        case GetInfoFieldBluetoothName:
          _bluetoothName = value;
          break;
        case GetInfoFieldBluetoothAddress:
          _bluetoothAddress = value;
          break;
        case GetInfoFieldDateTimeCurrent:
          _dateTimeCurrent = iso8601StringToDate(value);
          break;
        case GetInfoFieldDateTimeManufacture:
          _dateTimeOfManufacture = iso8601StringToDate(value);
          break;
        case GetInfoFieldDateTimeWarranty:
          _dateTimeWarranty = iso8601StringToDate(value);
          break;
        case GetInfoFieldTrackerControl:
          _trackerControl = TCMWTrackerControl.fromValue(Integer.parseInt(value));
          break;
        // Only reached for GetInfoField constants not listed above.
        default:
          DbgLog(String.format("Unexpected GETINFO field[%d]=\"%s\"", fieldIndex, value));
          break;
      }
    }
    catch (Exception e) {
      DbgLog(String.format("Exception parsing GETINFO field[%d]=\"%s\"", fieldIndex, value));
      Log.e(TAG, "Cannot GETINFO setProperty", e);
    }
  }

  /**
   * Resets every field to an empty string, 0, the epoch or the Invalid/Unknown enum, so a second
   * parse keeps no values from the first.
   */
  private void initializer() {
    _valid = false;
    _infoDataString = "";

    _version = "";
    _dspVersion = "";
    _onTimeMinutes = 0;
    _serialNumber = "";
    _trackerModel = TCMWTrackerModel.TCMWTrackerModelInvalid;
    _radioRegionCode = TCMWTrackerRadioRegion.TCMWTrackerRadioRegionUnknown;
    _bluetoothName = "";
    _bluetoothAddress = "";
    _dateTimeCurrent = new Date(0);
    _dateTimeOfManufacture = new Date(0);
    _dateTimeWarranty = new Date(0);
    _trackerControl = TCMWTrackerControl.TCMWTrackerControlInvalid;
  }

  //$TSI,<version>,<dspVersion>,<onTimeMinutes>,<serialNumber>,<trackerModel>,<radioRegionCode>,<bluetoothName>,<bluetoothAddress>,<dateTimeCurrent>,<dateTimeOfManufacture>,<dateTimeWarranty>[,<trackerControl>]
  public Boolean parseGetInfoString(String infoDataString) {
    // Each parse starts from defaults, so fields absent from a short reply read as defaults, not
    // as stale values.
    initializer();
    // These three are declared outside the try so the catch block can log which field and pattern
    // were in use when it failed.
    String field = "";//<<< debug purpose
    String pattern = "";//<<< debug purpose
    int fieldIndex = 0;//<<< debug purpose
    try {
      // Assumed valid here; only the field-count checks below clear it.
      _valid = true;
      _infoDataString = infoDataString;

      // String.split drops trailing empty strings, so a reply that ends in a comma with no control
      // code yields 12 pieces, not 13.
      List<String> fields = Arrays.asList(infoDataString.split(","));

      for (fieldIndex = 0; fieldIndex < fields.size(); ++fieldIndex) {
        // trim removes surrounding spaces and the CR LF that the connection leaves on the last
        // field.
        field = fields.get(fieldIndex).trim();

        // There are only 13 patterns, so a 14th piece throws ArrayIndexOutOfBoundsException, which
        // the catch below turns into a false result.
        pattern = FieldValidationPattern[fieldIndex];
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(field);

        // A mismatch blanks the piece, so defaults are stored. For example, control code "A1"
        // fails "\\d+" and the control stays Invalid. A wrong "$TSI" marker does not clear _valid.
        if (!m.matches()) {
          DbgLog(String.format("*** GETINFO unexpected field[%d]=%s (pattern=%s)", fieldIndex, field, pattern));
          field = "";
        }
        // setProperty catches its own conversion errors, so a bad field never aborts the loop.
        setProperty(fieldIndex, field);
      }

      // 12 pieces are the "$TSI" marker plus 11 values; the 13th, the control code, is optional.
      if (12 > fields.size()) {
        // We REQUIRE 12 fields minimum; the control code is optional
        DbgLog(String.format("Missing fields - expected 12 to 13, found %d", fields.size()));
        _valid = false;
      }
      if (13 < fields.size()) {
        DbgLog(String.format("Too many fields - expected 12 to 13, found %lu", fields.size()));
        _valid = false;
      }

      // Log it
      DbgLog("*** GETINFO ************");
      DbgLog(String.format("_infoDataString........: %s", _infoDataString));
      DbgLog(String.format("_valid.................: %s", _valid ? "true" : "false"));
      DbgLog(String.format("_version...............: %s", _version));
      DbgLog(String.format("_dspVersion............: %s", _dspVersion));
      DbgLog(String.format("_onTimeMinutes.........: %d", _onTimeMinutes));
      DbgLog(String.format("_serialNumber..........: %s", _serialNumber));
      DbgLog(String.format("_trackerModel..........: %d", _trackerModel.getValue()));
      DbgLog(String.format("_radioRegionCode.......: %d", _radioRegionCode.getValue()));
      DbgLog(String.format("_bluetoothName.........: %s", _bluetoothName));
      DbgLog(String.format("_bluetoothAddress......: %s", _bluetoothAddress));
      DbgLog(String.format("_dateTimeCurrent.......: %s", _dateTimeCurrent));
      DbgLog(String.format("_dateTimeOfManufacture.: %s", _dateTimeOfManufacture));
      DbgLog(String.format("_dateTimeWarranty......: %s", _dateTimeWarranty));
      DbgLog(String.format("_trackerControl........: %d", _trackerControl.getValue()));
    }
    catch (Exception e) {
      // Records the index, text and pattern in use when the exception was thrown, then reports the
      // parse as failed.
      Log.e(TAG, String.format("Unexpected exception parseGetInfoString field[%d]='%s', pattern='%s', ", fieldIndex, field, pattern), e);
      return false;
    }
    // True only when 12 or 13 pieces were found and nothing threw.
    return _valid;
  }

  /**
   * Creates a new map on each call, so callers may keep or change it without touching this object.
   */
  public WritableMap getMap() {
    WritableMap map = Arguments.createMap();

    map.putString("version", _version);
    map.putString("dspVersion", _dspVersion);
    map.putInt("onTimeMinutes", _onTimeMinutes);
    map.putString("serialNumber", _serialNumber);
    map.putInt("trackerModel", _trackerModel.getValue());
    map.putInt("radioRegionCode", _radioRegionCode.getValue());
    map.putString("bluetoothName", _bluetoothName);
    map.putString("bluetoothAddress", _bluetoothAddress);

    // Tracker returns date as: 20150930T194243
    // Dates are passed on as ISO 8601
    SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

    // Dates left at the epoch default are formatted as well, so a failed date shows as the 1970
    // epoch in the device's zone.
    map.putString("dateTimeCurrent", isoFormat.format(_dateTimeCurrent));
    map.putString("dateTimeOfManufacture", isoFormat.format(_dateTimeOfManufacture));
    map.putString("dateTimeWarranty", isoFormat.format(_dateTimeWarranty));
    map.putInt("trackerControl", _trackerControl.getValue());

    // The raw reply is passed on untrimmed, so it keeps any line ending the connection included.
    map.putString("getInfo", _infoDataString);

    return map;
  }

  /**
   * Holds one pattern per position. Only position 0 (the exact marker) and position 12 (digits
   * only) constrain their content, and the array's 13 entries cap how many pieces the parse loop
   * can handle.
   */
  private static final String[] FieldValidationPattern = {
    "\\$TSI"        // 0 $TSI
    , ".*"          // 1 Version
    , ".*"          // 2 DSP Version
    , ".*"          // 3 Current Up Time (in minutes)
    , ".*"          // 4 Serial Number
    , ".*"          // 5 Tracker Model
    , ".*"          // 6 Radio Region Code
    , ".*"          // 7 Bluetooth Name
    , ".*"          // 8 Bluetooth Address
    , ".*"          // 9 Current Date/Time
    , ".*"          // 10 Manufactured Date/Time
    , ".*"          // 11 Warranty Date/Time
    , "\\d+"        // 12 Tracker Control Code
  };
}
