// Stand-in for Google's ads SDK, which no registry here serves: there is no ad network behind it.
package com.google.android.gms.ads;

public final class AdSize
{
	public static final AdSize BANNER = new AdSize();
	
	private AdSize()
	{
	}
}
