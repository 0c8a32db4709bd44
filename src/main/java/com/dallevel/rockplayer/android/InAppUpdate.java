/*
 * Checks a server for a newer app build and shows the result. checkUpdate marks a check as
 * running, records the time, shows a cancellable progress dialog and starts UpdateChecker.
 * UpdateChecker builds a query from the CPU features, running version, optimized-library flag and
 * platform string, and reads the reply in the background. Back on the UI thread the reply is
 * parsed as JSON into a LatestUpdate, and showUpdates offers a dialog whose Upgrade button opens
 * the package URL, tuned to the CPU variant when that download exists. The static checking flag,
 * cleared by stopChecking, keeps late results from showing any UI.
 */
package com.dallevel.rockplayer.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevel.rockplayer.android.unified.lite.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import org.welrerio.android.rockplayer.LatestUpdate;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppUpdate {
	private Context ctx;
	private Activity caller;
	private boolean prompt;
	private boolean progressDialogDismissed = false;
	private LatestUpdate latestUpdate = null;
	
	/**
	 * Shared by all instances, since stopChecking is static. onPostExecute and showUpdates read it
	 * to decide whether to touch the UI at all.
	 */
	private static boolean checking = false;
	
	/**
	 * Maps a postfix from NativeLibHelper.cpuArchPostfix to the name that replaces "universal" in
	 * the package URL inside getUpgradeUrl.
	 */
	private static final HashMap<String, String> optimizationDict = new HashMap<String, String>();
	static {
		optimizationDict.put("_6", "ARMv6");
		optimizationDict.put("_6v", "ARMv6vfp");
		optimizationDict.put("_7v", "ARMv7vfp");
		optimizationDict.put("_7v3d16", "ARMv7vfpv3d16");
		optimizationDict.put("_7n", "ARMv7neon");
	}

	/**
	 * With prompt true, the result dialog shows even when the running build is current; with
	 * false, that case gives only a short toast.
	 */
	public InAppUpdate(Activity callerActivity, boolean prompt) {
		caller = callerActivity;
		ctx = caller.getApplicationContext();
		this.prompt = prompt;
	}
	
	public InAppUpdate(Activity callerActivity) {
		this(callerActivity, true);
	}
	
	public static void stopChecking(){
		checking = false;
	}
 
	public void checkUpdate() {
		checking = true;
		Setting.set(Setting.kLastUpdateCheck, System.currentTimeMillis());
		Resources res = ctx.getResources();
		ProgressDialog progressDialog = ProgressDialog.show(
				caller,	res.getString(R.string.checking_latest_title),
				res.getString(R.string.checking_latest_message), true);
		// Back dismisses the dialog and records that, so onPostExecute does not dismiss it a
		// second time. Returning false lets other key handling proceed.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	                if (keyCode == KeyEvent.KEYCODE_BACK) {
	                    dialog.dismiss();
	                    progressDialogDismissed = true;
	                }
	                return false;
	            }   
	        });  
		new UpdateChecker().execute(progressDialog);
	}

	private class UpdateChecker extends 
		AsyncTask<ProgressDialog, Void, Boolean> {
		private StringBuffer buffer = new StringBuffer(1024);
		private ProgressDialog progressDialog = null;

		@Override
		protected Boolean doInBackground(ProgressDialog... params) {
			boolean got = true;
			progressDialog = params[0];
			BufferedReader data = null;
			String url = "http://www.updates.example/latest.jsp";
        	// The primary server is probed with a bare connect, and any failure switches to the
        	// mirror before the query is appended.
        	try{
        		new URL(url).openConnection().connect();
	        }catch(Exception e){
	        	url = "http://mirror.updates.example";
	        }
			try {
				url += "?p=1";
				url += "&cpu=ARMv" + CPUInfo.armVersion;
				// Only the first matching feature is appended, checked from neon down to vfp, e.g.
				// ARMv7 with neon gives cpu=ARMv7NEON. With none of them, the value is just ARMv
				// plus the version.
				if(CPUInfo.support("neon")){
					url += "NEON";
				}else if(CPUInfo.support("vfpv3d32")){
					url += "VFPV3D32";
				}else if(CPUInfo.support("vfpv3d16")){
					url += "VFPV3D16";
				}else if(CPUInfo.support("vfpv3")){
					url += "VFPV3";
				}else if(CPUInfo.support("vfp")){
					url += "VFP";
				}
				url += "&version=" + Version.getVersion(ctx);
				NativeLibHelper.ctx = ctx;
				String ffLib = RockPlayer.getFFmpegLibPath(true, 0);
				// True only when a library path comes back and that file exists.
				boolean optimized = ffLib==null? false: 
					new File(ffLib).exists();
				url += "&optimized=" + optimized;
				url += "&platform=" + URLEncoder.encode(
						PlatformInfo.getPlatformJString());
				URL server = new URL(url);
				URLConnection conn = server.openConnection();
				data = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String line = null;
				while((line = data.readLine()) != null) {
					// The reply's lines are joined without line breaks, which JSON parsing
					// tolerates.
					buffer.append(line);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				got = false;
			} catch (IOException e) {
				e.printStackTrace();
				got = false;
			}finally{
				try{
					if (data!=null)
						data.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			// False after a bad URL or any I/O error, which leads onPostExecute to show the
			// failure toast.
			return got;
		}

		@Override
		protected void onPostExecute(Boolean got) {
			// Does nothing once checking is false, so a stopped check leaves the dialog, buffer
			// and flag untouched.
			if (checking){
				try{
					// If dismiss throws IllegalArgumentException, the method returns early and
					// checking stays set.
					if (!progressDialogDismissed)
						progressDialog.dismiss();
				}catch(IllegalArgumentException e){
					e.printStackTrace();
					return;
				}
			    if (got) {
				    try {
						LatestUpdate latest = InAppUpdate.parseUpdate(buffer
								.toString());
						// An update is offered when the server's versionCode is greater than
						// Version.getVersion: 120 against 118 gives true, while equal codes give
						// false.
						int latestVersion = latest.getVersionCode();
						int runningVersion = Version.getVersion(ctx);
						if (checking){
							showUpdates(latest, latestVersion > runningVersion);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						got = false;
					}
				}
				// A failed fetch and a reply missing a required field both end in the same failure
				// toast.
				if (!got){
					Toast
						.makeText(ctx, R.string.check_latest_failed,	Toast.LENGTH_LONG)
						.show();
				}
				buffer = null;
				progressDialog = null;
				checking = false;
		    }
		}
	}

	/**
	 * versionCode, versionString, packageUrl and releaseNotes are required, and a missing one
	 * throws JSONException. message is optional and becomes an empty string through optString.
	 */
	private final static LatestUpdate parseUpdate(String jsonString)
			throws JSONException {
		LatestUpdate latest = new LatestUpdate();
		JSONObject json = new JSONObject(jsonString);

		latest.setVersionCode(json.getInt("versionCode"));
		latest.setVersionString(json.getString("versionString"));
		latest.setPackageUrl(json.getString("packageUrl"));
		latest.setReleaseNotes(json.getString("releaseNotes"));
		latest.setMessage(json.optString("message"));

		return latest;
	}

	private void showUpdates(LatestUpdate latest, boolean hasUpdate) {
		if (latest == null) {
			return;
		}
		latestUpdate = latest;
		Resources res = ctx.getResources();
		// With no update and prompt off, only a short toast appears.
		if (hasUpdate || prompt){
			AlertDialog.Builder latestDialog = new AlertDialog.Builder(caller);
			latestDialog.setTitle(res.getString(R.string.latest_title));
			View viewer = View.inflate(ctx, R.layout.latest_news,	null);
			latestDialog.setView(viewer);
			viewer.setBackgroundColor(Color.BLACK);
	
			TextView vw = (TextView) viewer.findViewById(R.id.LatestVersionView);
			vw.setMovementMethod(LinkMovementMethod.getInstance());
			vw.setText(latest.getVersionString());
	
			vw = (TextView) viewer.findViewById(R.id.LatestSummeryView);
			if (hasUpdate){
				vw.setText(res.getString(R.string.latest_is_newer));
				vw = (TextView) viewer.findViewById(	R.id.LatestReleaseNotesView);
     				vw.setText(Html.fromHtml(latest.getReleaseNotes()));
			}else{
				vw.setText(res.getString(R.string.using_latest));
				vw = (TextView) viewer.findViewById(	R.id.LatestReleaseNotesView);
				vw.setText("...");
			}
	
			// The message view is filled only for a non-empty message; otherwise it stays as
			// inflated.
			if (latest.getMessage() != null && latest.getMessage().length() > 0) {
				vw = (TextView) viewer.findViewById(R.id.LatestMessageView);
				vw.setMovementMethod(LinkMovementMethod.getInstance());
				vw.setText(Html.fromHtml(latest.getMessage()));
			}
	
			latestDialog.setNeutralButton("OK", null);
			// Upgrade is added only when a newer build exists; OK just closes the dialog.
			if (hasUpdate){
				latestDialog.setPositiveButton(
					"Upgrade", 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// the variant check goes to the network, so not on the UI thread
							new AsyncTask<Void, Void, String>() {
								@Override
								protected String doInBackground(Void... params) {
									// Tries the CPU-tuned URL first. A FileNotFoundException,
									// which URLConnection raises for a missing resource such as
									// HTTP 404, falls back to the universal package URL, while
									// other errors keep the tuned URL.
									String urlStr = getUpgradeUrl(true);
									try {
										URL url = new URL(urlStr);
										URLConnection conn = url.openConnection();
										if (conn != null) {
											// Gives up connecting after 3.5 seconds.
											conn.setConnectTimeout(3500);
											conn.connect();
											conn.getInputStream();
											System.gc();
										}
									} catch (FileNotFoundException e) {
										e.printStackTrace();
										System.gc();
										urlStr = getUpgradeUrl(false);
									} catch (Exception e) {
									}
									return urlStr;
								}

								@Override
								protected void onPostExecute(String urlStr) {
									Uri uri = Uri.parse(urlStr);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									ctx.startActivity(intent);
								}
							}.execute();
						}
					}
				);
			}
			// The dialog shows only while the check is still live. An IllegalArgumentException
			// from show is printed and ignored.
			if (checking){
				try{
					latestDialog.show();
				}catch(IllegalArgumentException e){
					e.printStackTrace();
					return;
				}
			}
		} else {
			Toast.makeText(ctx, res.getString(R.string.using_latest), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Returns null before showUpdates has stored a result. Otherwise it returns the package URL
	 * with "universal" replaced by the variant, e.g. postfix "_7n" turns app-universal.apk into
	 * app-ARMv7neon.apk. A null or unknown postfix leaves the URL unchanged.
	 */
	private String getUpgradeUrl(boolean useOptimization){
		if (latestUpdate == null) {
			return null;
		}
		String url = latestUpdate.getPackageUrl();
		if(useOptimization){
			String cpuFix = NativeLibHelper.cpuArchPostfix(0);
			if (cpuFix!=null){
				String variant = optimizationDict.get(cpuFix);
				if (variant != null) {
					url = url.replace("universal", variant);
				}
			}	
		}
		return url;
	}
}
