/*
 * Stand-in for the ad service's banner (stubs/, not the real ad library): a view the main
 * layouts inflate. loadAd fetches nothing; it shows a plain placeholder text where the ad
 * would be.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Fetches nothing here and only sets a text, while the library's loadAd requests an ad and
	 * shows it.
	 */
	public void loadAd(AdRequest request)
	{
		setText("Ad banner (stand-in)");
	}
}
