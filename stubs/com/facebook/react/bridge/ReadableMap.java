// Stand-in for React Native (stubs/): its bridge is native code that cannot load on the JVM, so this
// holds just the bridge API that this module, its package class and the example call.
package com.facebook.react.bridge;

import java.util.HashMap;

import javax.annotation.Nullable;

/**
 * A map that JS handed over.
 */
public interface ReadableMap {
  boolean hasKey(String name);

  @Nullable
  String getString(String name);

  boolean getBoolean(String name);

  /** The whole map as Java values: nested maps become HashMaps and arrays ArrayLists. */
  HashMap<String, Object> toHashMap();
}
