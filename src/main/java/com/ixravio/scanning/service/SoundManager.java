package com.ixravio.scanning.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.SparseIntArray;

import com.ixravio.ion.log.Logger;
import com.cernerpowerchart.inventory.R;

/**
 * Class to manage the sounds. More sounds can be added.
 */
public class SoundManager {
    private static final int UNSUCCESSFUL_SCAN = R.raw.unsuccessful_scan;
    static final int UNSUCCESSFUL_SCAN_SOUND = 0;

    private static final String SOUND_MANAGER = "SoundManager";
    public final SoundPool mSoundPool;
    public final SparseIntArray mSoundPoolMap = new SparseIntArray();
    public final AudioManager mAudioManager;
    public final Vibrator mVibrator;
    public final int mDeviceAudioStream;

    public SoundManager(final Context parentContext, final int deviceAudioStream) {
        mDeviceAudioStream = deviceAudioStream;
        final int maxStreams = 1;

        /* cc-disable LocalVariableName */
        final int srcQuality = 0;
        /* cc-enable LocalVariableName */
        mSoundPool = new SoundPool(maxStreams, deviceAudioStream, srcQuality);

        // the audio manager is used to request audio focus
        mAudioManager = (AudioManager)parentContext.getSystemService(Context.AUDIO_SERVICE);

        // initialize the vibrator
        mVibrator = (Vibrator)parentContext.getSystemService(Context.VIBRATOR_SERVICE);

        // create all our sound pools up front and map them
        addSoundToPool(parentContext, UNSUCCESSFUL_SCAN_SOUND, UNSUCCESSFUL_SCAN);
    }

    private void addSoundToPool(final Context context,
                                final int id,
                                final int res) {
        /* cc-disable LocalVariableName */
        final int unusedPriorityVal = 1;
        /* cc-enable LocalVariableName */
        mSoundPoolMap.put(id, mSoundPool.load(context, res, unusedPriorityVal));
    }

    /**
     * Play the sound associated with the specified id
     *
     * @param soundId id of sound to play
     */
    public void playSound(final int soundId) {
        // vibrate the phone for a small amount of time, it will alert the user that something happened
        if (mVibrator == null) {
            Logger.e2(SOUND_MANAGER, "Vibrator is null");
        } else {
            mVibrator.vibrate(500L);
        }

        if(mAudioManager == null) {
            Logger.e2(SOUND_MANAGER, "AudioManager is null");
            return;
        }

        // only play the sound if allowed
        final int result = mAudioManager.requestAudioFocus(null, mDeviceAudioStream,
                                                           AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            final int streamId = mSoundPool.play(mSoundPoolMap.get(soundId), 1f, 1f, 100, 0, 1f);
            if(streamId == 0) {
                Logger.d2(SOUND_MANAGER, "Failed to play cautionary sound");
            }
        } else {
            Logger.d2(SOUND_MANAGER, "Failed to request audio focus");
        }
        mAudioManager.abandonAudioFocus(null);
    }
}
