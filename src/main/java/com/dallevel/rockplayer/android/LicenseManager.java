/*
 * Keeps one shared activation flag that is reset on each validateLicense call. It is set only for
 * a non-null key that EncodeString.checkIMEI accepts, or for a non-null key that comes with a null
 * imei while airplane mode is on.
 */
package com.dallevel.rockplayer.android;

import android.content.Context;

public class LicenseManager {
	private static LicenseManager _theManager = null;
	private boolean _activated = false;
	
	private LicenseManager(){
	}
	
	/**
	 * Synchronized so that concurrent first calls create one instance.
	 */
	synchronized public static LicenseManager sharedInstance(){
		if (_theManager==null){
			_theManager = new LicenseManager();
		}
		return _theManager;
	}
	
	public boolean validateLicense(String imei, String strKey, Context context){
	    _activated = false;
	    if (strKey!=null){
	        if (imei==null
	                && Util.isAirplaneModeOn(context)){
	            _activated = true;
	        } else if (EncodeString.checkIMEI(imei, strKey)){
	                _activated = true;
	        }
	    }
	    return _activated;
	}
	
	public boolean isLicenseActivated(){
	    return _activated;
	}
}
