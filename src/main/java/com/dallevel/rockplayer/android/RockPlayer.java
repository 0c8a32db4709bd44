/*
 * Plays a media file through native decoder methods inside a full-screen activity, with a
 * controller panel, seek bar, subtitles and an optional FPS readout. onCreate reads the file path
 * from the intent, loads the native library, builds the views, opens the file natively, starts a
 * one-second Timer and then picks streams; decoding only starts once streamSelected runs, either
 * directly or when the audio-stream dialog closes. Each timer tick hops to the UI thread, reads
 * the current and total time from native code, and refreshes labels, subtitles and the seek bar.
 * When the end is reached, the tick stores the result and closes the player. The controller panel
 * hides itself after a delay through a background thread that posts to a Handler. Every seek from
 * the buttons or the seek bar goes through doSeek.
 */
package com.dallevel.rockplayer.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.dallevel.rockplayer.android.unified.lite.R;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Player activity around the native decoder. playerState is PLAY_STATE_PAUSE when paused,
 * PLAY_STATE_PLAY when playing and PLAY_STATE_STOP once playback reached the end; seeks are
 * ignored once stopped.
 */
public class RockPlayer extends BasePlayer {
	/**
	 * Value of Message.what that the handler treats as "toggle the controller panel"; the
	 * auto-hide thread sends it when its delay runs out.
	 */
	private static final int MSG_ID_HIDE_CONTROLLPANEL_AUTO = 0;
	private static final String TAG = "RockPlayer";
	/**
	 * A negative return means the file could not be opened; onCreate then shows a toast and
	 * finishes.
	 */
	public native int nativeOpen(String fileName,int sdkVersion);
	public native void nativeClose();
	/**
	 * Positions are in milliseconds: the seek bar handler passes progress seconds times 1000, and
	 * Timer_Tick divides these times by 1000 for the bar.
	 */
	private native void nativeSeek(long pos);
	private native long nativeGetDurationTime();
	public native StreamInfo[] nativeGetStreamInfo();
	private native long nativeGetCurrTime();
	public native void nativePlay();//change to play
	public native void nativePause();//change to pause
	/**
	 * Returns frames per second scaled by 100, as Timer_Tick formats it; for example 2997 is shown
	 * as "FPS:29.97", and a negative value blanks the label.
	 */
	public native int nativeGetFPS();
	public native String nativeGetFileInfo();
	public native String nativeGetPlayInfo();
	public native void nativeSetVideoStream(int streamIndex);
	public native void nativeSetAudioStream(int streamIndex);
	public native void nativeSetSubtitleStream(int streamIndex);
	public native void nativeStartDecoding();

	private FrameLayout flMain;
	private LinearLayout llMid,llInfoPanel;
	private TextView tvCurrTime,tvDtime,tvFps,tvInfo,tvMidCurrentTime,tvSubtitle;
	private BatteryInfo mBatteryInfo;
	private String mMediaInfo;
	/**
	 * Static, so it applies to every player instance; when false, setupUI toggles the panel once
	 * so playback starts with the controls hidden.
	 */
	public static boolean initShowControls = true;
	/**
	 * Set from the preferences in onCreate before setupUI, which keeps or removes tvFps depending
	 * on it.
	 */
	private static boolean showFps = false;
	private Subtitle mSubtitle;
	private String lastSubtitleText;
	
	ImageView btnPlay,btnFullScreen,btnClose,btnInfo; 
	NativeSurfaceView mSurfaceView;
	LinearLayout mPlayControllerPanel,mTopMessagePanel;
 	Timer mTimer;
	TextView tvMessage;
	SeekBar playerSeekBar;

	//load the player's native library
	private static String appPackageName = "com.dallevel.rockplayer.android.unified";   
	/**
	 * When true, loadJNILib returns at once without loading anything.
	 */
	private static boolean jniLoaded = false;
	/**
	 * Asks NativeLibHelper for the library name, using this activity as its context, and loads
	 * that library. On UnsatisfiedLinkError it shows a toast and calls finish(), which onCreate
	 * detects through isFinishing().
	 */
	private final void loadJNILib()
	{
		if ( jniLoaded ) {
			return;
		}

		String libName = null;
		// Overwrites the default package name with the installed one, so getFFmpegLibPath builds
		// paths for the running package; before the first load the default value is used.
		appPackageName = getApplicationInfo().packageName;
		try {
			NativeLibHelper.ctx = this;
			libName = NativeLibHelper.getNativeLibName(false, 0);
			System.loadLibrary(libName);
		} catch (UnsatisfiedLinkError e) {
			Log.d("LoadJNILib", "failed to load generic lib:  " + libName);
			e.printStackTrace();
			Toast.makeText(this, "Cannot load native libs, please try to uninstall any existed version and reinstall", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	/**
	 * Static helper whose result depends on appPackageName, so it reflects the real package only
	 * after loadJNILib has run.
	 */
	public static final String getFFmpegLibPath(boolean useOptimize, int degressionLevel)
	{
		return NativeLibHelper.getFFmpegLibPath(useOptimize, degressionLevel, appPackageName);
	}

	/**
	 * Request code used by startPlayer; the caller receives the extras written by setPlayerResult
	 * under this code.
	 */
	public static int REQ_CODE_PLAYER = 9751;
	public static boolean needExit = false;
	public native int nativeGetVideoDecAvgTime();
	private long mStartTime=0;
	private boolean streamChosen = false;
	boolean isPlayerSeekBarTracking=false;
	boolean mShownPlayControllerPanel = true;// play controller panel visible
	//in 5 seconds ,it will automatically disappear if it is shown currently
	public static void startPlayer(Activity activity, long beginTime, String filepath)
	{
		// The start time in milliseconds and the file path travel as extras; onCreate reads both,
		// and a start time of 0 or less plays from the beginning.
		Intent i =new Intent(activity, RockPlayer.class);
		i.putExtra(EXTRA_START_TIME, beginTime);
		i.putExtra(EXTRA_FILE_PATH, filepath);
		activity.startActivityForResult(i, REQ_CODE_PLAYER);
	}

	//Show/hide the play controller panel
	void switchPlayControllerPanel()
	{
		// Showing is immediate, but hiding is animated, and its views only become GONE in
		// mAnmHideListener when the slide ends.
		mShownPlayControllerPanel = !mShownPlayControllerPanel;
		if (mShownPlayControllerPanel) {
			mPlayControllerPanel.setVisibility(View.VISIBLE);
			// The top message panel, which shows battery text, is shown only while the
			// battery-message setting is on.
			if(Setting.get(Setting.kShowBatteryMsg, Setting.defaultShowBatteryMsg) == true)
			{
				mTopMessagePanel.setVisibility(View.VISIBLE);
			} else
			{
				mTopMessagePanel.setVisibility(View.GONE);
			}
			// Every time the panel is shown, a new countdown to auto-hide starts.
			autoHideCP();
		} else {
			// Slides the panel down by its own full height: Y goes from 0 to 1.0 of its size,
			// while X stays at 0.
			Animation ai = new TranslateAnimation(Animation.ABSOLUTE
			, 0.0F, Animation.ABSOLUTE, 0.0F, Animation.RELATIVE_TO_SELF
			, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
			ai.setDuration(PANEL_ANM_TIME);
			ai.setAnimationListener(mAnmHideListener);
			// Stops the pending countdown, so a timeout cannot post another toggle after the panel
			// has already been hidden by hand.
			stopAutoHideCPThread();
			mPlayControllerPanel.startAnimation(ai);
		}
	}

	AnimationListener mAnmShowListener = new AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			mPlayControllerPanel.setVisibility(View.VISIBLE);
			if(Setting.get(Setting.kShowBatteryMsg, Setting.defaultShowBatteryMsg) == true)
			{
				mTopMessagePanel.setVisibility(View.VISIBLE);
			} else
			{
				mTopMessagePanel.setVisibility(View.GONE);
			}
		}
		public void onAnimationRepeat(Animation animation) 
		{
			
		}
		public void onAnimationStart(Animation animation) 
		{
			
		}
	};
	AnimationListener mAnmHideListener = new AnimationListener() {
		// Runs when the hide slide ends, so the panel stays visible while it moves and both panels
		// disappear together.
		public void onAnimationEnd(Animation animation) {
			mPlayControllerPanel.setVisibility(View.GONE);
			mTopMessagePanel.setVisibility(View.GONE);
		}
		public void onAnimationRepeat(Animation animation) 
		{
			
		}
		public void onAnimationStart(Animation animation) 
		{
			
		}
	};
	@Override
	void switchPlayState(boolean finished)
	{
		// Any state other than PLAY, STOP included, resumes native playback. With finished set,
		// the icon changes but nativePause is skipped and the state becomes STOP, so later seeks
		// are ignored.
		if(playerState != PLAY_STATE_PLAY)
		{
			nativePlay();
			btnPlay.setImageResource(R.drawable.video_player_control_pause_h);
			playerState = PLAY_STATE_PLAY;
		} else
		{
			btnPlay.setImageResource(R.drawable.video_player_control_play_h);
			if (finished == false) {
				nativePause();
				playerState = PLAY_STATE_PAUSE;
			} else {
				playerState = PLAY_STATE_STOP;
			}
		}
	}
	@Override
	protected void doChangeDisplayMode(int displayMode)
	{
		// Does nothing until both video dimensions are known and positive; ratio is width over
		// height, for example 1280x720 gives about 1.778.
		if (videoHeight > 0 && videoWidth > 0 ) {
        	float ratio = (float) videoWidth / videoHeight;
        	int dstWidth, dstHeight;
        	int h = getWindowManager().getDefaultDisplay().getHeight();
        	int w = getWindowManager().getDefaultDisplay().getWidth();
        	int msg_id; 
        	switch (displayMode) {
        	// Any mode other than the two named ones stretches the surface to the whole display,
        	// ignoring the aspect ratio.
        	default:
        		msg_id = R.string.scale_mode_stretch;
        		dstWidth = w;
        		dstHeight = h;
        		btnFullScreen.setImageResource(R.drawable.video_player_ratio_overlookaspect);
        		break;
        	case PLAY_DISPLAY_MODE_FULL_SCREEN:
        		msg_id = R.string.scale_mode_keep_aspect;
        		// Fits the video inside the display, keeping its aspect ratio. For example, a 4:3
        		// video (ratio 1.333) on an 854x480 display gives 480*1.333=640 < 854, so the
        		// width shrinks to 640 and the result is 640x480. A 16:9 video on 800x480 instead
        		// keeps the width and gets a height of 800/1.778=450.
        		if (w > (int) (h * ratio)) {
    				w = (int) (h * ratio);
    			} else {
    				h = (int) (w / ratio);
    			}
        		dstWidth = w;
        		dstHeight = h;
        		btnFullScreen.setImageResource(R.drawable.video_player_ratio_keepaspect);
        		break;
        	case PLAY_DISPLAY_MODE_NORMAL:
        		msg_id = R.string.scale_mode_original_size;
        		// Uses the video's own pixel size with no scaling, so the surface can be larger
        		// than the display.
        		dstWidth = videoWidth;
        		dstHeight = videoHeight;
        		btnFullScreen.setImageResource(R.drawable.video_player_ratio_normal);
        		break;
        	}
        	// Gravity.CENTER keeps the resized surface centred in the frame for all three modes.
        	FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(dstWidth, dstHeight, Gravity.CENTER);
        	mSurfaceView.setLayoutParams(lp1);
        	Toast.makeText(RockPlayer.this, getResources().getString(msg_id), Toast.LENGTH_SHORT).show();
        }
	}
	
	private AdView mAdView = null;
	
	/**
	 * Builds the banner view on the first call and reuses it afterwards; each call, first or not,
	 * requests a new ad.
	 */
	View getAdView(Activity activity)
	{
		View adv ;
		
		if ( mAdView != null ) {
			adv = mAdView;
			mAdView.loadAd(new AdRequest());
		} else {
			mAdView = new AdView(activity, AdSize.BANNER, Setting.getAdmobPublisherID());
			
			adv = mAdView;
			mAdView.loadAd(new AdRequest());
		}
	  	return adv;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Crash reporting is initialised before super.onCreate, so failures during the rest of
		// setup are covered too.
		CrashReport.getInstance().init(this);
		super.onCreate(savedInstanceState);
		PlaybackHistory.initDb(this);
		//gets rid of the title
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// Both window changes are made before setupUI calls setContentView; a window feature
		// request must come before the content is set.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		// Preferences must be loaded before showFps is read, because setupUI relies on showFps to
		// keep or drop the FPS label.
		Setting.loadPrefs(this);
		showFps = Setting.get(Setting.kShowFps, Setting.defaultShowFps);
		loadJNILib();
		
		fileName = getIntent().getStringExtra(EXTRA_FILE_PATH);
		// Without a file path, or without the native library (loadJNILib has called finish()),
		// there is nothing to play, so the activity closes.
		if ( fileName == null || isFinishing() ) {
			finish();
		} else {
			
			setupUI();
			
			// A subtitle is used only when the setting is on and a subtitle file loads for this
			// video; otherwise mSubtitle stays null and procTitle does nothing.
			if ( Setting.get(Setting.kShowSubtitle, Setting.defaultShowSubtitle) ) {
				Subtitle sub = new Subtitle(this);
				if (sub.loadSubTitleForVideoFile(fileName))
				{
					mSubtitle = sub;
					tvSubtitle.setVisibility(View.VISIBLE);
				} else {
					tvSubtitle.setVisibility(View.GONE);
				}
			} else {
				tvSubtitle.setVisibility(View.GONE);
			}
			
			//Open the native file to validate the file format is supported or not
			int ret = nativeOpen(fileName,OS.getSDKVersionNumber());
			if ( ret < 0) {
				Toast.makeText(this, String.format("can't open %s to play", fileName), Toast.LENGTH_SHORT).show();
                Log.d("player","onCreate return " );
                finish();
			} else {
				// Must follow nativeOpen, because it reads the video size that NativeSurfaceView
				// reports after the file is opened.
				initSurface();//set to full screen display at the beginning
				lockScreenBright();
				// Fires first at once and then every 1000 ms on the Timer's own thread;
				// TimerMethod moves each tick onto the UI thread.
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
		            public void run() {
		                TimerMethod();
		            }
		        }, 0, 1000);
				
				// May show a dialog, in which case decoding and playback begin only when that
				// dialog is dismissed or cancelled.
				selectStream();
				
				// Without an activated licence, the controller panel's contents are centred both
				// ways.
				if ( LicenseManager.sharedInstance().isLicenseActivated() == false) {
					mPlayControllerPanel.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				}
				// Only a positive start time from the intent triggers a seek; it is in
				// milliseconds, like every other position here.
				mStartTime = getIntent().getLongExtra(EXTRA_START_TIME, 0);
				if(mStartTime > 0)
	 			{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	 				doSeek(mStartTime);
	 			}
				// Paired with unhandleScreenOnOff in finishIt.
				handleScreenOnOff();
				Log.d("player", "onCreate end");
			}
		}
	}
	
	private void selectStream()
	{
		StreamInfo[] streamInfos = nativeGetStreamInfo();
		if ( streamInfos != null ) {
			HashSet<StreamInfo> audioStreams = new HashSet<StreamInfo>();
			HashSet<StreamInfo> videoStreams = new HashSet<StreamInfo>();
			HashSet<StreamInfo> subtitleStreams = new HashSet<StreamInfo>();
			
			// Sorts the streams by type; a stream of any other type is only logged and takes no
			// part in selection.
			for ( int i = 0;i < streamInfos.length;i++) {
				switch ( streamInfos[i].type) {
				case AUDIO_STREAM:
					audioStreams.add(streamInfos[i]);
					break;
				case VIDEO_STREAM:
					videoStreams.add(streamInfos[i]);
					break;
				case SUBTITLE_STREAM:
					subtitleStreams.add(streamInfos[i]);
					break;
				default:
					Log.d(getClass().getName(), "unkown stream type " + streamInfos[i].type);
				}
			}
			
			// With no video stream, the audio-only label may be shown instead of a picture.
			if ( videoStreams.size() < 1) {
				// current stream has no video stream, that is audio or unknown type of video player
				renderAudioEffect();
			}
			// The dialog appears only when there are two or more audio streams. Dismissing and
			// cancelling both call streamSelected, and its streamChosen flag makes sure decoding
			// starts only once.
			if (audioStreams.size() > 1 ) {
				StreamSelectDialog ssd = new StreamSelectDialog(this);
				ssd.setAudioStreams(audioStreams);
				ssd.setOnDismissListener(new OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						streamSelected((StreamSelectDialog)dialog);
					}
				} );
				ssd.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						streamSelected((StreamSelectDialog)dialog);
					}
				});
				ssd.show();
			} else {
				// With one audio stream or none, null is passed, so streamSelected sends -1
				// instead of an index chosen in the dialog.
				streamSelected(null);
			}
		}
	}
	private void renderAudioEffect()
	{
		// The label is shown only when the file is classed as music; other files without video get
		// no label.
		if ( Util.MediaFileChecker.isMusic(fileName) ) {
    		// audio file without video stream, display some effect here
    		TextView tvAudioOnly = (TextView)findViewById(R.id.tvAudioOnly);
    		tvAudioOnly.setVisibility(View.VISIBLE);
    	}		
	}
	/**
	 * The audio stream is set before decoding starts; playback then begins, since playerState is
	 * not PLAY_STATE_PLAY yet. A cancelled dialog is dismissed too, so only the first call starts
	 * decoding.
	 */
	protected void streamSelected(StreamSelectDialog streamSelectDialog) {
		if (streamChosen)
			return;
		streamChosen = true;
		if (streamSelectDialog != null ) {
			nativeSetAudioStream(streamSelectDialog.getAudioStreamIndex());
		} else {
			nativeSetAudioStream(-1);
		}
		mSurfaceView.setBackgroundDrawable(null);

        nativeStartDecoding();
		switchPlayState(false);
		setNextDisplayMode();
	}
	private void initSurface()
	{
		// Reads the size from NativeSurfaceView's static getters; if either value is not positive,
		// the display-sized layout set in setupUI stays in place.
		videoHeight = NativeSurfaceView.getVideoHeight();
		videoWidth = NativeSurfaceView.getVideoWidth();
		if (videoHeight > 0 && videoWidth > 0 ) {
			mSurfaceView.holder.setFixedSize(videoWidth, videoHeight);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(videoWidth, videoHeight, Gravity.CENTER);
			mSurfaceView.setLayoutParams(lp);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, Setting.getFlurryAnalyticsAPIKey());
		// Only a positive seek interval setting replaces SEEK_INTERVAL_SECONDS.
		if (Setting.get(Setting.kSeekInterval, Setting.defaultSeekInterval) > 0 ) {
			SEEK_INTERVAL_SECONDS = Setting.get(Setting.kSeekInterval, Setting.defaultSeekInterval);
		}
		// Each return to the foreground starts a new auto-hide countdown.
		autoHideCP();
	}
	
	/**
	 * Milliseconds added to the playback time before looking up a subtitle, so at 10000 ms the
	 * text for 10500 ms is shown.
	 */
	public long SUBTITLE_DEFER_TIME = 500;
	private String fileName;
	
	/**
	 * The view is updated only when the text differs from the last one; a null text clears the
	 * line.
	 */
	private void procTitle(long currTime)
	{
		if (mSubtitle != null) {
			String text = mSubtitle.getSubtitleText(SUBTITLE_DEFER_TIME+currTime);
			if (lastSubtitleText != text) {
				lastSubtitleText = text;
				if (text != null) {
					// The subtitle text is rendered as HTML, so formatting tags in it are applied
					// rather than shown.
					tvSubtitle.setText(Html.fromHtml(lastSubtitleText));
				} else {
					tvSubtitle.setText("");
				}
			}
		}
	}
	// update the progress bar and the timer per second
	private Runnable Timer_Tick = new Runnable() {
		// Running sum and count of FPS readings across ticks, used for the average; they are kept
		// only while this Runnable exists.
		private long fpsTotal = 0, fpsCount = 0;
		
		public void run() {
			// Skipped while the user drags the seek bar, so the preview time set by the drag is
			// not overwritten.
			if (isPlayerSeekBarTracking == false) {
				nativeGetVideoDecAvgTime();
				long currTime = nativeGetCurrTime();
				long dTime = nativeGetDurationTime();
				if ( Setting.get(Setting.kShowSubtitle, Setting.defaultShowSubtitle) ) {
					procTitle(currTime);
				} else {
					tvSubtitle.setVisibility(View.GONE);
				}
				
				// Reaching the duration while playing marks the player STOP, stores the position
				// and duration as the result, and closes the player.
				if(currTime >= dTime && playerState == PLAY_STATE_PLAY)
				{
					switchPlayState(true);
					setPlayerResult();
					finishIt();
				}
				
				// Readings are taken in PLAY and STOP states but not while paused, so paused time
				// does not lower the average.
				if (playerState != PLAY_STATE_PAUSE && showFps ) {
					int fps = nativeGetFPS();
					fpsTotal += fps;
					// If the sum turns negative, for example through negative readings, both
					// counters restart.
					if (fpsTotal < 0) {
						fpsTotal = 0;
						fpsCount = 0;
					} else {
						fpsCount ++;
					}
					String str = "";
					// For example, readings of 2500 and then 2600 give "FPS:26.0, Average
					// FPS:25.50".
					if (fps >= 0) {
						str = String.format("FPS:%d.%d, Average FPS:%.2f", fps/100, fps % 100, fpsTotal/100.0/fpsCount);
					}
					tvFps.setText(str);
				}
				tvCurrTime.setText(Util.formatTimeMilliseconds(currTime));
				tvDtime.setText(Util.formatTimeMilliseconds(dTime));
				// The bar works in whole seconds: a duration of 125400 ms gives a maximum of 125.
				playerSeekBar.setMax((int)dTime/1000);
				playerSeekBar.setProgress((int)currTime/1000);
				// Battery text is refreshed only while the top panel is visible, and the panel is
				// forced hidden on every tick while the setting is off.
				if(mTopMessagePanel.getVisibility() == View.VISIBLE)
				{
					tvMessage.setText(mBatteryInfo.getBatteryInfoText());
				}
				if(Setting.get(Setting.kShowBatteryMsg, Setting.defaultShowBatteryMsg)==false)
				{
					mTopMessagePanel.setVisibility(View.GONE);
				}
			}
		};
	};
	
	private void TimerMethod()
	{
	    //This method is called directly by the timer
	    //and runs in the same thread as the timer.
	    runOnUiThread(Timer_Tick);
	}
	@Override
	void setPlayerResult()
	{
		// Reuses the launch intent as the result, replacing EXTRA_START_TIME with the current
		// position so the caller can resume from it. The same data is saved to the playback
		// history.
		Intent i = getIntent();
		PlayFileInfo pfi = new PlayFileInfo();
		pfi.mCurrentTime = nativeGetCurrTime();
		pfi.mDurationTime = nativeGetDurationTime();
		pfi.usedSystemPlayer = false;
		i.putExtra(EXTRA_START_TIME, pfi.mCurrentTime);
		i.putExtra(EXTRA_TOTAL_TIME, pfi.mDurationTime);
		setResult(RESULT_OK, i);
		PlaybackHistory.save(fileName, pfi);
	}
	@Override
	protected void onStop() {
		Log.d(TAG,"onStop");
		// Ends the analytics session that onStart begins.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	@Override
	public void onPause()
	{
		Log.d(TAG,"onPause");
		super.onPause();
		// Leaving the foreground pauses playback; it does not resume by itself, so the play button
		// has to be pressed again.
		if (playerState == PLAY_STATE_PLAY) {
			switchPlayState(false);
		}
	}

	public AudioTrack mAudio = null;
	@Override
	void finishIt()
	{
		Log.d(TAG,"finishIt");
		// Shuts down the native player, the tick timer and any audio track before the activity
		// finishes; the screen handling set up in onCreate is undone here as well.
		nativeClose();
		if(mTimer != null)
		{
			mTimer.cancel();
		}
		if(mAudio != null)
		{
			mAudio.stop();
			mAudio.release();
			mAudio = null;
		}
        unhandleScreenOnOff();
		unlockScreenBright();
		finish();
	}
	@Override
	protected void onDestroy()
	{
		Log.d(TAG,"onDestroy");
		// Also called from finishIt; repeating it here covers exits that never pass through
		// finishIt.
		unlockScreenBright();
		// not created when onCreate finished before setupUI
		if (mBatteryInfo != null)
			mBatteryInfo.uninitBatteryInfo();
		super.onDestroy();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged: " + newConfig);
	}
	@Override
	protected void doSeek(long seekTime)
	{
		// Once the player is STOP, seeks from every source are ignored.
		if ( playerState != PLAY_STATE_STOP) {
			nativeSeek(seekTime);
		}
	}
	private native void nativeInitAudioBuffer(byte[] buf);
	/**
	 * A rate of 0 becomes 22050 Hz, a channel count of 1 selects mono and any other count stereo.
	 * The buffer is the minimum size that AudioTrack reports for that rate, layout and 16-bit PCM.
	 */
	public AudioTrack newAudioTrack(int rate,int channels,int bufSize)
	{
		if(rate == 0)
		{
			rate = 22050;
		}
		// Only one track is live at a time: any previous one is stopped and released before the
		// new one is built.
		if(mAudio != null)
		{
			mAudio.stop();
			mAudio.release();
			mAudio = null;
		}
		//channel
		if( channels == 1)
		{
			channels = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		}
		else
		{
			channels = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		}
		int size = AudioTrack.getMinBufferSize(rate, channels, AudioFormat.ENCODING_PCM_16BIT);
		Log.v("player",String.format("new AudioTrack rate =%d,channels =%d,bufsize =%d",
				rate,channels,size));
		mAudio = new AudioTrack(AudioManager.STREAM_MUSIC,rate, 
				channels,AudioFormat.ENCODING_PCM_16BIT, 
				size,AudioTrack.MODE_STREAM);
		// Started before it is returned, so a stream-mode track plays samples as soon as they are
		// written.
		mAudio.play();
		return mAudio;
	}

	private void setupUI()
	{		

		View mainView = View.inflate(this, R.layout.player, null);
		viewReady(mainView);

		tvCurrTime = (TextView) findViewById(R.id.tvCurrTime); 
		tvDtime = (TextView) findViewById(R.id.tvDTime);
		tvInfo = (TextView) findViewById(R.id.tvInfo);
		// When FPS display is off, the label is removed from the layout and set to null;
		// Timer_Tick only touches it while showFps is true.
		if (showFps) {
			tvFps = (TextView)findViewById(R.id.tvFps);
			tvFps.setVisibility(View.VISIBLE);
		} else {
			tvFps = (TextView)findViewById(R.id.tvFps);
			if (tvFps != null ) {
				tvFps.setVisibility(View.GONE);
				((ViewGroup) mainView).removeView(tvFps);
				tvFps = null;
			}
		}
		btnInfo = (ImageView)findViewById(R.id.BtnInfo);
		flMain = (FrameLayout) findViewById(R.id.FLMain);
		llMid = (LinearLayout) findViewById(R.id.llMid);
		llInfoPanel = (LinearLayout) findViewById(R.id.llInfoPanel);
		llMid.setVisibility(View.GONE);
		tvMidCurrentTime = (TextView)findViewById(R.id.tvMidCurrentTime);
		tvSubtitle = (TextView)findViewById(R.id.tvSubtitle);
		SharedPreferences sharep = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The size preference is stored as text, with "14" as the default. It is applied only
		// within 5..100, and a value that is not a number makes parseInt throw.
		String textSize = sharep.getString(getResources().getString(
				R.string.setting_key_subtitle_textsize), "14");
		if (Integer.parseInt(textSize) <= 100 && Integer.parseInt(textSize) >= 5)
			tvSubtitle.setTextSize(Float.parseFloat(textSize));
		String textColor = sharep.getString(getResources().getString(
				R.string.setting_key_fontcolor_test), "#FFFFFF");
		// The colour preference defaults to white and is parsed with Color.parseColor.
		tvSubtitle.setTextColor(Color.parseColor(textColor));

		// Registered here and unregistered in onDestroy, which checks for null because this code
		// is skipped when onCreate finishes early.
		mBatteryInfo = new BatteryInfo(this);
		mBatteryInfo.initBatteryInfo();
		mPlayControllerPanel = (LinearLayout)findViewById(R.id.LLControllerPanel);
		mTopMessagePanel = (LinearLayout)findViewById(R.id.llTopMid);
		if (!initShowControls) 
		{
			// mShownPlayControllerPanel starts true, so this single toggle hides the panel with
			// the slide animation.
			switchPlayControllerPanel();
		}
		// A tap anywhere on the main frame shows or hides the controls.
		flMain.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Util.buttonClickFeedback(RockPlayer.this);
				switchPlayControllerPanel();
			}
		});
		addCornerLogoForInactivated(flMain, this);
		btnInfo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Util.buttonClickFeedback(RockPlayer.this);
				resetAutoHideCP();
				// The play info is fetched from native code once, on the first press, and the
				// cached text is reused after that.
				if(mMediaInfo == null)
				{
					mMediaInfo = nativeGetPlayInfo();
				}
				tvInfo.setText(mMediaInfo);
				if(llInfoPanel.getVisibility()==View.GONE)
				{
					llInfoPanel.setVisibility(View.VISIBLE);
				}
				else 
				{
					llInfoPanel.setVisibility(View.GONE);
				}
			}
		});
		mSurfaceView = (NativeSurfaceView) findViewById(R.id.swPlay);
		
		mSurfaceView.setFocusable(true);
		mSurfaceView.setFocusableInTouchMode(true); 
		tvMessage = (TextView)findViewById(R.id.tvMessage);
		
	    btnPlay = (ImageView) findViewById(R.id.BtnPlay);
		btnPlay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				resetAutoHideCP();
				switchPlayState(false);
				Util.buttonClickFeedback(RockPlayer.this);
			}
		}); 
		
		btnSeek = (ImageView)findViewById(R.id.BtnSeek);
		btnSeek.setOnClickListener(seekOnClickListener);
	    playerSeekBar = (SeekBar)findViewById(R.id.seek);
	    // Progress is in seconds; both time labels show progress*1000 formatted as milliseconds
	    // while the user drags.
	    playerSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
	    	private int currentprogress = 0;
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				currentprogress = progress;
				String currText = Util.formatTimeMilliseconds(progress * 1000);
				tvCurrTime.setText(currText);
				tvMidCurrentTime.setText(currText);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// While dragging, auto-hide is stopped and Timer_Tick stops writing to the bar;
				// the centre overlay shows the target time.
				stopAutoHideCPThread();
				isPlayerSeekBarTracking = true;
				llMid.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				isPlayerSeekBarTracking = false;
				// The seek happens only when the drag is released, for example at progress 90 it
				// seeks to 90000 ms; the countdown then restarts.
				doSeek(currentprogress*1000);
				currentprogress = 0;
				llMid.setVisibility(View.GONE);
				autoHideCP();
			}
		});
				 
		btnSeekBack = (ImageView)findViewById(R.id.BtnSeekBack);
		btnSeekBack.setOnClickListener(seekOnClickListener);
		
		btnFullScreen = (ImageView) findViewById(R.id.BtnFullScreen);
		btnFullScreen.setOnClickListener(mFullScreenOnClickListener); 

		// Sizes the surface to the whole display as a starting point; initSurface later replaces
		// this with the video size once the file is open.
		videoHeight = getWindowManager().getDefaultDisplay().getHeight();
		videoWidth = getWindowManager().getDefaultDisplay().getWidth();
		mSurfaceView.holder.setFixedSize(videoWidth,videoHeight);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(videoWidth, videoHeight, Gravity.CENTER);
		mSurfaceView.setLayoutParams(lp);
	}
	
	private final void viewReady(View view)
	{
		this.setContentView(view);
	} 

	/** -------- Handler for hiding the controller panel ---------*/
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) 
			{
			case MSG_ID_HIDE_CONTROLLPANEL_AUTO:
				switchPlayControllerPanel();
				break;
			default:
				break;
			}
		}
	};
	ImageView btnSeek,btnSeekBack; 
	
	/** -------- Automatically hide the controller panel when not touched ---------*/
	private HideControllPanelThread hideCPThread = new HideControllPanelThread();
	/**
	 * Sleeps visible_seconds and then, if the panel is still shown, posts the hide message. Under
	 * the activity's lock, which autoHideCP also holds, it clears hideCPThread if that field still
	 * points to this thread. An interrupt ends it without posting anything.
	 */
	public class HideControllPanelThread extends Thread {
		public long visible_seconds = PANEL_AUTO_HIDE_TIME;
		@Override
		public void run() {
			try {
				sleep(visible_seconds * 1000);
				// when timer is out, hide the controller panel
				if (mShownPlayControllerPanel == true) {
					Message msg = new Message();
					msg.what = MSG_ID_HIDE_CONTROLLPANEL_AUTO;
					handler.sendMessage(msg);
				}
				synchronized (RockPlayer.this) {
					if (hideCPThread == this)
						hideCPThread = null;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts a fresh countdown thread and records it, so that stopAutoHideCPThread can interrupt
	 * it later.
	 */
	private synchronized void autoHideCP()
	{
		hideCPThread = new HideControllPanelThread();
		hideCPThread.start();
	}
	
	/**
	 * Interrupting a live countdown makes its sleep throw, so that thread never posts the hide
	 * message.
	 */
	private void stopAutoHideCPThread()
	{
		try {
			if (hideCPThread != null && hideCPThread.isAlive()) {
				hideCPThread.interrupt();
				hideCPThread = null;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Buttons call this so that each press restarts the full auto-hide delay.
	 */
	private void resetAutoHideCP()
	{
		stopAutoHideCPThread();
		autoHideCP();
	}
	OnClickListener seekOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			resetAutoHideCP();
			// For example, with an interval of 10 s at 5000 ms, a back press gives -5000 and is
			// clamped to 0. Nothing happens once the player is stopped.
			if (playerState != PLAY_STATE_STOP) {
				long currTime = nativeGetCurrTime();
				long dTime = nativeGetDurationTime();
				if (v == btnSeek) {
					// An interval of 10 seconds moves 10000 ms. The target is
					// clamped to 0..duration.
					currTime += SEEK_INTERVAL_SECONDS * 1000;
				} else {
					currTime -= SEEK_INTERVAL_SECONDS * 1000;
				}
				if (currTime > dTime) {
					currTime = dTime;
				}
				if (currTime < 0) {
					currTime = 0;
				}

				doSeek(currTime);
				Util.buttonClickFeedback(RockPlayer.this);
			}
		}
	};

	/**
	 * Moves to the next display mode, which is applied through doChangeDisplayMode.
	 */
	OnClickListener mFullScreenOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setNextDisplayMode();
			Util.buttonClickFeedback(RockPlayer.this);
		}
	};
}
