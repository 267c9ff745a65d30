package com.ixravio.ion.security;

import android.webkit.WebView;

import com.ixravio.ion.webview.IonWebViewClient;
import com.ixravio.ion.webview.WebViewListenerBase;

/**
 * The web view client of the login page: hands the redirect to session_complete to the LoginActivity.
 */
public class LoginPageWebViewClient extends IonWebViewClient {
    public final LoginActivity activity;

    public LoginPageWebViewClient(LoginActivity activity, WebViewListenerBase listener) {
        super(activity, listener);
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && url.contains("/session_complete")) {
            activity.completeLogin(url);
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
