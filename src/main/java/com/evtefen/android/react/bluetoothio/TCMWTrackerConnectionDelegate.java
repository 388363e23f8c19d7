package com.evtefen.android.react.bluetoothio;

// =============================
// TCMW Tracker connection delegate. Use this instead of the TCMWConnection delegate to include Tracker configuration change notifications
interface TCMWTrackerConnectionDelegate extends TCMWConnectionDelegate {
    /**
     * Called when the tracker reports a changed configuration, with the new values.
     */
    void trackerConfigurationUpdated(TCMWTrackerConfiguration trackerConfiguration);
}
