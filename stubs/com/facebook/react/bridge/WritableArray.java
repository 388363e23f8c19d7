// Stand-in for React Native (stubs/): its bridge is native code that cannot load on the JVM, so this
// holds just the bridge API that this module, its package class and the example call.
package com.facebook.react.bridge;

import javax.annotation.Nullable;

/**
 * An array that native code fills for JS.
 */
public interface WritableArray extends ReadableArray {
  void pushNull();

  void pushBoolean(boolean value);

  void pushInt(int value);

  void pushDouble(double value);

  void pushString(@Nullable String value);

  void pushMap(@Nullable ReadableMap value);

  void pushArray(@Nullable ReadableArray value);
}
