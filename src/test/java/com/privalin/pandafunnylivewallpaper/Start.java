/*
 * Runs the whole app once under Robolectric and prints what each step does instead of asserting. A
 * local HTTP server, set as the JVM's HTTP proxy, receives the install registration. One
 * WallpaperHost draws 30 frames and saves the last one, runs its background work, and then gets
 * taps in the middle, on the panda, beside a leaf and a double tap. Settings are then opened, and
 * each screen's preference tree and list dialogs are printed. The steps share that host and the
 * Resources singleton, so their order and tap timings matter.
 */
package com.privalin.pandafunnylivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;

/**
 * The start: runs the wallpaper and its settings in Robolectric, Android's host here, as a user would,
 * and prints what each job does. README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		// the promo server stands on this machine: the JVM's HTTP goes to it as a proxy
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Port 0 lets the system pick a free port. A length of -1 sends the 200 response with no
		// body.
		server.createContext("/", exchange ->
		{
			System.out.println("promo server got: GET " + exchange.getRequestURI());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// With these properties set, HttpURLConnection routes plain HTTP through the local server,
		// whatever host the URL names. The port is read only after the server has started.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		
		WallpaperHost.network(true);
		System.out.println("== wallpaper: LiveWallpaperService's ImageEngine on a " + WallpaperHost.WIDTH + "x" + WallpaperHost.HEIGHT + " surface, visible");
		// Shown, then run for 30 more frames. Each frame is one main-looper task that posts the
		// next.
		WallpaperHost host = new WallpaperHost().show().frames(30);
		Resources resources = Resources.getInstance();
		// Only as many ground paths as grounds were loaded are printed.
		System.out.println("grounds " + resources.groundsPaths.subList(0, resources.grounds.size()) + ", sprite layers " + resources.sprites.size()
				+ ", overlay " + resources.overlays.get(0));
		for (int layer = 0; layer < resources.sprites.size(); layer++)
			System.out.println("layer " + layer + ": " + WallpaperTest.countLayer(host, layer) + " sprite(s)");
		// FileOutputStream throws if the target directory does not exist.
		host.frame.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/wallpaper-frame.png"));
		System.out.println("30 frames drawn, the last saved as target/wallpaper-frame.png");
		
		System.out.println("install registration, run in the background:");
		// The registration was only queued on the paused executor. Running it now sends the
		// request that the local server prints.
		host.background.runAll();
		
		// Playbacks are read from the shadow sound pool. The printed label assumes volumeLevel
		// still holds its default of 50.
		ShadowSoundPool soundPool = shadowOf(resources.soundPool);
		host.tap(540, 800, 0);
		for (int sound : new int[] {R.raw.tap_sound_1, R.raw.tap_sound_2})
		{
			for (ShadowSoundPool.Playback playback : soundPool.getResourcePlaybacks(sound))
				System.out.println("tap in the middle: played " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(sound)
						+ " at volume " + playback.leftVolume + " (volumeLevel 50)");
		}
		
		// Sprite 0 is the panda.
		Sprite panda = host.sprites().get(0);
		int y = panda.getYPosition();
		// Tapped at half the panda's height. Taps here are a second or more apart, unlike the 150
		// ms pair below that counts as a double tap.
		host.tap(540, y + panda.getHeight() / 2, 1000).frames(1);
		System.out.println("tap on the panda: it rises from y " + y + " to " + panda.getYPosition() + " and goes through its frames");
		
		// The last sprite is on the leaf layer. Screen x is ground x minus the 540 scroll, so a
		// leaf at ground x 1400 and 60 wide gets a tap at 1400 - 540 + 30 + 100 = 990, that is 100
		// pixels right of and below its centre.
		Sprite leaf = host.sprites().get(host.sprites().size() - 1);
		int leafY = leaf.getYPosition();
		// Three frames give the push time to move the leaf before its position is printed.
		host.tap(leaf.getXPosition() - 540 + leaf.getWidth() / 2 + 100, leafY + leaf.getHeight() / 2 + 100, 2000).frames(3);
		System.out.println("tap beside a leaf: it is pushed from y " + leafY + " to " + leaf.getYPosition());
		
		// Two taps 150 ms apart count as a double tap. The activity is started from the
		// application, so the intent is read from there.
		host.tap(100, 100, 3000).tap(100, 100, 3150);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("double tap: started " + started.getComponent().getShortClassName() + ", new task " + ((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0));
		host.hide();
		
		System.out.println("== settings: SettingsActivity");
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Idling first lets the posted ad work run and write its log entries before they are
		// filtered.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("banners: " + shadowOf((WebView) activity.findViewById(R.id.socs_web_view)).getLastLoadedUrl()
				+ " and " + shadowOf((WebView) activity.findViewById(R.id.apps_web_view)).getLastLoadedUrl());
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			if (item.tag.startsWith("InterstitialAd") || item.tag.startsWith("AdView"))
				System.out.println("ads: " + item.msg);
		}
		int[] buttons = {R.id.settings_sounds_button, R.id.settings_animations_button, R.id.settings_backgrounds_button};
		for (int button : buttons)
		{
			System.out.println("button " + ((Button) activity.findViewById(button)).getText() + ":");
			activity.findViewById(button).performClick();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			// Robolectric does not launch the started intent itself, so the screen is built from
			// it here.
			SettingsFragmentActivity screen = Robolectric.buildActivity(SettingsFragmentActivity.class, intent).setup().get();
			print(screen, screen.getPreferenceScreen(), "  ");
			for (String key : new String[] {"listBackground", "listOverlay"})
			{
				Preference preference = screen.findPreference(key);
				// Only the backgrounds screen has these keys. The other screens skip the dialog
				// step.
				if (preference == null)
					continue;
				SettingsTest.click(screen, preference);
				ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
				for (int i = 0; i < rows.getAdapter().getCount(); i++)
				{
					CheckedTextView row = rows.getAdapter().getView(i, null, rows).findViewById(R.id.check);
					System.out.println("    " + key + " dialog row " + i + ": \"" + row.getText() + "\"" + (row.isChecked() ? ", checked" : ""));
				}
				// Each dialog is closed before the next key opens its own.
				ShadowDialog.getLatestDialog().dismiss();
			}
		}
		activity.findViewById(R.id.settings_exit_button).performClick();
		System.out.println("button Exit: settings finishing " + activity.isFinishing());
		server.stop(0);
	}
	
	/**
	 * Walks the tree depth first, adding two spaces of indent per level. The stored value comes
	 * from the default preferences by the preference's key, and nothing is printed for it when no
	 * value is stored.
	 */
	private static void print(SettingsFragmentActivity screen, PreferenceGroup group, String indent)
	{
		for (int i = 0; i < group.getPreferenceCount(); i++)
		{
			Preference preference = group.getPreference(i);
			Object stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll().get(preference.getKey());
			System.out.println(indent + preference.getClass().getSimpleName() + " " + preference.getKey() + (preference.getTitle() != null ? " \"" + preference.getTitle() + "\"" : "")
					+ (stored != null ? " = " + stored : "") + (preference.getIcon() != null ? ", with its sprite's image" : ""));
			// For seek bar rows, the bar and its optional checkbox are read from a freshly built
			// row view.
			if (preference instanceof SeekBarPreference)
			{
				View row = SettingsTest.row(screen, preference);
				System.out.println(indent + "  seek bar at " + ((SeekBar) row.findViewById(android.R.id.progress)).getProgress()
						+ (row.findViewById(android.R.id.checkbox) != null ? ", shown " + ((CheckBox) row.findViewById(android.R.id.checkbox)).isChecked() : ""));
			}
			if (preference instanceof PreferenceGroup)
				print(screen, (PreferenceGroup) preference, indent + "  ");
		}
	}
}
