/*
 * Stand-in for the AdMob SDK's ad request: carries nothing, no ad is ever requested.
 */
package com.google.ads;

public class AdRequest {

	public AdRequest() {
	}
}
