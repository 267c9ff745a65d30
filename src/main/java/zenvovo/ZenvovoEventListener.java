/*
 * Reacts to device-management SDK events for the manager it is built with. Each event is logged, a
 * user-logout event ends the app's current session, and a user-data-ready event is only logged.
 * The application singleton is cast to IonAuthnApplication, so that application class must be in
 * use.
 */
package zenvovo;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.zenvovo.ZenvovoManager;
import com.zenvovo.imda.sdk.client.callbacks.IMdaEventsListener;
import com.zenvovo.imda.sdk.common.MdaEvent;

public final class ZenvovoEventListener implements IMdaEventsListener {

    public final ZenvovoManager zenvovoManager;

    /**
     * Event listener for Zenvovo MDA events.
     *
     * @param zenvovoManager the Zenvovo manager this listener reports to.
     */
    public ZenvovoEventListener(ZenvovoManager zenvovoManager) {
        this.zenvovoManager = zenvovoManager;
    }

    @Override
    public void onEvent(MdaEvent mdaEvent) {
        Logger.info("com.ixravio.ion.security.zenvovo.ZenvovoManager",
                "Received MDA event: " + mdaEvent.name() + ", id: " + mdaEvent.getId());
        // Events are matched by their numeric id rather than by enum identity.
        if (MdaEvent.userLogout.getId() == mdaEvent.getId()) {
            IonAuthnApplication application = (IonAuthnApplication) IonApplication.instance;
            AuthnState state = application.getAuthnState();
            // Only log out when a session is currently active.
            if (AuthnState.LOGGED_IN == state || AuthnState.PIN_REQUIRED == state) {
                // The current activity is passed to logout and must be an IonActivity, or the cast
                // fails.
                application.getAuthenticationManager().logout((IonActivity) application.getCurrentActivity());
            }
        } else if (MdaEvent.userDataReady.getId() == mdaEvent.getId()) {
            Logger.verbose("com.ixravio.ion.security.zenvovo.ZenvovoManager", "Received an Zenvovo userDataReady event");
        }
    }
}
