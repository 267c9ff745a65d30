package com.ixravio.ion.session;

public interface SessionCheckHandler {

    /**
     * Constant names are lowercase with underscores; renaming them changes their name() and
     * toString() values.
     */
    public enum Status {
        locked,
        unlocked,
        logged_off,
        invalid_session,
        terminated_session,
        unknown_error
    }

    /**
     * Called when the session check fails. Returns true if this handler took care of the failure,
     * false to leave it to the request (which may show an error dialog).
     */
    boolean onFailure();

    void onStatusChanged(Status status);

}
