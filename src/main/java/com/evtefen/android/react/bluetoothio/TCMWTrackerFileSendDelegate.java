/*
 * Receives upload callbacks: status changes of the whole transfer, and per-file byte progress with
 * the file's position among all files being sent.
 */
package com.evtefen.android.react.bluetoothio;

interface TCMWTrackerFileSendDelegate {
    void uploadStatusChanged(TCMWFileTransferStatus status,
                             int                    currentFileNumber,
                             int                    totalNumberOfFiles);
    void uploadProgress(String filename,
                        int    currentFileNumber,
                        int    totalNumberOfFiles,
                        int    fileBytesSent,
                        int    fileBytesTotal);
}
