package com.ixravio.ion.session;

public interface SessionCheckHandler {

    public enum Status {
        locked,
        unlocked,
        logged_off,
        invalid_session,
        terminated_session,
        unknown_error
    }

    /**
     * Returns true if this handler is the currently active handler. False otherwise.
     */
    boolean isSessionCheckActive();

    void onStatusChanged(Status status);

}
