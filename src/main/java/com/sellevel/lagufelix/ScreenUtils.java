/*
 * Reads the current resource configuration to answer two layout questions: whether the screen's
 * size class is large or bigger, and how wide the screen is in dp.
 */
package com.sellevel.lagufelix;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen checks for the layout managers.
 */
public class ScreenUtils
{

	/**
	 * True when the screen's size class is large or xlarge.
	 */
	public static boolean isLargeScreen(Context context)
	{
		// Masking keeps only the size bits of screenLayout; because the size constants rise from
		// small through normal and large to xlarge, the >= test accepts both large and xlarge.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The screen width in dp.
	 */
	public static int getScreenWidth(Context context)
	{
		return context.getResources().getConfiguration().screenWidthDp;
	}

}
