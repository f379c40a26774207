package com.privalin.pandafunnylivewallpaper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;

public class Utilities
{
	public static boolean isInternetConnection(final Context context)
	{
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		return networkInfo != null && networkInfo.isConnected();
	}
	
	// tells the promo server that this package is installed
	public static void register(final Context context)
	{
		if (!isInternetConnection(context))
			return;
		
		final String register_url = "http://promo.example/resources/promotion/register/index.php" + "?" + "package=" + context.getPackageName();
		
		try
		{
			final HttpURLConnection connection = (HttpURLConnection) new URL(register_url).openConnection();
			connection.setRequestMethod("GET");
			connection.getResponseCode();
			connection.disconnect();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
