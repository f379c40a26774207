// Stand-in for Google's ads SDK, which no registry here serves: there is no ad network behind it,
// so a banner never loads and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView
			extends FrameLayout
{
	public AdView(Context context)
	{
		super(context);
	}
	
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setAdSize(AdSize adSize)
	{
	}
	
	public void setAdUnitId(String adUnitId)
	{
	}
	
	public void loadAd(AdRequest adRequest)
	{
		Log.i("AdView", "no ad network: banner not loaded");
	}
}
