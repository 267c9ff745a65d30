package com.ixravio.ion.security;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.util.CallableChain;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * One Runnable for three tasks. The constructor used sets kind, and run() casts first and second
 * to match it, so the fields must come from the matching constructor.
 */
public final class ChainRunnable implements Runnable {
    /**
     * The first argument
     */
    public final Object first;

    /**
     * The second argument
     */
    public final Object second;

    /**
     * Which task to run: 0 shows the login page, 1 opens the login in a custom tab,
     * 2 waits on the chained future
     */
    public final int kind;

    /**
     * Constructor
     *
     * @param first  The first argument
     * @param second The second argument
     */
    public ChainRunnable(CallableChain first, ListenableFuture second) {
        // Kind 2 is handled by the default branch of run().
        this.kind = 2;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                LoginActivity loginActivity = (LoginActivity) this.first;
                String url = (String) this.second;
                Logger.v(LoginActivity.TAG, "showLoginPage thread");
                DialogController dialogController = loginActivity.dialogs;
                // The dialog controller may be null; in that case there are no dialogs to dismiss.
                if (dialogController != null) {
                    dialogController.dismissAll();
                }

                LoginWebView webView = loginActivity.webView;
                Map<String, String> mutableMap = CernRequest.commonHeaders(webView.getContext());
                // Security headers are added after the common headers, so they win on any shared
                // key.
                mutableMap.putAll(IonSecurityRequestHelper.getSecurityHeaders());
                webView.loadUrl(url, mutableMap);
                // Posted to the view's queue, so the view is enabled only after the load call
                // above has been issued.
                webView.post(webView.enableWebViewTask);
                return;
            case 1:
                IonActivity activity = (IonActivity) this.first;
                String url1 = (String) this.second;
                // The login-screen event is logged only once, until the flag is reset elsewhere.
                if (!SSOLoginManager.initialized) {
                    IonAuthnCheckpointLogger
                            .logSimpleEvent(activity, "LOGIN_SCREEN_DISPLAYED");
                    SSOLoginManager.initialized = true;
                }

                Intent intent = new Intent("android.intent.action.VIEW");
                // The session extra marks the intent as a Custom Tabs intent. A null binder means
                // no particular session is used.
                if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
                    Bundle bundle = new Bundle();
                    bundle.putBinder("android.support.customtabs.extra.SESSION", null);
                    intent.putExtras(bundle);
                }
                intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
                intent.putExtras(new Bundle());
                intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Map<String, String> mutableMap1 = CernRequest.commonHeaders(activity);
                mutableMap1.putAll(IonSecurityRequestHelper.getSecurityHeaders());
                Bundle bundle1 = null;
                // The header bundle is created lazily, so an empty header map adds no headers
                // extra at all.
                for (Map.Entry<String, String> entry : mutableMap1.entrySet()) {
                    if (bundle1 == null) {
                        bundle1 = new Bundle();
                    }
                    bundle1.putString(entry.getKey(), entry.getValue());
                }
                if (bundle1 != null) {
                    // Browsers read extra request headers for the loaded URL from this bundle
                    // extra.
                    intent.putExtra("com.android.browser.headers", bundle1);
                }

                intent.setData(Uri.parse(url1));
                activity.startActivityForResult(intent, 8, null);
                DialogController dialogController1 = activity.dialogs;
                // Dialogs are dismissed only after the custom tab has been launched.
                if (dialogController1 != null) {
                    dialogController1.dismissAll();
                    return;
                }
                break;
            default:
                CallableChain callableChain = (CallableChain) this.first;
                ListenableFuture future = (ListenableFuture) this.second;
                try {
                    // Waits at most numTasks milliseconds. On timeout the future is cancelled with
                    // interruption allowed.
                    future.get(callableChain.numTasks, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    future.cancel(true);
                } catch (InterruptedException | ExecutionException ex) {
                    // Interruption and task failure are only logged and are not rethrown to the
                    // caller.
                    Logger.log(Log.INFO, "CallableChain", "Exception raised", ex);
                }
                return;

        }
    }

    public ChainRunnable(LoginActivity activity, String url) {
        this.kind = 0;
        this.first = activity;
        this.second = url;
    }

    public ChainRunnable(IonActivity activity, String url) {
        this.kind = 1;
        this.first = activity;
        this.second = url;
    }
}
