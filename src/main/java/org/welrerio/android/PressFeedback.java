package org.welrerio.android;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

/**
 * This class provides methods for special effects when some button is hit
 */

public class PressFeedback
{
	private static PressFeedback mInstance = null;
	private Context mContext;

	private Vibrator mVibrator;
	private AudioManager mAudioManager;
	
	/**
	 * Keeps track of if we are in the silent mode
	 * 
	 */
	private boolean mSilentMode;
	
	/**
	 * Sets current silent mode
	 */
	public void updateRingerMode() {
		if (mAudioManager == null) mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// Any mode other than normal, including vibrate-only, counts as silent.
		mSilentMode = (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL);
	}
	
	
	public static PressFeedback getInstance(Context context)
	{
		// The first non-null context is kept for good and later contexts are ignored; a null
		// context before any instance exists returns null.
		if (mInstance == null && context != null) {
			mInstance = new PressFeedback(context);
		}
		return mInstance;
	}
		
	
	private PressFeedback(Context context)
	{
		mContext = context;
		updateRingerMode();
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/** Plays sound effect */
	public void soundFx() {   
		if (mAudioManager == null)  updateRingerMode();		
		// Reads the cached mode, so call updateRingerMode after the ringer mode changes.
		if (!mSilentMode) mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, FX_VOLUME);
	}
	
	/** Vibrates...
	 * @param milliseconds time in milliseconds
	 */
	public void vibrate(long milliseconds) {
		
		if (mAudioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_NOTIFICATION)) {
			mVibrator.vibrate(milliseconds);
		}
	}
	
	/** Sound effect volume */
	private final float FX_VOLUME = 1.0f;
}
