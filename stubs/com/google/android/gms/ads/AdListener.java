// Stand-in for Google's ads SDK, which no registry here serves: there is no ad network behind it.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdLoaded()
	{
	}
	
	public void onAdClosed()
	{
	}
	
	public void onAdFailedToLoad(int errorCode)
	{
	}
}
