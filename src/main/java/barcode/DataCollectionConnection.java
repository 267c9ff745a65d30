/*
 * Binds to the device's data collection service and keeps the resulting service handle where the
 * scanner classes can read it. The platform calls the shared connection object when the bind
 * succeeds or drops, and it updates the static service field and then tells the one registered
 * listener. Context, listener and service handle are process-wide statics, so the last value
 * assigned wins.
 */
package barcode;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.elrono.datacollectionservice.IDataCollectionService;

/**
 * The connection to the device's data collection service, which the scanner classes talk through.
 */
public class DataCollectionConnection {

	/**
	 * Called right after the service field changes, so onConnect can already use the service and
	 * onDisconnect sees it as null.
	 */
	public interface ConnectionListener {
		void onConnect();

		void onDisconnect();
	}

	public static Context context;
	/**
	 * There is only one listener slot; setting it replaces any earlier listener, and null means no
	 * one is told.
	 */
	public static ConnectionListener listener;
	public static IDataCollectionService dataCollectionService;

	/**
	 * This is the ServiceConnection to pass when binding; the platform calls it on the main
	 * thread.
	 */
	public static final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Stub.asInterface wraps the raw binder in the AIDL interface, so calls go through the
			// service's declared methods.
			dataCollectionService = IDataCollectionService.Stub.asInterface(service);
			if (listener != null) {
				listener.onConnect();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The field is cleared before the listener runs, so code that checks it for null stops
			// using a service that has gone.
			dataCollectionService = null;
			if (listener != null) {
				listener.onDisconnect();
			}
		}
	};
}
