/*
 * Uploads one or more files, taken from app assets or from the file system, to a tracker over a
 * TCMWTrackerConnection. The upload uses a command exchange followed by OBEX PUT packets, driven
 * by a small state machine. sendFileList queues file descriptions, and fileListDequeAndSend pops
 * each one into sendFilePut, which opens the file, splits it into packets and fires EventContinue.
 * Device replies arrive through readyRead, whose per-state parsers feed EventContinue or
 * EventError into stateMachineEventHandler; connection timeouts arrive as EventTimeout. Each
 * acknowledged packet triggers the next, then a closing packet, then either the next queued file
 * or the final status report. The constructor registers this object as the connection's listener,
 * and close() unregisters it and drops the connection reference.
 */
package com.evtefen.android.react.bluetoothio;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * TCMWTrackerFileSend - send a file to a tracker device
 *
 * Create - open file, read file size and check for CRC append requirement
 * init - change directory (if required) and fileput command
 * sendPackets - send PUT command and object data (Body) until complete, then disconnect
 */
public class TCMWTrackerFileSend implements TCMWConnectionDelegate {
    private static final String TAG = "TCMWTrackerFileSend";
    /**
     * Read once when the class loads; every DbgLog call and each debug-only dump block depends on
     * it.
     */
    private static final boolean D = DebugHelper.isDebug();

    private final ReactApplicationContext m_reactContext;
    /**
     * Set by the constructor and cleared by close(), after the listener registration has been
     * popped.
     */
    TCMWTrackerConnection m_trackerConnection = null;
    /**
     * Holds only files not yet started: sendFileList replaces the whole list, and
     * fileListDequeAndSend removes entries from the front.
     */
    ArrayList<ReadableMap> m_fileList = new ArrayList<ReadableMap>();
    /**
     * List-wide totals: the count to send is fixed when the list is set, and the sent count grows
     * by one as each file finishes. Both are passed to uploadProgress and uploadStatusChanged when
     * a file completes.
     */
    int m_fileListCountToSend;
    int m_fileListCountSent;

    /**
     * Protocol phase of the current file. stateMachineEventHandler dispatches on it, and
     * readyReadHandler uses it to choose the response parser; the numeric values appear only in
     * log output.
     */
    private enum State {
        StateInvalid(-1),
        StateInit(0),
        StateSentChangeDirectory(1),
        StateSentFileput(2),
        StateSentPacket(3);

        private final int value;

        private State(int value) {
            this.value = value;
        }

        public int getValue() { return value; }
    }
    private State m_state;

    /**
     * Inputs to the state machine. Continue comes from the start of a file or a recognised reply,
     * Error from a failed open or a CD ERROR reply, and Timeout from the connection's receive
     * timeout.
     */
    private enum EventFileSend {
        EventTimeout(-1),
        EventContinue(0),
        EventError(1);

        private final int value;

        private EventFileSend(int value) {
            this.value = value;
        }

        public int getValue() { return value; }
    }

    TCMWFileInfo m_fileInfo;
    int m_bytesSent;
    /**
     * Index of the next packet to build. It runs from 0 to m_packetCountTotal - 1 for data
     * packets, equals the total when the closing packet is due, and exceeds it once that packet
     * has been sent.
     */
    int m_packetCount;
    int m_packetCountTotal;
    /**
     * Object data (file plus any CRC) left over beyond whole packets; zero means the data divides
     * evenly and no extra packet is counted.
     */
    int m_lastPacketByteCount;
    int m_packetDataLengthBytes;
    int m_fileSizeBytes;
    /**
     * Channel position of the stream when it was opened. Later positions are measured from it, so
     * fileBytesRemaining counts only bytes of this file even when the stream does not start at
     * zero.
     */
    long m_assetFilePositionOffset;
    /**
     * Set in open() for files with an empty extension; the CRC is then sent as two extra bytes at
     * the end of the last data packet.
     */
    boolean m_appendCrc16;
    int m_crc16;
    boolean m_runFirmwareUpdate;
    String m_filePath;
    String m_fileName;
    String m_remoteDestinationPath;
    AssetFileDescriptor m_assetFileDescriptor = null;
    File m_file = null;
    FileInputStream m_fileHandle = null;

    static final int TrackerVersionMinimumSupportedMajor = 13;
    static final int TrackerVersionMinimumSupportedMinor = 7;

    static final int PacketDataLengthBytes = 256;
    static final int PacketDataLengthFlowControlEnabledBytes = 959;
    /**
     * HeaderSizeBytes is a type byte plus a 16-bit length (write8 + write16).
     * LengthHeaderSizeBytes is a type byte plus a 32-bit value (write8 + write32).
     */
    static final int HeaderSizeBytes = 3;
    static final int LengthHeaderSizeBytes = 5;

    /**
     * Pushes this object as the connection's current listener, so readyRead and receiveTimeout
     * callbacks come here until close() pops it. The react context is taken from the connection so
     * assets can be opened.
     */
    public TCMWTrackerFileSend(TCMWTrackerConnection trackerConnection) {
        m_trackerConnection = trackerConnection;
        m_reactContext = m_trackerConnection.getReactApplicationContext();
        m_trackerConnection.pushListenerDelegate(this);
    }

    /**
     * Logs only when the debug flag was set at class load.
     */
    void DbgLog(String string) {
        if (D) {
            Log.d(TAG, string);
        }
    }

    // OBEX put with file name and length header
    static final byte TypeNameHeader = (byte) 0x01;
    static final byte TypeLengthHeader = (byte) 0xc3;

    // OBEX put headers
    static final byte TypePutHeaderPacket = (byte) 0x02;
    static final byte TypePutHeaderPacketLast = (byte) 0x82;
    /**
     * Indexed with isLastPacket ? 1 : 0, so the second entry goes on the final data packet; the
     * body header array below is indexed the same way.
     */
    static final byte[] TypePutHeader = { TypePutHeaderPacket, TypePutHeaderPacketLast };

    // OBEX put data body
    static final byte TypeBodyHeaderPacket = (byte) 0x48;
    static final byte TypeBodyHeaderPacketLast = (byte) 0x49;
    static final byte[] TypeBodyHeader = { TypeBodyHeaderPacket, TypeBodyHeaderPacketLast };

    /**
     * Only logs the requested value; open() passes true and close() passes false.
     */
    void setKeepScreenOn(boolean keepScreenOn) {
        DbgLog(String.format("ToDo: Android setKeepScreenOn(%b)", keepScreenOn));
    }

    private static final String AssetsScheme = "bundle-assets://";
    /**
     * Matches the scheme anywhere in the string, not only as a prefix.
     */
    boolean isAsset(String file) {
        return file.contains(AssetsScheme);
    }

    /**
     * Returns an open stream, or null for an empty path, an unreadable or zero-length regular
     * file, or an IOException. The caller owns any stream it receives and must close it.
     */
    FileInputStream openFileInputStream (final TCMWFileInfo fileInfo) {
        try {
            final String path = fileInfo.path();
            final String name = fileInfo.name();
            DbgLog(String.format("dbg: openFileInputStream: %s", path));

            if (path.length() <= 0) {
                return null;
            }

            FileInputStream inputStream = null;
            int size = 0;

            // Assets are opened through the AssetManager of the react context; a zero-length asset
            // is not rejected in this branch.
            if (fileInfo.isAsset()) {
                // Android Asset
                final AssetFileDescriptor assetFileDescriptor = m_reactContext.getAssets().openFd(path);
                size = (int) assetFileDescriptor.getLength();
                DbgLog(String.format("dbg: sendFileList assetFileDescriptor.getLength() size: %d bytes, %s", size, path));
                inputStream = assetFileDescriptor.createInputStream();
                DbgLog(String.format("dbg: openFileInputStream createInputStream: %s", path));
            } else {
                // bundle file
                final File file = new File(path);
                if (!file.canRead()) {
                    DbgLog(String.format("*** Failed to open file %s, path: %s", name, path));
                    return null;
                }
                inputStream = new FileInputStream(file);
                // The length is checked only after the stream is opened, so the stream is closed
                // before null is returned for an empty file.
                size = (int) file.length();
                if (size <= 0) {
                    inputStream.close();
                    return null;
                }
            }
            return inputStream;
        } catch (IOException e) {
            Log.e (TAG, String.format("IOException: %s", fileInfo.pathRaw()), e);
        }
        return null;
    }

    /**
     * Resets all per-file state, opens m_fileHandle, computes the CRC if one is needed, counts
     * packets, and sets StateInit. It returns false when no stream could be opened; m_state then
     * stays StateInvalid, so the caller's EventError ends in actionError.
     */
    boolean open(String filePath) {
        try {
            m_state = State.StateInvalid;
            m_runFirmwareUpdate = false;
            m_bytesSent = 0;
            m_packetCount = 0;
            m_packetCountTotal = 0;
            m_lastPacketByteCount = 0;
            m_packetDataLengthBytes = PacketDataLengthBytes;
            m_fileSizeBytes = 0;
            m_assetFilePositionOffset = 0;
            m_appendCrc16 = false;
            m_crc16 = 0;
            m_filePath = "";
            m_fileName = "";

            // Close any previous open file
            if (m_assetFileDescriptor != null) {
                m_assetFileDescriptor.close();
                m_assetFileDescriptor = null;
            }

            TCMWFileInfo fileInfo = new TCMWFileInfo(filePath, m_reactContext);
            m_fileHandle = openFileInputStream(fileInfo);
            if (m_fileHandle == null) {
                return false;
            }
            m_fileInfo = fileInfo;
            m_filePath = m_fileInfo.path();
            m_fileName = m_fileInfo.name();
            m_fileSizeBytes = (int) m_fileInfo.sizeBytes();
            // Object data is the file bytes plus, for files with an empty extension, the two CRC
            // bytes.
            int objectDataByteCount = m_fileSizeBytes;
            boolean isExtensionEmpty = m_fileInfo.extension().equalsIgnoreCase("");
            DbgLog(String.format("", isExtensionEmpty));
            // The CRC-16 covers the whole file. It is read through a second stream, so
            // m_fileHandle stays at its start position for the packet reads.
            if (isExtensionEmpty) {
                m_appendCrc16 = true;
                FileInputStream inputStream = openFileInputStream(fileInfo);
                byte buffer[] = new byte[(int)fileInfo.sizeBytes()];
                inputStream.read(buffer);
                inputStream.close();
                m_crc16 = TCMWCrc16Ccit.crc16Ccit(buffer);
                objectDataByteCount += 2;
            }

            // Calculate number of packets including any partial packet
            m_assetFilePositionOffset = m_fileHandle.getChannel().position();
            // Example: a 1000-byte file without extension gives 1002 object bytes. With 256-byte
            // packets that is 3 whole packets and 234 bytes left over, so the total becomes 4 data
            // packets.
            m_packetCountTotal = objectDataByteCount / m_packetDataLengthBytes;
            m_lastPacketByteCount = objectDataByteCount % m_packetDataLengthBytes;
            if (m_lastPacketByteCount > 0) {
                ++m_packetCountTotal;
            }
            m_bytesSent = 0;
            m_packetCount = 0;
            // StateInit is set only after every earlier step succeeded, so the EventContinue sent
            // next by sendFilePut starts the CD/FILEPUT exchange.
            m_state = State.StateInit;

            DbgLog(String.format("File..............: %s", fileInfo.name()));
            DbgLog(String.format("isAsset...........: %b", fileInfo.isAsset()));
            DbgLog(String.format("", isExtensionEmpty));
            DbgLog(String.format("Path..............: %s", fileInfo.path()));
            DbgLog(String.format("Path raw..........: %s", fileInfo.pathRaw()));
            DbgLog(String.format("Size..............: %d bytes", fileInfo.sizeBytes()));
            DbgLog(String.format("Extension.........: %s", fileInfo.extension()));
            DbgLog(String.format("appendCrc.........: %b", m_appendCrc16));
            DbgLog(String.format("", m_crc16));
            DbgLog(String.format("runFirmwareUpdate.: %b", m_runFirmwareUpdate));

            setKeepScreenOn(true);
            return true;
        } catch (FileNotFoundException e) {
            Log.e (TAG, String.format("FileNotFoundException: %s", filePath), e);
        } catch (IOException e) {
            Log.e (TAG, String.format("IOException: %s", filePath), e);
        }
        return true;
    }

    void sendFilePut(String filePath, String destinationPath, boolean runFirmwareUpdate) {
        // CRC fields are cleared before open(), which recomputes them from the new file.
        m_appendCrc16 = false;
        m_crc16 = 0;
        m_packetDataLengthBytes = PacketDataLengthBytes;

        // Requires a destination of "CAN" in any letter case and one of the two listed tracker
        // models.
        boolean flowControlEnabled = destinationPath.equalsIgnoreCase("CAN")
                && (m_trackerConnection.trackerConfiguration().trackerModel() == TCMWTrackerModel.TCMWTrackerModelCommander7
                    || m_trackerConnection.trackerConfiguration().trackerModel() == TCMWTrackerModel.TCMWTrackerModelCommanderIntegrated);
        if (flowControlEnabled) {
            // Larger packet size for CAN updates on Commander7 and Commander Integrated
            m_packetDataLengthBytes = PacketDataLengthFlowControlEnabledBytes;
        }

        if (!open(filePath)) {
            DbgLog(String.format("*** Failed to open filePath: %s", filePath));
            // The state is StateInvalid here, so this error is routed through stateInvalidHandler
            // to actionError.
            stateMachineEventHandler(EventFileSend.EventError);
            return;
        }
        // The destination and the update flag are stored after open(), because open() resets
        // m_runFirmwareUpdate to false.
        m_remoteDestinationPath = destinationPath;
        m_runFirmwareUpdate = runFirmwareUpdate;
        DbgLog(String.format("dbg: sendFilePut open..: %s", filePath));
        DbgLog(String.format("dbg: runFirmwareUpdate.: %b", m_runFirmwareUpdate));

        DbgLog(String.format("sendFilePut stateMachineEventHandler:EventContinue: send:\n%s", filePath));
        // From StateInit this sends the change-directory command or, for an empty destination,
        // goes straight to FILEPUT.
        stateMachineEventHandler(EventFileSend.EventContinue);
    }

    /**
     * A missing key reads as the given default instead of calling getBoolean.
     */
    private boolean mapGetBoolean(ReadableMap map, String key,  boolean defaultValue)
        {
            return map.hasKey(key) ? map.getBoolean(key) : defaultValue;
        }

    private boolean mapGetBoolean(ReadableMap file, String key)
    {
        return mapGetBoolean(file, key, false);
    }

    /**
     * A missing key reads as an empty string; an empty destinationPath later skips the
     * change-directory step.
     */
    private String mapGetString(ReadableMap file, String key)
    {
        return file.hasKey(key) ? file.getString(key) : "";
    }

    /**
     * Dequeue next ReadableMap *fileDict from m_fileList
     * then invoke sendFilePut()
     */
    int fileListDequeAndSend() {
        // Returns -1 when there is no list and 0 when the queue is empty. Otherwise it returns the
        // queue size before removal: with 3 queued, it returns 3 and leaves 2.
        if (m_fileList == null)
            return -1;
        int count = m_fileList.size();
        if (count <= 0) {
            return 0;
        }

        // Removing from the front keeps the order of the array given to sendFileList.
        ReadableMap file = m_fileList.remove(0);
        String path = mapGetString(file, "path");
        String destinationPath = mapGetString(file, "destinationPath");
        boolean runFirmwareUpdate = mapGetBoolean(file, "runFirmwareUpdate");

        DbgLog("sendFilePut:");
        DbgLog(String.format("path.............:%s", path));
        DbgLog(String.format("destinationPath..:%s", destinationPath));
        DbgLog(String.format("runFirmwareUpdate:%b", runFirmwareUpdate));

        sendFilePut(path, destinationPath, runFirmwareUpdate);

        return count;
    }

    /**
     * sendFileList - populate m_fileList from files[] array
     * then invoke fileListDequeAndSend()
     *
     * @param files
     */
    void sendFileList(ReadableArray files) {
        // Copies the maps into a new list, replacing any previous queue and resetting the sent
        // count. An empty array starts nothing and reports no status.
        ArrayList<ReadableMap> fileList = new ArrayList<ReadableMap>();
        for (int index = 0; index < files.size(); index++) {
            fileList.add(files.getMap(index));
        }
        m_fileList = fileList;
        m_fileListCountToSend = m_fileList.size();
        m_fileListCountSent = 0;
        DbgLog(String.format("sendFileList.: m_fileList.count:%d", m_fileListCountToSend));

        fileListDequeAndSend();
    }

    /**
     * Ends the whole sequence. It closes the current stream, pops the listener pushed by the
     * constructor, and drops the connection, so this instance takes no further callbacks.
     */
    void close() {
        try {
            setKeepScreenOn(false);
            if (m_fileHandle != null) {
                m_fileHandle.close();
                m_fileHandle = null;
                m_file = null;
            }
            // Remove (pop) this connection delegate
            if (m_trackerConnection != null) {
                m_trackerConnection.popListenerDelegate();
                m_trackerConnection = null;
            }
        } catch (IOException e) {
            Log.e (TAG, String.format("close() IOException: %s", m_filePath), e);
        }
    }

    void write8(ByteBuffer buffer, int value) {
        buffer.put((byte)value);
    }

    /**
     * ByteBuffer.allocate gives big-endian order, so write16 and write32 put the most significant
     * byte first; values are truncated to the field width.
     */
    void write16(ByteBuffer buffer, int value) {
        buffer.putShort((short)value);
    }

    void write32(ByteBuffer buffer, int value) {
        buffer.putInt(value);
    }

    /**
     * Writes each char as a 16-bit big-endian code unit, then a zero terminator, so n chars take 2
     * * (n + 1) bytes. This matches fileNameLength * 2 in actionSendNextPacket.
     */
    void writeString(ByteBuffer buffer, String string) {
        DbgLog(String.format("dbg: writeString[%d]={%s}", string.length(), string));
        for (int index=0; index<=string.length(); index++) {
            int value = (index < string.length())? (int)string.charAt(index) : 0;
            DbgLog(String.format("dbg: writeString[%d] 0x%04x", index, value));
            write16(buffer, value);
        }
    }

    /**
     * actionSendNextPacket
     *
     * @return boolean success
     */
    boolean actionSendNextPacket() {
        // Runs once per Continue, and m_packetCount picks one of three cases. Past the total, it
        // finishes this file; at the total, it sends the closing packet; otherwise it builds and
        // sends the next data packet. It returns false when the list is done or an IOException
        // ended the transfer.
        try {
            boolean isLastPacket;
            int fileBytesRemaining;
            int crcSizeBytes;
            int packetLength;
            int readBytesExt;
            int additionalHeadersByteCount;
            int packetDataLength;
            int fileNameLength;
            int timeoutMs;

            // Reached on the Continue that follows the closing packet; with 4 data packets, this
            // happens when m_packetCount is 5.
            if (m_packetCount > m_packetCountTotal) {
                ++m_fileListCountSent;
                // Run firmware update, if requested in input object
                if (m_runFirmwareUpdate) {
                    // Sent only after the whole file has been acknowledged, before progress is
                    // reported.
                    m_trackerConnection.sendCommand(IdTrackerCommand.IdTrackerCommandRunUpdate);
                }
                m_trackerConnection.delegate().uploadProgress(m_fileName, m_fileListCountSent, m_fileListCountToSend, m_fileSizeBytes, m_fileSizeBytes);
                DbgLog(String.format("*** m_fileList[%d]", m_fileList.size()));
                // Another queued file reuses this instance. Its handle is closed here, and
                // fileListDequeAndSend restarts open() and the state machine without popping the
                // listener.
                boolean isSendNextFile = (m_fileList.size() > 0);
                if (isSendNextFile) {
                    if (m_fileHandle != null) {
                        try {
                            m_fileHandle.close();
                            m_fileHandle = null;
                            m_file = null;
                        } catch (IOException e) {
                            Log.e (TAG, String.format("actionSendNextPacket() IOException: %s", m_filePath), e);
                        }
                    }
                    fileListDequeAndSend();
                    return true;
                } else {
                    // Only the last file reports success, with both list counts; close() then
                    // unregisters this listener.
                    m_trackerConnection.delegate().uploadStatusChanged(TCMWFileTransferStatus.TCMWFileTransferStatusSuccess, m_fileListCountSent, m_fileListCountToSend);
                    DbgLog("*** State Machine Exit ***");
                    m_state = State.StateInvalid;
                    close();
                    return false;
                }
            }
            // This three-byte packet carries only the opcode and its own total length, which is
            // written as 3.
            if (m_packetCount == m_packetCountTotal) {
                // All object data sent, end the OBEX session
                DbgLog("dbg: last packet sent");
                DbgLog("--- PUT Request ---");
                ByteBuffer packet = ByteBuffer.allocate(3);
                write8(packet, 0x81); // OBEX disconnect
                write16(packet, packet.capacity());
                if (D) {
                    DbgLog(String.format("packet.length......: %d", packet.capacity()));
                    DbgLog(String.format("*** Packet Headers: 0x%04x bytes ***", packet.capacity()));
                    DebugHelper.debugDumpHexBytes(packet);
                }
                DbgLog("Disconnect: signal end of OBEX session");

                m_trackerConnection.writePacket(packet, TCMWTrackerCommands.TrackerCommandsFilePutTimeoutMs);

                // Moving past the total makes the next Continue take the finishing branch above.
                m_packetCount++;
                return true;
            }

            // True for the final data packet: with 4 packets, index 3 gives 3 + 1 >= 4.
            isLastPacket = ((m_packetCount + 1) >= m_packetCountTotal);
            DbgLog(String.format("isLastPacket = %b", isLastPacket));

            // Counts unread file bytes from the channel position relative to where the stream
            // started; the CRC is not in the file, so it is never counted here. Example: after 768
            // of 1000 bytes, 232 remain and become the last packet's data.
            fileBytesRemaining = m_fileSizeBytes - (int)(m_fileHandle.getChannel().position() - m_assetFilePositionOffset);
            packetDataLength = m_packetDataLengthBytes;
            if (m_packetDataLengthBytes > fileBytesRemaining) {
                packetDataLength = fileBytesRemaining;
            }
            additionalHeadersByteCount = 0;
            fileNameLength = 0;
            crcSizeBytes = 0;

            // File name and length headers on first packet only
            if (m_packetCount == 0) {
                // The name length includes the zero terminator. "ABC" gives 4 units, or 8 bytes,
                // so the extra headers come to 3 + 5 + 8 = 16 bytes.
                fileNameLength = m_fileName.length() + 1;
                additionalHeadersByteCount = HeaderSizeBytes + LengthHeaderSizeBytes;
                additionalHeadersByteCount += fileNameLength * 2;
                DbgLog(String.format("fileName[%d]: \"%s\"", m_fileName.length(), m_fileName));
                DbgLog(String.format("additionalHeadersByteCount: %d", additionalHeadersByteCount));
            }

            // Last packet carries the 2-byte CRC-16
            if (isLastPacket && m_appendCrc16) {
                DbgLog("dbg: Add 2-bytes for CRC");
                crcSizeBytes = 2;
            }

            // PUT header and Body header plus any name/length headers
            packetLength = additionalHeadersByteCount + 2 * HeaderSizeBytes + packetDataLength + crcSizeBytes;

            DbgLog(String.format("dbg: m_fileHandle.getChannel().position(): %d", m_fileHandle.getChannel().position()));
            DbgLog(String.format("dbg: m_packetDataLengthBytes...: %d", m_packetDataLengthBytes));
            DbgLog(String.format("dbg: m_fileSizeBytes...........: %d", m_fileSizeBytes));
            DbgLog(String.format("dbg: fileBytesRemaining........: %d", fileBytesRemaining));
            DbgLog(String.format("dbg: HeaderSizeBytes...........: %d", HeaderSizeBytes));
            DbgLog(String.format("dbg: additionalHeadersByteCount: %d", additionalHeadersByteCount));
            DbgLog(String.format("dbg: objectDataByteCount.......: %d", packetDataLength));
            DbgLog(String.format("dbg: crcSizeBytes..............: %d", crcSizeBytes));
            DbgLog(String.format("dbg: packetLength..............: %d", packetLength));
            DbgLog(String.format("runFirmwareUpdate:%b", m_runFirmwareUpdate));

            DbgLog(String.format("dbg: ByteBuffer.allocate(%d)", packetLength));
            // The buffer is sized exactly, so the writes below must add up to packetLength. For
            // "ABC" with 256 data bytes on the first packet, that is 16 + 6 + 256 = 278.
            ByteBuffer packet = ByteBuffer.allocate(packetLength);

            DbgLog(String.format("===== Packet %d of %d, %d object data bytes ====", m_packetCount, m_packetCountTotal, packetDataLength + crcSizeBytes));
            DbgLog("--- PUT Request ---");
            write8(packet, TypePutHeader[isLastPacket ? 1 : 0]);
            // The length field covers the whole packet, headers included.
            write16(packet, packetLength);

            // File name and length headers only with first packet
            timeoutMs = TCMWTrackerCommands.TrackerCommandsFilePutTimeoutMs;
            if (m_packetCount == 0) {
                // Longer timeout for the first packet
                timeoutMs = TCMWTrackerCommands.TrackerCommandsFilePutFirstPacketTimeoutMs;
                DbgLog("--- Name Header ---");
                write8(packet, TypeNameHeader);
                // The name header length counts its own 3-byte header plus the UTF-16 name: 11 for
                // "ABC".
                write16(packet, fileNameLength * 2 + HeaderSizeBytes);
                // Only the name sent to the device is upper-cased; progress reports keep
                // m_fileName as it was opened.
                writeString(packet, m_fileName.toUpperCase());
                DbgLog("--- Length Header ---");
                write8(packet, TypeLengthHeader);
                // The length header carries the file size without the CRC bytes.
                write32(packet, m_fileSizeBytes);
            }

            DbgLog("--- Body Header ---");
            write8(packet, TypeBodyHeader[isLastPacket ? 1 : 0]);
            write16(packet, packetDataLength + HeaderSizeBytes);

            // Position after all headers; only the debug dump uses it, to split headers from data.
            final int headerByteCount = packet.position();

            // Read data from the file
            byte[] objectData = new byte[packetDataLength + crcSizeBytes];

            // The array has room for the data plus the CRC. On the last packet with a CRC, the
            // remaining file bytes fill the front and the CRC is written into the final two bytes.
            m_fileHandle.read(objectData);  // Read into object data buffer

            // Append 16-bit CRC to last packet data, low byte first
            if (isLastPacket && m_appendCrc16) {
                int crcOffset = objectData.length - 2;
                DbgLog(String.format("dbg: Add CRC16: packet.capacity(): %d", packet.capacity()));
                DbgLog(String.format("dbg: Add CRC16: packetLength.....: %d", packetLength));
                DbgLog(String.format("", crcOffset));
                DbgLog(String.format("", m_crc16));
                objectData[crcOffset] = (byte)(m_crc16 & 0xff);
                objectData[crcOffset + 1] = (byte)((m_crc16 >> 8) & 0xff);
            }

            // Append the object data to the packet
            readBytesExt = objectData.length;
            // This fills the buffer to its capacity before it is handed to writePacket.
            packet.put(objectData, 0, readBytesExt);

            if (D) {
                int bytesAvailable, headerBytes;
                headerBytes = headerByteCount;
                bytesAvailable = packetLength - headerBytes;
                DbgLog(String.format("packet.length......: %d", packetLength));
                DbgLog(String.format("bytesAvailable.....: %d", bytesAvailable));
                DbgLog(String.format("objectDataByteCount: %d", packetDataLength));
                DbgLog(String.format("crcSizeBytes.......: %d", crcSizeBytes));
                DbgLog(String.format("*** Packet Headers: 0x%04x bytes ***", headerBytes));
                DebugHelper.debugDumpHexBytes(packet, headerBytes);
                DbgLog(String.format("*** Object Data: 0x%04x bytes ***", packetDataLength));
                DebugHelper.dumpHexBytes(objectData, packetDataLength + crcSizeBytes);
            }

            // The timeout chosen above applies to the device's reply to this packet.
            m_trackerConnection.writePacket(packet, timeoutMs);
            DbgLog(String.format("Packet bytes sent: %d", packet.capacity()));

            // Only file bytes are counted, so progress reaches m_fileSizeBytes without the CRC;
            // for example, 512 of 1000 logs 51 percent.
            m_bytesSent += packetDataLength;
            if (D) {
                int percentSent = (m_fileSizeBytes > 0)
                        ? (m_bytesSent * 100) / m_fileSizeBytes
                        : 0;
                DbgLog(String.format("%d percent: Sent %d of %d bytes", percentSent, m_bytesSent, m_fileSizeBytes));
                DbgLog("-------------------------");
            }

            // Per-packet progress always reports file 0 of 1, unlike the finishing report, which
            // uses the list counts.
            m_trackerConnection.delegate().uploadProgress(m_fileName, 0, 1, m_bytesSent, m_fileSizeBytes);
            m_packetCount++;

            return true;
        } catch (IOException e) {
            // Any read or channel failure ends the whole transfer through actionError.
            Log.e (TAG, String.format("actionSendNextPacket() IOException: %s", m_filePath), e);
            actionError();
            return false;
        }
    }

    /**
     * Reports failure as file 0 of 1 whatever the list position, then closes, which pops the
     * listener; queued files are not attempted.
     */
    void actionError() {
        DbgLog(String.format("*** actionError in state: %d", m_state.getValue()));
        m_state = State.StateInvalid;

        // ToDo: Android Review error reporting for file_list support?
        m_trackerConnection.delegate().uploadStatusChanged(TCMWFileTransferStatus.TCMWFileTransferStatusFailed, 0, 1);
        close();
    }

    /**
     * Same outcome as actionError, without the state log line.
     */
    void actionReceiveTimeout() {
        // State timeout
        m_state = State.StateInvalid;
        m_trackerConnection.delegate().uploadStatusChanged(TCMWFileTransferStatus.TCMWFileTransferStatusFailed, 0, 1);
        close();
    }

    void stateInitHandler(EventFileSend eventIn) {
        switch (eventIn) {
            case EventTimeout:
                actionReceiveTimeout();
                break;
            case EventContinue:
                // Go to StateSentChangeDirectory if remoteDestinationPath has 1 or more characters
                if (m_remoteDestinationPath.length() == 0) {
                    // Calling the next handler directly, while still in StateInit, sends FILEPUT
                    // at once and sets StateSentFileput.
                    stateSentChangeDirectoryHandler(EventFileSend.EventContinue);
                    break;
                }
                // The state changes before the command is sent, so a reply is parsed by the
                // change-directory handler.
                m_state = State.StateSentChangeDirectory;
                m_trackerConnection.sendCommand(IdTrackerCommand.IdTrackerCommandChangeDirectory, m_remoteDestinationPath);
                break;
            case EventError:
                actionError();
                break;
        }
    }

    void stateSentChangeDirectoryHandler(EventFileSend eventIn) {
        switch (eventIn) {
            case EventTimeout:
                actionReceiveTimeout();
                break;
            case EventContinue:
                // The FILEPUT reply is a line ending in CR LF, matched in
                // readyReadHandlerStateSentFileput.
                m_state = State.StateSentFileput;
                m_trackerConnection.sendCommand(IdTrackerCommand.IdTrackerCommandFilePut);
                break;
            case EventError:
                actionError();
                break;
        }
    }

    void stateSentFileputHandler(EventFileSend eventIn) {
        switch (eventIn) {
            case EventTimeout:
                actionReceiveTimeout();
                break;
            case EventContinue:
                m_state = State.StateSentPacket;
                // The first data packet goes out here; later ones come from
                // stateSentPacketHandler.
                actionSendNextPacket();
                break;
            case EventError:
                actionError();
                break;
        }
    }

    void stateSentPacketHandler(EventFileSend eventIn) {
        switch (eventIn) {
            case EventTimeout:
                actionReceiveTimeout();
                break;
            case EventContinue:
                m_state = State.StateSentPacket;
                actionSendNextPacket();
                break;
            case EventError:
                actionError();
                break;
        }
    }

    void stateInvalidHandler(EventFileSend eventIn) {
        DbgLog(String.format("*** stateInvalidHandler event: %d in state: StateInvalid", eventIn.getValue()));
        // Any event reaching the invalid state, Continue included, is treated as an error.
        actionError();
    }

    void stateMachineEventHandler(EventFileSend eventIn) {
        // Every State constant has a case here; a constant added without one reaches default and
        // throws.
        switch (m_state) {
            case StateInvalid:
                stateInvalidHandler(eventIn);
                break;
            case StateInit:
                stateInitHandler(eventIn);
                break;
            case StateSentChangeDirectory:
                stateSentChangeDirectoryHandler(eventIn);
                break;
            case StateSentFileput:
                stateSentFileputHandler(eventIn);
                break;
            case StateSentPacket:
                stateSentPacketHandler(eventIn);
                break;
            default:
                DbgLog("*** Error - Missing case statement for stateMachineEventHandler " + m_state.name() + ", event:" + eventIn.name());
                throw new AssertionError(eventIn.name() + "not handled for stateMachineEventHandler " + m_state.name());
        }
    }

    /**
     * Read terminated string response from the device
     * @param searchString
     * @return Non empty response
     */
    private String getLineResponse(String searchString) {
        // Returns an empty string while the terminator has not arrived, leaving the buffer
        // untouched so a later readyRead can retry. Otherwise it consumes everything up to and
        // including the terminator.
        String response = "";
        final int searchIndex = m_trackerConnection.indexOf(searchString);
        if (searchIndex == -1) {
            DbgLog(String.format("*** Not found line terminated with: '%s'", Util.logString(searchString)));
            return response;
        }
        final int readLength = searchIndex + searchString.length();
        response = m_trackerConnection.readData(readLength);
        DbgLog(String.format("Found line terminated with: '%s'", Util.logString(searchString)));
        DbgLog(String.format("", response.length()));
        return response;
    }

    void readyReadHandlerStateSentChangeDirectory () {
        // Change-directory replies end at '>'. A reply that starts with "CD ERROR" fails the
        // transfer, and any other complete reply continues.
        String response = getLineResponse(">");
        if (response.length() <= 0) {
            return;
        }
        if (response.startsWith("CD ERROR")) {
            DbgLog("*** Error change directory failed");
            DbgLog(String.format("bytesAvailable: %d", m_trackerConnection.readBytesAvailable()));
            stateMachineEventHandler(EventFileSend.EventError);
        } else {
            DbgLog("Pattern Found for CD response");
            stateMachineEventHandler(EventFileSend.EventContinue);
        }
    }

    void readyReadHandlerStateSentFileput () {
        // Any complete line counts as the acknowledgement; its content is not checked.
        String response = getLineResponse("\r\n");
        if (response.length() <= 0) {
            return;
        }
        DbgLog("Pattern Found for FILEPUT command response");
        stateMachineEventHandler(EventFileSend.EventContinue);
    }

    void readyReadHandlerStateSentPacket () {
        String searchStringContinue = new String(new char[] {0x90, 0x00, 0x03}); // OBEX Continue
        int searchIndex = m_trackerConnection.indexOf(searchStringContinue);
        // Continue is checked first; if both patterns are buffered, only Continue is consumed and
        // the other bytes stay in the buffer. Data before the match is consumed with it.
        if (searchIndex >= 0) {
            // Found continue
            DbgLog("Pattern Found for packet continue");
            final int readLength = searchIndex + searchStringContinue.length();
            String response = m_trackerConnection.readData(readLength);
            DbgLog(String.format("", response.length(), DebugHelper.stringToByteHexString(response)));
            // Stop the state timeout
            m_trackerConnection.receiveResponseTimeoutStop();
            stateMachineEventHandler(EventFileSend.EventContinue);
            return;
        }
        String searchStringEnd = new String(new char[] {0xA0, 0x00, 0x03}); // OBEX Success
        searchIndex = m_trackerConnection.indexOf(searchStringEnd);
        if (searchIndex >= 0) {
            // Found end of body
            DbgLog("Pattern Found for packet final");
            final int readLength = searchIndex + searchStringEnd.length();
            String response = m_trackerConnection.readData(readLength);
            DbgLog(String.format("", response.length(), DebugHelper.stringToByteHexString(response)));
            // Stop the state timeout
            m_trackerConnection.receiveResponseTimeoutStop();
            stateMachineEventHandler(EventFileSend.EventContinue);
        }
    }

    void readyReadHandler() {
        // In StateInit and StateInvalid, incoming data is ignored and left in the connection
        // buffer.
        switch (m_state) {
            case StateSentChangeDirectory:
                readyReadHandlerStateSentChangeDirectory();
                break;
            case StateSentFileput:
                readyReadHandlerStateSentFileput();
                break;
            case StateSentPacket:
                readyReadHandlerStateSentPacket();
                break;
        }
    }

    // TCMWConnectionDelegate Interface

    /**
     * Handle TCMWConnectionDelegate interface callback
     */
    @Override
    public void readyRead() {
        readyReadHandler();
    }

    /**
     * Handle TCMWConnectionDelegate interface callback
     */
    @Override
    public void receiveTimeout() {
        // State timeout
        stateMachineEventHandler(EventFileSend.EventTimeout);
    }

    /**
     * Handle TCMWConnectionDelegate interface callback
     */
    @Override
    public void connected(TCMWBluetoothDeviceInfo deviceInfo) {
        // Bubble up connected event
        m_trackerConnection.connected(deviceInfo);
        throw new AssertionError(String.format("%s Interface method not implemented TCMWTrackerConnectionDelegate.connected()", TAG));
    }

    /**
     * Handle TCMWConnectionDelegate interface callback
     */
    @Override
    public void error(int statusCode, String message) {
        throw new AssertionError(String.format("%s Interface method not implemented TCMWTrackerConnectionDelegate.error(%s)", TAG, message));
    }

}
