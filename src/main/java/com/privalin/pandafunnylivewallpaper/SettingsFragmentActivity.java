/*
 * Shows one of the settings screens, chosen by a SettingsFragment value passed in the launching
 * intent. For sounds and backgrounds it loads the matching preference XML. For animations it also
 * adds a seek bar for each sprite drawable whose name contains "_tr_", each with a thumbnail of
 * that sprite's first frame. Each of these screens then adds a banner ad below the preferences
 * unless that screen's ad unit string is "0".
 */
package com.privalin.pandafunnylivewallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;

public class SettingsFragmentActivity extends PreferenceActivity
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings_fragment_layout);
		
		// The extra must hold a SettingsFragment value; it picks which preference XML and banner
		// are used.
		SettingsFragment fragment = (SettingsFragment) getIntent().getExtras().get("FRAGMENT");
		
		if (fragment.equals(SettingsFragment.SOUNDS))
		{
			addPreferencesFromResource(R.xml.settings_fragment_sounds);
			showBanner(R.string.bannerAd_sounds);
			return;
		}
		else if (fragment.equals(SettingsFragment.ANIMATIONS))
		{
			addPreferencesFromResource(R.xml.settings_fragment_animations);
			PreferenceCategory targetCategory = (PreferenceCategory) findPreference("animationsCategory");
			
			Bitmap btm = null;
			BitmapFactory.Options myOptions = new BitmapFactory.Options();
	        myOptions.inJustDecodeBounds = true;  
	     
			Field[] fields = R.drawable.class.getFields();
			
			// Advanced for every sprite drawable, with or without "_tr_", so key seekBarN always
			// refers to the N-th sprite-named drawable in field order.
			int seekBarNumber = 1;
			for (int i = 0; i < fields.length; i++)
			{
				try
				{
					if (fields[i].getName().contains("sprite"))
					{
						if (fields[i].getName().contains("_tr_"))
						{
							int frames = 1;
							String[] parameters = fields[i].getName().split("_");
							for (String parameter : parameters)
							{
								if (parameter.endsWith("fr"))
								{
									frames = Integer.valueOf((parameter.split("[a-z]"))[0]);
									break;
								}
							}
							// Bounds-only decode; the target-to-source density ratio below
							// converts these bounds to the size of the full decode that follows.
							BitmapFactory.decodeResource(getResources(), fields[i].getInt(i), myOptions); 
							float densityMultiplier = (float)myOptions.inTargetDensity/(float)myOptions.inDensity;    
							int spriteWidth = (int)(myOptions.outWidth*densityMultiplier + 0.5f);
							int spriteHeight = (int)(myOptions.outHeight*densityMultiplier + 0.5f); 
							
							Bitmap bitmap = BitmapFactory.decodeResource(getResources(), fields[i].getInt(i));
							// Keeps the first frame of the horizontal strip. Example: 600 px wide
							// with 3 frames keeps the left 200 px, which is then stretched to a
							// 100x100 thumbnail.
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, spriteWidth/frames, spriteHeight);
							btm = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
							
							SeekBarPreference seekBarPref = new SeekBarPreference(this, btm, seekBarNumber);
							seekBarPref.setKey("seekBar" + seekBarNumber);
							seekBarNumber++;
							targetCategory.addPreference(seekBarPref);
							continue;
						}
						else
							seekBarNumber++;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			showBanner(R.string.bannerAd_animations);
			return;
		}
		else if (fragment.equals(SettingsFragment.BACKGROUNDS))
		{
			addPreferencesFromResource(R.xml.settings_fragment_backgrounds);
			showBanner(R.string.bannerAd_backgrounds);
		}
	}
	
	/**
	 * Screens this activity can be asked to show; onCreate has branches only for SOUNDS,
	 * ANIMATIONS and BACKGROUNDS.
	 */
	enum SettingsFragment
	{
		EFFECTS,
		SOUNDS,
		ANIMATIONS,
		BACKGROUNDS,
		OVERLAYS
	}

    protected boolean showBanner(final int banner)
    {
        String bannerBlock = getResources().getString(banner);
        // An ad unit string of "0" turns the banner off for that screen.
        if (!bannerBlock.equals("0"))
        {
            // Create the AdView
            AdView mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.BANNER);

            mAdView.setAdUnitId(bannerBlock);

            // The emulator is registered as a test device for this request.
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
            mAdView.loadAd(adRequest);

            // The banner goes into a container from settings_fragment_layout, so the layout set in
            // onCreate must be in place first.
            LinearLayout adViewBannerLL = (LinearLayout) findViewById(R.id.adViewBanner_LinearLayout);
            adViewBannerLL.addView(mAdView);
        }
        return false;
    }
}
