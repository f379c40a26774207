// Stand-in for Google's ads SDK, which no registry here serves: there is no ad network behind it,
// so a load always fails, and its listener hears it on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd
{
	private String adUnitId;
	private AdListener adListener;
	
	public InterstitialAd(Context context)
	{
	}
	
	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}
	
	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}
	
	public void loadAd(AdRequest adRequest)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				Log.i("InterstitialAd", "interstitial " + adUnitId + " not loaded: no ad network");
				if (adListener != null)
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}
	
	public void show()
	{
		Log.i("InterstitialAd", "interstitial " + adUnitId + " not shown: none loaded");
	}
}
