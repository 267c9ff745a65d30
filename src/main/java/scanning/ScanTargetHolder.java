/*
 * Process-wide holder for the current scan listener and activity. Both are kept behind weak
 * references, so registering them here does not keep them alive. The static methods synchronize on
 * the class, and getInstance creates the single instance lazily on its first call.
 */
package scanning;

import com.ixravio.ion.log.Logger;
import com.ixravio.supplychain.inventory.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Manages listeners for receiving the information from the hardware scanner.
 */
public class ScanTargetHolder {

    public static ScanTargetHolder instance;
    public WeakReference<ScanListener> scanListenerRef;
    public WeakReference<MainActivity> activityRef;

    public static synchronized ScanTargetHolder getInstance() {
        if (instance == null) {
            instance = new ScanTargetHolder();
        }
        return instance;
    }

    public static synchronized MainActivity getActivity() {
        // Returns null both when no activity was ever set and when the referenced activity has
        // been garbage collected.
        return (getInstance().activityRef == null ? null : getInstance().activityRef.get());
    }

    public static synchronized ScanListener getListener() {
        return (getInstance().scanListenerRef == null ? null : getInstance().scanListenerRef.get());
    }

    public static synchronized void unregisterListener(ScanListener listener) {
        final ScanListener currentListener = getListener();
        if (currentListener == null) {
            Logger.d2("a", "mOnScanListener is already null, no need to reset the variable");
            return;
        }
        // The slot is cleared only when the caller's acceptance type equals that of the registered
        // listener, so a listener of another type leaves it in place; the argument must be
        // non-null.
        if (listener.getAcceptanceType().equals(currentListener.getAcceptanceType())) {
            getInstance().scanListenerRef = null;
        }
    }
}
