/*
 * Holds one process-wide screen width, read by InitGUIFrame, and scales design sizes by it.
 */
package com.cylelio.tomato;

import android.content.Context;

/**
 * Screen scale shared by the screens: sizes are designed for a screen 480 pixels wide.
 */
public class Singleton {

	private static final Singleton instance = new Singleton();
	private int screenWidth;

	public static Singleton getInstance() {
		return instance;
	}

	public void InitGUIFrame(Context context) {
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
	}

	/** Turns design pixels of a 480 pixel wide screen into this screen's pixels. */
	public int Scale(int v) {
		// Returns 0 until InitGUIFrame has run; multiplying before dividing keeps precision, e.g.
		// 100 on a 720 pixel screen gives 150.
		return v * screenWidth / 480;
	}
}
