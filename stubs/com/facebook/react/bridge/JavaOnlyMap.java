// Stand-in for React Native (stubs/): its bridge is native code that cannot load on the JVM, so this
// holds just the bridge API that this module, its package class and the example call.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A WritableMap held in a HashMap.
 */
public class JavaOnlyMap implements WritableMap {
  private final HashMap<String, Object> m_values = new HashMap<>();

  @Override
  public boolean hasKey(String name) {
    return m_values.containsKey(name);
  }

  @Nullable
  @Override
  public String getString(String name) {
    return (String) m_values.get(name);
  }

  @Override
  public boolean getBoolean(String name) {
    return (Boolean) m_values.get(name);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = new HashMap<>();
    for (Map.Entry<String, Object> entry : m_values.entrySet()) {
      map.put(entry.getKey(), Arguments.toJava(entry.getValue()));
    }
    return map;
  }

  @Override
  public void putNull(String key) {
    m_values.put(key, null);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    m_values.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    m_values.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    m_values.put(key, value);
  }

  @Override
  public void putString(String key, @Nullable String value) {
    m_values.put(key, value);
  }

  @Override
  public void putMap(String key, @Nullable ReadableMap value) {
    m_values.put(key, value);
  }

  @Override
  public void putArray(String key, @Nullable ReadableArray value) {
    m_values.put(key, value);
  }
}
