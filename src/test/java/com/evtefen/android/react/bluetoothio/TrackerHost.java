package com.evtefen.android.react.bluetoothio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the host, whose JS instance records every event, with the modules of
 * TCMWBluetoothIOPackage; and the tracker, played through Robolectric's Bluetooth socket shadow.
 */
class TrackerHost {
  static final String Address = "00:11:22:33:AA:BB";
  static final String SerialPortUuid = "00001101-0000-1000-8000-00805F9B34FB";
  static final String InfoReply = "$TSI,13.7.2,2.1,1234,SN0001,10,1,TK-0001,00:11:22:33:AA:BB,"
      + "20150930T194243,20140101T080000,20170101T000000,1\r\n";

  static class Event {
    final String name;
    final HashMap<String, Object> map;

    Event(String name, HashMap<String, Object> map) {
      this.name = name;
      this.map = map;
    }
  }

  final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
  final LinkedBlockingQueue<Event> events = new LinkedBlockingQueue<>();
  final TCMWTrackerManager manager;
  final TCMWUtility utility;
  ShadowBluetoothSocket tracker;

  TrackerHost() {
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) ->
        events.add(new Event(eventName, data == null ? null : ((ReadableMap) data).toHashMap()));
    context.initializeWithInstance(new CatalystInstance() {
      @SuppressWarnings("unchecked")
      @Override
      public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return (T) emitter;
      }
    });
    List<NativeModule> modules = new TCMWBluetoothIOPackage().createNativeModules(context);
    manager = (TCMWTrackerManager) modules.get(0);
    utility = (TCMWUtility) modules.get(1);
  }

  static WritableMap device(String address) {
    WritableMap device = Arguments.createMap();
    device.putString("name", "TK-0001");
    device.putString("address", address);
    return device;
  }

  static BluetoothSocket socket() throws IOException {
    return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Address)
        .createRfcommSocketToServiceRecord(UUID.fromString(SerialPortUuid));
  }

  // Connects the manager to the tracker and waits until the link is open.
  TrackerHost connect() throws Exception {
    BluetoothSocket socket = socket();
    tracker = shadowOf(socket);
    manager.connectToService(0, device(Address), SerialPortUuid);
    for (int wait = 0; !socket.isConnected(); wait++) {
      assertTrue("link not open", wait < 500);
      Thread.sleep(10);
    }
    return this;
  }

  // Waits until no file transfer is on the connection's listener stack: a transfer reports its end
  // and then leaves the stack.
  void awaitNoListener() throws Exception {
    Field connection = TCMWTrackerManager.class.getDeclaredField("m_trackerConnection");
    connection.setAccessible(true);
    for (int wait = 0; ((TCMWTrackerConnection) connection.get(manager)).m_connectionListenerDelegate != null; wait++) {
      assertTrue("a transfer is still listening", wait < 200);
      Thread.sleep(10);
    }
  }

  // The next event of this name; events of other names before it are dropped.
  Event next(String name, int timeoutSeconds) throws InterruptedException {
    List<Event> seen = until(name, timeoutSeconds);
    return seen.get(seen.size() - 1);
  }

  Event next(String name) throws InterruptedException {
    return next(name, 5);
  }

  // All events up to and including the next one of this name.
  List<Event> until(String name, int timeoutSeconds) throws InterruptedException {
    List<Event> seen = new ArrayList<>();
    Event event;
    do {
      event = events.poll(timeoutSeconds, TimeUnit.SECONDS);
      assertNotNull("no event " + name, event);
      seen.add(event);
    } while (!event.name.equals(name));
    return seen;
  }

  // GETINFO, answered with InfoReply: the trackerConfigurationUpdated event's map.
  HashMap<String, Object> getInfo() throws Exception {
    manager.sendGetInfo(0);
    assertEquals("GETINFO\r\n", readLine());
    feed(InfoReply);
    return next("trackerConfigurationUpdated").map;
  }

  // The tracker's side
  String readLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    while (!line.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n")) {
      line.write(tracker.getOutputStreamSink().read());
    }
    return line.toString(StandardCharsets.ISO_8859_1);
  }

  void feed(String data) throws IOException {
    feed(data.getBytes(StandardCharsets.ISO_8859_1));
  }

  void feed(byte[] data) throws IOException {
    tracker.getInputStreamFeeder().write(data);
    tracker.getInputStreamFeeder().flush();
  }

  // An OBEX packet as the module wrote it: opcode, 16-bit length, the rest.
  byte[] readPacket() throws IOException {
    byte[] header = tracker.getOutputStreamSink().readNBytes(3);
    int length = (header[1] & 0xFF) << 8 | header[2] & 0xFF;
    ByteArrayOutputStream packet = new ByteArrayOutputStream();
    packet.write(header);
    packet.write(tracker.getOutputStreamSink().readNBytes(length - 3));
    return packet.toByteArray();
  }

  // Answers each packet as the tracker does, Continue to a PUT and Success to the last PUT and to
  // the disconnect, until the disconnect; returns the packets.
  List<byte[]> answerPackets() throws IOException {
    List<byte[]> packets = new ArrayList<>();
    byte[] packet;
    do {
      packet = readPacket();
      packets.add(packet);
      feed(new byte[] {(byte) (packet[0] == 0x02 ? 0x90 : 0xA0), 0x00, 0x03});
    } while (packet[0] != (byte) 0x81);
    return packets;
  }
}
