package com.ixravio.ion.operations;

import android.content.Intent;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.AeonOperationsLogsClient;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonSessionHelper;
import com.ixravio.ion.security.SSOAuthnStateTracker;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.util.CertUtil;

/**
 * ReportingService that transmits through the AeonOperationsLogsClient. In SSO sessions the
 * session is checked before the intent is handled.
 */
public class IonAuthnReportingService extends ReportingService
{
    @Override
    public ServerTransmitter createTransmitter()
    {
        // Each call returns a new client.
        return new AeonOperationsLogsClient();
    }

    /**
     * Method to start handling the intents when messages arrive in the queue.
     *
     * @param intent The {@link Intent} that has been added into the work queue with the information to dispatch.
     */
    @Override
    public void onHandleIntent(Intent intent)
    {
        Logger.d2("com.ixravio.ion.operations.IonAuthnReportingService", "onHandleIntent");
        // Null intents and intents without extras are ignored and never reach the parent.
        if (intent != null && intent.getExtras() != null)
        {
            // In SSO sessions the parent handles the intent only from the session-check callback.
            // If the session is not restored or has no id, the intent is not handled here.
            if (IonAuthnApplication.isSsoSession())
            {
                IonApplication ionApplication = IonApplication.instance;

                CertUtil.clearCache();
                // in SSO sessions the session may be still valid while the
                // authentication state is gone, so check the session
                boolean sessionValid = IonAuthnSessionUtils.restoreSession(ionApplication, false);

                // This runs whether or not the session check below happens.
                ReportingService.prepareIntent(intent);

                // when the session is valid, check it and then handle the message
                if (sessionValid && IonSecurityRequestHelper.getSessionId() != null)
                {
                    // check the session to be valid
                    IonSessionHelper.checkSession(null, new SessionCheckHandler()
                    {
                        @Override
                        public void onStatusChanged(SessionCheckHandler.Status status)
                        {
                            // Every status, including unlisted ones, ends with the parent handling
                            // the intent, and any state change is made first.
                            switch (status)
                            {
                                case unlocked:
                                    SSOAuthnStateTracker.setState(AuthnState.LOGGED_IN);
                                    break;
                                case locked:
                                    SSOAuthnStateTracker.setState(AuthnState.PIN_REQUIRED);
                                    break;
                                case logged_off:
                                    SSOAuthnStateTracker.setState(AuthnState.LOGIN_REQUIRED);
                                    break;
                                // other statuses leave the authentication state unchanged
                                default:
                                    break;
                            }
                            // finish the intent processing, too
                            IonAuthnReportingService.super.onHandleIntent(intent);
                        }

                        // Returning true marks the failure as handled, and the parent
                        // onHandleIntent is not called from this path.
                        @Override
                        public boolean onFailure()
                        {
                            return true; // we always take care of the failure here
                        }
                    });
                }
            }
            else
            {
                // outside SSO sessions, use the default behavior of the parent class
                super.onHandleIntent(intent);
            }
        }
    }
}
