// Stand-in for React Native (stubs/): its bridge is native code that cannot load on the JVM, so this
// holds just the bridge API that this module, its package class and the example call.
package com.facebook.react.bridge;

/**
 * The running JS instance, set by the host; it hands out the JS modules that native code calls.
 */
public interface CatalystInstance {
  <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface);
}
