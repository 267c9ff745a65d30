/*
 * Checks the server session on each run, but only when no logout is under way. It skips everything
 * while a logging-out token exists or an SSO logout is pending. Otherwise it restores the saved
 * session and makes sure cookie handling is set up. Only when a session was restored and a session
 * id exists does it ask IonSessionHelper to check the session, with results going to a
 * SessionStatusPollHandler.
 */
package com.ixravio.ion.security;

import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.SSOAuthzManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;

import java.net.CookieHandler;

public final class SessionStatusPoller implements Runnable
{
    /**
     * The runnable holds no state, so this one instance can be reused for every poll.
     */
    public static final SessionStatusPoller INSTANCE = new SessionStatusPoller();

    @Override
    public final void run()
    {
        if(IonSessionUtils.getLoggingOutToken() == null && !SSOAuthzManager.logoutPending)
        {
            IonAuthnApplication ionApplication = (IonAuthnApplication) IonApplication.instance;
            boolean sessionExists = IonAuthnSessionUtils.restoreSession(ionApplication, true);

            CookieHandler cookieHandler = CookieHandler.getDefault();
            // Cookies are initialised only when no default CookieHandler is installed, so repeated
            // runs do not replace an existing handler.
            if(cookieHandler == null)
            {
                CernVolley.initCookies(ionApplication);
            }

            if(sessionExists && IonSecurityRequestHelper.getSessionId() != null)
            {
                IonSessionHelper.checkSession(null, new SessionStatusPollHandler(ionApplication));
            }
        }
    }
}
