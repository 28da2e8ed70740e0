// Stand-in for the trial library (not the real one): allows a fixed number of launches,
// counted in a record store, and refuses every launch after them or when the store fails.
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class TrialOnLaunches {
    static final String STORE = "trial";
    public static final int MAX_LAUNCHES = 20;

    public static boolean checkedExpiration;

    private TrialOnLaunches() {
    }

    /** Counts this launch; true (expired) once MAX_LAUNCHES are used up or the store fails. */
    public static boolean expirationOnLaunches(MIDlet m) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            int used = 0;
            if (rs.getNumRecords() > 0) {
                byte[] b = rs.getRecord(1);
                used = ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
            }
            if (used < 0 || used >= MAX_LAUNCHES) {
                return true;
            }
            used++;
            byte[] b = {(byte) (used >>> 24), (byte) (used >>> 16), (byte) (used >>> 8), (byte) used};
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, b, 0, 4);
            } else {
                rs.addRecord(b, 0, 4);
            }
            return false;
        } catch (Exception e) {
            return true;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                    // already answered
                }
            }
        }
    }

    public static void setIsCheckedExpiration() {
        checkedExpiration = true;
    }
}
