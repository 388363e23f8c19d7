/*
 * Drives TCMWTrackerManager through a TrackerHost helper that connects, feeds bytes as the
 * tracker, reads the lines the manager writes and returns the events it emits by name. The tests
 * cover module registration, opening and closing a link, connection failures, replies that match
 * no pending command, GETINFO parsing of full and short replies, JSON commands, and the response
 * timeout of each command. The tests wait on real time, and the timeout test alone takes at least
 * about 18 seconds.
 */
package com.evtefen.android.react.bluetoothio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TCMWTrackerConnectionTest {
  @Test
  public void packageRegistersBothModules() {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    TCMWBluetoothIOPackage bluetoothIOPackage = new TCMWBluetoothIOPackage();
    List<String> names = new ArrayList<>();
    for (NativeModule module : bluetoothIOPackage.createNativeModules(context)) {
      names.add(module.getName());
    }
    assertEquals(Arrays.asList("TCMWTrackerManager", "TCMWUtility"), names);
    assertTrue(bluetoothIOPackage.createViewManagers(context).isEmpty());
  }

  @Test
  public void connectionNewAnswersAndConnectionCloseClosesTheLink() throws Exception {
    TrackerHost host = new TrackerHost().connect();
    Object[][] answer = new Object[1][];
    // The callback's one argument, 0, is the connection id that every later call in these tests
    // passes.
    host.manager.connectionNew(args -> answer[0] = args);
    assertArrayEquals(new Object[] {0}, answer[0]);

    // Here the id goes in as the string "0", while the other calls take the int 0.
    host.manager.connectionClose("0");
    assertFalse(TrackerHost.socket().isConnected());
  }

  @Test
  public void linkThatCannotOpenGivesConnectionFailed() throws Exception {
    TrackerHost host = new TrackerHost();
    // An address that is not a valid Bluetooth address fails before any socket exists, and the
    // connectionFailed event carries no map.
    host.manager.connectToService(0, TrackerHost.device("not an address"), TrackerHost.SerialPortUuid);
    assertNull(host.next("connectionFailed").map);

    BluetoothSocket socket = TrackerHost.socket();
    socket.close();
    // The socket from the lookup is closed and set to throw on connect, so the second attempt
    // fails inside connect() rather than at the address check.
    shadowOf(socket).setConnectException(new IOException("refused"));
    host.manager.connectToService(0, TrackerHost.device(TrackerHost.Address), TrackerHost.SerialPortUuid);
    host.next("connectionFailed");
  }

  @Test
  public void commandRepliesThatMatchNothingAreConsumed() throws Exception {
    TrackerHost host = new TrackerHost().connect();
    // A line before any command is sent; the link goes on reading after it.
    host.feed("HELLO\r\n");
    // The pause lets the link thread take in the stray line while no command is pending.
    Thread.sleep(200);
    host.manager.sendCommand(0, IdTrackerCommand.IdTrackerCommandChangeDirectory.ordinal(), "logs", true);
    assertEquals("CD logs\r\n", host.readLine());
    // A CD reply that no pending command wants has to be consumed; otherwise it would sit in the
    // buffer ahead of the GETINFO reply.
    host.feed("CD ERROR\r\n");

    host.manager.sendGetInfo(0);
    assertEquals("GETINFO\r\n", host.readLine());
    // The stray HELLO before the $TSI line must be skipped, and the isEmpty check below shows that
    // neither stray line nor the CD error raised an event.
    host.feed("HELLO\r\n" + TrackerHost.InfoReply);
    assertEquals("SN0001", host.next("trackerConfigurationUpdated").map.get("serialNumber"));
    assertTrue(host.events.isEmpty());
  }

  @Test
  public void getInfoGivesTheTrackerConfiguration() throws Exception {
    TrackerHost host = new TrackerHost().connect();
    Map<String, Object> info = host.getInfo();
    assertEquals("13.7.2", info.get("version"));
    assertEquals("2.1", info.get("dspVersion"));
    assertEquals(1234, info.get("onTimeMinutes"));
    assertEquals("SN0001", info.get("serialNumber"));
    assertEquals(TCMWTrackerModel.TCMWTrackerModelTKRecon4.getValue(), info.get("trackerModel"));
    assertEquals(TCMWTrackerRadioRegion.TCMWTrackerRadioRegionUhfUsa.getValue(), info.get("radioRegionCode"));
    assertEquals("TK-0001", info.get("bluetoothName"));
    assertEquals("00:11:22:33:AA:BB", info.get("bluetoothAddress"));
    // Dates change from the compact 20150930T194243 form to ISO-style text; only the prefix is
    // checked, so any zone suffix may follow.
    assertTrue(((String) info.get("dateTimeCurrent")).startsWith("2015-09-30T19:42:43"));
    assertTrue(((String) info.get("dateTimeOfManufacture")).startsWith("2014-01-01T08:00:00"));
    assertTrue(((String) info.get("dateTimeWarranty")).startsWith("2017-01-01T00:00:00"));
    assertEquals(TCMWTrackerControl.TCMWTrackerControlDrillLok.getValue(), info.get("trackerControl"));
    // The raw reply line goes to JS next to the parsed fields.
    assertEquals(TrackerHost.InfoReply, info.get("getInfo"));

    // Too few fields: the event still comes, with the fields there were.
    host.manager.sendGetInfo(0);
    host.readLine();
    // With only two fields after the type, missing text fields come back as "" and the model as
    // its Invalid value.
    host.feed("$TSI,13.8.0,2.2\r\n");
    info = host.next("trackerConfigurationUpdated").map;
    assertEquals("13.8.0", info.get("version"));
    assertEquals("2.2", info.get("dspVersion"));
    assertEquals("", info.get("serialNumber"));
    assertEquals(TCMWTrackerModel.TCMWTrackerModelInvalid.getValue(), info.get("trackerModel"));
  }

  @Test
  public void jsonCommandGivesJsonReply() throws Exception {
    TrackerHost host = new TrackerHost().connect();
    WritableMap command = Arguments.createMap();
    command.putString("id", "conn");
    command.putString("ssid", "x");
    host.manager.sendJson(0, command);
    String line = host.readLine();
    // The JSON command goes out as one line ending in CR LF, holding only the map's two keys.
    assertTrue(line.endsWith("}\r\n"));
    JSONObject sent = new JSONObject(line);
    assertEquals(2, sent.length());
    assertEquals("conn", sent.getString("id"));
    assertEquals("x", sent.getString("ssid"));

    // The reply nests an object with a mixed array; when compared with the event's map, 1 and 6
    // stay Integer and "auto" stays a string.
    host.feed("{\"id\":\"conn\",\"status\":{\"ok\":true,\"channels\":[1,6,\"auto\"]}}\r\n");
    HashMap<String, Object> status = new HashMap<>();
    status.put("ok", true);
    status.put("channels", new ArrayList<>(Arrays.asList(1, 6, "auto")));
    HashMap<String, Object> reply = new HashMap<>();
    reply.put("id", "conn");
    reply.put("status", status);
    assertEquals(reply, host.next("jsonReply").map);
  }

  @Test
  public void unansweredCommandsTimeOut() throws Exception {
    TrackerHost host = new TrackerHost().connect();
    long start = System.currentTimeMillis();
    host.manager.sendGetInfo(0);
    host.next("receiveTimeout", 9);
    long elapsed = System.currentTimeMillis() - start;
    // GETINFO waits about 6 s, and the accepted window is 5.9 to 8 s; for example, 6040 ms passes.
    assertTrue("GETINFO timed out after " + elapsed, elapsed >= 5900 && elapsed < 8000);

    WritableMap command = Arguments.createMap();
    command.putString("id", "conn");
    start = System.currentTimeMillis();
    host.manager.sendJson(0, command);
    host.next("receiveTimeout", 15);
    elapsed = System.currentTimeMillis() - start;
    // A JSON command waits about 12 s, twice as long as GETINFO, so the timeout depends on the
    // command rather than being one fixed value.
    assertTrue("conn timed out after " + elapsed, elapsed >= 11900 && elapsed < 14000);
  }
}
