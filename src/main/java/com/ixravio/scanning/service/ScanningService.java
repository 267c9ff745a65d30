package com.ixravio.scanning.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;

import com.ixravio.ion.log.Logger;
import com.ixravio.scanning.datamodel.Barcode;

/**
 * Bound service that relays scanner state and decoded barcodes to clients through a Messenger.
 * Start requests deliver results only while a client has bound.
 */
public class ScanningService extends Service {
    public static final String SCAN_SERVICE_PACKAGE = "SCAN_SERVICE_PACKAGE";
    public Messenger mMessenger;
    public ScanningServiceHandler mScanningServiceHandler;
    public boolean mUnboundService = true;

    /**
     * Binds a client to the service.
     *
     * @param intent The Intent that was used to bind to this service.
     *
     * @return Return an IBinder through which clients can call on to the
     *         service.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // Logging is switched on by both binding and starting.
        Logger.enabled = true;

        // A later bind reuses the existing handler, so the scanner setup and the client list
        // persist.
        if (mMessenger == null) {
            setupMessenger();
        }

        // This flag gates onStartCommand. Only onDestroy sets it back; unbinding does not.
        mUnboundService = false;

        return mMessenger.getBinder();
    }

    /**
     * Creates the messenger that will communicate with our clients.
     */
    private void setupMessenger() {
        mScanningServiceHandler = new ScanningServiceHandler(this);
        mMessenger = new Messenger(mScanningServiceHandler);
    }

    @Override
    public void onDestroy() {
        mUnboundService = true;

        super.onDestroy();

        // The handler is null if no client ever bound, because setupMessenger runs only from
        // onBind.
        if(mScanningServiceHandler != null){
            mScanningServiceHandler.mSetupScanner.destroy();
            final SoundManager soundManager = mScanningServiceHandler.mSoundManager;
            soundManager.mSoundPoolMap.clear();
            soundManager.mSoundPool.release();
        }

        mScanningServiceHandler = null;
        mMessenger = null;
    }

    /**
     * Called every time the service is started.
     *
     * @param intent The Intent supplied to startService, may be null.
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to
     * start.  Use with {@link #stopSelfResult(int)}.
     *
     * @return The return value indicates what semantics the system should
     * use for the service's current started state.
     *
     * @see #stopSelfResult(int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Logger.enabled = true;

        // if no client has bound to this service, don't respond
        if (mUnboundService) {
            // START_NOT_STICKY, so a start that arrives with nobody bound is not restarted by the
            // system.
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }

        // if no intent or action is present, there is nothing to process
        if (intent == null || intent.getAction() == null || mScanningServiceHandler == null) {
            stopSelfResult(startId);
            return START_STICKY;
        }

        // don't allow 3rd party packages to send data to this service
        if (getApplicationContext().getPackageName().equals(intent.getStringExtra(SCAN_SERVICE_PACKAGE))) {
            final Message msg = new Message();
            // if a result is posted, post it to all bound handlers
            if (Utils.ACTION_RESULT.equals(intent.getAction())) {
                msg.what = ScanningServiceHandler.MSG_PASSTHROUGH_MSG;
                final Bundle data = new Bundle();

                // read in the data...
                final Parcelable parcelable = intent.getParcelableExtra(Utils.DECODED_DATA);
                // A parcelable that is not a Barcode is forwarded as null rather than dropped.
                data.putParcelable(Utils.DECODED_DATA, parcelable instanceof Barcode ? parcelable : null);

                msg.setData(data);

                // This is called directly, not posted, so it runs on the caller's thread under the
                // handler's lock.
                mScanningServiceHandler.handleMessage(msg);
            }
        }

        stopSelfResult(startId);

        return START_STICKY;
    }
}
