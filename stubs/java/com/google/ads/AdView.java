/*
 * Stand-in for the AdMob SDK's banner view: no ad is loaded, but the banner keeps its size on
 * screen as a plain box with the word "Ad".
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private final int widthPx;
	private final int heightPx;

	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		widthPx = (int) (size.width * density + 0.5f);
		heightPx = (int) (size.height * density + 0.5f);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.DKGRAY);
		setBackgroundColor(Color.LTGRAY);
	}

	public void loadAd(AdRequest request) {
		// nothing to load
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// the banner's own size, within what the parent allows
		int w = fit(widthPx, widthMeasureSpec);
		int h = fit(heightPx, heightMeasureSpec);
		super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}

	private static int fit(int size, int spec) {
		if (MeasureSpec.getMode(spec) != MeasureSpec.UNSPECIFIED)
			return Math.min(size, MeasureSpec.getSize(spec));
		return size;
	}
}
