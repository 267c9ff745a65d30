// Stand-in for the Elrono DataCollectionService's AIDL callback interface (the on-device service is Elrono's;
// its AIDL is not published): the service calls onEvent with each notification as JSON, e.g.
// {"device":"dcs.scanner.imager","barcode":{"data":"...","symbology":"..."}}.
package listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface DataCollectionListener extends IInterface {

    void onEvent(String json) throws RemoteException;

    abstract class Stub extends Binder implements DataCollectionListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
