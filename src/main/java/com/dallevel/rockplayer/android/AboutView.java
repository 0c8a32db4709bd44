package com.dallevel.rockplayer.android;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dallevel.rockplayer.android.unified.lite.R;

import java.util.Date;

/**
 * A ScrollView holds only one direct child, so every row goes into contentLayout, which is added
 * last.
 */
public class AboutView extends ScrollView{

	private ImageView imgViewLogo;
	private TextView tvRockPlayer;
	private TextView tvVersion;	
	private TextView tvDescription;
	private TextView tvCompany;
	
	public AboutView(Context context)
	{
    	super(context);
    	    	    	
    	LinearLayout contentLayout = new LinearLayout(context);
    	imgViewLogo = new ImageView (context);
    	tvRockPlayer = new TextView(context);
    	tvVersion = new TextView(context);
    	tvDescription = new TextView(context);
    	tvCompany = new TextView(context);
    	
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout iconAndNameLayout = new LinearLayout(context);
        iconAndNameLayout.setOrientation(LinearLayout.HORIZONTAL);
        imgViewLogo.setBackgroundResource(R.drawable.icon);
        // The icon is sized to wrap its content, so it keeps the drawable's natural size.
        imgViewLogo.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT)); 
        iconAndNameLayout.addView(imgViewLogo);
        
        LinearLayout nameAndVersionLayout = new LinearLayout(context);
        nameAndVersionLayout.setOrientation(LinearLayout.VERTICAL);
        // Each font span colors one word and overrides the white set on the next line.
        tvRockPlayer.setText(Html.fromHtml("<font color='red'>Rock</font><font color='green'>Player</font>"));
        tvRockPlayer.setTextColor(Color.WHITE);
        tvRockPlayer.setTextSize(18);
        tvRockPlayer.setPadding(20, 0, 0, 0);
        nameAndVersionLayout.addView(tvRockPlayer);        
        // The version text splits at its " - " separator, so "a - b" shows as "Version a", with
        // "b" on a second line.
        tvVersion.setText("Version " + Version.getVersionString(context).replace(" - ", "\n"));
        tvVersion.setTextColor(Color.WHITE);
        tvVersion.setPadding(20, 0, 0, 0);
        nameAndVersionLayout.addView(tvVersion);
        iconAndNameLayout.addView(nameAndVersionLayout);
        
        iconAndNameLayout.setPadding(20, 10, 0, 0);
        contentLayout.addView(iconAndNameLayout);
        
        tvDescription.setText(Html.fromHtml("RockPlayer is a dual core video player for Android platform, "
        		+ "software decoding core supports wide range of file format and system decoding core makes most of hardware for a few formats, "
        		+ "please visit <a href=\"http://www.videoplayer.example\">videoplayer.example</a> for user guide and more."));

        // Without the link movement method the anchor still renders as a link, but tapping it does
        // nothing.
        tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
        tvDescription.setTextColor(Color.WHITE);
        tvDescription.setPadding(20, 10, 0, 0);
        contentLayout.addView(tvDescription);
        
        // Date.getYear counts from 1900, so adding 1900 gives the calendar year; the end year of
        // the range follows the device clock.
        Date now = new Date();
        tvCompany.setText(Html.fromHtml("Copyright"  + "&copy;" + "2009-" + (now.getYear()+1900) +  
        		",  <a href=\"http://www.company.example/\">company.example." + "</a>"));
        tvCompany.setMovementMethod(LinkMovementMethod.getInstance());    
        tvCompany.setTextColor(Color.WHITE);
        tvCompany.setPadding(20, 10, 0, 0);
        contentLayout.addView(tvCompany);
        
        // The group and license views are plain locals because nothing after the constructor
        // refers to them.
        TextView tv = new TextView(context);
        tv.setText(Html.fromHtml("\nGroup:<a href=\"http://groups.google.com.hk/group/rockplayer\">RockPlayer Google Group</a>"));
        tv.setMovementMethod(LinkMovementMethod.getInstance());    
        tv.setTextColor(Color.WHITE);
        tv.setPadding(20, 10, 0, 0);
        contentLayout.addView(tv);
        
        TextView tvFFMpeg = new TextView(context);
        tvFFMpeg.setText(Html.fromHtml("Dynamic linked LGPLed parts from <a href=\"http://www.FFmpeg.org\">FFmpeg</a>, a free software licensed " +
	    		"under the <a href=\"http://www.gnu.org/licenses/old-licenses/lgpl-2.1.html\">GNU Lesser General Public License (LGPL), version 2.1</a> or later. " +
	    		"Its Source code can be <a href=\"http://www.videoplayer.example/tech_en.html\">downloaded here</a>"));
        tvFFMpeg.setMovementMethod(LinkMovementMethod.getInstance());        
        tvFFMpeg.setTextColor(Color.WHITE);
        tvFFMpeg.setPadding(20, 10, 0, 0);
        contentLayout.addView(tvFFMpeg);

        // The column's children are centered, and the column fills the scroll view's width and
        // height.
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT)); 
        addView(contentLayout);
                          	        	    	  
	}
}
