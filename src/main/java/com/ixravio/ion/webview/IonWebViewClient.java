package com.ixravio.ion.webview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonApplication;

import java.net.HttpURLConnection;

/**
 * Turns WebView load events into listener calls. Connection failures become status 408, and other
 * errors become -215.
 */
public class IonWebViewClient extends WebViewClient {

    public final Context context;
    public WebViewListenerBase listener;

    /**
     * Constructs an IonWebViewClient with a WebViewListenerBase or subclass.
     *
     * @param listener listener
     */
    public IonWebViewClient(Context context, WebViewListenerBase listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Log the start of a resource load if there are no connectivity issues on the device. If no connectivity detected, call onReceivedError.
     * @param view view
     * @param url url
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        Logger.d2("IonWebViewClient", "onLoadResource "+url);

        // Runs for every resource. With no ConnectivityManager or no connected network, super is
        // skipped and ERROR_CONNECT is reported. Repeated reports while offline reuse the single
        // error view.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                super.onLoadResource(view,url);
                return;
            }
        }
        Logger.d2("IonWebViewClient", "no connectivity, calling onReceivedError");
        onReceivedError(view,WebViewClient.ERROR_CONNECT,"no connection",url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.w("IonWebViewClient", "onPageFinished");
        if (listener != null) {
            listener.onPageFinished();
        }
        super.onPageFinished(view,url);
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        Logger.e2("IonWebViewClient", "onReceivedClientCertRequest");
        super.onReceivedClientCertRequest(view, request);
    }

    /**
     * Called when an error occurs during load. Connection errors are reported to the listener as
     * a 408 status, which displays a retry button; other errors are reported as -215.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.w("IonWebViewClient", "onReceivedError ErrorCode:" + errorCode + " description: "
                + description + " Failing Url: " + failingUrl);
        // Host lookup, timeout and connect errors map to 408, which the default listener turns
        // into the retry view. All other codes become -215, which that listener only logs.
        if (listener != null && (errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                errorCode == WebViewClient.ERROR_TIMEOUT ||
                errorCode == WebViewClient.ERROR_CONNECT)) {
            // There was something with the connection, so call it a timeout...
            listener.onHttpStatusResponse(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
        } else if (listener != null) {
            listener.onHttpStatusResponse(-215);
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Logger.w("IonWebViewClient","onReceivedSslError " + error);
        super.onReceivedSslError(view, handler, error);
    }

    /**
     * Notifies the listener of URLs that do not start with the application's app id.
     *
     * @param view The WebView providing the content.
     * @param url The URL to be loaded.
     * @return Always false, so the WebView loads the URL itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.d2("IonWebViewClient","shouldOverrideUrlLoading: "+url);
        if (listener != null) {
            // IonApplication.instance is dereferenced whenever a listener is set. Returning false
            // leaves every navigation to the WebView; the listener is only told about it.
            String appId = IonApplication.instance.getAppId();

            if (appId != null && url != null && !url.startsWith(appId)) {
                listener.shouldOverrideUrlLoading(url);
            }
        }
        return false;
    }
}
