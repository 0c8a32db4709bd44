package com.dallevel.rockplayer.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface the native decoder draws on (swPlay in layout player).
 */
public class NativeSurfaceView extends SurfaceView {
	SurfaceHolder holder;

	// size of the opened video, answered by the native decoder
	public static native int getVideoWidth();
	public static native int getVideoHeight();

	public NativeSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		holder = getHolder();
	}
}
