/*
 * Map of capability keys to values, as produced when a JSON object is read into a HashMap of
 * Objects, with typed getters for a few known keys. Each timeout getter reads a seconds value as a
 * Double, truncates it to an int and multiplies by 1000. For example, 90.7 becomes 90 and then
 * 90000 ms, and a missing key gives null.
 */
package com.ixravio.ion.session;

import java.util.HashMap;

/**
 * Defines the capabilities of the user.
 */
public final class Capabilities extends HashMap<String, Object> {
    public Integer getKioskInactivityLockTimeoutMs() {
        Object o = get("authn/kiosk/inactivity_session_lock_max_sec");
        // The cast assumes the value was parsed as a Double; a value stored as another type throws
        // ClassCastException.
        return o == null ? null : ((Double) o).intValue() * 1000;
    }

    public Integer getPersonalInactivityLockTimeoutMs() {
        Object o = get("authn/personal/inactivity_session_lock_max_sec");
        return (o == null) ? null : ((Double) o).intValue() * 1000;
    }

    public Integer getInactivityLockTimeoutMs() {
        Object o = get("authn/inactivity_session_lock_max_sec");
        return (o == null) ? null : ((Double) o).intValue() * 1000;
    }

    public Integer getSharedInactivityLockTimeoutMs() {
        Object o = get("authn/shared/inactivity_session_lock_max_sec");
        return (o == null) ? null : ((Double) o).intValue() * 1000;
    }

    /**
     * Whether or not screen capture is allowed.
     */
    public boolean isScreenCaptureEnabled() {
        // A missing key counts as false.
        Boolean enabled = (Boolean) get("authn/enable_screen_capture");
        return null != enabled && enabled;
    }

}
