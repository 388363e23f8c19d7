// Stand-in for React Native (stubs/): its bridge is native code that cannot load on the JVM, so this
// holds just the bridge API that this module, its package class and the example call.
package com.facebook.react.uimanager;

/**
 * A native view type that JS can place; this module has none.
 */
public abstract class ViewManager {
}
