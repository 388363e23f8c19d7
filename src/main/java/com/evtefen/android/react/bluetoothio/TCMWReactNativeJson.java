/*
 * Turns a tracker's JSON text into a WritableMap for a JS event by walking the parsed JSONObject.
 * The two private converters call each other to handle nested objects and arrays. The other
 * direction goes through ReadableMap.toHashMap into a JSONObject. Any JSONException, whether it
 * comes from parsing or from a get during the walk, ends in null rather than a partly filled map.
 */
package com.evtefen.android.react.bluetoothio;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Converts between the JSON the tracker speaks and React Native maps.
 */
public class TCMWReactNativeJson {
  /**
   * The JSON object at the start of the text as a map, nested objects and arrays kept; null unless
   * the text holds a whole object.
   */
  public static WritableMap jsonStringToWritableMap(String jsonString) {
    try {
      return jsonObjectToWritableMap(new JSONObject(jsonString));
    } catch (JSONException e) {
      return null;
    }
  }

  public static JSONObject readableMapToJsonObject(ReadableMap map) {
    // toHashMap gives nested maps and lists, and JSONObject's map constructor wraps them into
    // nested JSON objects and arrays.
    return new JSONObject(map.toHashMap());
  }

  private static WritableMap jsonObjectToWritableMap(JSONObject json) throws JSONException {
    WritableMap map = Arguments.createMap();
    Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      Object value = json.get(key);
      // The order of the checks matters: Boolean comes before the number cases, and Integer comes
      // before the general Number. So 6 stays an int, while 1.5, or a long such as 3000000000, is
      // stored as a double.
      if (value instanceof JSONObject) {
        map.putMap(key, jsonObjectToWritableMap((JSONObject) value));
      } else if (value instanceof JSONArray) {
        map.putArray(key, jsonArrayToWritableArray((JSONArray) value));
      } else if (value instanceof Boolean) {
        map.putBoolean(key, (Boolean) value);
      } else if (value instanceof Integer) {
        map.putInt(key, (Integer) value);
      } else if (value instanceof Number) {
        map.putDouble(key, ((Number) value).doubleValue());
      } else if (value == JSONObject.NULL) {
        map.putNull(key);
      } else {
        map.putString(key, value.toString());
      }
    }
    return map;
  }

  private static WritableArray jsonArrayToWritableArray(JSONArray json) throws JSONException {
    WritableArray array = Arguments.createArray();
    // The type checks run in the same order as for objects, so [1,6,"auto"] becomes int, int,
    // string.
    for (int index = 0; index < json.length(); index++) {
      Object value = json.get(index);
      if (value instanceof JSONObject) {
        array.pushMap(jsonObjectToWritableMap((JSONObject) value));
      } else if (value instanceof JSONArray) {
        array.pushArray(jsonArrayToWritableArray((JSONArray) value));
      } else if (value instanceof Boolean) {
        array.pushBoolean((Boolean) value);
      } else if (value instanceof Integer) {
        array.pushInt((Integer) value);
      } else if (value instanceof Number) {
        array.pushDouble(((Number) value).doubleValue());
      } else if (value == JSONObject.NULL) {
        array.pushNull();
      } else {
        array.pushString(value.toString());
      }
    }
    return array;
  }
}
