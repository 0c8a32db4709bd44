/*
 * Abstract base activity for the player screens. It tracks the play state and a display mode that
 * cycles through a bounded range. It holds a bright-screen wake lock that two broadcast receivers
 * re-acquire on screen on and release on screen off. It handles the back and volume keys.
 * Subclasses supply the finish, result, display-change and seek steps. Call lockScreenBright
 * before the screen receivers can do anything, because they act only on a non-null lock; onStop
 * drops the lock.
 */
package com.dallevel.rockplayer.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dallevel.rockplayer.android.unified.lite.R;

public abstract class BasePlayer extends Activity {

	public static final String EXTRA_FILE_PATH = "EXT_FILE_PATH";
	public static final String EXTRA_TOTAL_TIME = "EXT_TOTAL_TIME";
	public static final String EXTRA_START_TIME = "EXT_START_TIME";
	
	static final int PLAY_STATE_PAUSE = 0;
	static final int PLAY_STATE_PLAY = 1;
	static final int PLAY_STATE_STOP = 2;
	/**
	 * The back key sets this to STOP before setPlayerResult runs, so the result sees the stopped
	 * state.
	 */
	int playerState = PLAY_STATE_PAUSE;

	static final int PLAY_DISPLAY_MODE_MIN = 0;
	static final int PLAY_DISPLAY_MODE_NORMAL = PLAY_DISPLAY_MODE_MIN;
	static final int PLAY_DISPLAY_MODE_FULL_SCREEN = 1;
	static final int PLAY_DISPLAY_MODE_FILL = 2;
	static final int PLAY_DISPLAY_MODE_CROP = 3;
	/**
	 * MAX is FILL, so the cycle covers NORMAL, FULL_SCREEN and FILL; CROP is above MAX and
	 * setDisplayMode rejects it.
	 */
	static final int PLAY_DISPLAY_MODE_MAX = PLAY_DISPLAY_MODE_FILL;
	/**
	 * Changed only through setDisplayMode, which keeps it inside MIN..MAX.
	 */
	private int _currentDisplayMode = PLAY_DISPLAY_MODE_NORMAL;
    
    static int SEEK_INTERVAL_SECONDS = 60;
    
    protected int videoWidth;
    protected int videoHeight;
    
    /**
     * Static, so the playlist flag is shared by every player instance.
     */
    protected static boolean runningPlaylist = false;
    
	private PowerManager.WakeLock wakeLock = null;
	private BroadcastReceiver screenOnReceiver = 
	   	new android.content.BroadcastReceiver() 
		{  
			@Override  
	    	public void onReceive(Context context, Intent intent) 
	    	{  
				// The lock is re-acquired only if it exists and is not held; after
				// unlockScreenBright it is null, and this receiver does nothing.
				if ( wakeLock != null && !wakeLock.isHeld() )
				{
					wakeLock.acquire();
				}
	 		}  
		};  
	private BroadcastReceiver screenOffReceiver = 
		   	new android.content.BroadcastReceiver() 
			{  
			@Override  
		    	public void onReceive(Context context, Intent intent) 
		    	{  
					if ( wakeLock != null )
					{
						wakeLock.release();
					}
		 	    }  
			};  
	private boolean registeredScreenOnOff = false;
	void handleScreenOnOff()
	{
		this.registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		this.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF)); 		
		// The flag lets unhandleScreenOnOff skip unregistering when registration never happened. A
		// second unregister throws IllegalArgumentException, which is caught and printed.
		registeredScreenOnOff = true;
	}
	
	void unhandleScreenOnOff()
	{
		try
		{
    		if( registeredScreenOnOff == true)
    		{
    			this.unregisterReceiver(screenOnReceiver);
    			this.unregisterReceiver(screenOffReceiver);
    		}
		}
		catch (IllegalArgumentException e)
    	{
    		e.printStackTrace();
    	}
	}
		
	void lockScreenBright() {
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The bright lock keeps the screen fully lit. ON_AFTER_RELEASE resets the user activity
		// timer on release, so the screen does not go dark at once.
		this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "RockPlayer");
		this.wakeLock.acquire();
	}

	void unlockScreenBright() {
		if(this.wakeLock != null) {
			// the lock may already have been released when the screen went off
			if(this.wakeLock.isHeld()) {
				this.wakeLock.release();
			}
			// Nulling the lock also makes both screen receivers stop touching it.
			this.wakeLock = null;
		}
	}

	protected void onStop() {
		unlockScreenBright();
		super.onStop();
	}
	
	void switchPlayState(boolean finished) {
	}

	public static void setRunningPlaylist(boolean state) {
		runningPlaylist = state;
	}

	public boolean isRunningPlaylist() {
		return runningPlaylist;
	}

	public void exitPlaylist() {
		PlayListRunner.interrupt();
	}
	
	public boolean onKeyDown(int iKeyCode, KeyEvent event)
	{
		boolean handled = false;				
		if(iKeyCode == KeyEvent.KEYCODE_BACK)
        {
		    // Back exits any running playlist, marks the player stopped, posts the result, then
		    // finishes; the key counts as handled.
		    if(isRunningPlaylist()) {
			exitPlaylist();
		    }
            playerState = PLAY_STATE_STOP;
			setPlayerResult();
			finishIt();
			
			handled = true;
        }
		else		
		{
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE); 
			// direction defaults to -1. VOLUME_UP sets it to 1 and falls through to the shared
			// adjust call, while VOLUME_DOWN keeps -1. Any other key returns false.
			int direction = -1;
			switch(iKeyCode)
			{
			case KeyEvent.KEYCODE_VOLUME_UP:
				direction = 1;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI); 
				handled = true;
				break;
			}
		}
		return handled;
	}
	abstract void finishIt();
	abstract void setPlayerResult();
	
	protected void addCornerLogoForInactivated(ViewGroup mainLayout, Activity context)
	{
		// The 48x48 corner badge is added only while the license is not activated.
		if(!LicenseManager.sharedInstance().isLicenseActivated())
		{
	    	ImageView ivLog = new ImageView(context);   
	    	ivLog.setBackgroundResource(R.drawable.r);
	    	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(48, 48, Gravity.TOP);   
	        mainLayout.addView(ivLog, lp); 
		}
	}
	
	public int getDisplayMode() {
		return _currentDisplayMode;
	}
	
	public void setDisplayMode(int displayMode) {
		// A request is ignored if it equals the current mode or lies outside MIN..MAX, so CROP (3)
		// is never applied. doChangeDisplayMode runs before the field update, so during the call
		// getDisplayMode still returns the old mode.
		if (displayMode != _currentDisplayMode 
				&& displayMode >= PLAY_DISPLAY_MODE_MIN
				&& displayMode <= PLAY_DISPLAY_MODE_MAX) {
			doChangeDisplayMode(displayMode);
			_currentDisplayMode = displayMode;
		}
	}
	
	protected abstract void doChangeDisplayMode(int newDisplayMode);

	public void setNextDisplayMode() {
		
		// From MAX it wraps to MIN, giving the cycle 0 → 1 → 2 → 0.
		int newDisplayMode = _currentDisplayMode;
		if (_currentDisplayMode == PLAY_DISPLAY_MODE_MAX) {
			newDisplayMode = PLAY_DISPLAY_MODE_MIN;
		} else {
			newDisplayMode += 1;
		}
		setDisplayMode(newDisplayMode);
	}

	protected abstract void doSeek(long msec);
	
	protected static final int PANEL_ANM_TIME = 500;
	protected static final int PANEL_AUTO_HIDE_TIME = 5;
}
