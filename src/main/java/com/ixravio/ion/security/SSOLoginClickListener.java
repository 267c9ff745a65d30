/*
 * Handles dialog buttons on the SSO login screen, where action chooses how a failed or cancelled
 * login continues. Actions 0 and 2 clear the intent, log a retry event and start a new login
 * request, differing only in how the reauthentication flag is chosen. Action 1 logs a cancel, sets
 * no result and enforces security again. Action 3 logs a cancel and then cancels the login, and
 * any unknown action cancels without logging.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;

import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.session.IonAuthnSessionUtils;

public final class SSOLoginClickListener implements DialogInterface.OnClickListener
{
	public final int action;
	public final SSOLoginActivity activity;
	
	public SSOLoginClickListener(SSOLoginActivity loginActivity, int action)
	{
		this.action = action;
		activity = loginActivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch(action)
		{
			case 3:
			{
				IonAuthnCheckpointLogger.logSimpleEvent(activity, "CANCEL_LOGIN");
				activity.cancelLogin();
				return;
			}
			case 1:
			{
				IonAuthnCheckpointLogger.logSimpleEvent(activity, "CANCEL_LOGIN");
				activity.setResult(SSOLoginActivity.NO_RESULT);
				// Passing zero for both animations makes the transition instant.
				activity.overridePendingTransition(0, 0);
				// The login-in-progress flag is cleared only when no authentication response is
				// stored; if a response exists the flag is left as it was.
				if(IonAuthnSessionUtils.getAuthnResponse() == null)
				{
					IonCommonResponseHandler.loginInProgress = false;
				}
				IonAuthnApplication application = (IonAuthnApplication) IonApplication.instance;
				application.getAuthenticationManager().enforceSecurity(activity);
				return;
			}
			case 2:
			{
				activity.setIntent(null);
				IonAuthnCheckpointLogger.logSimpleEvent(activity, "SECURITY_USER_RETRY_FAILED_LOGIN");
				SSOLoginManager.startLoginRequest(activity, activity.fromLoginActivity);
				return;
			}
			case 0:
			{
				activity.setIntent(null);
				IonAuthnCheckpointLogger.logSimpleEvent(activity, "SECURITY_USER_RETRY_FAILED_LOGIN");
				// The retry counts as reauthentication only when the activity's action string
				// equals the reauthentication action, whereas case 2 passes fromLoginActivity
				// instead.
				SSOLoginManager.startLoginRequest(activity, "com.ixravio.ion.security.REAUTHENTICATION_ACTION".equals(activity.action));
				return;
			}
			default:
			{
				activity.cancelLogin();
				return;
			}
		}
	}
}
