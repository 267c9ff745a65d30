/*
 * Holds one user's last activity time and lock flag as a serializable model. Only the timestamp
 * and the lock flag have setters, so the user name and principal are fixed once built, and any of
 * them can stay null depending on which constructor is used.
 */
package com.ixravio.ion.security.timeout;

import com.ixravio.ion.gson.IonModel;

import java.io.Serializable;

/**
 * Persists a user's last activity time and lock state for inactivity timeouts.
 */
public class UserTimeoutRecord extends IonModel implements Serializable {

    private static final long serialVersionUID = 4135132373770110338L;

    private String userName;
    /**
     * Boxed Long, so the timestamp is null until a constructor or the setter supplies one.
     */
    private Long lastActivityTimestamp;
    private String principal;
    private boolean locked;

    public String getUserName() {
        return userName;
    }

    public Long getLastActivityTimestamp() {
        return lastActivityTimestamp;
    }

    public String getPrincipal() {
        return principal;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLastActivityTimestamp(Long lastActivityTimestamp) {
        this.lastActivityTimestamp = lastActivityTimestamp;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public UserTimeoutRecord() {
    }

    public UserTimeoutRecord(String userName, String principal, Long lastActivityTimestamp,
            boolean locked) {
        this.userName = userName;
        this.principal = principal;
        this.lastActivityTimestamp = lastActivityTimestamp;
        this.locked = locked;
    }

    /**
     * Leaves principal null, and the two-argument constructor below also leaves userName null, so
     * readers of those getters must allow for null.
     */
    public UserTimeoutRecord(String userName, Long lastActivityTimestamp, boolean locked) {
        this.userName = userName;
        this.lastActivityTimestamp = lastActivityTimestamp;
        this.locked = locked;
    }

    public UserTimeoutRecord(Long lastActivityTimestamp, boolean locked) {
        this.lastActivityTimestamp = lastActivityTimestamp;
        this.locked = locked;
    }
}
