/*
 * Holds a manager, context and server flag so that a logout can be posted as a Runnable; run()
 * passes them unchanged to logout.
 */
package callbacks;

import android.content.Context;

import com.ixravio.ion.security.authentication.IonAuthenticationManager;

/**
 * Runs a logout on the main thread.
 */
public final class LogoutRunnable implements Runnable {
    public final IonAuthenticationManager manager;
    public final Context context;
    public final boolean fromServer;

    public LogoutRunnable(IonAuthenticationManager manager, Context context, boolean fromServer) {
        this.manager = manager;
        this.context = context;
        this.fromServer = fromServer;
    }

    @Override
    public void run() {
        manager.logout(context, fromServer);
    }
}
