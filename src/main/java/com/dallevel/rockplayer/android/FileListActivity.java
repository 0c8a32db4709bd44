/*
 * Shows a browsable list of folders and files under a configurable root folder and starts playback
 * of a chosen file in either the app's own player or the system player. onCreate loads settings,
 * fixes the root through _prepareForFileListRootPath, builds the views and restores the last
 * viewed folder. The list itself is filled in onResume and after every navigation by
 * _addFilesInCurrentDirectoryToList, which rebuilds the adapter from mCurrentDirectory.
 * mCurrentDirectory and _fileListRootPath are the shared state: clicks, the back key and the
 * root-change listener move the current folder, and onStop stores it for the next launch. License
 * state decides whether ads, the activate menu item and a purchase prompt appear.
 */
package com.dallevel.rockplayer.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.dallevel.rockplayer.android.unified.lite.R;

import java.io.File;

public class FileListActivity extends ListActivity {

	/**
	 * Preference keys: the last played file enables the play-last-file menu item, and the last
	 * viewed folder is restored in onCreate.
	 */
	private final static String KEY_LAST_PLAYED_PATH = "KEY_LAST_PLAYED_PATH" ;
	private final static String KEY_LAST_PATH = "KEY_LAST_PATH" ;

	/**
	 * Menu item ids; the option and context menu handlers switch on them, so the values
	 * (Menu.FIRST plus 0 to 10, with 5 unused) must stay distinct.
	 */
	private final static int MENU_ID_PLAY_WITH_BEGIN = Menu.FIRST;
	private final static int MENU_ID_DELETE_FILE = Menu.FIRST + 1;
	private final static int MENU_ID_PLAY_LAST_FILE = Menu.FIRST + 2;
	private final static int MENU_ID_EXIT = Menu.FIRST + 3;
	private final static int MENU_ID_ABOUT = Menu.FIRST + 4;
	private final static int MENU_ID_ACTIVE = Menu.FIRST + 8;
	private final static int MENU_ID_SETTING = Menu.FIRST + 9;
	private final static int MENU_ID_CLEAR_ALL_PLAYED_HISTORY = Menu.FIRST + 7;
	private final static int MENU_ID_PLAY_SAFE_MODE = Menu.FIRST + 6;
	private final static int MENU_ID_PLAY_FOLDER = Menu.FIRST + 10;
	
	/**
	 * 7 * 24 * 60 * 60 * 1000 = 604,800,000, which still fits in an int before widening to long;
	 * onCreate compares the time since the last update check against it.
	 */
	private final static long AUTO_UPDATE_CHECK_INTERVAL = 7 * 24 * 60 * 60 * 1000; // in milliseconds, 7days
	static final String ADWHIRL_KEY = "YOUR_ADWHIRL_KEY";
		
	/**
	 * Minimum gap between purchase prompts in _checkLicense, also 604,800,000 ms.
	 */
	private final static long PURCHASING_PROMPT_SHOWING_INTERVAL = 7 * 24 * 60 * 60 * 1000; // in milliseconds, 7days
	/**
	 * Folder above which the back key will not navigate; set in onCreate and replaced when the
	 * root preference changes.
	 */
	private String _fileListRootPath = null;
	/**
	 * Folder whose contents the list shows; every navigation replaces it and then calls
	 * _addFilesInCurrentDirectoryToList.
	 */
	private File mCurrentDirectory = null;
	private PrefsChangedListener mPrefsChangedListener = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// This first choice of folder is overwritten by _prepareForFileListRootPath below, which
		// takes the root from the settings.
		if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
			mCurrentDirectory = Environment.getExternalStorageDirectory();
		} else {
			mCurrentDirectory = Environment.getRootDirectory();
		}
		_fileListRootPath = mCurrentDirectory.getAbsolutePath();
		// Settings must be loaded before _prepareForFileListRootPath and the update check read
		// them.
		Setting.loadPrefs(this);		
		_prepareForFileListRootPath();
		
		// check update
		if ( Setting.get(Setting.kAutoUpdateCheck, Setting.defaultAutoUpdateCheck) ) {
			long lastCheck = Setting.get(Setting.kLastUpdateCheck, Setting.defaultLastUpdateCheck);
			// Checks at most once per interval: with the last check eight days ago the difference
			// exceeds 604,800,000 ms and a check starts.
			if ( System.currentTimeMillis() - lastCheck > AUTO_UPDATE_CHECK_INTERVAL)  {
				InAppUpdate updateMgr = new InAppUpdate(this, false);
				updateMgr.checkUpdate();
			}
		}
		
		PlatformChecker.checkPlatform(this);
		_checkLicense();
		
		// The playback history database opened here is closed in onDestroy; openPlayFile and the
		// list's cache priming read from it.
		PlaybackHistory.initDb(this);
		// _setupViews installs the list adapter, which must exist before onResume fills the list.
		_setupViews();

		// Just change current view to the last viewed path, but don't refresh
		// the file list
		String lastPath = _getLastPath();
		if (lastPath != null) {
			File tempDir = new File(lastPath);
			// A saved folder that was deleted or is no longer a directory is ignored, leaving the
			// root as the current folder.
			if (tempDir.exists() && tempDir.isDirectory())
				mCurrentDirectory = tempDir;
		}
	}
	
    @Override
    protected void onDestroy() {
        Log.d("FileListActivity", "onDestroy");
		PlaybackHistory.closeDb();

        super.onDestroy();
    }
	
    @Override
    protected void onStart() {
    	super.onStart();
    			
		// The analytics session opened here is ended in onStop.
		FlurryAgent.onStartSession(this, Setting.getFlurryAnalyticsAPIKey());

		//Update the launch count of application
		Setting.loadPrefs(this);
		// Counts every onStart, so coming back to this screen after it was stopped also raises the
		// counter.
		int counter = Setting.get(Setting.kLaunchCounter, Setting.defaultLaunchCounter).intValue() + 1;
		Setting.set(Setting.kLaunchCounter, counter);
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);

		//Remember current path
		_saveLastPath();
		InAppUpdate.stopChecking();
	}

	/**
	 * Rebuilds the list on every resume, so files added or removed while another activity was in
	 * front show up, and the folder restored in onCreate is listed here for the first time.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		//List files in current directory
		_addFilesInCurrentDirectoryToList();
		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		FileListViewAdapter adapter = (FileListViewAdapter) getListAdapter();
		// The row id is used as the adapter position; type 1 marks a folder row, including the
		// '..' entry.
		int type = adapter.getItemType((int)id);
		
		// 1 is a folder, 0 is a file
		if (type == 1) {
			String path = null ;
			String fileName = adapter.getItem((int)id).name;
			
			// The '..' row moves up one level; any other folder row appends its name to the
			// current path.
			if(fileName.equals("..")){
				path = mCurrentDirectory.getParent();
			}else{
				path = mCurrentDirectory.getPath()+"/"+fileName+"/";
			}
			mCurrentDirectory = new File(path);
			
			_addFilesInCurrentDirectoryToList();

		} else if (type == 0) {
			// The license is rechecked on each file click, so an unlicensed user may see the
			// purchase prompt before playback starts.
			_checkLicense();
			onFileSelected(adapter.getItem((int)id));
		}
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The menu is rebuilt each time it opens, so the play-last-file and activate items follow
		// the current history and license state.
		menu.clear();

		if (_getLastPlayedFilePath() != null)
			menu.add(0, MENU_ID_PLAY_LAST_FILE, 0, R.string.play_last_file)
			.setIcon(R.drawable.ic_menu_restore_video_links);
		menu.add(0, MENU_ID_EXIT, 1, R.string.exit)
		.setIcon(R.drawable.ic_menu_cancel);

		if (!LicenseManager.sharedInstance().isLicenseActivated())
			menu.add(0, MENU_ID_ACTIVE, 3, R.string.active)
			.setIcon(R.drawable.ic_menu_details);

		menu.add(0, MENU_ID_SETTING, 4, R.string.setting)
		.setIcon(R.drawable.ic_menu_setting);
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	if (item == null)
    		return false;

		switch (item.getItemId()) {
		case MENU_ID_PLAY_LAST_FILE:
			// Resumes the last played file from its saved position with the default player
			// setting.
			openPlayFile(this, _getLastPlayedFilePath(), true, Setting.get(
					Setting.kSystemPlayerDefault,
					Setting.defaultSystemPlayerDefault));
			break;
		case MENU_ID_EXIT:
			finish();
			break;
		case MENU_ID_ACTIVE:
			_showPurchasePromptDialog();
			break;
		case MENU_ID_SETTING:
			Intent settingI = new Intent(this, Setting.class);
			this.startActivity(settingI);
			break;
		}
		
		// Every id, including unknown ones, is reported as handled.
		return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	menu.setHeaderTitle(getResources().getString(R.string.app_name));
    	
    	AdapterView.AdapterContextMenuInfo currAdapterContext = (AdapterView.AdapterContextMenuInfo)menuInfo;
		FileListViewAdapter adapter = (FileListViewAdapter) getListAdapter();
		// The long-pressed row's type picks the items: files get replay, delete and
		// play-with-the-other-player, folders get play-folder.
		int type = adapter.getItemType(currAdapterContext.position);
		
		// 0 is a file, 1 is a folder
		if( type == 0){
			menu.add(0, MENU_ID_PLAY_WITH_BEGIN, 1, getResources().getString(R.string.play_again)).setIcon(R.drawable.ic_menu_restore_video_links);
			menu.add(0, MENU_ID_DELETE_FILE, 1, getResources().getString(R.string.delete_file)).setIcon(R.drawable.ic_menu_remove);
			
			// The label names whichever player is not the default, matching onContextItemSelected,
			// which passes the inverted setting.
			if(Setting.get(Setting.kSystemPlayerDefault, Setting.defaultSystemPlayerDefault)){
			    menu.add(0, MENU_ID_PLAY_SAFE_MODE, 2, getResources().getString(R.string.play_normal_mode));
			}else{
				menu.add(0, MENU_ID_PLAY_SAFE_MODE, 2, getResources().getString(R.string.play_sys_mode));
			}
		} else if (type == 1){
			menu.add(0, MENU_ID_PLAY_FOLDER, 1, getResources().getString(R.string.play_folder));
		}
    }

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		//Add the feedback to the menu item selection
		Util.buttonClickFeedback(this);
		
		AdapterView.AdapterContextMenuInfo currAdapterContext = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		FileListViewAdapter adapter = (FileListViewAdapter) getListAdapter();
		
		FileData itemData = adapter.getItem(currAdapterContext.position);
		String filePath = itemData.fullPath;
		
		switch (item.getItemId()) {
		case MENU_ID_PLAY_WITH_BEGIN:
			// Passing resume false starts at 0, and the player is the one the history says this
			// file was last played with.
			openPlayFile(this, filePath, false, PlaybackHistory.lastTimeUsedSystemPlayer(filePath));
			break;
		case MENU_ID_DELETE_FILE:
			File fileDeleted = new File(filePath);
			// The list is rebuilt right after the delete so the removed file disappears.
			fileDeleted.delete();
			_addFilesInCurrentDirectoryToList();
			break;
		case MENU_ID_PLAY_SAFE_MODE:
			// Resumes with the player opposite to the default setting.
			openPlayFile(this, filePath, true,
					!Setting.get(Setting.kSystemPlayerDefault, Setting.defaultSystemPlayerDefault));
			break;
		case MENU_ID_PLAY_FOLDER:
			Log.d("play-all:", "Item is "  + adapter.getItem(currAdapterContext.position));
			PlayListRunner.playFolder(this, filePath);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// At the root, or with no current folder, back closes the activity; elsewhere it moves
			// up one level and consumes the key.
			if ( mCurrentDirectory == null || mCurrentDirectory.getPath().equals(_fileListRootPath)  ) {
				finish();
			} else {
				if ( mCurrentDirectory != null )
					mCurrentDirectory = mCurrentDirectory.getParentFile();
				else
					mCurrentDirectory = new File(_fileListRootPath);
				_addFilesInCurrentDirectoryToList();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only a successful result carrying the played file's path updates the last-played entry,
	 * while PlayListRunner.onePlayed runs for every result code, including cancels.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( resultCode == RESULT_OK ) {
			if ( data != null ) {
				String path = data.getStringExtra(BasePlayer.EXTRA_FILE_PATH);
				_saveLastPlayedFilePath(path);
				
				//refresh list
				_reloadListView(false);
			}
		}
		
		PlayListRunner.onePlayed(this);
	}
	
	protected void onFileSelected(FileData file) {
		onMovieSelected(file.fullPath); 
	}
	
	protected void onMovieSelected(final String movie) {
		if (movie == null)
			return;
		
		// playlist?
		if (PlayListLoader.isPlayList(movie)) {
			// Playlist files are handed to PlayListRunner instead of a single player.
			PlayListRunner.play(this, movie);
			return;
		}

		boolean forceUseSysPlayer = PlayerChooser.requireSystemPlayer(movie);

		// The dialog is skipped when the file needs the system player, the system player is the
		// default, or mode selection is off; only the first two choose the system player, so with
		// selection off and the default false the app's own player runs.
		if (forceUseSysPlayer == true
				|| (Setting.get(Setting.kSystemPlayerDefault,Setting.defaultSystemPlayerDefault) == true)
				|| (Setting.get(Setting.kShowModeSelection,Setting.defaultShowModeSelect) == false)) {
			openPlayFile(this, movie, true,
					forceUseSysPlayer
							|| Setting.get(Setting.kSystemPlayerDefault,
									Setting.defaultSystemPlayerDefault));
			return;
		}

		String sdString = getResources().getString(R.string.showagain);
		CharSequence[] list = { sdString };
		boolean[] b = new boolean[1];
		// In this branch mode selection is on, so the box starts unchecked; checking it turns
		// selection off and later files skip the dialog.
		b[0] = !Setting.get(Setting.kShowModeSelection,Setting.defaultShowModeSelect);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.modeselect));
		builder.setMultiChoiceItems(list, b,new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which,boolean isChecked) {
				Setting.set(Setting.kShowModeSelection, !isChecked);
				Util.buttonClickFeedback(FileListActivity.this);
				}
			});

		// Both buttons resume from the saved position; the positive one uses the system player,
		// the neutral one the app's own.
		builder.setPositiveButton(getResources().getString(R.string.systemmode_name),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton) {
					Util.buttonClickFeedback(FileListActivity.this);
					openPlayFile(FileListActivity.this, movie, true, true);
					}
			});

		builder.setNeutralButton(getResources().getString(R.string.normal_mode),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton) {
					Util.buttonClickFeedback(FileListActivity.this);
					openPlayFile(FileListActivity.this, movie, true, false);
					}
			});
		builder.show();
	}

	private void _showPurchasePromptDialog() {
		SharedPreferences shareRegister = getSharedPreferences(Setting.SHAREDP_REGISTER_NAME, MODE_PRIVATE);

		shareRegister.edit();
		// Recording the prompt time first makes _checkLicense wait a full interval before
		// prompting again, whether this dialog came from there or from the menu.
		Setting.set(Setting.kLastPurchasePrompt, System.currentTimeMillis());
		AlertDialog.Builder ad = new AlertDialog.Builder(FileListActivity.this);
		ad.setTitle(getResources().getString(R.string.dialog_message));
		
		LayoutInflater inflater = this.getLayoutInflater();
        View registerView  = inflater.inflate(R.layout.dialog_register, null);

        TextView tvMsg = (TextView)registerView.findViewById(R.id.tvMsg);
        String msg = "";
        // Devices flagged as slow get a CPU hint ahead of the instructions.
        if (PlatformChecker.hasSlowCPU()) {
        	msg += String.format(getResources().getString(R.string.hint_cpu_slow, CPUInfo.bogoMIPS));
        }
        // The text is parsed as HTML, and LinkMovementMethod makes its links clickable.
        tvMsg.setText(Html.fromHtml(msg + getResources().getString(R.string.dialog_instructions)));
        tvMsg.setMovementMethod(LinkMovementMethod.getInstance());

        TextView tvIMEI = (TextView) registerView.findViewById(R.id.tvIMEI);
		// The device IMEI is shown in the dialog beneath the instructions.
		String imei = Util.getIMEI(this);
		String imeiMsg = getResources().getString(R.string.phone_imei)+ imei;
		tvIMEI.setText(imeiMsg);

		ad.setView(registerView);
		ad.setNegativeButton(getResources().getString(R.string.back),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						}
					});
		ad.show();
	}

	/**
	 * Rebuilds the adapter rows for mCurrentDirectory: an optional '..' row, then subfolders and
	 * files in FileUtils.dirListByName order, then refreshes the view and scrolls to the top. A
	 * missing or unreadable folder leaves at most the '..' row.
	 */
	private void _addFilesInCurrentDirectoryToList() {

		FileListViewAdapter adapter = (FileListViewAdapter)getListAdapter();
		adapter.clearItems();
		
		// A null folder, as left by the back key at the file system root, falls back to the root.
		if(mCurrentDirectory == null || mCurrentDirectory.getPath() == null){
			mCurrentDirectory = new File(_fileListRootPath);
		}

		// No '..' row at the root, at any folder whose path is a string prefix of the root, or at
		// '/'. Example: with root /sdcard, current /sdcard/Movies shows '..', while /sdcard or /
		// does not.
		if (!mCurrentDirectory.getPath().equals(_fileListRootPath)
				&& !_fileListRootPath.startsWith(mCurrentDirectory.getPath())
				&& !mCurrentDirectory.getPath().equals(File.separator)) {
			FileData fd = new FileData();
			fd.name = "..";
			fd.type = 1;
			adapter.addItem(fd);
		}

		if (mCurrentDirectory.isDirectory()
				&& mCurrentDirectory.listFiles() != null) {
			File[] files = FileUtils.dirListByName(mCurrentDirectory);
			
			// History for the listed files is loaded into the cache on a background thread while
			// the rows are built, so the main thread does not wait on the database.
			new AsyncTask<File[], Void, Void>(){
				@Override
				protected Void doInBackground(File[]... params) {
					PlaybackHistory.primeCache(params[0]);
					return null;
				}
				
			}.execute(files);
			
			for (File f : files) {

				// With hidden files off, names starting with a dot are skipped even where isHidden
				// is false.
				if (!Setting.get(Setting.kShowHiddenFile,
						Setting.defaultShowHideFile)) {
					if (f.isHidden() || f.getName().startsWith(".")) {
						continue;
					}
				}
				// Folders are always listed; the media-only filter applies to files alone.
				if (f.isDirectory()) {
					FileData fd = new FileData();
					fd.name = f.getName();
					fd.type = 1;
					fd.fullPath = f.getAbsolutePath();
					adapter.addItem(fd);
				} else {
					FileData fd = new FileData();
					fd.name = f.getName();
					fd.type = 0;
					fd.fileSize = f.length();
					fd.fullPath = f.getAbsolutePath();

					// With the media setting on, only names passing the media check are added;
					// otherwise every file is.
					if (Setting.get(Setting.kShowMediaFile,
							Setting.defaultShowMediaFile)) {
						if (Util.MediaFileChecker.isMediaFile(fd.name)) {
							adapter.addItem(fd);
						}
					} else {
						if(fd.name != null )
							adapter.addItem(fd);
					}
				}
			}
		}

		// Passing true returns the list to the top after a navigation.
		_reloadListView(true);
	}
	
	/**
	 * A null path does nothing. With resume, playback starts at the stored mCurrentTime if the
	 * file has history, otherwise at 0. If the system player cannot handle the file, only a toast
	 * is shown. Returns whether a player was started.
	 */
	public static boolean openPlayFile(Activity caller, String fullPath,
			boolean resume, boolean useSystemPlayer) {
		if ( fullPath != null ) {
			PlayFileInfo pfi = PlaybackHistory.get(fullPath);
			long beginTime = 0;
			if ( pfi != null && resume ) {
				beginTime = pfi.mCurrentTime;
			}
			
			if ( useSystemPlayer ) {
				// Files the system player cannot handle are rejected here; the app's own player is
				// started without such a check.
				if (SystemPlayer.checkPlayerSystemMode(fullPath)) {
					SystemPlayer.startPlayer(caller, beginTime, fullPath);
				} else {
					Toast.makeText(caller,
							caller.getResources().getString(
									R.string.toast_msg_nosupport),
							Toast.LENGTH_SHORT).show();
					return false;
				}
			}else {
				RockPlayer.startPlayer(caller, beginTime, fullPath);
			}
			return true;
		}
		return false;
	}

	private void _reloadListView(boolean scrollToTop) {
		FileListViewAdapter adapter = (FileListViewAdapter)getListAdapter();
		ListView fileListView = getListView();

		// notifyDataSetChanged makes the ListView requery the rows rebuilt in the adapter.
		adapter.notifyDataSetChanged();
		fileListView.invalidate();
		if ( scrollToTop )
			fileListView.scrollTo(0, 0);
	}

	private void _showActivationFailedDialog() {
		AlertDialog.Builder dialogAboutNet = new AlertDialog.Builder(this);
		dialogAboutNet.setTitle(getResources()	.getString(R.string.dialog_message));
		dialogAboutNet .setMessage(getResources().getString(R.string.connect_net_failure));
	    dialogAboutNet.setNeutralButton(getResources().getString(R.string.sure),  new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog, int which) {
	       	}
	    });
	   dialogAboutNet.show();
	}

	private void _saveLastPlayedFilePath(String path) {
		Setting.getPreference().write(KEY_LAST_PLAYED_PATH, path);
	}

	private String _getLastPlayedFilePath() {
		// A null result means no file has been played yet, which hides the play-last-file menu
		// item.
		return Setting.getPreference().read(KEY_LAST_PLAYED_PATH, (String) null);
	}

	private void _saveLastPath() {
		// Stored in onStop and read back in onCreate.
		if (mCurrentDirectory != null) {
				Setting.getPreference().write(KEY_LAST_PATH, mCurrentDirectory.getPath()); 
			}
	}
	
	private String _getLastPath() {
		return Setting.getPreference().read(KEY_LAST_PATH, (String) null); 
	}
	
	private View _createAdView(Activity activity) {
		// The banner requests an ad as soon as it is created.
		AdView adView = new AdView(this, AdSize.BANNER,
				Setting.getAdmobPublisherID());
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);

		return adView;
	}
	
	private void _prepareForFileListRootPath() {
		
		// A root that is unset or no longer exists falls back to the default root with a warning
		// toast.
		_fileListRootPath = Setting.get(Setting.kRoot, Setting.defaultRoot);
		if (_fileListRootPath == null ||	!(new File(_fileListRootPath)).exists()) {
			Toast.makeText(this, R.string.invalid_new_root, Toast.LENGTH_LONG).show();

			_fileListRootPath = Setting.defaultRoot;
		}
		
		mCurrentDirectory = new File(_fileListRootPath);
		// Picks up later root changes while the activity is alive. SharedPreferences holds its
		// listeners weakly, so the activity keeps this one.
		mPrefsChangedListener = new PrefsChangedListener();
		Setting.getPreference().registerListener(mPrefsChangedListener);
	}

	private void _enableStreamingURLInput(LinearLayout fileListContentLayout, boolean enable) {

	    // With enable false, as _setupViews passes, nothing is added; otherwise the URL row is
	    // appended and its button plays the typed text through PlayListRunner.
	    if ( enable ) {
	    	
		    LayoutInflater inflater = getLayoutInflater();
		    View streamingURLInputView = inflater.inflate(R.layout.remote_file_chooser, null);
		    
		    fileListContentLayout.addView(streamingURLInputView);	    	
	    	
			Button openURLButton = (Button)fileListContentLayout.findViewById(R.id.OpenUrlBtn);
			openURLButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					//Add the feedback to the menu item selection
					Util.buttonClickFeedback(FileListActivity.this);
					
					// The editor is looked up from the root view because it lives in the inflated
					// row, not inside the button.
					View rootView = v.getRootView();
					EditText urlEditor = (EditText)rootView.findViewById(R.id.UrlEditor);
					
					String url = urlEditor.getText().toString();
								
					PlayListRunner.play(FileListActivity.this, url);
				}
			});
	    }	    
	}

	private void _setupViews() {

		LinearLayout fileListContentLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.file_list, null);
		// initialize Admob
		if (!LicenseManager.sharedInstance().isLicenseActivated()) {
			View adView = _createAdView(this);
			fileListContentLayout.addView(adView, 0);
		}
		
		_enableStreamingURLInput(fileListContentLayout, false);
		setTitle("RockPlayer");
		setContentView(fileListContentLayout);

		// The adapter is created once here; the list methods only clear and refill it.
		setListAdapter(new FileListViewAdapter(this));
		// Registering the list enables long-press context menus on its rows.
		registerForContextMenu(getListView());
	}
	
	private void _checkLicense() {
		LicenseManager licenseManager = LicenseManager.sharedInstance();
		// Nothing happens once the license is active.
		if (!licenseManager.isLicenseActivated()) {  
			String imei = Util.getIMEI(this);
		    
		    SharedPreferences shareRegister = getSharedPreferences(Setting.SHAREDP_REGISTER_NAME, MODE_PRIVATE);
		    // Read RegisterKey from SharedPreferences.
		    String strKey = shareRegister.getString(Setting.SHAREDP_REGISTER_KEYNAME, null);
		    
		    // Without a stored key the purchase prompt appears on first run (lastPrompt 0) or when
		    // more than 604,800,000 ms have passed; a prompt shown 3 days ago keeps it silent.
		    if (strKey == null) {
		    	long lastPrompt = Setting.get(Setting.kLastPurchasePrompt, 0L);
				long now = System.currentTimeMillis();
				long diff = now - lastPrompt;
				if ( (lastPrompt == 0) || (diff > PURCHASING_PROMPT_SHOWING_INTERVAL) ) {
					_showPurchasePromptDialog();					
				}
		    }
		    else {
		    	// A stored key is validated against the IMEI instead of prompting.
		    	licenseManager.validateLicense(imei, strKey, this);
		    }
		}
	}
	
	/**
	 * Reacts only to changes of the root key; other settings changes are ignored here.
	 */
	class PrefsChangedListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedp, String key) {
			if (key.equals(Setting.kRoot)) {
				String newRoot = Setting.get(Setting.kRoot, Setting.defaultRoot);
				Log.d("RockPlayer", "ROOT path is configuring to "+newRoot);
				File rootf = new File(newRoot);
				// A root that does not exist is rejected with a toast, and the old root stays in
				// force.
				if (!rootf.exists()) {
					Toast.makeText(FileListActivity.this, R.string.invalid_new_root, Toast.LENGTH_LONG).show();
					return;
				}
				
				_fileListRootPath = newRoot;
				
				File current = mCurrentDirectory;
				if (current != null) {
					// Jumps to the new root when the current path lies outside it. Example: root
					// /mnt/usb and current /sdcard/Movies go to /mnt/usb. The list is refreshed
					// either way.
					if (!current.getAbsolutePath().contains(_fileListRootPath)) {
						mCurrentDirectory = new File(_fileListRootPath);
					}
					_addFilesInCurrentDirectoryToList();
				} else {
					Log.w("RockPlayer", "abnormal! current directory is null");
				}				
			}
		}
					
	};
	
}
