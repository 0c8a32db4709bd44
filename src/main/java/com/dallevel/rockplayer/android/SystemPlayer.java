/*
 * Plays one media file through the platform MediaPlayer in a full-screen activity, with a control
 * panel (seek bar, seek buttons, play/pause, display-mode switch) plus optional subtitles and
 * battery text. startPlayer passes the file path and start time as extras; onCreate reads them,
 * builds the views and creates the player with its data source, and surfaceCreated attaches the
 * display and calls prepareAsync. onPrepared then starts playback, seeks to the start time, starts
 * the once-per-second UI refresh loop and requests keep-aspect display. One Handler runs both the
 * refresh loop and the panel auto-hide task, and every control click cancels and reposts that hide
 * task. onStop removes both tasks, releases the player, saves position and duration to playback
 * history and the activity result, and finishes.
 */
package com.dallevel.rockplayer.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevel.rockplayer.android.unified.lite.R;

public class SystemPlayer extends BasePlayer{
	private static final String TAG = "RockPlayer.SystemPlayer";
	/**
	 * Refresh period in ms; UIUpdateTask reposts itself at this interval, so the time labels and
	 * seek bar advance in whole-second steps.
	 */
	private static long UI_UPDATE_TIME_INTERVAL = 1000;
	/**
	 * Added to the playback position before looking up subtitle text, so at position 10000 ms the
	 * subtitle for 10500 ms is shown.
	 */
	private static long SUBTITLE_DEFER_TIME = 500;
	/**
	 * Each control interaction removes and reposts the hide task with this delay, restarting the
	 * 5000 ms countdown.
	 */
	private static long CONTROL_PANEL_AUTO_HIDE_TIME_INTERVAL = 5000;
	
	private String _playingFileName = null;
	/**
	 * Position in ms to seek to once prepared; onPrepared resets it to 0 when it is at or beyond
	 * the duration.
	 */
	private long _playingStartTime = 0;
	/**
	 * Last known position and duration in ms, refreshed by the UI loop and onCompletion;
	 * setPlayerResult writes them to playback history.
	 */
	private long _playingCurrentTime = 0;
	private long _playingDuration = 0;
	private MediaPlayer _mediaPlayer = null;
	
	private BatteryInfo _batteryInfo;
	private Subtitle _subtitle;
	
	/**
	 * Both the UI refresh task and the auto-hide task are posted here, and onStop removes both.
	 */
	Handler _periodicallyHandler = null;		// handler used to do periodically update.
	PlayingControlPanelAutoHideTask _playingControlPanelAutoHideTask = null;
	UIUpdateTask _uiUpdateTask = null;
	/**
	 * Only doSetPlayingControlPanelVisible changes this, so during an animated hide it stays true
	 * until the slide-out ends.
	 */
	private boolean _playingControlPanelVisible = false;
	
	/**
	 * Set by onError and cleared in onPrepared; onCompletion reads it to decide whether to record
	 * the position as the full duration.
	 */
	private boolean _errorOccurred = false;
	
	/**
	 * Returns false when setDataSource or a synchronous prepare throws anything; the probe player
	 * is released on both paths.
	 */
	public static boolean checkPlayerSystemMode(String videoFileName){
		boolean ret = true;
		MediaPlayer mediaPlayer = new MediaPlayer();
		try{
			mediaPlayer.setDataSource( videoFileName );
			mediaPlayer.prepare();
		}
		catch(Exception e){
			e.printStackTrace();
			ret = false;
		}
		mediaPlayer.release();

		return ret;
	}
	
	/**
	 * The two extras are what onCreate reads back; setPlayerResult returns the same path to the
	 * caller.
	 */
	public static void startPlayer(Activity from,
			long startPlayTime, String videoFullName ){
		Intent intent = new Intent( from, 
				SystemPlayer.class );
		intent.putExtra( EXTRA_START_TIME, startPlayTime );
		intent.putExtra( EXTRA_FILE_PATH, videoFullName );
		from.startActivityForResult( intent, 9515 );
	}
	
	@Override
    protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		// Loaded first because _setupViews reads Setting values and setPlayerResult writes to
		// PlaybackHistory.
		Setting.loadPrefs( this );
		PlaybackHistory.initDb( this );

		// The no-title feature must be requested before setContentView, which _setupViews calls
		// later.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( 
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		_playingFileName = getIntent().getStringExtra( EXTRA_FILE_PATH );
		_playingStartTime = getIntent().getLongExtra( EXTRA_START_TIME, 0 );
		// Without a path, the handler, player and battery info are never created; onDestroy checks
		// _batteryInfo for this case.
		if( _playingFileName == null ){
			// No filename specified,so need finish now.
			finish();
		}
		else{
			Log.d( TAG, String.format( "onCreate. filename = %1$s, startTime = %2$d.", 
					_playingFileName,
					_playingStartTime ) );
			
			_batteryInfo = new BatteryInfo( this );
			_batteryInfo.initBatteryInfo();
			
			_setupViews();
			
			_periodicallyHandler = new Handler();
			_playingControlPanelAutoHideTask = new PlayingControlPanelAutoHideTask();
			_uiUpdateTask = new UIUpdateTask();
			
			// Created after the views so the surface callback registered in _setupViews can attach
			// it; preparing waits until the surface exists.
			_createMediaPlayer( new MediaPlayerEventHandler() );
		}
	}
	
	@Override
	protected void onStart(){
		Log.d( TAG, "onStart" );
        super.onStart();
        
        // Shows the panel without animation on each start; doSetPlayingControlPanelVisible then
        // schedules its auto-hide.
        _setPlayingControlPanelVisible( true, false );
	}
	
	@Override
	protected void onPause(){
		Log.d( TAG, "onPause" );
		// Pauses only while playing, so a paused or not-yet-prepared player is not called.
		if( _mediaPlayer != null && _mediaPlayer.isPlaying() )
			_mediaPlayer.pause();
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		Log.d( TAG, "onResume" );
		super.onResume();
	}
	
	@Override
	protected void onStop(){
		Log.d( TAG, "onStop" );
		// Both pending tasks are removed before the player is released so neither runs against a
		// released player.
		_periodicallyHandler.removeCallbacks( _uiUpdateTask );
		_periodicallyHandler.removeCallbacks( _playingControlPanelAutoHideTask );
		_stopAndDestroyMediaPlayer();
		
		// Saved after release using the last values stored by the UI loop or onCompletion; because
		// finishIt follows, leaving the activity ends the playback session.
		setPlayerResult();
        finishIt();
		super.onStop();
	}
	
	@Override
	protected void onDestroy(){
		Log.d( TAG, "onDestroy" );
		// not created when no file path was given
		if( _batteryInfo != null )
			_batteryInfo.uninitBatteryInfo();
		super.onDestroy();
	}
	
	@Override
	void finishIt(){
		unhandleScreenOnOff();
		finish();
	}
	
	@Override
	void setPlayerResult(){		
		Intent returnIntent = new Intent();
		returnIntent.putExtra( EXTRA_FILE_PATH, _playingFileName );
		setResult( Activity.RESULT_OK, returnIntent);
		
		PlayFileInfo pfi = new PlayFileInfo();
		pfi.mCurrentTime = _playingCurrentTime;
		pfi.mDurationTime = _playingDuration;
		pfi.usedSystemPlayer = true;
		PlaybackHistory.save( _playingFileName, pfi );		
	}
	
	@Override
	protected void doSeek( long time ){
		try{
			_mediaPlayer.seekTo( (int) time );
		}catch( IllegalStateException e ){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void doChangeDisplayMode( int newMode ){
		int videoWidth = _mediaPlayer.getVideoWidth();
		int videoHeight = _mediaPlayer.getVideoHeight();
		int displayHeight = getWindowManager().getDefaultDisplay().getHeight();
		int displayWidth = getWindowManager().getDefaultDisplay().getWidth();

		if( videoWidth != 0 && videoHeight != 0 ){
			int dstWidth, dstHeight;
			int msgId = R.string.scale_mode_original_size;
			int imgId = R.drawable.video_player_ratio_keepaspect;
			switch( newMode ){
			case PLAY_DISPLAY_MODE_NORMAL:	// original size
				dstWidth = videoWidth;
				dstHeight = videoHeight;
				msgId = R.string.scale_mode_original_size;
				imgId = R.drawable.video_player_ratio_normal;
				break;
			case PLAY_DISPLAY_MODE_FULL_SCREEN:	// keep aspect
				// Compares aspect ratios by cross-multiplying: display 800x480 with video 640x360
				// gives 288000 < 307200, so width is 800 and height 360*800/640 = 450; video
				// 640x480 gives 384000 > 307200, so height is 480 and width 640.
				if( displayWidth * videoHeight > videoWidth * displayHeight ){
					dstHeight = displayHeight;
					dstWidth = ( ( videoWidth * dstHeight ) / videoHeight );
				}
				else{
					dstWidth = displayWidth;
					dstHeight = ( ( videoHeight * dstWidth ) / videoWidth );
				}
				msgId = R.string.scale_mode_keep_aspect;
				imgId = R.drawable.video_player_ratio_keepaspect;
				break;
			case PLAY_DISPLAY_MODE_FILL:	// stretch
				dstWidth = displayWidth;
				dstHeight = displayHeight;
				msgId = R.string.scale_mode_stretch;
				imgId = R.drawable.video_player_ratio_overlookaspect;
				break;
			// An unknown mode keeps the original size and leaves the message and icon at their
			// initial values.
			default:
				dstWidth = videoWidth;
				dstHeight = videoHeight;
			}
			
			_setSurfaceViewSize( dstWidth, dstHeight );
			
			((ImageView)findViewById( R.id.BtnFullScreen )).setImageResource( imgId );
			Toast.makeText(this, getString( msgId), Toast.LENGTH_SHORT ).show();
		}
	}
	
	/**
	 * Applies visibility at once; the battery area is shown only when the panel is shown and the
	 * setting is on, and showing also schedules the auto-hide.
	 */
	private void doSetPlayingControlPanelVisible( boolean toVisible ){
		findViewById( R.id.LLControllerPanel ).setVisibility( toVisible ? View.VISIBLE : View.GONE );
		boolean showBattery = Setting.get( Setting.kShowBatteryMsg, Setting.defaultShowBatteryMsg );
		if( showBattery && toVisible ){
			findViewById( R.id.llTopMid ).setVisibility( View.VISIBLE );
		}else{
			findViewById( R.id.llTopMid ).setVisibility( View.GONE );
		}
		_playingControlPanelVisible = toVisible;
		if( toVisible ){
			_periodicallyHandler.postDelayed( 
					_playingControlPanelAutoHideTask, 
					CONTROL_PANEL_AUTO_HIDE_TIME_INTERVAL);
		}
	}
	
	private void renderAudioEffect(boolean show){
		
		// Only files recognized as music touch the audio-only label; for others it keeps its
		// layout visibility.
		if(!Util.MediaFileChecker.isMusic(_playingFileName))
			return;
		TextView audioOnly = (TextView) findViewById( R.id.tvAudioOnly);
		audioOnly.setVisibility( show ? View.VISIBLE : View.GONE );
		
	}
	
	/**
	 * No-op when the panel is already in the requested state; the animated path leaves the state
	 * change to the animation listener.
	 */
	private void _setPlayingControlPanelVisible( boolean toVisible, boolean withVisibilityChangingAnimation ){
		if( _playingControlPanelVisible != toVisible ){
			if( !withVisibilityChangingAnimation ){
				doSetPlayingControlPanelVisible( toVisible );
			}
			else{
				_startPlayingControlPanelVisibilityChangeAnimation( toVisible );				
			}
		}
	}
	
	private void _startPlayingControlPanelVisibilityChangeAnimation( boolean toVisible ){
		float fromYValue, toYValue;
		// Y values are fractions of the panel's own height: 1 is shifted down by its full height,
		// 0 is its laid-out place, so showing slides up and hiding slides down.
		if( toVisible ){
			fromYValue = 1;
			toYValue = 0;
		}
		else{
			fromYValue = 0;
			toYValue = 1;
		}
		TranslateAnimation animation = 
				new TranslateAnimation( 
						Animation.ABSOLUTE, 0.0f,
						Animation.ABSOLUTE, 0.0f,
						Animation.RELATIVE_TO_SELF, fromYValue,
						Animation.RELATIVE_TO_SELF, toYValue );
		animation.setDuration( PANEL_ANM_TIME );
		animation.setAnimationListener( new PlayingControlPanelVisibilityAnimationListener( toVisible ) );
		findViewById( R.id.LLControllerPanel ).startAnimation( animation );
	}
	
	/**
	 * Replaces the surface's layout params with a fixed pixel size centered in the parent
	 * FrameLayout.
	 */
	private void _setSurfaceViewSize( int width, int height ){
		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams( 
				width, 
				height, 
				Gravity.CENTER );
		findViewById( R.id.SurfaceView01 ).setLayoutParams(layoutParam);
	}
	
	private void _setupViews(){
		setContentView( R.layout.systemplayer );
		
		// Runs after setContentView because it looks up the subtitle TextView.
		_setupSubtitle();
		
		FrameLayout backLayout = (FrameLayout) findViewById( R.id.FLMain );
		// Tapping anywhere on the main frame toggles the panel with animation.
		backLayout.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				_setPlayingControlPanelVisible( !_playingControlPanelVisible, true );
				Util.buttonClickFeedback( SystemPlayer.this );
			}
		} );
		this.addCornerLogoForInactivated(backLayout, this);
		SurfaceView videoSurfaceView = (SurfaceView) findViewById( R.id.SurfaceView01 );
		SurfaceHolder surfaceHolder = videoSurfaceView.getHolder();
		// The callback added here starts preparing once the surface is created.
		surfaceHolder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );		
		surfaceHolder.addCallback( new SurfaceCallbacks() );
		
		// The middle time label stays hidden until a seek bar drag begins.
		findViewById( R.id.tvMidCurrentTime ).setVisibility( View.GONE );
		_setupPlayingControlPanel();
	}
	
	/**
	 * _subtitle stays non-null only when the setting is on and loading succeeds; null means no
	 * subtitles to _updateSubtitle.
	 */
	private void _setupSubtitle(){
		TextView subtitleTextView = (TextView) findViewById( R.id.tvSubtitle );
		int visibility = View.GONE;
		if( Setting.get( 
				Setting.kShowSubtitle, 
				Setting.defaultShowSubtitle ) ){
			_subtitle = new Subtitle( this );
			if( _subtitle.loadSubTitleForVideoFile( _playingFileName ) ){
				visibility = View.VISIBLE;
			}
			else{
				_subtitle = null;
			}
		}
		
		subtitleTextView.setVisibility( visibility );
		subtitleTextView.setText( "" );
		
		SharedPreferences sharep = PreferenceManager.getDefaultSharedPreferences(this); 
		// Size is stored as a string defaulting to "14" and applied only within 5..100; otherwise
		// the view keeps its layout size.
		String textSize = sharep.getString( this.getResources().getString(R.string.setting_key_subtitle_textsize), "14");
		if (Integer.parseInt(textSize)<=100 && Integer.parseInt(textSize)>=5){
			subtitleTextView.setTextSize(Float.parseFloat(textSize));
		}
		String textColor = sharep.getString(this.getResources().getString(R.string.setting_key_fontcolor_test),"#FFFFFF");
		// Color.parseColor reads the stored string, defaulting to white.
		subtitleTextView.setTextColor(Color.parseColor(textColor));
		
	}
	
	private void _setupPlayingControlPanel(){
		ImageView playPauseButton = (ImageView) findViewById( R.id.BtnPlay );
		
		playPauseButton.setOnClickListener( new PlayPauseButtonClickListener() );
		
		// Paired with unhandleScreenOnOff in finishIt.
		handleScreenOnOff();
		
		ImageView seekButton = (ImageView) findViewById( R.id.BtnSeek );
		seekButton.setOnClickListener( new SeekButtonOnClickListener( true ) );
		seekButton = (ImageView) findViewById( R.id.BtnSeekBack );
		seekButton.setOnClickListener( new SeekButtonOnClickListener( false ) );
		
		SeekBar playerSeekBar = (SeekBar) findViewById( R.id.seek);
		playerSeekBar.setOnSeekBarChangeListener( new SeekBarChangeListener() );
		
		ImageView displayModeButton = (ImageView) findViewById( R.id.BtnFullScreen );
		displayModeButton.setOnClickListener( new DisplayModeButtonClickListener() );
	}
	
	/**
	 * The seek bar works in seconds: duration 125400 ms gives max 125 and position 61900 ms gives
	 * progress 61, as integer division truncates.
	 */
	private void _updatePlayingUI(){
		if( _mediaPlayer != null ){
			_playingCurrentTime = _mediaPlayer.getCurrentPosition();
			_playingDuration = _mediaPlayer.getDuration();

			_updateSubtitle( (int)_playingCurrentTime );
			
			( (TextView) findViewById( R.id.tvCurrTime ) ).setText( Util.formatTimeMilliseconds( _playingCurrentTime ) );
			( (TextView) findViewById( R.id.tvDTime ) ).setText( Util.formatTimeMilliseconds( _playingDuration ) );

			SeekBar playingSeekBar = (SeekBar) findViewById( R.id.seek );
			playingSeekBar.setMax( (int)(_playingDuration / 1000) );
			playingSeekBar.setProgress( (int)(_playingCurrentTime / 1000) );

			_updateBatteryInfoText();
		}
	}
	
	private void _updateSubtitle( int currentTime ){
		boolean showSubtitle = Setting.get( 
				Setting.kShowSubtitle, 
				Setting.defaultShowSubtitle );
		
		TextView subtitleText = (TextView) findViewById( R.id.tvSubtitle );
		// Both the setting and a loaded subtitle are required, and the setting is re-read on every
		// tick.
		if( _subtitle != null && showSubtitle ){
			subtitleText.setVisibility( View.VISIBLE );
		}
		else{
			subtitleText.setVisibility( View.GONE );
		}
		
		if( _subtitle != null && showSubtitle ){
			String text = _subtitle.getSubtitleText( currentTime + SUBTITLE_DEFER_TIME );
			// A null lookup becomes empty text so the previous line is cleared; the text is
			// interpreted as HTML.
			if( text == null )
				text = "";
			subtitleText.setText( Html.fromHtml( text ) );
		}
	}
	
	private void _updateBatteryInfoText(){
		TextView batteryInfoTextView = (TextView) findViewById( R.id.tvMessage );
		batteryInfoTextView.setText( _batteryInfo.getBatteryInfoText() );
		boolean showBatteryInfo = Setting.get( 
				Setting.kShowBatteryMsg, 
				Setting.defaultShowBatteryMsg );
		// INVISIBLE keeps the label's space in the layout when the setting is off.
		batteryInfoTextView.setVisibility( showBatteryInfo ? View.VISIBLE : View.INVISIBLE );
	}
	
	public native String nativeGetPlayInfo();
	
	private void _createMediaPlayer( MediaPlayerEventHandler callbackHandler ){
		// Error, completion, prepared and video-size events all go to the one handler passed in.
		_mediaPlayer = new MediaPlayer();
		_mediaPlayer.setScreenOnWhilePlaying(true);
		_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		_mediaPlayer.setOnErrorListener( callbackHandler );
		_mediaPlayer.setOnCompletionListener( callbackHandler );
		_mediaPlayer.setOnPreparedListener( callbackHandler );
		_mediaPlayer.setOnVideoSizeChangedListener( callbackHandler );
		try{
			_mediaPlayer.setDataSource( _playingFileName );				
		}
		catch ( Exception e ){
			e.printStackTrace();
			Toast.makeText( this, 
					this.getResources().getString( R.string.toast_msg_nosupport ), 
					Toast.LENGTH_LONG ).show();
			// Without a data source the activity cannot play, so it shows the unsupported toast
			// and closes; onStop does not run after a finish in onCreate, so the player and the
			// screen on/off handler are released here.
			_mediaPlayer.release();
			finishIt();
		}
	}
	
	private void _stopAndDestroyMediaPlayer(){
		// Stops only when playing; any exception from isPlaying or stop is logged so release still
		// runs.
		try {
			if( _mediaPlayer.isPlaying() )
				_mediaPlayer.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		_mediaPlayer.release();
	}
	
	// a collection of event handler.
	class MediaPlayerEventHandler 
		implements 
			MediaPlayer.OnBufferingUpdateListener,
			MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener, 
			MediaPlayer.OnInfoListener,
			MediaPlayer.OnPreparedListener,
			MediaPlayer.OnSeekCompleteListener,
			MediaPlayer.OnVideoSizeChangedListener {		
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			Log.d( TAG, "onBufferingUpdate " + percent + "%" );
		}
		
		@Override
		public void onCompletion( MediaPlayer mp ){
			// Without an error the position is set to the full duration so history records the
			// file as watched to the end; after an error the real position is kept, then finishing
			// leads to onStop saving it.
			_playingCurrentTime = _mediaPlayer.getCurrentPosition();
			_playingDuration = _mediaPlayer.getDuration();
			Log.d( TAG, "onCompletion. current time = " + _playingCurrentTime
					+ ", duration = " + _playingDuration );
			if( !_errorOccurred )
				_playingCurrentTime = _playingDuration;
			finish();
		}

		@Override
		public boolean onError(MediaPlayer mp, 
				int what, 	// error type.
				int extra 	// error code. can be 0.
				) {
			Log.d( TAG, "onError, what = " + what + ", extra = " + extra );
			// Set before returning so onCompletion sees it.
			_errorOccurred = true;
			return false;	// return false to call onCompletion()
		}
		
		@Override
		public boolean onInfo( MediaPlayer mp, int what, int extra ){
			Log.d( TAG, "onInfo, what = " + what + ", extra = " + extra );
			return true;
		}

		@Override
		public void onPrepared( MediaPlayer mp ) {
			Log.d( TAG, 
					String.format( "onPrepared. startTime = %1$d, duration = %2$d", 
							_playingStartTime, _mediaPlayer.getDuration() ) );
			// The refresh loop starts only here, so it never reads a player that is not prepared.
			_periodicallyHandler.post( _uiUpdateTask );
			_errorOccurred = false;

			_mediaPlayer.start();
			// A start time at or past the duration restarts from 0: start 90000 with duration
			// 60000 seeks to 0.
			if( _playingStartTime > 0 ){
				if( _playingStartTime >= _mediaPlayer.getDuration() ){
					_playingStartTime = 0;
				}
				doSeek( _playingStartTime );
			}
			// A zero width or height means no video picture, so the audio-only label is shown.
			if(_mediaPlayer.getVideoHeight() == 0 || _mediaPlayer.getVideoWidth() == 0){
			    renderAudioEffect(true);
			}else{
				renderAudioEffect(false);
			}
			setDisplayMode( PLAY_DISPLAY_MODE_FULL_SCREEN );	// keep aspect
			
		} 
		
		@Override
		public void onSeekComplete( MediaPlayer mp ){
			Log.d( TAG, "onSeekComplete" );	// we don't process that now.
		}

		@Override
		public void onVideoSizeChanged( MediaPlayer mp, int width,
				int height ) {
			Log.d( TAG, 
					"onVideoSizeChanged: width = " + width + ", height = " + height );
			
			SurfaceHolder surfaceHolder = 
				((SurfaceView) findViewById( R.id.SurfaceView01 )).getHolder();
			// Sets the buffer to the video's native size and sizes the view to match, replacing
			// the mode sizing until the mode changes.
			surfaceHolder.setFixedSize( width, height );
			
			_setSurfaceViewSize( width, height );
		} 
	};

	// Attaches the player to the surface and prepares playback once the surface exists.
	class SurfaceCallbacks implements SurfaceHolder.Callback {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.d( TAG, String.format( "surfaceChanged format = %d, width = %d,height=%d", format ,width, height));
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d( TAG, "surfaceCreated" );
			// The display must be attached before preparing; onPrepared continues the startup.
			_mediaPlayer.setDisplay( holder );
			_mediaPlayer.prepareAsync();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d( TAG, "surfaceDestroyed." );	// we don't process this now.
		}
	};

	class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		/**
		 * Last user-chosen position in seconds, applied when the drag ends.
		 */
		private int currentProgress = 0;
		@Override
		public void onProgressChanged(
				SeekBar seekBar, 
				int progress,	// is from 0 to max
				boolean fromUser ) {
			if( fromUser ){
				// the seek itself is done when tracking stops.
				currentProgress = progress;
				// Progress is in seconds, so it is multiplied by 1000 for formatting.
				String currentSeekTimeText = Util.formatTimeMilliseconds( progress * 1000 );
				( (TextView) findViewById( R.id.tvCurrTime ) ).setText( currentSeekTimeText );
				( (TextView) findViewById( R.id.tvMidCurrentTime ) ).setText( currentSeekTimeText );
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			findViewById( R.id.tvMidCurrentTime ).setVisibility( View.VISIBLE );
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// One seek on release, then the auto-hide countdown restarts.
			SystemPlayer.this.doSeek( currentProgress * 1000 );
			findViewById( R.id.tvMidCurrentTime ).setVisibility( View.GONE );
			_periodicallyHandler.removeCallbacks( _playingControlPanelAutoHideTask );
			_periodicallyHandler.postDelayed( 
					_playingControlPanelAutoHideTask, 
					CONTROL_PANEL_AUTO_HIDE_TIME_INTERVAL );
		}
	};
	
	class DisplayModeButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick( View v ) {
			if( _mediaPlayer != null ){
				int videoHeight = _mediaPlayer.getVideoHeight();
				int videoWidth = _mediaPlayer.getVideoWidth();
				// Mode cycling works only for video with known nonzero dimensions.
				if( videoHeight > 0 && videoWidth > 0 ){
					setNextDisplayMode();
					Util.buttonClickFeedback( SystemPlayer.this );
					_periodicallyHandler.removeCallbacks( 
							_playingControlPanelAutoHideTask );
					_periodicallyHandler.postDelayed( 
							_playingControlPanelAutoHideTask, 
							CONTROL_PANEL_AUTO_HIDE_TIME_INTERVAL );
				}
			}
		}
		
	};
	
	class SeekButtonOnClickListener implements View.OnClickListener{
		private boolean _seekForward = true;
		
		public SeekButtonOnClickListener( boolean seekForward ){
			_seekForward = seekForward;
		}
		
		@Override
		public void onClick( View v ) {
			if( _mediaPlayer != null ){
				int currentTime = _mediaPlayer.getCurrentPosition();
				int durationTime = _mediaPlayer.getDuration();
				// The interval setting is in seconds; the result is clamped to 0..duration, so
				// position 5000 with interval 10 seeking back gives 0.
				final int seekInterval = 
						Setting.get(
								Setting.kSeekInterval, 
								Setting.defaultSeekInterval);
				if( _seekForward )
					currentTime += seekInterval * 1000;
				else
					currentTime -= seekInterval * 1000;
				if( currentTime > durationTime )
					currentTime = durationTime;
				if( currentTime < 0 )
					currentTime = 0;
				SystemPlayer.this.doSeek( currentTime );
				Util.buttonClickFeedback( SystemPlayer.this );
				_periodicallyHandler.removeCallbacks( 
						_playingControlPanelAutoHideTask );
				_periodicallyHandler.postDelayed( 
						_playingControlPanelAutoHideTask, 
						CONTROL_PANEL_AUTO_HIDE_TIME_INTERVAL );
			}
		}
	};
	
	class PlayPauseButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick( View v ){
			// Toggles playback and swaps the button icon to the action the next tap will perform.
			if( _mediaPlayer.isPlaying() ){
				_mediaPlayer.pause();
				((ImageView) v).setImageResource( R.drawable.video_player_control_play_h );
			}
			else{
				_mediaPlayer.start();
				((ImageView) v).setImageResource( R.drawable.video_player_control_pause_h );
			}
			Util.buttonClickFeedback( SystemPlayer.this );
			_periodicallyHandler.removeCallbacks( 
					_playingControlPanelAutoHideTask );
			_periodicallyHandler.postDelayed( 
					_playingControlPanelAutoHideTask, 
					CONTROL_PANEL_AUTO_HIDE_TIME_INTERVAL );
		}
	};
	
	class PlayingControlPanelAutoHideTask implements Runnable {

		@Override
		public void run() {
			// Animated hide; _setPlayingControlPanelVisible ignores it when the panel is already
			// hidden.
			_setPlayingControlPanelVisible( false, true );
		}
		
	};
	
	class UIUpdateTask implements Runnable {
		@Override
		public void run(){
			SystemPlayer.this._updatePlayingUI();
			// Reposts itself, so the loop runs until onStop removes it.
			_periodicallyHandler.postDelayed( this, UI_UPDATE_TIME_INTERVAL );
		}
	}
	
	class PlayingControlPanelVisibilityAnimationListener 
		implements Animation.AnimationListener{
		
		private boolean _toVisible = true;
		
		public PlayingControlPanelVisibilityAnimationListener( boolean toVisible ){
			_toVisible = toVisible;
		}

		@Override
		public void onAnimationEnd( Animation animation ) {
			// On hide, the state changes only after the slide-out finishes, so the panel stays
			// visible while animating.
			if( !_toVisible ){
				doSetPlayingControlPanelVisible( false );
			}
		}

		@Override
		public void onAnimationRepeat( Animation animation ) {}

		@Override
		public void onAnimationStart( Animation animation ) {
			// On show, the panel becomes visible at the start so the slide-in can be seen.
			if( _toVisible ){
				doSetPlayingControlPanelVisible( true );
			}
		}
		
	}
}
