/*
 * Declares the callbacks a log file download reports through: byte progress for the named file
 * while its data arrives, a completion call carrying each file's content with its position among
 * all files, and the overall status of the whole download.
 */
package com.evtefen.android.react.bluetoothio;

// =============================
// TCMW Tracker log file reader transfer delegate.
interface TCMWTrackerLogFileReaderDelegate {
    void downloadFileCompleted(String             filename,
                               int                currentFileNumber,
                               int                totalNumberOfFiles,
                               byte[] fileData );
    void downloadProgress(String                  filename,
                          int                     currentFileNumber,
                          int                     totalNumberOfFiles,
                          int                     fileBytesReceived,
                          int                     fileBytesTotal);
    // Overall status of download operation.
    void downloadStatusChanged(TCMWFileTransferStatus status,
                               int                    currentFileNumber,
                               int                    totalNumberOfFiles);
}
