/*
 * Drives a tracker log download end to end over Robolectric's Bluetooth socket shadow. Each test
 * connects a TrackerHost, starts a transfer through the manager, reads the command line the
 * tracker receives, feeds back raw reply bytes, then checks the events sent toward JS. put frames
 * a payload behind a "PUT <length> <mime> <name>" line, and qzip puts a length header before zlib
 * data. Event order matters, since next drops events of other names before the one it waits for.
 */
package com.evtefen.android.react.bluetoothio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

@RunWith(RobolectricTestRunner.class)
public class TCMWTrackerLogFileReaderTest {
  static final String TrackLog = "<track><point lat=\"47.1\" lon=\"8.5\"/><point lat=\"47.2\" lon=\"8.6\"/></track>";
  static final String InfoXml = "<info serial=\"SN0001\"/>";

  // application/qzip: the inflated length, 4 bytes big-endian, then zlib data.
  static byte[] qzip(String text, int lengthHeader) {
    byte[] data = text.getBytes(StandardCharsets.UTF_8);
    Deflater deflater = new Deflater();
    deflater.setInput(data);
    deflater.finish();
    byte[] buffer = new byte[1024];
    int count = deflater.deflate(buffer);
    // The header comes in as a parameter so a test can declare a wrong inflated length, such as
    // TrackLog.length() + 10. ByteBuffer writes the int big-endian by default.
    return ByteBuffer.allocate(4 + count).putInt(lengthHeader).put(buffer, 0, count).array();
  }

  static byte[] put(String mimeType, String name, byte[] data) throws Exception {
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    // The length counts payload bytes only, not the header line: for InfoXml the line reads "PUT
    // 23 application/xml info.xml" and CRLF. ISO-8859-1 keeps one byte per character.
    file.write(String.format("PUT %d %s %s\r\n", data.length, mimeType, name).getBytes(StandardCharsets.ISO_8859_1));
    file.write(data);
    return file.toByteArray();
  }

  static void assertStatus(TrackerHost.Event event, TCMWFileTransferStatus status, int fileCount, int fileCountExpected) {
    assertEquals(status.getValue(), event.map.get("fileTransferStatus"));
    assertEquals(fileCount, event.map.get("fileCount"));
    assertEquals(fileCountExpected, event.map.get("fileCountExpected"));
  }

  @Test
  public void downloadGivesEachFileThenSuccess() throws Exception {
    TrackerHost host = new TrackerHost().connect();
    host.manager.downloadStart(0);
    assertEquals("GETLOGS\r\n", host.readLine());

    byte[] trackData = qzip(TrackLog, TrackLog.length());
    byte[] track = put("application/qzip", "track.xml", trackData);
    host.feed("LOGFILES 2\r\n");
    // The first 40 bytes hold the PUT line and only the start of the zlib data, so
    // downloadProgress must come before the file is complete.
    host.feed(Arrays.copyOfRange(track, 0, 40));
    TrackerHost.Event progress = host.next("downloadProgress");
    assertEquals("track.xml", progress.map.get("fileName"));
    // bytesExpected is the PUT length, the 4-byte header plus zlib data, not TrackLog's inflated
    // length.
    assertEquals(trackData.length, progress.map.get("bytesExpected"));
    // The first file's end and the whole second file come in one write.
    ByteArrayOutputStream rest = new ByteArrayOutputStream();
    rest.write(track, 40, track.length - 40);
    rest.write(put("application/xml", "info.xml", InfoXml.getBytes(StandardCharsets.UTF_8)));
    host.feed(rest.toByteArray());
    TrackerHost.Event completed = host.next("downloadFileCompleted");
    assertEquals("track.xml", completed.map.get("fileName"));
    // fileData is the inflated text, so this checks decompression as well as framing.
    assertEquals(TrackLog, completed.map.get("fileData"));
    assertEquals(1, completed.map.get("fileCount"));
    assertEquals(2, completed.map.get("fileCountExpected"));

    List<TrackerHost.Event> events = host.until("downloadStatusChanged", 1);
    // The last event is the status change, so the one before it must be info.xml's completion,
    // with nothing in between.
    completed = events.get(events.size() - 2);
    assertEquals("info.xml", completed.map.get("fileName"));
    assertEquals(InfoXml, completed.map.get("fileData"));
    assertStatus(events.get(events.size() - 1), TCMWFileTransferStatus.TCMWFileTransferStatusSuccess, 2, 2);
  }

  @Test
  public void logFilesLineDecidesTheOutcome() throws Exception {
    TrackerHost host = new TrackerHost().connect();
    host.manager.downloadStart(0);
    host.readLine();
    host.feed("LOGFILES 0\r\n");
    assertStatus(host.next("downloadStatusChanged"), TCMWFileTransferStatus.TCMWFileTransferStatusSuccess, 0, 0);
    // The second downloadStart waits until the first reader has left the listener stack.
    host.awaitNoListener();

    host.manager.downloadStart(0);
    host.readLine();
    // A reply other than a LOGFILES line fails the download, reported as 0 of 1.
    host.feed("BUSY\r\n");
    assertStatus(host.next("downloadStatusChanged"), TCMWFileTransferStatus.TCMWFileTransferStatusFailed, 0, 1);
  }

  @Test
  public void qzipWithWrongLengthFailsThatFileOnly() throws Exception {
    TrackerHost host = new TrackerHost().connect();
    host.manager.downloadStart(0);
    host.readLine();
    host.feed("LOGFILES 2\r\n");
    host.feed(put("application/qzip", "track.xml", qzip(TrackLog, TrackLog.length() + 10)));
    // A length header 10 bytes off fails this file at once, reported as 0 of 1, yet the reader
    // goes on to the next file.
    assertStatus(host.next("downloadStatusChanged"), TCMWFileTransferStatus.TCMWFileTransferStatusFailed, 0, 1);

    host.feed(put("application/xml", "info.xml", InfoXml.getBytes(StandardCharsets.UTF_8)));
    assertEquals(InfoXml, host.next("downloadFileCompleted").map.get("fileData"));
    assertStatus(host.next("downloadStatusChanged"), TCMWFileTransferStatus.TCMWFileTransferStatusSuccess, 2, 2);
  }

  @Test
  public void trackerThatStopsMidFileFailsTheDownload() throws Exception {
    TrackerHost host = new TrackerHost().connect();
    long start = System.currentTimeMillis();
    host.manager.downloadStart(0);
    host.readLine();
    // The PUT line announces 100 bytes but only InfoXml's 23 follow, so the reader waits for data
    // that never comes.
    host.feed("LOGFILES 1\r\nPUT 100 application/xml info.xml\r\n" + InfoXml);
    // The 16-second wait leaves room for the delay the reader takes before it reports failure,
    // checked at 11900 ms below.
    assertStatus(host.next("downloadStatusChanged", 16), TCMWFileTransferStatus.TCMWFileTransferStatusFailed, 0, 1);
    long elapsed = System.currentTimeMillis() - start;
    assertTrue("failed after " + elapsed, elapsed >= 11900);
    host.awaitNoListener();

    // With the reader gone from the listener stack, replies go to the command layer again.
    host.getInfo();
  }

  @Test
  public void getFeaturesDownloadsItsOneFile() throws Exception {
    TrackerHost host = new TrackerHost().connect();
    // GETFEATURES gets a single PUT with no LOGFILES line before it, and completes as 1 of 1.
    host.manager.getFeatures(0);
    assertEquals("GETFEATURES\r\n", host.readLine());
    host.feed(put("application/xml", "features.xml", InfoXml.getBytes(StandardCharsets.UTF_8)));
    TrackerHost.Event completed = host.next("downloadFileCompleted");
    assertEquals("features.xml", completed.map.get("fileName"));
    assertEquals(InfoXml, completed.map.get("fileData"));
    assertStatus(host.next("downloadStatusChanged"), TCMWFileTransferStatus.TCMWFileTransferStatusSuccess, 1, 1);
  }
}
