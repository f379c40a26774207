/*
 * Sends a one-off GET to a fixed registration address with the app's package name as the query,
 * but only after checking that an active network is connected. Failures are printed and swallowed,
 * so callers never see an exception.
 */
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
		
		// An active network can be missing, in which case the manager returns null and this
		// reports false rather than throwing.
		return networkInfo != null && networkInfo.isConnected();
	}
	
	// tells the promo server that this package is installed
	public static void register(final Context context)
	{
		if (!isInternetConnection(context))
			return;
		
		final String register_url = "http://promo.example/resources/promotion/register/index.php" + "?" + "package=" + context.getPackageName();
		
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(register_url).openConnection();
			connection.setRequestMethod("GET");
			// Reading the response code is what makes the request go out. Its value is ignored.
			connection.getResponseCode();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on success and on failure alike. The null check covers a URL or open that threw
			// before a connection existed.
			if (connection != null)
				connection.disconnect();
		}
	}
}
