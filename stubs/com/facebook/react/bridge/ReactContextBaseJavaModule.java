// Stand-in for React Native (stubs/): its bridge is native code that cannot load on the JVM, so this
// holds just the bridge API that this module, its package class and the example call.
package com.facebook.react.bridge;

import android.app.Activity;

import javax.annotation.Nullable;

/**
 * A native module bound to the React context that created it.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext m_reactContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    m_reactContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return m_reactContext;
  }

  @Nullable
  protected final Activity getCurrentActivity() {
    return m_reactContext.getCurrentActivity();
  }
}
