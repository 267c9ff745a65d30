/*
 * Decides from a logout future's Boolean whether the logout goes ahead. Only a result of exactly
 * TRUE lets completeLogout run. A false or null result, an interruption or a failed future all
 * call the logout off.
 */
package callbacks;

import android.content.Context;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.authentication.IonAuthenticationManager;
import com.ixravio.ion.session.IonSessionUtils;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/**
 * Completes the logout once the login chain agreed to it; otherwise the logout is called off.
 */
public final class LogoutListener implements Runnable {
    public final IonAuthenticationManager manager;
    public final ListenableFuture<Boolean> logoutResult;
    public final Context context;
    public final boolean fromServer;

    public LogoutListener(IonAuthenticationManager manager, ListenableFuture<Boolean> logoutResult, Context context, boolean fromServer) {
        this.manager = manager;
        this.logoutResult = logoutResult;
        this.context = context;
        this.fromServer = fromServer;
    }

    @Override
    public void run() {
        boolean result = false;
        try {
            // get() blocks until the future is done. Boolean.TRUE.equals turns a null result into
            // false rather than throwing.
            result = Boolean.TRUE.equals(logoutResult.get());
        } catch (InterruptedException | ExecutionException e) {
            // An interrupted or failed future is only logged; result stays false, so it counts as
            // a refusal.
            Logger.i("IonAuthenticationManager", "failure: " + e.getMessage());
        }
        if (!result) {
            // Clearing the logging-out token marks that no logout is under way any more.
            IonSessionUtils.setLoggingOutToken(null);
            // Only the currently resumed ION activity is reached here; when none is resumed, no
            // dialog is dismissed.
            IonActivity currentActivity = IonActivity.currentIONBaseActivity;
            if (currentActivity != null && currentActivity.dialogs != null) {
                currentActivity.dialogs.dismissProgressDialog();
            }
            return;
        }
        // Reached only when the future answered TRUE; the context and server flag are the ones
        // captured at construction.
        manager.completeLogout(context, fromServer);
    }
}
