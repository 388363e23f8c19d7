/*
 * Runs the whole path from a JS call to a JS event. A stub CatalystInstance hands back one
 * printing emitter for every JS module it is asked for, and the package's modules are built on
 * that context. The tracker manager connects and sends GETINFO. The test thread then plays the
 * tracker through the socket shadow: it reads the command from the output sink and writes a $TSI
 * reply into the input feeder. A latch, released by the emitter on trackerConfigurationUpdated,
 * tells the test that the reply was parsed and sent to JS.
 */
package com.evtefen.android.react.bluetoothio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example, run under Robolectric: mvn -B test -Dtest=TCMWBluetoothIOExample
 *
 * It does the host's part: a JS instance that prints every event, and the modules of
 * TCMWBluetoothIOPackage. It connects to a tracker, asks for its info, and plays the tracker's
 * reply through Robolectric's Bluetooth socket shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class TCMWBluetoothIOExample {
  static final String TrackerAddress = "00:11:22:33:AA:BB";
  /**
   * This is the standard Serial Port Profile UUID.
   */
  static final String SerialPortUuid = "00001101-0000-1000-8000-00805F9B34FB";

  @Test
  public void getTrackerInfo() throws Exception {
    ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    CountDownLatch configurationUpdated = new CountDownLatch(1);
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
      System.out.println("event " + eventName + ": " + (data == null ? "" : ((ReadableMap) data).toHashMap()));
      if (eventName.equals("trackerConfigurationUpdated")) configurationUpdated.countDown();
    };
    reactContext.initializeWithInstance(new CatalystInstance() {
      @SuppressWarnings("unchecked")
      @Override
      public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // The same lambda is cast to whatever interface is asked for, so every JS module lookup
        // made by the modules reaches this emitter.
        return (T) emitter;
      }
    });

    TCMWTrackerManager trackerManager = null;
    for (NativeModule module : new TCMWBluetoothIOPackage().createNativeModules(reactContext)) {
      System.out.println("module " + module.getName());
      if (module instanceof TCMWTrackerManager) trackerManager = (TCMWTrackerManager) module;
    }

    WritableMap device = Arguments.createMap();
    device.putString("name", "TK-0001");
    device.putString("address", TrackerAddress);
    trackerManager.connectToService(0, device, SerialPortUuid);
    // The test looks up a socket for the same address and UUID. connectToService returns at once,
    // so the loop waits until the link thread's connect() has run; a GETINFO written earlier would
    // find no socket.
    BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TrackerAddress)
        .createRfcommSocketToServiceRecord(UUID.fromString(SerialPortUuid));
    while (!socket.isConnected()) Thread.sleep(10);

    trackerManager.sendGetInfo(0);

    // The tracker's side
    ShadowBluetoothSocket tracker = shadowOf(socket);
    // Reading exactly the byte count of "GETINFO\r\n" returns once the whole command has been
    // written; ISO-8859-1 keeps one char per byte.
    String command = new String(tracker.getOutputStreamSink().readNBytes("GETINFO\r\n".length()), StandardCharsets.ISO_8859_1);
    System.out.println("tracker received: " + command.trim());
    // After "$TSI" come the twelve fields in GetInfoField order, ending in CR LF, as the parser
    // splits them at commas.
    String reply = "$TSI,13.7.2,2.1,1234,SN0001,10,1,TK-0001," + TrackerAddress
        + ",20150930T194243,20140101T080000,20170101T000000,1\r\n";
    System.out.println("tracker replies: " + reply.trim());
    tracker.getInputStreamFeeder().write(reply.getBytes(StandardCharsets.ISO_8859_1));
    tracker.getInputStreamFeeder().flush();

    // The five-second limit makes a failure in parsing or dispatch fail the test instead of
    // hanging it.
    assertTrue("no trackerConfigurationUpdated", configurationUpdated.await(5, TimeUnit.SECONDS));
  }
}
