/*
 * Tests uploads by playing the tracker. After each manager call, the test reads the CD and FILEPUT
 * lines, feeds the replies and collects the binary packets. It then rebuilds the file from the
 * packet bodies and compares it byte for byte. Helpers write test files into the app's files
 * directory, find a packet's body by stepping over its headers, and join the bodies of every
 * packet but the closing one. The cases cover the packet layout of a 600-byte file, the CRC and
 * RUNUPDATE for a file without an extension, an asset path, a two-file list, and failure from a
 * missing file or a CD error.
 */
package com.evtefen.android.react.bluetoothio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TCMWTrackerFileSendTest {
  static File file(String name, byte[] data) throws Exception {
    // Writing under getFilesDir() replaces any earlier file of that name, and the returned file's
    // path is what sendFilePut takes.
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    Files.write(file.toPath(), data);
    return file;
  }

  static byte[] bytes(int count) {
    byte[] data = new byte[count];
    for (int index = 0; index < count; index++) {
      // index * 7 cast to a byte repeats only every 256 bytes, so a chunk that is shifted or
      // dropped shows up in the comparison.
      data[index] = (byte) (index * 7);
    }
    return data;
  }

  // The data of a packet's body header (0x48, or 0x49 in the last), after its name and length
  // headers.
  static byte[] body(byte[] packet) {
    // Headers start after the 3-byte packet head. A 0xC3 header is a fixed 5 bytes; any other
    // header holds its own length in the two bytes after its id. For example, the name header 0x01
    // with length 23 moves the position from 3 to 26, and then 0xC3 moves it to 31.
    int position = 3;
    while (packet[position] != 0x48 && packet[position] != 0x49) {
      position += packet[position] == (byte) 0xC3 ? 5 : (packet[position + 1] & 0xFF) << 8 | packet[position + 2] & 0xFF;
    }
    // The body length includes the body header's own 3 bytes, so the data runs from position + 3
    // to position + length.
    int length = (packet[position + 1] & 0xFF) << 8 | packet[position + 2] & 0xFF;
    return Arrays.copyOfRange(packet, position + 3, position + length);
  }

  static byte[] data(List<byte[]> packets) throws Exception {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    // The last packet is left out because it is the 3-byte closing packet 0x81 0x00 0x03, which
    // has no body.
    for (byte[] packet : packets.subList(0, packets.size() - 1)) {
      data.write(body(packet));
    }
    return data.toByteArray();
  }

  // Plays the tracker for one file to a directory: ">" to CD, a line to FILEPUT, then the packets.
  static List<byte[]> answerUpload(TrackerHost host, String directory) throws Exception {
    assertEquals("CD " + directory + "\r\n", host.readLine());
    host.feed("CD " + directory + "\r\n>");
    assertEquals("FILEPUT\r\n", host.readLine());
    host.feed("OK\r\n");
    return host.answerPackets();
  }

  static void assertStatus(TrackerHost.Event event, TCMWFileTransferStatus status) {
    assertEquals(status.getValue(), event.map.get("fileTransferStatus"));
  }

  @Test
  public void sendFilePutUploadsTheFileInPackets() throws Exception {
    TrackerHost host = new TrackerHost().connect();
    byte[] notes = bytes(600);
    host.manager.sendFilePut(0, file("notes.txt", notes).getPath(), "logs", false);
    List<byte[]> packets = answerUpload(host, "logs");

    // 600 bytes in bodies of at most 256 gives 256 + 256 + 88 over three packets, plus the closing
    // packet.
    assertEquals(4, packets.size());
    byte[] first = packets.get(0);
    assertEquals(0x02, first[0]);
    // The name is sent upper-cased, as UTF-16BE with a closing NUL: 3 + 20 bytes gives the header
    // length of 23. The 0xC3 header after it holds the file size as a 4-byte int.
    ByteBuffer headers = ByteBuffer.allocate(28).put((byte) 0x01).putShort((short) 23)
        .put("NOTES.TXT\0".getBytes(StandardCharsets.UTF_16BE)).put((byte) 0xC3).putInt(600);
    assertArrayEquals(headers.array(), Arrays.copyOfRange(first, 3, 31));
    assertEquals(256, body(first).length);
    assertEquals(256, body(packets.get(1)).length);
    // The first packet starts with 0x02 and the last data packet with 0x82.
    assertEquals((byte) 0x82, packets.get(2)[0]);
    assertEquals(88, body(packets.get(2)).length);
    assertArrayEquals(new byte[] {(byte) 0x81, 0x00, 0x03}, packets.get(3));
    assertArrayEquals(notes, data(packets));

    List<TrackerHost.Event> events = host.until("uploadStatusChanged", 5);
    assertEquals("uploadProgress", events.get(0).name);
    assertStatus(events.get(events.size() - 1), TCMWFileTransferStatus.TCMWFileTransferStatusSuccess);

    // After the upload, its listener has to be gone, so that a following GETINFO reply reaches the
    // normal reply path again.
    host.awaitNoListener();
    host.getInfo();
  }

  @Test
  public void fileWithoutExtensionGetsCrcThenFirmwareUpdateRuns() throws Exception {
    TrackerHost host = new TrackerHost().connect();
    byte[] firmware = "123456789".getBytes(StandardCharsets.US_ASCII);
    host.manager.sendFilePut(0, "file://" + file("FIRMWARE", firmware).getPath(), "", true);
    // No destination, so no CD.
    assertEquals("FILEPUT\r\n", host.readLine());
    host.feed("OK\r\n");
    List<byte[]> packets = host.answerPackets();

    // The closing packet is the very last, so this is the last data packet; it ends with the CRC
    // low byte first, and "123456789" gives 0x29B1, sent as B1 29.
    byte[] last = packets.get(packets.size() - 2);
    assertArrayEquals(firmware, data(packets));
    assertArrayEquals(new byte[] {(byte) 0xB1, 0x29}, Arrays.copyOfRange(last, last.length - 2, last.length));
    assertEquals("RUNUPDATE\r\n", host.readLine());
    assertStatus(host.next("uploadStatusChanged"), TCMWFileTransferStatus.TCMWFileTransferStatusSuccess);
  }

  @Test
  public void bundleAssetIsUploadedFromTheAppsAssets() throws Exception {
    TrackerHost host = new TrackerHost().connect();
    // The scheme is dropped and the path opens in the app's assets; below, the test reads the same
    // asset directly to compare.
    host.manager.sendFilePut(0, "bundle-assets://update.txt", "fw", false);
    List<byte[]> packets = answerUpload(host, "fw");

    byte[] asset;
    try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open("update.txt")) {
      asset = input.readAllBytes();
    }
    // This check keeps the test from passing when the asset is empty on both sides.
    assertTrue(asset.length > 0);
    assertArrayEquals(asset, data(packets));
    assertStatus(host.next("uploadStatusChanged"), TCMWFileTransferStatus.TCMWFileTransferStatusSuccess);
  }

  @Test
  public void sendFileListSendsEachFile() throws Exception {
    TrackerHost host = new TrackerHost().connect();
    byte[] first = bytes(300);
    byte[] second = "second file".getBytes(StandardCharsets.US_ASCII);
    WritableArray fileList = Arguments.createArray();
    for (String name : new String[] {"one.txt", "two.txt"}) {
      WritableMap file = Arguments.createMap();
      file.putString("path", file(name, name.equals("one.txt") ? first : second).getPath());
      file.putString("destinationPath", "logs");
      file.putBoolean("runFirmwareUpdate", false);
      fileList.pushMap(file);
    }
    // Each file gets its own CD, FILEPUT and packets in list order, and the status event after
    // them counts both files.
    host.manager.sendFileList(0, fileList);
    assertArrayEquals(first, data(answerUpload(host, "logs")));
    assertArrayEquals(second, data(answerUpload(host, "logs")));

    TrackerHost.Event status = host.next("uploadStatusChanged");
    assertStatus(status, TCMWFileTransferStatus.TCMWFileTransferStatusSuccess);
    assertEquals(2, status.map.get("fileCount"));
    assertEquals(2, status.map.get("fileCountExpected"));
  }

  @Test
  public void missingFileOrCdErrorFailsTheUpload() throws Exception {
    TrackerHost host = new TrackerHost().connect();
    // No line is read before the status, and the next readLine sees only "CD nowhere", which shows
    // that nothing was written for the missing file.
    host.manager.sendFilePut(0, "/no/such/file.txt", "logs", false);
    assertStatus(host.next("uploadStatusChanged"), TCMWFileTransferStatus.TCMWFileTransferStatusFailed);
    host.awaitNoListener();

    host.manager.sendFilePut(0, file("notes.txt", bytes(10)).getPath(), "nowhere", false);
    assertEquals("CD nowhere\r\n", host.readLine());
    // CD ERROR fails the upload even with the prompt after it, and in both failure cases the
    // listener is removed.
    host.feed("CD ERROR\r\n>");
    assertStatus(host.next("uploadStatusChanged"), TCMWFileTransferStatus.TCMWFileTransferStatusFailed);
    host.awaitNoListener();
  }
}
