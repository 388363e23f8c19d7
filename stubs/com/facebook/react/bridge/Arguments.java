// Stand-in for React Native (stubs/): its bridge is native code that cannot load on the JVM, so this
// holds just the bridge API that this module, its package class and the example call.
package com.facebook.react.bridge;

/**
 * Makes the maps and arrays that cross the bridge; here they are backed by Java collections.
 */
public class Arguments {
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  // A nested map or array as plain Java values; anything else as it is.
  static Object toJava(Object value) {
    if (value instanceof ReadableMap) {
      return ((ReadableMap) value).toHashMap();
    }
    if (value instanceof ReadableArray) {
      return ((ReadableArray) value).toArrayList();
    }
    return value;
  }
}
