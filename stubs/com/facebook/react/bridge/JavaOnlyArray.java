// Stand-in for React Native (stubs/): its bridge is native code that cannot load on the JVM, so this
// holds just the bridge API that this module, its package class and the example call.
package com.facebook.react.bridge;

import java.util.ArrayList;

import javax.annotation.Nullable;

/**
 * A WritableArray held in an ArrayList.
 */
public class JavaOnlyArray implements WritableArray {
  private final ArrayList<Object> m_values = new ArrayList<>();

  @Override
  public int size() {
    return m_values.size();
  }

  @Override
  public ReadableMap getMap(int index) {
    return (ReadableMap) m_values.get(index);
  }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> list = new ArrayList<>();
    for (Object value : m_values) {
      list.add(Arguments.toJava(value));
    }
    return list;
  }

  @Override
  public void pushNull() {
    m_values.add(null);
  }

  @Override
  public void pushBoolean(boolean value) {
    m_values.add(value);
  }

  @Override
  public void pushInt(int value) {
    m_values.add(value);
  }

  @Override
  public void pushDouble(double value) {
    m_values.add(value);
  }

  @Override
  public void pushString(@Nullable String value) {
    m_values.add(value);
  }

  @Override
  public void pushMap(@Nullable ReadableMap value) {
    m_values.add(value);
  }

  @Override
  public void pushArray(@Nullable ReadableArray value) {
    m_values.add(value);
  }
}
