/*
 * Shows a settings menu whose buttons open a shared settings screen for sounds, animations or
 * backgrounds, or close this screen. On creation it starts the ad flow: an interstitial when its
 * resource id is not "0", with the banner loaded only after that interstitial closes or fails, or
 * else the banner straight away. Two WebViews load promotional pages whose URLs carry this app's
 * package name, and only when Utilities reports a connection. Links leading off either page open
 * in an external browser, and load errors blank the view.
 */
package com.privalin.pandafunnylivewallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class SettingsActivity extends Activity implements View.OnClickListener
{
	/**
	 * Mirrors window focus. The interstitial listener reads it, so an ad that finishes loading
	 * while this screen lacks focus is not shown, and in that case neither onAdClosed runs nor the
	 * banner loads.
	 */
	private boolean visible = false;
	/**
	 * Stays null when the interstitial resource is "0".
	 */
	private InterstitialAd interstitial;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	        
		setContentView(R.layout.settings_layout);	
		Button sounds_button = (Button) findViewById(R.id.settings_sounds_button);
		Button animations_button = (Button) findViewById(R.id.settings_animations_button);
		Button backgrounds_button = (Button) findViewById(R.id.settings_backgrounds_button);
		Button exit_button = (Button) findViewById(R.id.settings_exit_button);
		
		sounds_button.setOnClickListener(this);
		animations_button.setOnClickListener(this);
		backgrounds_button.setOnClickListener(this);
		exit_button.setOnClickListener(this);
		
		// Runs before the WebViews are set up. Its boolean result is not used here.
		showAdvertising();
		
		
		
		//Load social network information banner
		final String socs_nets_main_url = "http://promo.example/resources/promotion/social/index.php" + "?" + "package=" + this.getPackageName();
		
		final WebView socs_web_view = (WebView) findViewById(R.id.socs_web_view);
		socs_web_view.getSettings().setJavaScriptEnabled(true);
		socs_web_view.getSettings().setLoadWithOverviewMode(true);
		socs_web_view.getSettings().setUseWideViewPort(true);		
		socs_web_view.setBackgroundColor(Color.BLACK);
		socs_web_view.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		// Scale 1 together with overview mode and a wide viewport zooms the page out so its full
		// width fits the view.
		socs_web_view.setInitialScale(1);
		
		socs_web_view.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// The base result is ignored; the decision below alone picks where the URL opens.
				super.shouldOverrideUrlLoading(view, url);
				
				// Only an exact string match with the starting URL stays inside the WebView. A
				// redirect or any changed query string counts as different and goes to the
				// browser, which is why true is returned there.
				if (url.equals(socs_nets_main_url))
					return false;
				else
				{
					final Intent browserIntent = new Intent();
					browserIntent.setAction(Intent.ACTION_VIEW);
					browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					browserIntent.setData(Uri.parse(url));
					SettingsActivity.this.startActivity(browserIntent);
					return true;
				}
			}
			
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				// Asks the view to re-measure once the page content is in place.
				socs_web_view.requestLayout();
			}
			
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
			}
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Replaces the WebView's own error page with an empty document, leaving just the
				// black background.
				socs_web_view.loadData("<!DOCTYPE html><html><head></head><body></body></html>", "text/html", "utf-8");
			}
		});
		
		// Without a connection nothing is loaded, so the view shows only its black background.
		if (Utilities.isInternetConnection(SettingsActivity.this))
			socs_web_view.loadUrl(socs_nets_main_url);
		
		
		
		//Other apps banner
		final String apps_banner_main_url = "http://promo.example/resources/promotion/adverts/index.php" + "?" + "package=" + this.getPackageName();
		
		final WebView apps_web_view = (WebView) findViewById(R.id.apps_web_view);
		apps_web_view.getSettings().setJavaScriptEnabled(true);
		apps_web_view.getSettings().setLoadWithOverviewMode(true);
		apps_web_view.getSettings().setUseWideViewPort(true);		
		apps_web_view.setBackgroundColor(Color.BLACK);
		apps_web_view.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		apps_web_view.setInitialScale(1);
		
		// Same handling as the social banner, but it matches against the apps banner URL.
		apps_web_view.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				super.shouldOverrideUrlLoading(view, url);
				
				if (url.equals(apps_banner_main_url))
					return false;
				else
				{
					final Intent browserIntent = new Intent();
					browserIntent.setAction(Intent.ACTION_VIEW);
					browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					browserIntent.setData(Uri.parse(url));
					SettingsActivity.this.startActivity(browserIntent);
					return true;
				}
			}
			
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				apps_web_view.requestLayout();
			}
			
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
			}
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				apps_web_view.loadData("<!DOCTYPE html><html><head></head><body></body></html>", "text/html", "utf-8");
			}
		});
		
		// Checked again rather than reused, so each banner tests the connection when it is set up.
		if (Utilities.isInternetConnection(SettingsActivity.this))
			apps_web_view.loadUrl(apps_banner_main_url);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Stored before the base call so the ad listener sees the current focus.
		visible = hasFocus;
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Returns true once the interstitial is requested, before it has loaded; otherwise it returns
	 * whatever showBanner returns.
	 */
	private boolean showAdvertising()
	{
		String interstitialAd = getResources().getString(R.string.interstitialAd_settings);
		// A resource value of "0" turns the interstitial off.
		if (!interstitialAd.equals("0"))
		{
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(interstitialAd);
			AdRequest adRequestInterstitial = new AdRequest.Builder().build();
			interstitial.loadAd(adRequestInterstitial);
			
			// Loading runs asynchronously, so a listener attached just after loadAd still receives
			// its callbacks.
			interstitial.setAdListener(new AdListener()
			{
				@Override
				public void onAdLoaded()
				{
					if (visible)
						interstitial.show();
					super.onAdLoaded();
				}

				@Override
				public void onAdClosed()
				{
					// The banner waits until the interstitial is dismissed.
					showBanner();
					super.onAdClosed();
				}

				@Override
				public void onAdFailedToLoad(int errorCode)
				{
					showBanner();
					super.onAdFailedToLoad(errorCode);
				}
			});
			return true;
		}
		else
		{
			return showBanner();
		}
	}
	
	/**
	 * Returns true only when a banner request was made; a "0" resource leaves the AdView unloaded.
	 */
	protected boolean showBanner()
	{
		String bannerBlock = getResources().getString(R.string.bannerAd_settings);
		if (!bannerBlock.equals("0"))
		{
			AdView mAdView = (AdView) findViewById(R.id.adViewBanner_settings);
			
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v)
	{
		// The first three cases open the same activity and differ only in the SettingsFragment
		// value passed under the "FRAGMENT" key.
		switch (v.getId())
		{
		case R.id.settings_sounds_button:
			{
				Intent settings_fragment = new Intent(this, SettingsFragmentActivity.class);
				settings_fragment.putExtra("FRAGMENT", SettingsFragmentActivity.SettingsFragment.SOUNDS);
				startActivity(settings_fragment);
			}
			break;
		case R.id.settings_animations_button:
			{
				Intent settings_fragment = new Intent(this, SettingsFragmentActivity.class);
				settings_fragment.putExtra("FRAGMENT", SettingsFragmentActivity.SettingsFragment.ANIMATIONS);
				startActivity(settings_fragment);
			}
			break;
		case R.id.settings_backgrounds_button:
			{
				Intent settings_fragment = new Intent(this, SettingsFragmentActivity.class);
				settings_fragment.putExtra("FRAGMENT", SettingsFragmentActivity.SettingsFragment.BACKGROUNDS);
				startActivity(settings_fragment);
			}
			break;
		case R.id.settings_exit_button:
			// Ends only this screen; the activity that started it stays on the back stack.
			this.finish();
			break;
		}
	}
}
