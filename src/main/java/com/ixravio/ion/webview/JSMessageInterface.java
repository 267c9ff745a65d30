package com.ixravio.ion.webview;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.ion.log.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * The interface through which JavaScript can communicate with Java classes.
 * <p>
 * This class is responsible for creating an Intent with a 'JS Prefix' and a 'Message Type' from a {@link JSMessage} that will manifest itself as a LocalBroadcast
 */
@Instrumented
public class JSMessageInterface {

    /* The name that should be added to the WebView's content window */
    public static final String INTERFACE_NAME = "Android";

    /**
     * This is the String that prefixes any JavaScript message
     */
    private static final String JS_PREFIX = "com.ixravio.ion.jsMessage.";

    /* JS Message Types */
    static final String JS_CAPABILITY_DISCOVERY_MESSAGE = JS_PREFIX + "CapabilityDiscovery";
    /**
     * Each action is JS_PREFIX plus the messageType sent from JavaScript. For example,
     * "AuthenticationLock" becomes "com.ixravio.ion.jsMessage.AuthenticationLock". IonWebView
     * registers for these exact strings, and matching is case-sensitive on both sides.
     */
    static final String JS_AUTHENTICATION_LOCK_MESSAGE = JS_PREFIX + "AuthenticationLock";
    static final String JS_AUTHENTICATION_LOGOUT_MESSAGE = JS_PREFIX + "AuthenticationLogout";
    static final String JS_AUTHENTICATION_SHOW_SECURITY_SETTINGS_MESSAGE = JS_PREFIX + "AuthenticationShowSecuritySettings";
    public static final String JS_HTTP_STATUS_MESSAGE = JS_PREFIX + "httpStatusReceived";

    /**
     * This specifies that a 'response message' should be broadcast to the JavaScript layer.
     */
    static final String JS_MESSAGE_RESPONSE = "com.ixravio.ion.jsMessageResponse";
    /**
     * This tag is used when adding the stringified JSON form of the JSMessage to the Intent.
     */
    public static final String BODY = "com.ixravio.ion.jsMessageBody";
    /**
     * This tag is used when adding the sender of the message to the Intent.
     */
    public static final String TAG = "com.ixravio.ion.jsMessageTag";

    public final Context context;

    public final String tag;

    /**
     * Constructor for the JSMessageInterface.
     * <p>
     * Once constructed, you must attach this to your WebView by invoking:
     * <p>
     * {@code webView.addJavascriptInterface(<instanceOfJSMessageInterface>, }{@link #INTERFACE_NAME}{@code );},
     * <p>
     * You will likely also want to enable JavaScript on this WebView instance as well. This can be done by invoking:
     * <p>
     * {@code webView.getSettings().setJavaScriptEnabled(true);}
     * <br />
     * <font color="ff0000"><b>BE SURE TO DO THIS, IT WILL *NOT* WORK OTHERWISE!</b></font>
     *
     * @param context The context used to broadcast messages locally.
     * @param tag     A way to help identify this specific interface instance.
     */
    public JSMessageInterface(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    /**
     * This is the method can be invoked from a JavaScript layer to send a message to local Android classes.
     * <p>
     * When JavaScript calls this method, it will create an Intent instance that represents the JavaScript message. This Intent will then be broadcast over
     * the Android LocalBroadcastManager, which will effectively send the Intent to Android listening classes on the device.
     * <p>
     * A Native class that wishes to support these messages shall register as a LocalBroadcast receiver for the action formed from the
     * {@linkplain JSMessage}'s {@linkplain JSMessage#getMessageType() messageType} value. It is entirely up to the receiver to decide what to handle.
     *
     * @param json A JSON string that represents the {@link JSMessage} form of this communication from JavaScript.
     */
    @JavascriptInterface
    public void sendMessage(String json) {
        // As a JavascriptInterface method, this runs on the WebView's bridge thread, not the main
        // thread.
        Logger.d2("JSMessageInterface", "Received js message: " + json);
        // Create a JSMessage from the JSON string
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(JSMessage.class, new NullSafeJSMessageDeserializer());
        Gson jsMessageGson = gsonBuilder.create();
        // Malformed JSON makes Gson throw here, and nothing is broadcast.
        JSMessage jsMessage = GsonInstrumentation.fromJson(jsMessageGson, json, JSMessage.class);
        if (jsMessage == null) {
            // Gson gives null for "" and "null" without calling the null-safe deserializer
            jsMessage = new JSMessage();
        }

        // If getMessageType() returns null, the action ends in "null".
        Intent intent = new Intent(JS_PREFIX + jsMessage.getMessageType());
        // The original JSON text is forwarded, not a re-serialised copy. Receivers parse it again
        // themselves.
        intent.putExtra(BODY, json);
        // IonWebView receivers compare this tag with their instanceTag to ignore other views'
        // messages.
        intent.putExtra(TAG, tag);
        intent.setPackage(context.getPackageName());
        // LocalBroadcastManager delivers asynchronously on the main thread, where the receivers
        // may safely call evaluateJavascript.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
