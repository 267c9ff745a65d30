/*
 * Dialog button listener that starts the login chain. When the chain's future completes,
 * TenantSsoRunnable creates the SSO session on the UI thread. An optional callback is attached to
 * the same future.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;
import android.os.Bundle;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.util.UIExecutor;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Objects;

public final class TenantLoginClickListener implements DialogInterface.OnClickListener {
    public TenantLoginClickListener(TenantManagementActivity activity, Bundle bundle, ProvisionedTenant tenant, Runnable runnable) {
        this.activity = activity;
        this.bundle = bundle;
        this.tenant = tenant;
        this.callback = runnable;
    }

    public final TenantManagementActivity activity;

    public final Bundle bundle;
    public final ProvisionedTenant tenant;
    public final Runnable callback;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Objects.requireNonNull(activity);

        ListenableFuture<Boolean> future = IonAuthnHelper.runLoginChain();
        // Guava runs this listener on completion whether the future succeeded, failed or was
        // cancelled, because addListener does not look at the result.
        future.addListener(new TenantSsoRunnable(activity, bundle, tenant), new UIExecutor());
        if (callback != null) {
            // CapturedTaskExecutor ignores the runnable it is handed and runs its stored task,
            // which is this same callback. The callback therefore runs on the thread that
            // completes the future, or at once on this thread if the future is already done.
            future.addListener(callback, new CapturedTaskExecutor(callback));
        }
    }
}
