// Stand-in for React Native (stubs/): its bridge is native code that cannot load on the JVM, so this
// holds just the bridge API that this module, its package class and the example call.
package com.facebook.react.bridge;

import javax.annotation.Nullable;

/**
 * A map that native code fills for JS.
 */
public interface WritableMap extends ReadableMap {
  void putNull(String key);

  void putBoolean(String key, boolean value);

  void putInt(String key, int value);

  void putDouble(String key, double value);

  void putString(String key, @Nullable String value);

  void putMap(String key, @Nullable ReadableMap value);

  void putArray(String key, @Nullable ReadableArray value);
}
