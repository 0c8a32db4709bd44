/*
 * Formats the current clock time, adding the battery level once a battery broadcast has supplied
 * one. initBatteryInfo registers the receiver that keeps the level current, and uninitBatteryInfo
 * must be paired with it.
 */
package com.dallevel.rockplayer.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Calendar;

public class BatteryInfo {
	private int currentBatteryLevel = 0;
	Context mContext;
   
	public BatteryInfo(Context context)
	{
		mContext = context;
	}
    
	private BroadcastReceiver batteryReceiver = 
			new android.content.BroadcastReceiver() {  
			@Override  
	    	public void onReceive(Context context, Intent intent) {  
	    		// If the intent has no "level" extra, the level becomes 0, which hides the battery
	    		// part.
	    		currentBatteryLevel = intent.getIntExtra("level", 0); 
	    	}  
	};  
	
	public void initBatteryInfo()
	{
		mContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	public void uninitBatteryInfo()
	{
		mContext.unregisterReceiver(batteryReceiver);
	}
	public String getBatteryInfoText()
	{   
        Calendar c = Calendar.getInstance();
        
        String ret = String.format("%02d:%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        
        // A level of 0 shows only the time. A level of 80 at 08:05:09 gives "Time: 08:05:09
        // Battery: 80%".
        if(currentBatteryLevel > 0)
        	ret = String.format("Time: %s    Battery: %d%%", ret,  currentBatteryLevel);
        
		return ret;
	}
}
