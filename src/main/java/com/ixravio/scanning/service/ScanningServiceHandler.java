/*
 * Runs the scanning service's message loop. The constructor picks one ISetupScanner from the
 * device manufacturer and builds a SoundManager on that scanner's audio stream. handleMessage
 * registers client Messengers and tells them the stream and scanner type. It also enables or
 * disables the scanner, forwards decoded-data bundles to every client, and plays the failure
 * sound. Both handleMessage and sendMsgAllClients are synchronized on this handler, so the client
 * set is not changed while messages are being sent to it.
 */
package com.ixravio.scanning.service;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixravio.scanning.api.FauxScannerSetup;
import com.ixravio.scanning.api.HoneywellSetup;
import com.ixravio.scanning.api.ISetupScanner;
import com.ixravio.scanning.api.ElronoSetup;
import com.ixravio.scanning.api.MotorolaSetup;
import com.ixravio.scanning.api.SpectraLinkSetup;

import java.util.HashSet;
import java.util.Iterator;

public class ScanningServiceHandler extends Handler {

    /**
     * Codes for messages arriving at the service; messages sent back to clients use the Utils
     * codes, where the pass-through code is 0, not 4.
     */
    static final int MSG_REGISTER_CLIENT = 0;
    public static final int MSG_RESET_SCANNER = 1;
    public static final int MSG_DISABLE_SCANNER = 2;
    static final int MSG_PLAY_UNSUCCESSFUL_SOUND = 3;
    static final int MSG_PASSTHROUGH_MSG = 4;

    /**
     * HashSet of Messengers that are bound to this service
     */
    public final HashSet<Messenger> mClients = new HashSet<>();

    public final ISetupScanner mSetupScanner;
    public final SoundManager mSoundManager;
    public final Context mContext;

    /**
     * Constructor
     *
     * @param context For this class
     */
    public ScanningServiceHandler(final Context context) {
        mContext = context;

        // The manufacturer string must match exactly; any other value falls back to the faux
        // scanner.
        switch (Build.MANUFACTURER) {
            case "Honeywell":
                mSetupScanner = new HoneywellSetup(context);
                break;

            case "Motorola Solutions":
                // fall through
            case "Zebra Technologies":
                mSetupScanner = new MotorolaSetup(context);
                break;

            case "Spectralink":
                mSetupScanner = new SpectraLinkSetup(context);
                break;

            case "Elrono":
                mSetupScanner = new ElronoSetup(context);
                break;

            default:
                mSetupScanner = new FauxScannerSetup(context);
                break;
        }

        // Needs the scanner chosen above, since the sound pool is built on that scanner's stream.
        mSoundManager = new SoundManager(context, mSetupScanner.getDeviceAudioStream());
    }

    @Override
    public synchronized void handleMessage(final Message msg) {
        switch (msg.what) {
            case MSG_REGISTER_CLIENT:
                // The HashSet ignores a Messenger that is registered again; a null replyTo is
                // stored but dropped on the first send, when it throws NullPointerException.
                mClients.add(msg.replyTo);

                final int stream = mSetupScanner.getDeviceAudioStream();

                // scanner type reported to the clients
                int type = 0;

                // Type stays 0 if no class matches. For a Spectralink device the message below
                // carries arg1 = ring stream and arg2 = 3.
                if(mSetupScanner instanceof FauxScannerSetup) {
                    type = 1;
                } else  if(mSetupScanner instanceof HoneywellSetup) {
                    type = 4;
                } else if(mSetupScanner instanceof MotorolaSetup) {
                    type = 2;
                } else if(mSetupScanner instanceof SpectraLinkSetup) {
                    type = 3;
                } else if(mSetupScanner instanceof ElronoSetup) {
                    type = 5;
                }

                final Message deviceStreamMessage = Message.obtain(null,
                                                                   Utils.MSG_AUDIOMANAGER_STREAM,
                                                                   stream, type);

                // Goes to every registered client, not only the one that just registered.
                sendMsgAllClients(deviceStreamMessage);
                break;

            case MSG_RESET_SCANNER:
                if(mContext == null) {
                    break;
                }

                // mContext is the ScanningService passed in by setupMessenger, which satisfies the
                // caller check in SpectraLinkSetup.enableScanner.
                mSetupScanner.enableScanner(mContext, true);
                break;

            case MSG_DISABLE_SCANNER:
                if(mContext == null) {
                    break;
                }

                mSetupScanner.enableScanner(mContext, false);
                break;

            case MSG_PASSTHROUGH_MSG:
                final Bundle data = msg.getData();
                // The bundle is re-sent under the client-side pass-through code.
                final Message passthroughMessage = Message.obtain(null, Utils.MSG_PASSTHROUGH_MSG);
                passthroughMessage.setData(data);

                sendMsgAllClients(passthroughMessage);
                break;

            case MSG_PLAY_UNSUCCESSFUL_SOUND:
                mSoundManager.playSound(SoundManager.UNSUCCESSFUL_SCAN_SOUND);
                break;

            default:
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * Removing through the iterator lets a failed client be dropped during the loop without a
     * ConcurrentModificationException.
     */
    public final synchronized void sendMsgAllClients(final Message msg) {
        final Iterator<Messenger> iClient = mClients.iterator();

        while (iClient.hasNext()) {
            final Messenger client = iClient.next();

            try {
                client.send(msg);
            } catch (NullPointerException | RemoteException e) {
                // A client whose Messenger throws is forgotten and gets no later messages.
                iClient.remove();
            }
        }
    }
}
