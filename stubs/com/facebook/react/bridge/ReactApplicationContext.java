// Stand-in for React Native (stubs/): its bridge is native code that cannot load on the JVM, so this
// holds just the bridge API that this module, its package class and the example call.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import javax.annotation.Nullable;

/**
 * The application context that modules get. Until the host sets its JS instance, no instance is
 * active and getJSModule has nothing to ask; then it asks that instance.
 */
public class ReactApplicationContext extends ContextWrapper {
  @Nullable
  private volatile CatalystInstance m_catalystInstance = null;
  @Nullable
  private volatile Activity m_currentActivity = null;

  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }

  public void initializeWithInstance(CatalystInstance catalystInstance) {
    m_catalystInstance = catalystInstance;
  }

  public boolean hasActiveCatalystInstance() {
    return m_catalystInstance != null;
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    CatalystInstance catalystInstance = m_catalystInstance;
    if (catalystInstance == null) {
      throw new IllegalStateException("No JS instance: the host has not set one");
    }
    return catalystInstance.getJSModule(jsInterface);
  }

  public void onHostResume(@Nullable Activity activity) {
    m_currentActivity = activity;
  }

  @Nullable
  public Activity getCurrentActivity() {
    return m_currentActivity;
  }
}
