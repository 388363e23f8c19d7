/*
 * Downloads log files from a tracker over a TCMWTrackerConnection by sending one command and
 * parsing the text replies with a small state machine. downloadStart flushes the receive buffer,
 * sets Init and fires Continue. Each state change then calls readyRead directly, because bytes
 * already buffered raise no new signal, so readyReadHandler first parses a 'LOGFILES n' line and
 * then, for each file, a 'PUT size mimetype name' header followed by exactly size bytes of
 * payload. Qzip payloads are inflated before they are passed on. Progress, each completed file and
 * the final Success or Failed status go to the connection's delegate(), and close() detaches the
 * reader from the connection.
 */
package com.evtefen.android.react.bluetoothio;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class TCMWTrackerLogFileReader implements TCMWConnectionDelegate {
    private static final String TAG = "TCMWTrackerLogFileReader";
    /**
     * When false, DbgLog writes nothing, but the String.format arguments at each call site are
     * still built.
     */
    private static final boolean D = DebugHelper.isDebug();

    /**
     * Set by the constructor and set to null by close(), while every handler works through it, so
     * downloadStart must not be called again after close().
     */
    TCMWTrackerConnection m_trackerConnection = null;
    /**
     * Invalid means no download is running: stateMachineEventHandler only logs events in it and
     * readyReadHandler ignores data in it.
     */
    TCMWTrackerLogFileReaderState m_state = TCMWTrackerLogFileReaderState.TCMWTrackerLogFileReaderStateInvalid;
    // Stored command value to send from initialise state
    IdTrackerCommand m_idTrackerCommand = IdTrackerCommand.IdTrackerCommandInvalid;

    /**
     * Counts readyRead calls since the last receive timeout; a timeout finding a nonzero count
     * restarts the timer, one finding zero fails the download.
     */
    int m_watchDogCounter;
    int m_lineCounter;
    /**
     * Incremented by each parsed PUT header, so it holds the one-based number of the file
     * currently arriving.
     */
    int m_indexOfDownloadFileInProgress;
    /**
     * Counts files whose payload was fully read; the download ends once it reaches
     * m_fileCountExpected, which comes from the LOGFILES line.
     */
    int m_fileCountReceived;
    int m_fileCountExpected;
    int m_totalBytesReceived;
    int m_fileByteCount;
    /**
     * Payload size taken from the current PUT header; the data handler waits until at least this
     * many bytes are buffered and then reads exactly this many.
     */
    int m_fileByteCountExpected;
    /**
     * Empty until the first PUT header; getLineResponse compares it with the qzip type so binary
     * data is not logged as text.
     */
    String m_fileMimeType;
    String m_fileName;
    private static final String TCMWTrackerLogFileReaderMimeTypeXml     = "application/xml";
    /**
     * A PUT with exactly this mime type has its payload inflated by unCompress; any other type is
     * passed on as read.
     */
    private static final String TCMWTrackerLogFileReaderMimeTypeXmlQzip = "application/qzip";

    /**
     * Pushes itself onto the connection's listener stack so readyRead and receiveTimeout arrive
     * here; close() pops it again.
     */
    public TCMWTrackerLogFileReader(TCMWTrackerConnection trackerConnection) {
        m_trackerConnection = trackerConnection;
        // Push or add this listener into listener list
        m_trackerConnection.pushListenerDelegate(this);
    }

    void DbgLog(String logString) {
        if(D) Log.d(TAG, logString);
    }

    // Set KeepScreenOn
    void setKeepScreenOn(boolean keepScreenOn) {
        DbgLog(String.format("ToDo: Android setKeepScreenOn(%b)", keepScreenOn));
    }

    // MARK: - TCMWTrackerFileReceive
    public void downloadStart(IdTrackerCommand idTrackerCommand) {
        // The command is stored so stateInitHandler can send it once the state machine starts; all
        // per-download counters are reset first.
        m_idTrackerCommand = idTrackerCommand;

        m_watchDogCounter = 0;
        m_lineCounter = 0;
        m_indexOfDownloadFileInProgress = 0;

        m_fileCountReceived = 0;
        m_fileCountExpected = 0;
        m_totalBytesReceived = 0;

        // For each PUT response
        m_fileByteCount = 0;
        m_fileByteCountExpected = 0;
        m_fileMimeType = "";
        m_fileName = "";

        // Ensure anything in buffer is removed
        int bytesAvailable = m_trackerConnection.readBytesAvailable();
        // The flush must come before the simulated reply below or that reply would be removed, and
        // stale bytes left here would be parsed as the LOGFILES line.
        if(bytesAvailable > 0) {
            String removedData = m_trackerConnection.readData(bytesAvailable);
            DbgLog(String.format("Removed %d bytes", removedData.length()));
        }

        bytesAvailable = m_trackerConnection.readBytesAvailable();
        DbgLog(String.format("readBytesAvailable %d bytes",
                bytesAvailable));

        // For GetFeatures a LOGFILES line announcing one file is placed in the receive buffer
        // before the command goes out, so the SentGetLogs step parses it at once and then waits
        // for a single PUT reply.
        if(m_idTrackerCommand == IdTrackerCommand.IdTrackerCommandGetFeatures) {
            // Simulate the LOGFILES response for this command
            final String logFilesResponse = "LOGFILES 1\r\n";
            m_trackerConnection.writeStringToReceiveBuffer(logFilesResponse);
            DbgLog(String.format("readBytesAvailable: %d", m_trackerConnection.readBytesAvailable()));
        }

        setKeepScreenOn(true);

        // The state must be Init before the event; in Invalid, stateMachineEventHandler would only
        // log and nothing would be sent.
        m_state = TCMWTrackerLogFileReaderState.TCMWTrackerLogFileReaderStateInit;
        stateMachineEventHandler(TCMWTrackerLogFileReaderEvent.TCMWTrackerLogFileReaderEventContinue);
    }

    /**
     * Default download uses the GetLogs command.
     */
    public void downloadStart() { downloadStart(IdTrackerCommand.IdTrackerCommandGetLogs); }

    /**
     * Ends the download after success or failure: stops the response timer, marks the connection
     * idle, discards unread bytes and pops this listener before dropping the connection reference.
     */
    void close() {
        m_trackerConnection.receiveResponseTimeoutStop();
        m_trackerConnection.setIdle();
        m_state = TCMWTrackerLogFileReaderState.TCMWTrackerLogFileReaderStateInvalid;
        int bytesAvailable = m_trackerConnection.readBytesAvailable();
        if(bytesAvailable > 0) {
            String removedData = m_trackerConnection.readData(bytesAvailable);
            DbgLog(String.format("Removed %d bytes", removedData.length()));
        }
        DbgLog(String.format("readBytesAvailable %d bytes",
                m_trackerConnection.readBytesAvailable()));
        setKeepScreenOn(false);
        if (m_trackerConnection != null) {
            m_trackerConnection.popListenerDelegate();
            m_trackerConnection = null;
        }
    }

    /**
     * Moves to Invalid, reports Failed with the fixed counts 0 of 1 rather than the real progress,
     * and closes.
     */
    void actionError() {
        m_state = TCMWTrackerLogFileReaderState.TCMWTrackerLogFileReaderStateInvalid;
        m_trackerConnection.delegate().downloadStatusChanged(TCMWFileTransferStatus.TCMWFileTransferStatusFailed, 0, 1);
        close();
    }

    /**
     * Example: if three chunks arrived since the last timeout the count is 3, so it is zeroed and
     * the timer restarts; if the next timeout then finds 0, Failed is reported and the reader
     * closes.
     */
    void actionReceiveTimeout() {
        DbgLog( "TCMWTrackerLogFileReader actionReceiveTimeout" );
        // Data arrived since the last timeout, so clear the count and wait the default timeout again
        // instead of failing.
        if(m_watchDogCounter > 0) {
            m_watchDogCounter = 0;
            m_trackerConnection.receiveResponseTimeoutStart(TCMWTrackerCommands.TrackerCommandsDefaultTimeoutMs);
        }
        else {
            if(D) {
                DbgLog("fileData: actionReceiveTimeout\ncontent???");
            }
            m_trackerConnection.delegate().downloadStatusChanged(TCMWFileTransferStatus.TCMWFileTransferStatusFailed, 0, 1);
            close();
        }
    }

    /**
     * Only Continue advances from Init: it sends the stored command, and because the state
     * changed, stateMachineEventHandler then calls readyRead, which parses any reply already
     * buffered such as the simulated LOGFILES line.
     */
    void stateInitHandler(TCMWTrackerLogFileReaderEvent event) {
        switch(event) {
            case TCMWTrackerLogFileReaderEventTimeout:
                actionReceiveTimeout();
                break;
            case TCMWTrackerLogFileReaderEventContinue:
                m_state = TCMWTrackerLogFileReaderState.TCMWTrackerLogFileReaderStateSentGetLogs;
                m_trackerConnection.sendCommand(m_idTrackerCommand);
                break;
            case TCMWTrackerLogFileReaderEventError:
                actionError();
                break;
            default:
                break;
        }
    }

    /**
     * Continue here follows a LOGFILES line with a positive count, so the next text read is
     * expected to be a PUT header.
     */
    void stateSentGetLogsHandler(TCMWTrackerLogFileReaderEvent event) {
        switch(event) {
            case TCMWTrackerLogFileReaderEventTimeout:
                actionReceiveTimeout();
                break;
            case TCMWTrackerLogFileReaderEventContinue:
                m_state = TCMWTrackerLogFileReaderState.TCMWTrackerLogFileReaderStateReceivingFileHeader;
                break;
            case TCMWTrackerLogFileReaderEventError:
                actionError();
                break;
            default:
                break;
        }
    }

    /**
     * Continue here follows a parsed PUT header, so the bytes that follow are that file's payload.
     */
    void stateSentReceivingFileHeaderHandler(TCMWTrackerLogFileReaderEvent event) {
        switch(event) {
            case TCMWTrackerLogFileReaderEventTimeout:
                actionReceiveTimeout();
                break;
            case TCMWTrackerLogFileReaderEventContinue:
                m_state = TCMWTrackerLogFileReaderState.TCMWTrackerLogFileReaderStateReceivingFileData;
                break;
            case TCMWTrackerLogFileReaderEventError:
                actionError();
                break;
            default:
                break;
        }
    }

    /**
     * Continue leaves the state unchanged, so no manual readyRead follows; the data handler itself
     * switches back to ReceivingFileHeader between files.
     */
    void stateSentReceivingFileDataHandler(TCMWTrackerLogFileReaderEvent event) {
        switch(event) {
            case TCMWTrackerLogFileReaderEventTimeout:
                actionReceiveTimeout();
                break;
            case TCMWTrackerLogFileReaderEventContinue:
                m_state = TCMWTrackerLogFileReaderState.TCMWTrackerLogFileReaderStateReceivingFileData;
                break;
            case TCMWTrackerLogFileReaderEventError:
                actionError();
                break;
            default:
                break;
        }
    }

    /**
     * Runs the handler for the current state and, if it changed the state, calls readyRead once so
     * bytes already buffered are parsed in the new state. That readyRead can fire further events,
     * so a buffer holding several replies is consumed through this recursion rather than a loop.
     */
    void stateMachineEventHandler(TCMWTrackerLogFileReaderEvent event) {
        TCMWTrackerLogFileReaderState prevState = m_state;
        switch (m_state) {
            case TCMWTrackerLogFileReaderStateInvalid:
                DbgLog("stateMachineEventHandler StateInvalid");
                break;
            case TCMWTrackerLogFileReaderStateInit:
                stateInitHandler(event);
                break;
            case TCMWTrackerLogFileReaderStateSentGetLogs:
                stateSentGetLogsHandler(event);
                break;
            case TCMWTrackerLogFileReaderStateReceivingFileHeader:
                stateSentReceivingFileHeaderHandler(event);
                break;
            case TCMWTrackerLogFileReaderStateReceivingFileData:
                stateSentReceivingFileDataHandler(event);
                break;
            default:
                DbgLog("*** Error - Missing case statement for stateMachineEventHandler " + m_state.name() + ", event:" + event.name());
                // Reached for a state with no case above, such as Done.
                throw new java.lang.AssertionError(event.name() + "not handled for stateMachineEventHandler " + m_state.name());
        }
        if(prevState != m_state) {
            // State changed, as bytes already in buffer 'readyRead' signal will not be signaled, 
            // So trigger the handler manually
            readyRead();
        }
    }

    /**
     * Removes and returns everything up to and including the first lineTerminator, or returns ""
     * and leaves the buffer untouched when it is absent; callers treat "" as waiting for more
     * data. Example: buffer 'LOGFILES 2\r\nPUT...' with '\r\n' gives index 10, reads 12 chars and
     * leaves 'PUT...'.
     */
    private String getLineResponse(String lineTerminator) {
        String response = "";
        // Search received data for match
        int index = m_trackerConnection.indexOf(lineTerminator);
        if (index == -1) {
            DbgLog(String.format("*** Not found line terminated with: '%s'", Util.logString(lineTerminator)));
        }
        else {
            final int indexEndPos = index + lineTerminator.length();
            response = m_trackerConnection.readData(indexEndPos);
            DbgLog(String.format("Found line terminated with: '%s'", Util.logString(lineTerminator)));
            if(m_fileMimeType.equals(TCMWTrackerLogFileReaderMimeTypeXmlQzip)) {
                DbgLog(String.format("rx[%d]={Qzip}", response.length()));
            }
            else {
                DbgLog(String.format("rx[%d]={%s}", response.length(), Util.logString(response)));
            }
        }
        return response;
    }

    /**
     * Waits for a reply ending in '>'; a reply starting with 'CD ERROR' fires Error, and any other
     * reply fires Continue.
     */
    void readyReadHandlerStateSentChangeDirectory() {
        String response = getLineResponse(">");
        if(response.length() <= 0)
            return;

        if (response.startsWith("CD ERROR")) {
            DbgLog("*** Error change directory failed");
            DbgLog(String.format("bytesAvailable: %d", m_trackerConnection.readBytesAvailable()));
            stateMachineEventHandler(TCMWTrackerLogFileReaderEvent.TCMWTrackerLogFileReaderEventError);
        }
        else {
            DbgLog("Pattern Found for CD response");
            stateMachineEventHandler(TCMWTrackerLogFileReaderEvent.TCMWTrackerLogFileReaderEventContinue);
        }
    }

    /**
     * Consumes one CRLF-terminated line without checking its content and fires Continue.
     */
    void readyReadHandlerStateSentFileput() {
        // Looking for <cr><lf>
        String response = getLineResponse("\r\n");
        if(response.length() <= 0)
            return;
        stateMachineEventHandler(TCMWTrackerLogFileReaderEvent.TCMWTrackerLogFileReaderEventContinue);
    }

    void readyReadHandlerStateSentGetLogs() {
        // Looking for <cr><lf>
        String response = getLineResponse("\r\n");
        if(response.length() <= 0)
            return;
        DbgLog("readyReadHandlerStateSentGetLogs found <cr><lf>");

        // "LOGFILES %d\r\n"
        String responsePattern = "(LOGFILES)\\s+(\\d+)";
        // Example: 'LOGFILES 3\r\n' gives group 2 = '3'. find() searches anywhere in the line, so
        // text before LOGFILES is accepted.
        Pattern pattern = Pattern.compile(responsePattern);
        Matcher logFilesMatcher = pattern.matcher(response);
        if(!logFilesMatcher.find( )) {
            DbgLog("*** Unexpected GETLOGS LOGFILES response");
            stateMachineEventHandler(TCMWTrackerLogFileReaderEvent.TCMWTrackerLogFileReaderEventError);
        }
        else {
            // The pattern allows only digits, so the count 0 is the only value that takes the
            // immediate Success branch; a digit string too large for int makes parseInt throw
            // NumberFormatException out of this handler.
            m_fileCountExpected = Integer.parseInt(logFilesMatcher.group(2));
            if (m_fileCountExpected <= 0) {
                // Done
                m_trackerConnection.delegate().downloadStatusChanged(TCMWFileTransferStatus.TCMWFileTransferStatusSuccess, 0, m_fileCountExpected);
                close();
            } else {
                stateMachineEventHandler(TCMWTrackerLogFileReaderEvent.TCMWTrackerLogFileReaderEventContinue);
            }
        }
    }
    // Header of a PUT response
    void readyReadHandlerStateReceivingFileHeader() {
        // Looking for <cr><lf>
        String response = getLineResponse("\r\n");
        if(response.length() <= 0)
            return;
        DbgLog("readyReadHandlerStateReceivingFileHeader found <cr><lf>");

        //"PUT %d %@ %@\r\n"
        final String responsePattern = "^(PUT)\\s+(\\d+)\\s+(\\S+)\\s+(\\S+)";
        // Anchored at the line start. Example: 'PUT 1200 application/qzip log1.xml\r\n' gives size
        // 1200, mime type 'application/qzip' and name 'log1.xml'; extra words after the name are
        // ignored.
        final Pattern pattern = Pattern.compile(responsePattern);
        final Matcher putMatchPattern = pattern.matcher(response);

        if(!putMatchPattern.find( )) {
            DbgLog("*** Unexpected GETLOGS PUT response");
            stateMachineEventHandler(TCMWTrackerLogFileReaderEvent.TCMWTrackerLogFileReaderEventError);
        }
        else {
            String dataLengthString = putMatchPattern.group(2);
            m_fileByteCount = 0;
            m_fileByteCountExpected = Integer.parseInt(dataLengthString);
            m_fileMimeType = putMatchPattern.group(3);
            m_fileName = putMatchPattern.group(4);
            m_indexOfDownloadFileInProgress++;

            DbgLog(String.format("dbg: filename: %s, %d bytes, %s", m_fileName,
                    m_fileByteCountExpected,
                    m_fileMimeType));
            stateMachineEventHandler(TCMWTrackerLogFileReaderEvent.TCMWTrackerLogFileReaderEventContinue);
        }
    }

    // Big-endian 32-bit integer at index
    private static int getInt(byte[] bytes, int index) {
        // Example: bytes 00 00 10 00 starting at index give 4096. Fewer than four bytes from index
        // throws ArrayIndexOutOfBoundsException, which unCompress catches and turns into "".
        return (bytes[index+0] & 0xFF) << 24 |
                (bytes[index+1] & 0xFF) << 16 |
                (bytes[index+2] & 0xFF) << 8 |
                (bytes[index+3] & 0xFF);
    }

    // Data is a 4-byte uncompressed length followed by zlib data
    String unCompress(String dataSource) {
        // Returns the inflated payload decoded as UTF-8, or "" when the input is shorter than four
        // bytes, the zlib stream is invalid, or it yields a different length than the prefix
        // states.
        try {

            // ToDo: should this be WITHOUT_HEADER = -15 ?
            final byte[] sourceData = dataSource.getBytes(StandardCharsets.ISO_8859_1);
            DebugHelper.dumpHexBytes(sourceData, 64);

            // ISO-8859-1 maps each char from 0 to 255 to one byte, so a payload carried as a
            // String comes back byte for byte; the first four bytes hold the expected output size.
            final int destLength = getInt(sourceData, 0);
            DbgLog(String.format("dataSource.length(): %d", dataSource.length()));
            DbgLog(String.format("destLength: %d", destLength));
            DbgLog(String.format("destLength.........: %d", destLength));
            int actualExtractSize = 0;
            // Create the decompression object
            final Inflater inflater = new Inflater(false);
            inflater.setInput(sourceData, 4, sourceData.length-4);
            // Output grows with the data actually inflated, up to destLength bytes
            final ByteArrayOutputStream destinationStream = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            try {
                // Each pass asks for at most the remaining size; example: destLength 10000
                // inflates 4096, 4096, then 1808. A zero count, when more input or a dictionary is
                // needed, ends the loop with the size short.
                while (actualExtractSize < destLength && !inflater.finished()) {
                    final int count = inflater.inflate(buffer, 0, Math.min(buffer.length, destLength - actualExtractSize));
                    if (count <= 0) {
                        break;
                    }
                    destinationStream.write(buffer, 0, count);
                    actualExtractSize += count;
                }
            } finally {
                // Releases the native zlib memory held by the Inflater, also when inflate throws.
                inflater.end();
            }
            final byte[] destinationData = destinationStream.toByteArray();

            DbgLog(String.format("actualExtractSize: %d", actualExtractSize));

            DbgLog(String.format("uncompress....: success = %b", actualExtractSize == destLength));

            // The caller treats this empty return as a failed file.
            if (actualExtractSize != destLength) {
                DbgLog("*** Z_DATA_ERROR: Input data is corrupted");
                DbgLog("* Error unCompress returned nil, see: http://tracker.example/bugzilla/show_bug.cgi?id=847");
                return "";
            }

            return new String(destinationData, 0, destinationData.length, StandardCharsets.UTF_8);

        } catch(DataFormatException e) {
            Log.e(TAG, "*** DataFormatException uncompressing qzip", e);
        }  catch(Exception e) {
            Log.e(TAG, "*** Unexpected exception in unCompress", e);
        }
        return "";
    }

    // PUT XXXX description xxx.xxx\r\n + data
    void readyReadHandlerStateReceivingFileData() {
        // The buffer may already hold the start of the next PUT header, so this count can exceed
        // the expected size, and the progress callback reports it as it is.
        int dataLength = m_trackerConnection.readBytesAvailable();

        // For file transfer UI
        DbgLog(String.format("******* File: %d / %d **************", m_fileCountReceived, m_fileCountExpected));
        DbgLog(String.format("* File: %s", m_fileName));
        DbgLog(String.format("* Rx: %d of %d bytes", dataLength, m_fileByteCountExpected));
        DbgLog("************************************");
        m_trackerConnection.delegate().downloadProgress(m_fileName, m_fileCountReceived, m_fileCountExpected, dataLength, m_fileByteCountExpected);

        // Example: with 1200 expected and 800 buffered this returns and the next readyRead
        // re-enters; with 1500 buffered, 1200 are read and 300 stay for the next header.
        if(m_fileByteCountExpected > dataLength)
            return;

        // Counted before the read so the completion callback gets a one-based file number.
        m_fileCountReceived++;

        // else, complete. Read actual expected data, which may be more then when GUI update, depending on timing
        String fileData = m_trackerConnection.readData(m_fileByteCountExpected);
        // After inflating, the expected size is replaced by the decoded length; the next PUT
        // header overwrites it.
        if(m_fileMimeType.equals(TCMWTrackerLogFileReaderMimeTypeXmlQzip)) {
            fileData = unCompress(fileData);
            m_fileByteCountExpected = fileData.length();
        }

        // Any empty result takes this branch, not only a failed decompression; the failure is
        // reported with a zero-based file number and a total of 1, and the download still carries
        // on.
        if(fileData.length() <= 0) {
            // Assume uncompress failed
            DbgLog("*** Error unCompress returned nil, see: http://tracker.example/bugzilla/show_bug.cgi?id=847");
            int currentFileNumber = m_fileCountReceived-1/*0 based*/;
            m_trackerConnection.delegate().downloadStatusChanged(TCMWFileTransferStatus.TCMWFileTransferStatusFailed, currentFileNumber, 1);
        }
        else {
            m_trackerConnection.delegate().downloadFileCompleted(m_fileName, m_fileCountReceived, m_fileCountExpected, fileData);
        }

        // Once the counted files reach the LOGFILES total, Success is reported and the reader
        // closes.
        if (m_fileCountReceived >= m_fileCountExpected) {
            m_trackerConnection.delegate().downloadStatusChanged(TCMWFileTransferStatus.TCMWFileTransferStatusSuccess, m_fileCountReceived, m_fileCountExpected);
            close();
        } else {
            // A header already buffered will not signal again, so parse it now.
            m_state = TCMWTrackerLogFileReaderState.TCMWTrackerLogFileReaderStateReceivingFileHeader;
            readyRead();
        }
    }

    /**
     * Routes buffered data to the parser for the current state; the watchdog count grows on every
     * call, even in Invalid and Init, which ignore the data.
     */
    void readyReadHandler() {
        // Count activity for the inactivity watchdog
        m_watchDogCounter++;

        switch (m_state) {
            case TCMWTrackerLogFileReaderStateInvalid:
            case TCMWTrackerLogFileReaderStateInit:
                break;
            case TCMWTrackerLogFileReaderStateSentGetLogs:
                readyReadHandlerStateSentGetLogs();
                break;
            case TCMWTrackerLogFileReaderStateReceivingFileHeader:
                readyReadHandlerStateReceivingFileHeader();
                break;
            case TCMWTrackerLogFileReaderStateReceivingFileData:
                readyReadHandlerStateReceivingFileData();
                break;
            default:
                throw new java.lang.AssertionError("readyReadHandler not handled for state" + m_state.name());
        }
    }

    //MARK: - TCMWConnectionDelegate
    @Override
    public void connected(TCMWBluetoothDeviceInfo connectedBluetoothDeviceInfo) {
        m_trackerConnection.connected(connectedBluetoothDeviceInfo);
        throw new java.lang.AssertionError(String.format("%s Interface method not implemented TCMWTrackerConnectionDelegate.connected()", TAG));
    }

    @Override
    public void error(int error, String errorDescription) {
        throw new java.lang.AssertionError(String.format("%s Interface method not implemented TCMWTrackerConnectionDelegate.error(%s)", TAG, errorDescription));
    }

    @Override
    public void readyRead() {
        // Called by the connection when data arrives, and directly by this class after each state
        // change.
        readyReadHandler();
    }

    @Override
    public void receiveTimeout() {
        // Timeouts go through the state machine, so in Invalid they are only logged and in the
        // other handled states they run actionReceiveTimeout.
        stateMachineEventHandler(TCMWTrackerLogFileReaderEvent.TCMWTrackerLogFileReaderEventTimeout);
    }

    /**
     * Inputs to stateMachineEventHandler: Continue advances the state, Error ends the download
     * with Failed, and Timeout runs the watchdog check.
     */
    private enum TCMWTrackerLogFileReaderEvent {
        TCMWTrackerLogFileReaderEventTimeout(-1),
        TCMWTrackerLogFileReaderEventContinue(0),
        TCMWTrackerLogFileReaderEventError(1);

        private final int value;

        public int getValue() {
            return value;
        }

        TCMWTrackerLogFileReaderEvent(int value) {
            this.value = value;
        }
    }

    /**
     * States of the download; Done is declared but no handler sets it.
     */
    public enum TCMWTrackerLogFileReaderState {
        TCMWTrackerLogFileReaderStateInvalid(0),
        TCMWTrackerLogFileReaderStateInit(1),
        TCMWTrackerLogFileReaderStateSentGetLogs(2),
        TCMWTrackerLogFileReaderStateReceivingFileHeader(3),
        TCMWTrackerLogFileReaderStateReceivingFileData(4),
        TCMWTrackerLogFileReaderStateDone(5);

        private final int value;

        TCMWTrackerLogFileReaderState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
