/*
 * Routes JavaScript console output from a WebView into the app Logger at a matching level, and
 * decides how the page's alert, confirm and before-unload dialogs are handled. The constructor
 * reads the "enableWebviewAlerts" setting once and stores it in a final flag, which all three
 * dialog handlers check.
 */
package com.ixravio.ion.util;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonApplication;

public class ConsoleReportingWebChromeClient extends WebChromeClient {
    private static final String TAG = "ConsoleReportingWebChromeClient";
    public final boolean webviewAlertsEnabled;
    public ConsoleReportingWebChromeClient(final WebViewClient client, WebView view) {
        // Read only once, so a later change to the setting does not affect an existing client.
        webviewAlertsEnabled = getWebviewAlertSetting();
    }

    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        final StringBuilder messageFormat = new StringBuilder();
        messageFormat.append(consoleMessage.messageLevel()).append(": ").append(consoleMessage.message())
                .append(" -- From JS on line ").append(consoleMessage.lineNumber()).append(" of ")
                .append(consoleMessage.sourceId());
        // LOG maps to info and TIP to verbose, so browser log levels keep their order in the app
        // log.
        switch (consoleMessage.messageLevel()) {
            case DEBUG:
                Logger.d2(TAG, messageFormat.toString());
                break;
            case ERROR:
                Logger.e2(TAG, messageFormat.toString());
                break;
            case LOG:
                Logger.i(TAG, messageFormat.toString());
                break;
            case TIP:
                Logger.v(TAG, messageFormat.toString());
                break;
            case WARNING:
                Logger.w(TAG, messageFormat.toString());
                break;
            // An unexpected level is logged as an error, followed by a second line naming that
            // level.
            default:
                Logger.e2(TAG, messageFormat.toString());
                Logger.e2(TAG, "ConsoleMessage.messageLevel value: " + consoleMessage.messageLevel() + " is not a valid value.");
                break;
        }
        // Returning true marks the message as handled, so the WebView does not log it again
        // itself.
        return true;
    }

    @Override
    public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
        // When enabled, returning false leaves the dialog to the WebView's default handling. When
        // disabled, confirming at once resumes the script as if the user accepted.
        if(webviewAlertsEnabled){
            Logger.w(TAG, "Alerts are not supported in Orion and should be deprecated.");
            return false;
        } else {
            result.confirm();
            return true;
        }
    }

    @Override
    public boolean onJsBeforeUnload(final WebView view, final String url, final String message, final JsResult result) {
        if(webviewAlertsEnabled){
            Logger.w(TAG, "Alerts are not supported in Orion and should be deprecated.");
            return false;
        } else {
            result.confirm();
            return true;
        }
    }

    @Override
    public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
        if(webviewAlertsEnabled){
            Logger.w(TAG, "Alerts are not supported in Orion and should be deprecated.");
            return false;
        } else {
            result.confirm();
            return true;
        }
    }

    private boolean getWebviewAlertSetting(){
        String isEnabledAsString = IonApplication.instance.settings.getStringValue("enableWebviewAlerts");
        // A null value, or any text other than "true" in any case, gives false.
        return isEnabledAsString != null && Boolean.parseBoolean(isEnabledAsString);
    }
}
