/*
 * Pairs each tracker radio region with an integer code and converts a code back into its region.
 * The codes 0 through 20 are declared in order with no gaps, so each constant's value equals its
 * ordinal.
 */
package com.evtefen.android.react.bluetoothio;

public enum TCMWTrackerRadioRegion {
    TCMWTrackerRadioRegionUnknown(0),
    TCMWTrackerRadioRegionUhfUsa(1),
    TCMWTrackerRadioRegionUhfEurope(2),
    TCMWTrackerRadioRegionUhfCanada(3),
    TCMWTrackerRadioRegionUnused4(4),
    TCMWTrackerRadioRegionUhfAustralia(5),
    TCMWTrackerRadioRegionUnused6(6),
    TCMWTrackerRadioRegionUhfGermany(7),
    TCMWTrackerRadioRegionUnused8(8),
    TCMWTrackerRadioRegionUhfSweden(9),
    TCMWTrackerRadioRegionUnused10(10),
    TCMWTrackerRadioRegionUnused11(11),
    TCMWTrackerRadioRegionUhfFinland(12),
    TCMWTrackerRadioRegion2400MHzGlobal(13),
    TCMWTrackerRadioRegion900MHzNorthAmerica(14),
    TCMWTrackerRadioRegion900MHzAustralia(15),
    TCMWTrackerRadioRegion900MhzBrazil(16),
    TCMWTrackerRadioRegion900MHzSingapore(17),
    TCMWTrackerRadioRegion868MHzEurope(18),
    TCMWTrackerRadioRegion865MHzIndia(19),
    TCMWTrackerRadioRegionInvalid(20);

    private final int value;

    TCMWTrackerRadioRegion(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    // Function to convert an integer value back to an enum constant
    public static TCMWTrackerRadioRegion fromValue(int value) {
        // Linear search over all 21 constants; 7 returns UhfGermany and 20 returns Invalid.
        for (TCMWTrackerRadioRegion region : TCMWTrackerRadioRegion.values()) {
            if (region.getValue() == value) {
                return region;
            }
        }
        // Codes outside 0..20, such as 21 or -1, fall back to Unknown rather than Invalid, so they
        // look the same as a code of 0.
        return TCMWTrackerRadioRegionUnknown;
    }
}
