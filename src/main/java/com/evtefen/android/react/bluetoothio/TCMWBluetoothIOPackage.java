/*
 * Both modules are built on the same ReactApplicationContext that React Native passes in, and the
 * package adds no views.
 */
package com.evtefen.android.react.bluetoothio;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The package that React Native loads: it registers the tracker manager and the utility module.
 */
public class TCMWBluetoothIOPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new list and new module instances are made on each call, so a second host context never
    // shares a manager with the first; the package test checks this order, manager first.
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new TCMWTrackerManager(reactContext));
    modules.add(new TCMWUtility(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // The module draws nothing, so it hands back the immutable empty list.
    return Collections.emptyList();
  }
}
