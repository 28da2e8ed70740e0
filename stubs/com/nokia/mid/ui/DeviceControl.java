// Stand-in for the Nokia UI API's DeviceControl (not the real one): keeps the vibra state, does not vibrate.
package com.nokia.mid.ui;

public final class DeviceControl {
    public static boolean vibrating;
    public static long vibraDuration;

    private DeviceControl() {
    }

    public static void startVibra(int freq, long duration) {
        vibrating = true;
        vibraDuration = duration;
    }

    public static void stopVibra() {
        vibrating = false;
    }
}
