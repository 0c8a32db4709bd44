package com.dallevel.rockplayer.android;

import java.util.ArrayList;

/**
 * Ordered items (paths or urls) of a play list.
 */
public class PlayList {
	private ArrayList<String> mItems = new ArrayList<String>();

	public void append(String item) {
		mItems.add(item);
	}

	public int size() {
		return mItems.size();
	}

	public String get(int index) {
		return mItems.get(index);
	}
}
