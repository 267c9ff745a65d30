/*
 * Sends batches of log data as a JSON POST to the aeon-operations/logs path under the
 * application's base URL, queued as a low-priority background request whose outcome goes to the
 * caller's listener. isReadyToSend gates sending on the user's authentication state. In the app's
 * main process it reads the cached state; in any other process it first reloads device settings
 * and rebuilds the state from the SSO session before checking it.
 */
package com.ixravio.ion.security;

import android.net.Uri;

import com.android.volley.Request;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.ServerTransmitter;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.security.IonStringRequest;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.session.IonSessionUtils;
import com.google.common.base.Charsets;

/**
 * A transmitter for sending logs to the aeon-operations service.
 */
public class AeonOperationsLogsClient implements ServerTransmitter{
  @Override
  public boolean sendBatch(final String data, final CernResponseListener<CernResponse<String>> listener) {
    Logger.i("AeonOperationsLogsClient", "sending batch");
    Logger.d2("AeonOperationsLogsClient", "RequestData = " + data);

    String baseUrl = IonApplication.getInstance().getAppId();

    // A null base URL means nothing is queued, and false tells the caller the batch was not sent.
    if (baseUrl == null) {
      Logger.d2("AeonOperationsLogsClient", "Not sending logs since baseUrl cannot be determined.");
      return false;
    }

    // encodedPath replaces whatever path the base URL had, keeping only its scheme and authority.
    String finalUrl = Uri.parse(baseUrl).buildUpon().encodedPath("aeon-operations/logs").build().toString();
    final CernRequest<String> stringRequest = new IonStringRequest(
      "Operations Log Transmission",
      Request.Method.POST,
      finalUrl,
      listener,
      data.getBytes(Charsets.UTF_8),
      IonApplication.getInstance()
    ) {
      @Override
      public String getBodyContentType() {
        // need to override this so json is sent to the server
        return "application/json";
      }
    };

    // Returning true only means the request was queued; delivery success or failure reaches the
    // listener.
    stringRequest.priority = Request.Priority.LOW;
    stringRequest.background = true;
    IonApplication.getInstance().getRequestQueue().add(stringRequest);
    return true;
  }

  @Override
  public boolean isReadyToSend() {
    boolean result;
    AuthnState authnState;
    final IonAuthnApplication instance = (IonAuthnApplication) IonApplication.getInstance();
    // The main process is recognised by its process name matching the package name.
    if (ProcessUtil.getProcessName(instance).equals(instance.getApplicationContext().getPackageName())) {
      authnState = instance.getAuthnState();
    } else {
      // we need SSO and MC40Device settings from DeviceStorageUtil before
      // checking the SSO state or initializing the AuthnState.
      DeviceStorageUtil.getInstance().reloadDeviceMap();
      // Defaults to disabled, so MC40 devices skip the SSO lookup entirely and restore state
      // without SSO.
      SSOAuthenticationManager.SSOSessionState currentState = SSOAuthenticationManager.SSOSessionState.disabled;
      if (!IonAuthnApplication.isMc40Device()) {
        SSOAuthenticationManager.SSOSessionState ssoState = SSOAuthenticationManager.getSessionState(
          IonApplication.getInstance(),
          true);
        // Enabled requires both the session reporting enabled and SSO authentication being turned
        // on; any other answer except unknown stays disabled.
        if (ssoState == SSOAuthenticationManager.SSOSessionState.unknown) {
          currentState = SSOAuthenticationManager.SSOSessionState.unknown;
        } else if (ssoState == SSOAuthenticationManager.SSOSessionState.enabled &&
          IonAuthnApplication.isSsoAuthenticationEnabled()) {
          currentState = SSOAuthenticationManager.SSOSessionState.enabled;
        }
      }

      // An unknown SSO state leaves login undeterminable, so sending is refused without touching
      // the stored state.
      if (currentState == SSOAuthenticationManager.SSOSessionState.unknown) {
        return false;
      } else {
        if (currentState == SSOAuthenticationManager.SSOSessionState.enabled) {
          instance.enableSso();
        } else {
          instance.disableSso();
        }
        if (currentState == SSOAuthenticationManager.SSOSessionState.enabled) {
          authnState = ((SSOAuthenticationManager) instance.getAuthenticationManager()).getCurrentAuthnState();
        } else {
          authnState = instance.restoreAuthnState(false, false);
        }
        // Stored so later reads of the authentication state in this process see the rebuilt value.
        instance.setAuthnState(authnState);
      }
    }

    // PIN_REQUIRED still counts as logged in, but a pending logout token blocks sending.
    if ((authnState == AuthnState.LOGGED_IN || authnState == AuthnState.PIN_REQUIRED)
      && !IonSessionUtils.hasLoggingOutToken()) {
      result = true;
    } else {
      Logger.d2("AeonOperationsLogsClient", "Not sending logs due to not logged in.");
      result = false;
    }
    return result;
  }
}
