/*
 * Connects a client to a Messenger-based service. On connect it wraps the binder in a Messenger
 * and registers the client's own Messenger, built from the given Handler, as replyTo. Afterwards
 * sendMessage forwards messages through it. mService is null until the service connects and is
 * reset to null on disconnect or after a failed send, and sendMessage then returns false.
 */
package com.ixravio.scanning.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.ixravio.ion.log.Logger;

public class ScanServiceConnection implements ServiceConnection {
    private static final String TAG = ScanServiceConnection.class.getSimpleName();

    public final Messenger mMessenger;

    public Messenger mService;

    public ScanServiceConnection(final Handler handler) {
        mMessenger = new Messenger(handler);
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        mService = new Messenger(binder);
        // arg1 and arg2 are 0. Only replyTo matters here, so the service can send replies back to
        // the Handler passed to the constructor.
        final Message message = Message.obtain(null, ScanningServiceHandler.MSG_REGISTER_CLIENT, 0, 0);
        message.replyTo = mMessenger;
        sendMessage(message);
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        mService = null;
    }

    public final boolean sendMessage(final Message message) {
        if(mService == null) {
            Logger.e2(TAG, "Scanning service was not bound before " +
                           "send message " + message.what);
            return false;
        }

        try {
            mService.send(message);
            return true;
        } catch (DeadObjectException e) {
            // Clearing mService makes every later sendMessage return false at once until
            // onServiceConnected runs again.
            mService = null;
            Logger.l(Log.INFO, TAG, "Fail to send message " + message.what, e);
        } catch (RemoteException e) {
            mService = null;
            Logger.l(Log.ERROR, TAG, "Fail to send message " + message.what, e);
        }

        return false;
    }
}
