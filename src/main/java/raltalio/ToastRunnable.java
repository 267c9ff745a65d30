/*
 * Runnable that shows a long toast with the given string resource, using the application instance
 * as its context.
 */
package raltalio;

import android.widget.Toast;

import com.ixravio.ion.security.IonApplication;

public final class ToastRunnable implements Runnable {

    public final int textResId;

    public ToastRunnable(int textResId) {
        this.textResId = textResId;
    }

    @Override
    public void run() {
        Toast.makeText(IonApplication.instance, textResId, Toast.LENGTH_LONG).show();
    }
}
