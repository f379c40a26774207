package com.privalin.pandafunnylivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * Does the window manager's part for the wallpaper under Robolectric, which cannot attach it:
 * a surface over a bitmap, the engine made visible, touches, and its frames drawn one at a time.
 */
class WallpaperHost
{
	static final int WIDTH = 1080;
	static final int HEIGHT = 1920;
	
	/** Runs the engine's background work, the install registration, only when asked. */
	final PausedExecutorService background = new PausedExecutorService();
	final Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	final LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
	final LiveWallpaperService.ImageEngine engine;
	private final SurfaceHolder holder;
	private boolean visible = false;
	
	WallpaperHost()
	{
		// Set before the engine exists, so its AsyncTasks queue on background instead of running.
		// The override is static and covers every AsyncTask.
		ShadowPausedAsyncTask.overrideExecutor(background);
		holder = new ShadowSurfaceView.FakeSurfaceHolder()
		{
			@Override
			public Canvas lockCanvas()
			{
				// Every lock draws into the same bitmap, so frame always holds the latest drawing.
				return new Canvas(frame);
			}
		};
		engine = service.new ImageEngine(service)
		{
			@Override
			public SurfaceHolder getSurfaceHolder()
			{
				return holder;
			}
			
			@Override
			public boolean isVisible()
			{
				return visible;
			}
			
			@Override
			public boolean isPreview()
			{
				return false;
			}
		};
	}
	
	/** Connects the device's network, or leaves it with none. */
	static void network(boolean connected)
	{
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}
	
	/** In the host's order: created, given a surface, made visible, scrolled to the middle home screen. */
	WallpaperHost show()
	{
		engine.onCreate(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		visible = true;
		engine.onVisibilityChanged(true);
		// Offsets of 0.5 are the middle page. An x of -540 shows the middle of a ground twice the
		// screen width.
		engine.onOffsetsChanged(0.5f, 0.5f, 0.5f, 0f, -WIDTH / 2, 0);
		return frames(1);
	}
	
	WallpaperHost hide()
	{
		visible = false;
		engine.onVisibilityChanged(false);
		return this;
	}
	
	/** Runs the main looper a task at a time: each frame posts the next, so it never idles. */
	WallpaperHost frames(int count)
	{
		for (int i = 0; i < count; i++)
		{
			// runOneTask rather than idle, which would never return.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		return this;
	}
	
	/** A touch down and up, starting later milliseconds from now. */
	WallpaperHost tap(float x, float y, long later)
	{
		// later only moves the event times, so taps are spaced without waiting. Up comes 50 ms
		// after down.
		long time = SystemClock.uptimeMillis() + later;
		engine.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		engine.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		return this;
	}
	
	@SuppressWarnings("unchecked")
	ArrayList<Sprite> sprites()
	{
		// Read by reflection, so the field name must match the engine's.
		return (ArrayList<Sprite>) ReflectionHelpers.getField(engine, "sprites");
	}
}
