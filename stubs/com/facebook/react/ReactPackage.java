// Stand-in for React Native (stubs/): its bridge is native code that cannot load on the JVM, so this
// holds just the bridge API that this module, its package class and the example call.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

/**
 * What the host loads: the native modules and view managers of one package.
 */
public interface ReactPackage {
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

  List<ViewManager> createViewManagers(ReactApplicationContext reactContext);
}
