/*
 * Holds the update server's answer about the newest release as plain fields, each with a getter
 * and a setter. Nothing is checked or derived, so a field that is never set stays 0 or null.
 */
package org.welrerio.android.rockplayer;

/**
 * The update server's answer about the latest version.
 */
public class LatestUpdate {
	private int versionCode;
	private String versionString;
	private String packageUrl;
	private String releaseNotes;
	/**
	 * Free text from the server, kept apart from the release notes.
	 */
	private String message;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionString() {
		return versionString;
	}

	public void setVersionString(String versionString) {
		this.versionString = versionString;
	}

	public String getPackageUrl() {
		return packageUrl;
	}

	public void setPackageUrl(String packageUrl) {
		this.packageUrl = packageUrl;
	}

	public String getReleaseNotes() {
		return releaseNotes;
	}

	public void setReleaseNotes(String releaseNotes) {
		this.releaseNotes = releaseNotes;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
