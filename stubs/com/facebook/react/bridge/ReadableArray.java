// Stand-in for React Native (stubs/): its bridge is native code that cannot load on the JVM, so this
// holds just the bridge API that this module, its package class and the example call.
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * An array that JS handed over.
 */
public interface ReadableArray {
  int size();

  ReadableMap getMap(int index);

  /** The whole array as Java values: nested maps become HashMaps and arrays ArrayLists. */
  ArrayList<Object> toArrayList();
}
