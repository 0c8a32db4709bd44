/*
 * Stand-in for the AdMob SDK's banner size: only the standard 320x50 dp banner.
 */
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	// in dp
	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
