/*
 * Checks the wallpaper engine through WallpaperHost: the pixels of a drawn frame, the sprites per
 * layer, parameters parsed from sprite names, tap sounds, pushes and the panda's animation, the
 * double tap, and the registration request. Test resources draw in the flat colours named at the
 * top. `count` matches them exactly, so any blended pixel does not count. Preferences are
 * committed before a host is shown or tapped, because the engine reads them then.
 */
package com.privalin.pandafunnylivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest
{
	/**
	 * Asserts compare pixels for equality, so these must be the exact colours the test sprites,
	 * ground and overlay use.
	 */
	static final int GROUND = Color.rgb(0, 160, 0);
	static final int PANDA = Color.WHITE;
	static final int BUTTERFLY = Color.rgb(255, 200, 0);
	static final int LEAF = Color.rgb(200, 60, 0);
	static final int OVERLAY = Color.rgb(0, 0, 200);
	
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	
	static int count(WallpaperHost host, int colour)
	{
		// Copies the full 1080 × 1920 frame, 2,073,600 ints, and counts only exact matches.
		int[] pixels = new int[WallpaperHost.WIDTH * WallpaperHost.HEIGHT];
		host.frame.getPixels(pixels, 0, WallpaperHost.WIDTH, 0, 0, WallpaperHost.WIDTH, WallpaperHost.HEIGHT);
		int count = 0;
		for (int pixel : pixels)
		{
			if (pixel == colour)
				count++;
		}
		return count;
	}
	
	static int countLayer(WallpaperHost host, int layer)
	{
		int count = 0;
		for (Sprite sprite : host.sprites())
		{
			if (sprite.getLayerID() == layer)
				count++;
		}
		return count;
	}
	
	@Test
	public void drawsTheGroundTheSpritesAndTheOverlay()
	{
		// `commit` writes synchronously, so the engine sees 40 per layer when it is shown.
		prefs.edit().putInt("seekBar2", 40).putInt("seekBar3", 40).commit();
		WallpaperHost host = new WallpaperHost().show();
		
		assertEquals(1, countLayer(host, 0));
		assertEquals(40, countLayer(host, 1));
		assertEquals(40, countLayer(host, 2));
		assertTrue(count(host, GROUND) > 0);
		assertTrue(count(host, BUTTERFLY) > 0);
		assertTrue(count(host, LEAF) > 0);
		// the panda stands in the middle of the ground, which is scrolled to its middle
		Sprite panda = host.sprites().get(0);
		// Screen x is ground x minus the 540 scroll. A panda 200 wide sits at ground x 980, and
		// 980 - 540 + 100 = 540, the middle of the screen.
		assertEquals(WallpaperHost.WIDTH / 2, panda.getXPosition() - WallpaperHost.WIDTH / 2 + panda.getWidth() / 2);
		// More than a quarter of the panda's box must show in its colour.
		assertTrue(count(host, PANDA) > panda.getWidth() * panda.getHeight() / 4);
		// the overlay is a strip along the bottom, drawn over all
		for (int x = 0; x < WallpaperHost.WIDTH; x += 100)
			assertEquals(OVERLAY, host.frame.getPixel(x, WallpaperHost.HEIGHT - 1));
		
		// butterflies flying out past either edge of the ground turn back there
		Map<Sprite, Integer> edges = new HashMap<Sprite, Integer>();
		for (Sprite sprite : host.sprites())
		{
			if (sprite.getLayerID() == 1 && sprite.getXDelta() != 0)
			{
				// Each moving butterfly is placed one pixel past the edge it is heading for: 2161
				// to the right, or its width plus one to the left.
				edges.put(sprite, sprite.getXDelta() > 0 ? 2 * WallpaperHost.WIDTH + 1 : -sprite.getWidth() - 1);
				sprite.setXPosition(edges.get(sprite));
			}
		}
		host.frames(1);
		// Without at least one moving butterfly, the loop below would prove nothing.
		assertFalse(edges.isEmpty());
		for (Map.Entry<Sprite, Integer> edge : edges.entrySet())
			assertTrue(Math.abs(edge.getKey().getXPosition() - edge.getValue()) < WallpaperHost.WIDTH);
	}
	
	private SpriteParameters parse(String name, int width, int height)
	{
		// The private parser is called by reflection, with the screen width and height it scales
		// by.
		return ReflectionHelpers.callInstanceMethod(Resources.getInstance(), "parseSpriteParameters",
				ClassParameter.from(String.class, name), ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
	}
	
	@Test
	public void spriteNamesGiveTheirParameters()
	{
		// In a name, "n" marks a minus sign, so "n5pos10pos" gives (-5, 10). Without "tr" the
		// trajectory is not random.
		SpriteParameters panda = parse("sprite_0_static_4fr_30pr_n5pos10pos_150ms", 1080, 1920);
		assertEquals(4, panda.getFrames());
		assertEquals(30, panda.getSize());
		assertEquals(new Point(-5, 10), panda.getPosition());
		assertEquals(150, panda.getDelay());
		assertEquals(SpriteType.STATIC, panda.getType());
		assertFalse(panda.isTrajectoryRandom());
		
		SpriteParameters leaf = parse("sprite_2_leaf_tr_rotate_1fr_4pr_100ms_3gr_2nwd", 1080, 1920);
		assertTrue(leaf.isTrajectoryRandom());
		assertEquals(SpriteType.LEAF, leaf.getType());
		assertEquals(SpriteBehavior.ROTATE, leaf.getBehavior());
		// per mille of the longer side
		assertEquals(5, leaf.getGravity());
		assertEquals(-3, leaf.getWind());
		
		// never below one pixel a frame, unless zero
		SpriteParameters slow = parse("sprite_1_butterfly_1ngr_1wd", 100, 50);
		// On a 100 × 50 screen, 1 per mille is 0.1 pixel. That is raised to a magnitude of 1 and
		// keeps its sign, while a zero stays zero.
		assertEquals(-1, slow.getGravity());
		assertEquals(1, slow.getWind());
		assertEquals(0, parse("sprite_1_butterfly_0gr_0nwd", 100, 50).getGravity());
	}
	
	@Test
	public void tapInTheMiddlePlaysASoundAtTheVolumeSetWhileSoundsAreOn()
	{
		prefs.edit().putInt("volumeLevel", 80).commit();
		WallpaperHost host = new WallpaperHost().show().tap(540, 960, 0);
		ShadowSoundPool soundPool = shadowOf(Resources.getInstance().soundPool);
		float max = ((AudioManager) host.service.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		
		List<ShadowSoundPool.Playback> played = new ArrayList<ShadowSoundPool.Playback>(soundPool.getResourcePlaybacks(R.raw.tap_sound_1));
		played.addAll(soundPool.getResourcePlaybacks(R.raw.tap_sound_2));
		assertEquals(1, played.size());
		// With volumeLevel 80, the expected left volume is 8 × max / 100. A stream maximum of 10
		// would give 0.8.
		assertEquals(8 * max / 100, played.get(0).leftVolume, 0.001f);
		
		soundPool.clearPlayed();
		// A tap at x 100 is away from the middle and plays nothing. It comes a second later, so it
		// is not taken as a double tap.
		host.tap(100, 960, 1000);
		assertFalse(soundPool.wasResourcePlayed(R.raw.tap_sound_1) || soundPool.wasResourcePlayed(R.raw.tap_sound_2));
		
		// The host is already shown, so this shows that soundsEnabled is read again at tap time.
		prefs.edit().putBoolean("soundsEnabled", false).commit();
		host.tap(540, 960, 2000);
		assertFalse(soundPool.wasResourcePlayed(R.raw.tap_sound_1) || soundPool.wasResourcePlayed(R.raw.tap_sound_2));
	}
	
	@Test
	public void tapOnThePandaAnimatesItUntilItSettles() throws InterruptedException
	{
		WallpaperHost host = new WallpaperHost().show();
		Sprite panda = host.sprites().get(0);
		int y = panda.getYPosition();
		
		host.tap(400, y + 10, 0);
		// The lift happens at the tap itself, before any frame runs: a third of the panda's
		// height.
		assertEquals(y - panda.getHeight() / 3, panda.getYPosition());
		
		// four cycles of four frames, 150 ms each, on the wall clock
		for (int i = 0; i < 60 && panda.getYPosition() != y; i++)
		{
			// The animation runs on the wall clock. Four cycles of four frames at 150 ms come to
			// 2.4 s, well within the loop's limit of 60 × 100 ms.
			Thread.sleep(100);
			host.frames(1);
		}
		assertEquals(y, panda.getYPosition());
	}
	
	@Test
	public void tapPushesRandomSpritesAway()
	{
		WallpaperHost host = new WallpaperHost().show();
		// a tap away from the panda, in ground coordinates at (1600, 1200), reaches a fifth of both sides, 600 pixels
		host.sprites().get(host.sprites().size() - 1).setPosition(new Point(1400, 1000));
		List<Point> before = new ArrayList<Point>();
		for (Sprite sprite : host.sprites())
			before.add(new Point(sprite.getXPosition(), sprite.getYPosition()));
		
		host.tap(1060, 1200, 0).frames(1);
		
		int pushed = 0;
		for (int i = 0; i < before.size(); i++)
		{
			Sprite sprite = host.sprites().get(i);
			// The centre is taken from the position before the tap, so the side a leaf was on
			// decides which way it must move.
			Point centre = new Point(before.get(i).x + sprite.getWidth() / 2, before.get(i).y + sprite.getHeight() / 2);
			// leaves fall, so one that rises above the tap was pushed
			if (sprite.getLayerID() == 2 && centre.y < 1200 && centre.y > 600 && centre.x != 1600 && Math.abs(centre.x - 1600) < 600)
			{
				// Only leaves above the tap, within 600 pixels and not straight above it, are
				// checked. Each must rise and move sideways away from the tap's x.
				assertTrue(sprite.getYPosition() < before.get(i).y);
				assertEquals(Integer.signum(centre.x - 1600), Integer.signum(sprite.getXPosition() - before.get(i).x));
				pushed++;
			}
		}
		assertTrue(pushed > 0);
	}
	
	@Test
	public void doubleTapOpensTheSettingsWhileItIsOn()
	{
		// Two taps 150 ms apart count as a double tap. Starting an activity from the service needs
		// FLAG_ACTIVITY_NEW_TASK, which is checked below.
		WallpaperHost host = new WallpaperHost().show().tap(100, 100, 0).tap(100, 100, 150);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		
		// Read at tap time: once it is off, the same pair starts nothing.
		prefs.edit().putBoolean("double_tap", false).commit();
		host.tap(100, 100, 1000).tap(100, 100, 1150);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
	
	@Test
	public void registersTheInstallWithThePromoServerWhenOnline() throws Exception
	{
		final List<String> requests = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			// Through a proxy the request keeps its original Host header, so the recorded string
			// names the real host, path and query.
			requests.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try
		{
			WallpaperHost.network(true);
			// The registration waits on the paused executor until `runAll`. Hiding the host first
			// shows it does not need the wallpaper to stay visible.
			new WallpaperHost().show().hide().background.runAll();
			assertEquals(1, requests.size());
			assertEquals("promo.example/resources/promotion/register/index.php?package=com.privalin.pandafunnylivewallpaper", requests.get(0));
			
			WallpaperHost.network(false);
			new WallpaperHost().show().background.runAll();
			// Offline, the count stays at 1, because no request is sent.
			assertEquals(1, requests.size());
		}
		finally
		{
			// Cleared so that HTTP in later tests is not routed to this stopped server.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}
}
