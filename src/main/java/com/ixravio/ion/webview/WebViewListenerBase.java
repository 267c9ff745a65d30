/*
 * Tracks whether the host IonWebView's last load succeeded and drives its error and loading
 * overlays from status codes and page-finish events sent by IonWebViewClient and IonWebView.
 * Overlays appear only once hostView is set, which IonWebView does when it attaches a listener.
 */
package com.ixravio.ion.webview;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixravio.ion.log.Logger;
import com.cernerpowerchart.inventory.R;

import java.net.HttpURLConnection;

public class WebViewListenerBase {
    public boolean loadSucceeded;
    public IonWebView hostView;

    /**
     * Creates an empty default listener.
     */
    public WebViewListenerBase() {
        loadSucceeded = true;
    }

    public void onHttpStatusResponse(int status) {
        Logger.i("WebViewListenerBase", "onHttpStatusResponse, httpStatusCode: " + status);
        // Only 408 shows the error view; IonWebViewClient maps host-lookup, timeout and connect
        // errors to 408, while other codes such as -215 are only logged.
        if (status == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
            loadSucceeded = false;
            if (hostView != null) {
                // Inflated and attached once, then reused by toggling visibility; the retry button
                // hides it again.
                if (hostView.errorView == null) {
                    hostView.errorView = (RelativeLayout) LayoutInflater.from(hostView.getContext())
                            .inflate(R.layout.webview_error, hostView, false);
                    View retryButton = hostView.errorView.findViewById(R.id.retryButton);
                    retryButton.setOnClickListener(hostView.retryClickListener);
                    hostView.addView(hostView.errorView);
                } else {
                    hostView.errorView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    protected void onPageFinished() {
        Logger.i("WebViewListenerBase", "onPageFinished, loadSucceeded?: " + loadSucceeded);
        if (hostView != null) {
            if (hostView.loadingView != null) {
                // Hides the loading overlay whether or not the load succeeded.
                hostView.loadingView.setVisibility(View.GONE);
            }
        }
    }

    public void shouldOverrideUrlLoading(String url) {}
}
