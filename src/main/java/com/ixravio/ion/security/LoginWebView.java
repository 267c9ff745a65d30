/*
 * Hosts the mobile login page inside LoginActivity and turns selected page load failures into an
 * in-app error screen. useDefaultListener must run first: it sets the activity field, which
 * enableWebViewTask and onRetry then use. It also wires one LoginErrorListener into both
 * configureWebView and the page client. When that listener shows the error fragment, the
 * fragment's retry reaches onRetry, which dismisses the error and reloads the page.
 */
package com.ixravio.ion.security;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;

import com.ixravio.ion.error.IonError;
import com.ixravio.ion.error.IonErrorFragment;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.util.ConsoleReportingWebChromeClient;
import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.WebViewListenerBase;
import com.cernerpowerchart.inventory.R;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

/**
 * This is the webView that is displayed with the mobile login page.
 */
@SuppressLint("SetJavaScriptEnabled")
public class LoginWebView extends IonWebView implements IonErrorFragment.RetryListener {
    /**
     * Shows the hidden view and the action bar; it reads activity, so it throws
     * NullPointerException if run before useDefaultListener.
     */
    public final Runnable enableWebViewTask = new Runnable() {
        @Override
        public void run() {
            Logger.d("LoginWebView", "enableWebView");
            setVisibility(View.VISIBLE);
            activity.actionBar.show();
        }
    };

    public LoginActivity activity;

    /**
     * Constructor.
     * @param context Context in which the webview is constructed.
     * @param attrs Attribute set used to construct the webview.
     */
    public LoginWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Implementation of {@link IonWebView#useDefaultListener()}.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void useDefaultListener() {
        Logger.d("LoginWebView", "Initializing LoginWebView");
        // Throws ClassCastException unless the view was inflated by a LoginActivity.
        activity = (LoginActivity) getContext();

        LoginErrorListener errorListener = new LoginErrorListener(activity);
        configureWebView(errorListener);
        // Page script reaches the activity's JavaScript-annotated methods through the global name
        // LoginActivity.
        addJavascriptInterface(activity, "LoginActivity");

        WebSettings webSettings = this.getSettings();
        webSettings.setLoadWithOverviewMode(false);

        LoginPageWebViewClient webViewClient = new LoginPageWebViewClient(activity, errorListener);
        setWebViewClient(webViewClient);
        setWebChromeClient(new ConsoleReportingWebChromeClient(webViewClient, this));

        // Setting the mixed content mode needs API 21, hence @TargetApi; only debug builds let
        // HTTPS pages load HTTP resources.
        if (IonApplication.instance.debugEnabled) {
            // Allow insecure content
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    @Override
    public void onRetry() {
        // The error is dismissed before the reload so the page behind it becomes usable again.
        IonErrorFragment.dismissError(activity);
        this.reload();
    }

    public static class LoginErrorListener extends WebViewListenerBase {
        /**
         * A weak reference lets the activity be collected; once it is gone, responses are ignored.
         */
        public final WeakReference<LoginActivity> activityRef;

        public LoginErrorListener(LoginActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onHttpStatusResponse(int status) {
            LoginActivity activity = activityRef.get();
            // Example: status 408 with canPressBack true shows the error in login_frame_content;
            // status 404, or any status while canPressBack is false, shows nothing.
            if (activity != null && activity.canPressBack) {
                if (status == HttpURLConnection.HTTP_CLIENT_TIMEOUT ||
                        status == -215) {
                    IonErrorFragment.showError(activity, IonError.fromCode(status), R.id.login_frame_content);
                }
            }
        }
    }
}
