// Stand-in for React Native (stubs/): its bridge is native code that cannot load on the JVM, so this
// holds just the bridge API that this module, its package class and the example call.
package com.facebook.react.bridge;

/**
 * A module that JS reaches by its name.
 */
public interface NativeModule {
  String getName();
}
