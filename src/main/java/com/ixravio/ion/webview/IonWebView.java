package com.ixravio.ion.webview;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.RemoteErrorLog;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonResponseHandler;
import com.ixravio.ion.security.SecuritySettingsActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.util.ConsoleReportingWebChromeClient;
import com.ixravio.ion.util.Validate;
import com.cernerpowerchart.inventory.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * WebView capable of using the Ion client SDK JavaScript APIs. IonWebViews
 * will exhibit some default behavior:
 *
 * <ul>
 * <li>Load an "Unable to Load Page - Retry" message when the page cannot be loaded because of a
 * connection error.</li>
 * </ul>
 *
 * Note: IonWebViews automatically add and remove themselves as listeners to and from various 
 * services, it is very important that you call destroy() on objects of this class - otherwise you may be causing a memory leak.
 * 
 */
@Instrumented
@SuppressWarnings("WeakerAccess")
public class IonWebView extends WebView {

    public static final int ZERO_VALUE = 0;

    public IonWebViewClient webViewClient;
    public IonResponseHandler responseHandler;
    public RelativeLayout errorView;
    public FrameLayout loadingView;
    public boolean allowDictation = true;

    /**
     * Unique per view. JSMessageInterface stamps each broadcast with it, and the receivers below
     * compare it against their own tag. LocalBroadcastManager delivers every broadcast to every
     * registered view, so this tag is how a view picks out its own messages.
     */
    public final String instanceTag = UUID.randomUUID().toString();

    /**
     * Creates an IonWebView using the default {@link WebViewListenerBase}.
     * 
     * @param context context
     * @param attrs attrs
     */
    public IonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This makes webViewClient non-null from construction on. showLoadingView,
        // setWebViewListener, loadUrl and the retry listener dereference it without a check.
        useDefaultListener();
    }

    /**
     * Use the default {@link WebViewListenerBase} class on this object, calling log statements and retry
     * behavior if needed.
     * Can be replaced with setWebViewListener.
     */
    @SuppressLint("addJavascriptInterface")
    public void useDefaultListener() {
        Logger.i("IonWebView", "using default WebViewListenerBase. Override with setWebViewListener(WebViewListenerBase)");
        configureWebView(new WebViewListenerBase());
    }

    /**
     * Configures this {@link IonWebView} to work with ION. Will connect a WebViewListener to this IonWebView. Will
     * register this IonWebView as a listener to handle JS messages from this web view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void configureWebView(WebViewListenerBase webViewListener) {
        WebSettings settings = this.getSettings();
        // Initial config for the webview...
        settings.setJavaScriptEnabled(true);
        // Disable file access.
        settings.setAllowFileAccess(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        // Disable saving form data.
        settings.setSaveFormData(false);
        String userAgentString = settings.getUserAgentString();
        Validate.checkNotEmpty(userAgentString, "versionString");
        // The user agent string is recorded as the WebView version for remote error reports.
        RemoteErrorLog.webviewVersion = userAgentString;

        // The host must be set before the first load. showLoadingView only acts when the
        // listener's hostView is this view.
        webViewListener.hostView = this;

        // check the app instance and choose the ResponseHandler
        IonApplication app = IonApplication.instance;
        // responseHandler is only assigned for an IonAuthnApplication whose manager has a handler.
        // Otherwise it keeps its previous value, and httpStatusReceiver skips handleResponse while
        // it is null.
        if (app != null && app instanceof IonAuthnApplication) {
            AuthenticationManager authManager = ((IonAuthnApplication)app).getAuthenticationManager();
            if (authManager != null && authManager.getResponseHandler() != null) {
                responseHandler =  authManager.getResponseHandler();
            }
        }

        // Set up our clients and JS interfaces...
        webViewClient = new IonWebViewClient(getContext(), webViewListener);
        ConsoleReportingWebChromeClient chromeClient = new ConsoleReportingWebChromeClient(webViewClient, this);
        setWebChromeClient(chromeClient);
        setWebViewClient(webViewClient);
        // The interface carries instanceTag, so every broadcast it sends can be matched back to
        // this view.
        addJavascriptInterface(new JSMessageInterface(getContext(), instanceTag), JSMessageInterface.INTERFACE_NAME);

        // Listen for messages from the Javascript SDK...
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(jsMessageReceiver, new IntentFilter(JSMessageInterface.JS_MESSAGE_RESPONSE));
        // Listen for HTTP status messages from the Javascript SDK...
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(httpStatusReceiver,
                new IntentFilter(JSMessageInterface.JS_HTTP_STATUS_MESSAGE));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(capabilityDiscoveryReceiver,
                new IntentFilter(JSMessageInterface.JS_CAPABILITY_DISCOVERY_MESSAGE));
        // The auth receivers cast IonApplication.instance to IonAuthnApplication, so they are
        // registered only when that cast holds.
        if (IonApplication.instance instanceof IonAuthnApplication) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(authLockReceiver,
                    new IntentFilter(JSMessageInterface.JS_AUTHENTICATION_LOCK_MESSAGE));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(authLogoutReceiver,
                    new IntentFilter(JSMessageInterface.JS_AUTHENTICATION_LOGOUT_MESSAGE));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(securitySettingsReceiver,
                    new IntentFilter(JSMessageInterface.JS_AUTHENTICATION_SHOW_SECURITY_SETTINGS_MESSAGE));
        }
    }

    /**
     * Send a message to the JavaScript layer. The JSMessage is marked with the source 'client',
     * converted into a JSON string and passed to the JavaScript messaging API.
     *
     * @param jsMessage jsMessage
     */
    public void sendJsMessage(JSMessage jsMessage) {
        // This mutates the caller's message: its source is overwritten with "client" before
        // serialising.
        Gson jsMessageGson = new Gson();
        jsMessage.setSource("client");
        String json = GsonInstrumentation.toJson(jsMessageGson,jsMessage);
        sendJsResponse(json);
    }

    public final void sendJsResponse(String jsonString) {
        Logger.d2("IonWebView","Sending js response: " + jsonString);
        // jsonString is spliced in verbatim as a JavaScript expression, so it must already be a
        // valid literal. A null string produces "sendMessage(null)". The result callback is null,
        // so the return value is dropped.
        evaluateJavascript("window.ionClient.messaging.sendMessage(" + jsonString + ");", null);
    }

    @Override
    public void destroy() {
        // Receivers are removed before super.destroy(), so no broadcast can reach
        // evaluateJavascript on a destroyed view. The auth receivers are removed even if they were
        // never registered; LocalBroadcastManager ignores receivers it does not know.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(jsMessageReceiver);

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(httpStatusReceiver);

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(capabilityDiscoveryReceiver);

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(authLockReceiver);

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(authLogoutReceiver);

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(securitySettingsReceiver);

        super.destroy();
    }


    /**
     * Shows the loading view ONLY if this view is the host of the current listener.
     * */
    public final void showLoadingView() {
        WebViewListenerBase listener = webViewClient.listener;
        IonWebView listenerHost = listener != null ? listener.hostView : null;
        // Only the listener's host gets the loading view. WebViewListenerBase.onPageFinished hides
        // hostView.loadingView, so a spinner shown on any other view would never be hidden.
        boolean listenerHostKnownAndLoaded = listenerHost != null ? listenerHost.equals(this) : false;

        if (listenerHostKnownAndLoaded) {
            Logger.i("IonWebView", "showLoadingView");
            // The view is inflated and added once, with attachToRoot false so that addView is the
            // single attach. Later calls only make it visible again.
            if (loadingView == null) {
                loadingView = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.webview_loading,
                        IonWebView.this, false);
                IonWebView.this.addView(loadingView);
            } else {
                loadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void loadUrl(String url) {
        // We want to quickly apply our header here to ensure that most requests include
        // the appropriate request headers.
        String ixravioClientId = "IXRAVIO-CLIENT-ID";
        String ixravioClientIdValue = "Android-1.0.0";
        // This routes through the two-argument overload. The header is already present there, so
        // that overload leaves the map alone but still resets loadSucceeded and shows the loading
        // view.
        loadUrl(url, Collections.singletonMap(ixravioClientId, ixravioClientIdValue));
    }

    /**
     * Modifies the default behavior of onCreateInputConnection to disable Android speech to text functionality on
     * editable elements within this webview based on the value set within {@link #setAllowDictation(boolean)}.
     *
     * @param editorInfo The editor information.
     * @return The InputConnection object.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        if (!this.allowDictation) {
            // Applied only when an input connection is created. Changing allowDictation affects
            // inputs focused afterwards, not the one currently open.
            editorInfo.privateImeOptions = "nm";
        }
        return super.onCreateInputConnection(editorInfo);
    }

    /**
     * Allows or prevents dictation from being used within this WebView. (default true)
     * Dictation is disabled by setting the imeOptions private options to "nm" when the input connection is established.
     * Disabling dictation affects all elements that are rendered within this view and does NOT provide granularity based on
     * element get focus.
     *
     * @param allowDictation True will allow dictation to be used within this view, false will prevent it.
     */
    public void setAllowDictation(boolean allowDictation) {
        this.allowDictation = allowDictation;
    }

    /**
     * Set the IonWebViewListener for this IonWebView and make this IonWebView its host.
     * @param webViewListener the listener to use, may be null
     */
    public void setWebViewListener(WebViewListenerBase webViewListener) {
        // A null listener is allowed; every use of webViewClient.listener checks for null. The
        // replaced listener keeps its hostView pointing here.
        webViewClient.listener = webViewListener;
        if (webViewListener != null) {
            webViewListener.hostView = this;
        }
    }

    public final BroadcastReceiver jsMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String jsMessageTag = intent.getStringExtra(JSMessageInterface.TAG);
            // Untagged messages are accepted by every view, tagged ones only by the matching view.
            // JSMessageInterface cannot produce this action, because it lacks the prefix's
            // trailing dot.
            if (jsMessageTag != null) {
                // If we have a tag associated to this js message, ignore it if it belongs to another view
                if (!instanceTag.equals(jsMessageTag)) {
                    return;
                }
            }
            String jsonMessage = intent.getStringExtra(JSMessageInterface.BODY);
            sendJsResponse(jsonMessage);
        }
    };
    
    public final BroadcastReceiver httpStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d2("IonWebView","JSMessage HTTP Status broadcast receiver");
            String tag = intent.getStringExtra(JSMessageInterface.TAG);
            // Unlike jsMessageReceiver, untagged messages are dropped here.
            if ((tag != null) && tag.equals(instanceTag)) {
                String jsMessageString = intent.getStringExtra(JSMessageInterface.BODY);
                JSMessage jsMessage = GsonInstrumentation.fromJson(new Gson(), jsMessageString, JSMessage.class);
                JsonElement element = jsMessage.getMetaData().get("statusCode");
                if (element == null) {
                    Logger.w("IonWebView","httpStatusReceived message without statusCode");
                    return;
                }
                // getAsInt throws if statusCode is not numeric.
                int statusCode = element.getAsInt();
                Logger.d2("IonWebView","Handling a status code of = " + statusCode);
                if (responseHandler != null) {
                    // Skipped only for an authn app with no current activity. The activity passed
                    // is this view's context if it is an IonActivity, otherwise the current base
                    // activity.
                    if (!(IonApplication.instance instanceof IonAuthnApplication) || IonActivity.currentIONBaseActivity != null) {
                        responseHandler.handleResponse(statusCode, getContext() instanceof IonActivity
                                ? (IonActivity) IonWebView.this.getContext()
                                : IonActivity.currentIONBaseActivity);
                    }
                }
                // bridge the javascript stuff with the java wrapper.
                if (webViewClient != null) {
                    // The listener also receives the status. For 408 the default listener shows
                    // the retry view.
                    WebViewListenerBase listener = webViewClient.listener;
                        if (listener != null) {
                        listener.onHttpStatusResponse(statusCode);
                    }
                }
            }
        }
    };

    public final BroadcastReceiver capabilityDiscoveryReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // There is no tag check, so every registered view answers each discovery request, each
            // into its own page.
            String jsonString = intent.getStringExtra(JSMessageInterface.BODY);
            Gson gson = new Gson();
            JSMessage jsMessage = GsonInstrumentation.fromJson(gson, jsonString, JSMessage.class);
            sendCapabilityDiscoveryResponse(jsMessage.getMessageId());
        }
    };

    private void sendCapabilityDiscoveryResponse(String messageId) {
        JsonObject response = IonApplication.instance.newJsonObject();

        JsonObject capabilities = (JsonObject) response.get("capabilities");
        for (Map.Entry<String, Boolean> entry : new HashMap<String, Boolean>().entrySet()) {
            String functionName = entry.getKey();
            JsonPrimitive isAvailable = new JsonPrimitive(entry.getValue());
            capabilities.add(functionName, isAvailable);
        }

        // The reply reuses the request's messageId so the JavaScript side can pair them.
        JSMessage jsMessage = new JSMessage();
        jsMessage.setMessageId(messageId);

        jsMessage.setMessageType("CapabilityDiscovery");
        Gson gson = new Gson();
        jsMessage.setMetaData(response);
        jsMessage.setSuccess(true);
        jsMessage.setSource("client");

        sendJsResponse(GsonInstrumentation.toJson(gson,jsMessage));
    }

    public final BroadcastReceiver authLockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This cast relies on the receiver being registered only for an IonAuthnApplication.
            AuthenticationManager authManager = ((IonAuthnApplication)IonApplication.instance).getAuthenticationManager();
            authManager.lockSession(IonActivity.currentIONBaseActivity);
        }
    };

    public final BroadcastReceiver authLogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AuthenticationManager authManager = ((IonAuthnApplication)IonApplication.instance).getAuthenticationManager();
            authManager.logout(IonActivity.currentIONBaseActivity);
        }
    };

    public final BroadcastReceiver securitySettingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IonActivity.currentIONBaseActivity.startActivity(new Intent(IonActivity.currentIONBaseActivity, SecuritySettingsActivity.class));
        }
    };

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // We want to quickly apply our header here to ensure that most requests include
        // the appropriate request headers.
        if (additionalHttpHeaders == null) {
            String ixravioClientId = "IXRAVIO-CLIENT-ID";
            String ixravioClientIdValue = "Android-1.0.0";
            // Header handling: with null, only the client id is sent. If the key is already
            // present, the caller's value wins. Otherwise the map is copied, so a caller's
            // immutable map, such as a singletonMap, is never mutated. For example,
            // {"Accept-Language": "en"} becomes a copy holding both entries.
            additionalHttpHeaders = Collections.singletonMap(ixravioClientId, ixravioClientIdValue);
        } else if (!additionalHttpHeaders.containsKey("IXRAVIO-CLIENT-ID")) {
            // dont overwrite ixravio-client-id, nor the caller's map
            additionalHttpHeaders = new HashMap<>(additionalHttpHeaders);
            additionalHttpHeaders.put("IXRAVIO-CLIENT-ID", "Android-1.0.0");
        }

        WebViewListenerBase listener = webViewClient.listener;
        if (listener != null) {
            // Reset before every load. Only a 408 sets it to false, so an earlier failure does not
            // carry over to the next load.
            listener.loadSucceeded = true;
        }
        // A javascript: URL runs script in the current page rather than loading one. No
        // onPageFinished would arrive to hide the loading view.
        if (!URLUtil.isJavaScriptUrl(url)) {
            Logger.i("IonWebView", "not a javascript url. Showing loading view.");
            this.showLoadingView();
        }
        super.loadUrl(url, additionalHttpHeaders);
    }

    public final OnClickListener retryClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Logger.i("IonWebView", "attempting to reload page");
            // Order of the retry: show the loading view, hide the error view, reset the success
            // flag, then reload the current page.
            IonWebView.this.showLoadingView();
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            WebViewListenerBase listener = webViewClient.listener;
            if (listener != null) {
                listener.loadSucceeded = true;
            }
            IonWebView.this.reload();
        }
    };

}
