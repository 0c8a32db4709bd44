package com.dallevel.rockplayer.android.host;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * Stand-in for the device's window system creating a SurfaceView's surface: once the view is
 * attached to a window its holder's callbacks hear surfaceCreated, as on a device (Robolectric
 * never creates the surface by itself).
 */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		FakeSurfaceHolder holder = getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
	}
}
