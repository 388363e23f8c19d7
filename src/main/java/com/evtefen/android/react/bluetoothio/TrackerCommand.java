/*
 * Holds one tracker command: its IdTrackerCommand, the text to send, and how many milliseconds to
 * wait for a response.
 */
package com.evtefen.android.react.bluetoothio;

public class TrackerCommand {

    /**
     * The constructor always replaces this Invalid default with the id it is given.
     */
    IdTrackerCommand m_idTrackerCommand = IdTrackerCommand.IdTrackerCommandInvalid;
    String m_commandString;
    int m_responseTimeoutMs;

    public IdTrackerCommand idTrackerCommand() {
        return m_idTrackerCommand;
    }

    public String commandString() {
        return m_commandString;
    }

    public int responseTimeoutMs() {
        return m_responseTimeoutMs;
    }

    TrackerCommand(IdTrackerCommand idTrackerCommand, String commandString, int responseTimeoutMs) {
        m_idTrackerCommand = idTrackerCommand;
        m_commandString = commandString;
        m_responseTimeoutMs = responseTimeoutMs;
    }
}
