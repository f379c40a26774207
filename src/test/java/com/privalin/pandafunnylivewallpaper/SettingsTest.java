/*
 * Drives the settings screens under Robolectric with native graphics, and checks what they write
 * to the default shared preferences and how a freshly shown WallpaperHost then draws. The helpers
 * `position`, `row` and `click` find a preference in a PreferenceActivity's list adapter, build
 * its row view and click it as the list would, so tests act through the real widgets. The network
 * state must be set before an activity is built. Wallpaper hosts are made only after the
 * preferences are changed.
 */
package com.privalin.pandafunnylivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest
{
	/**
	 * The same default store that the activities write to. Tests read keys back from it with the
	 * defaults the app assumes.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	
	/**
	 * The serializable `FRAGMENT` extra chooses which screen the activity inflates. `setup()`
	 * takes it through create, start and resume, so its list is populated when this returns.
	 */
	static SettingsFragmentActivity open(SettingsFragmentActivity.SettingsFragment screen)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsFragmentActivity.class);
		intent.putExtra("FRAGMENT", screen);
		return Robolectric.buildActivity(SettingsFragmentActivity.class, intent).setup().get();
	}
	
	/** Where the screen's list shows a preference. */
	static int position(PreferenceActivity activity, Preference preference)
	{
		ListAdapter adapter = activity.getListView().getAdapter();
		// Compares by identity, so only the exact Preference object matches, not one with an equal
		// key.
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (adapter.getItem(i) == preference)
				return i;
		}
		// Fails the test with the key when the preference is hidden or lives on another screen.
		throw new AssertionError(preference.getKey() + " is not shown");
	}
	
	/** The row that the screen's list shows for a preference. */
	static View row(PreferenceActivity activity, Preference preference)
	{
		ListView list = activity.getListView();
		// Passing a null convert view makes the adapter build a new row bound to this preference.
		// The tests rely on edits to its seek bar or checkbox reaching the stored value.
		return list.getAdapter().getView(position(activity, preference), null, list);
	}
	
	static void click(PreferenceActivity activity, Preference preference)
	{
		int i = position(activity, preference);
		// Uses the position and id the adapter reports, so the click reaches the preference just
		// as a tap on the list would.
		activity.getListView().performItemClick(row(activity, preference), i, activity.getListView().getAdapter().getItemId(i));
		// Clicks can post work, such as showing a list dialog, so the main looper is drained
		// before anything is asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void mainScreenOpensEachScreenAndLoadsTheBannersWhenOnline()
	{
		// Set before the activity is built, so it finds a connected network when it starts. The
		// offline test below shows that no banner page loads without one.
		WallpaperHost.network(true);
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		
		SettingsFragmentActivity.SettingsFragment[] screens = {SettingsFragmentActivity.SettingsFragment.SOUNDS,
			SettingsFragmentActivity.SettingsFragment.ANIMATIONS, SettingsFragmentActivity.SettingsFragment.BACKGROUNDS};
		int[] buttons = {R.id.settings_sounds_button, R.id.settings_animations_button, R.id.settings_backgrounds_button};
		// `getNextStartedActivity` hands back started intents in order, so each click's intent is
		// checked before the next button is pressed.
		for (int i = 0; i < buttons.length; i++)
		{
			activity.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(SettingsFragmentActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(screens[i], started.getSerializableExtra("FRAGMENT"));
		}
		
		WebView socs = activity.findViewById(R.id.socs_web_view);
		assertEquals("http://promo.example/resources/promotion/social/index.php?package=com.privalin.pandafunnylivewallpaper",
				shadowOf(socs).getLastLoadedUrl());
		assertEquals("http://promo.example/resources/promotion/adverts/index.php?package=com.privalin.pandafunnylivewallpaper",
				shadowOf((WebView) activity.findViewById(R.id.apps_web_view)).getLastLoadedUrl());
		// the banner's own page stays, any other link opens the browser
		assertFalse(shadowOf(socs).getWebViewClient().shouldOverrideUrlLoading(socs, shadowOf(socs).getLastLoadedUrl()));
		// Returning true means the web view does not load the link itself. The activity instead
		// starts an ACTION_VIEW intent for it, which is read next.
		assertTrue(shadowOf(socs).getWebViewClient().shouldOverrideUrlLoading(socs, "http://promo.example/other"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://promo.example/other", browser.getDataString());
		
		// no interstitial can load, so the banner is asked for
		shadowOf(Looper.getMainLooper()).idle();
		// Idling lets the posted ad work run. Exactly one AdView log entry shows that the banner
		// was requested once.
		assertEquals(1, ShadowLog.getLogsForTag("AdView").size());
		
		activity.findViewById(R.id.settings_exit_button).performClick();
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void mainScreenLoadsNoBannerOffline()
	{
		WallpaperHost.network(false);
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		
		// Offline, neither banner web view is ever given a URL.
		assertNull(shadowOf((WebView) activity.findViewById(R.id.socs_web_view)).getLastLoadedUrl());
		assertNull(shadowOf((WebView) activity.findViewById(R.id.apps_web_view)).getLastLoadedUrl());
	}
	
	@Test
	public void soundsScreenStoresWhatTheEngineReads()
	{
		SettingsFragmentActivity activity = open(SettingsFragmentActivity.SettingsFragment.SOUNDS);
		Preference volume = activity.findPreference("volumeLevel");
		SeekBar seekBar = row(activity, volume).findViewById(android.R.id.progress);
		// 50 is the progress when nothing is stored yet, the same default the stored read below
		// uses.
		assertEquals(50, seekBar.getProgress());
		seekBar.setProgress(70);
		// Moving the bar stores the new progress at once, as an int under the preference's key.
		assertEquals(70, prefs.getInt("volumeLevel", 50));
		
		// Clicking the checkbox preference flips it from its default of true.
		click(activity, activity.findPreference("soundsEnabled"));
		assertFalse(prefs.getBoolean("soundsEnabled", true));
	}
	
	@Test
	public void animationsScreenSetsEachRandomSpriteLayer()
	{
		SettingsFragmentActivity activity = open(SettingsFragmentActivity.SettingsFragment.ANIMATIONS);
		assertTrue(activity.findPreference("animationsEnabled") != null && activity.findPreference("double_tap") != null);
		PreferenceCategory category = (PreferenceCategory) activity.findPreference("animationsCategory");
		// Only the layers after the first have controls here. The first layer still gets one
		// sprite, as the counts below show.
		assertEquals(2, category.getPreferenceCount());
		assertEquals("seekBar2", category.getPreference(0).getKey());
		assertEquals("seekBar3", category.getPreference(1).getKey());
		// each with its sprite's first frame
		Bitmap butterfly = ((BitmapDrawable) category.getPreference(0).getIcon()).getBitmap();
		// The icon is the sprite's first frame, so the pixel at (50, 50) carries the flat colour
		// that WallpaperTest counts.
		assertEquals(WallpaperTest.BUTTERFLY, butterfly.getPixel(50, 50));
		assertEquals(WallpaperTest.LEAF, ((BitmapDrawable) category.getPreference(1).getIcon()).getBitmap().getPixel(50, 50));
		
		// A progress of 5 gives layer 1 five sprites. Unchecking the second row's checkbox leaves
		// layer 2 with none, while layer 0 keeps its single sprite.
		View butterflies = row(activity, category.getPreference(0));
		((SeekBar) butterflies.findViewById(android.R.id.progress)).setProgress(5);
		((CheckBox) row(activity, category.getPreference(1)).findViewById(android.R.id.checkbox)).setChecked(false);
		
		// Built after the changes, so the engine reads the new values when it is shown.
		WallpaperHost host = new WallpaperHost().show();
		assertEquals(1, WallpaperTest.countLayer(host, 0));
		assertEquals(5, WallpaperTest.countLayer(host, 1));
		assertEquals(0, WallpaperTest.countLayer(host, 2));
	}
	
	@Test
	public void animationsOffDrawNoSprites()
	{
		SettingsFragmentActivity activity = open(SettingsFragmentActivity.SettingsFragment.ANIMATIONS);
		click(activity, activity.findPreference("animationsEnabled"));
		assertFalse(prefs.getBoolean("animationsEnabled", true));
		
		WallpaperHost host = new WallpaperHost().show();
		// With animations off, the ground and the overlay are still drawn. Only the sprite colours
		// disappear.
		assertTrue(WallpaperTest.count(host, WallpaperTest.GROUND) > 0);
		assertTrue(WallpaperTest.count(host, WallpaperTest.OVERLAY) > 0);
		assertEquals(0, WallpaperTest.count(host, WallpaperTest.PANDA) + WallpaperTest.count(host, WallpaperTest.BUTTERFLY)
				+ WallpaperTest.count(host, WallpaperTest.LEAF));
	}
	
	@Test
	public void backgroundsScreenChoosesTheBackgroundAndTheOverlay()
	{
		SettingsFragmentActivity activity = open(SettingsFragmentActivity.SettingsFragment.BACKGROUNDS);
		
		click(activity, activity.findPreference("listBackground"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Row 0 is the dynamic choice. It is checked with nothing stored, so it is the default.
		View dynamic = dialog.getListView().getAdapter().getView(0, null, dialog.getListView());
		assertEquals("Dynamic background", ((CheckedTextView) dynamic.findViewById(R.id.check)).getText().toString());
		assertTrue(((CheckedTextView) dynamic.findViewById(R.id.check)).isChecked());
		shadowOf(dialog).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing the dynamic row stores the string "-1" rather than an index.
		assertEquals("-1", prefs.getString("listBackground", null));
		
		click(activity, activity.findPreference("listOverlay"));
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter rows = dialog.getListView().getAdapter();
		// Two rows: "No overlay" with no image, and the single overlay with its image, which
		// starts checked.
		assertEquals(2, rows.getCount());
		View none = rows.getView(0, null, dialog.getListView());
		View overlay = rows.getView(1, null, dialog.getListView());
		assertEquals("No overlay", ((CheckedTextView) none.findViewById(R.id.check)).getText().toString());
		assertNull(((ImageView) none.findViewById(R.id.image)).getDrawable());
		assertTrue(((ImageView) overlay.findViewById(R.id.image)).getDrawable() != null);
		assertTrue(((CheckedTextView) overlay.findViewById(R.id.check)).isChecked());
		shadowOf(dialog).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		// As with the background, "-1" means none, and the next frame then holds no
		// overlay-coloured pixel.
		assertEquals("-1", prefs.getString("listOverlay", null));
		
		WallpaperHost host = new WallpaperHost().show();
		assertEquals(0, WallpaperTest.count(host, WallpaperTest.OVERLAY));
	}
}
