/*
 * Runs an animated live wallpaper with a render loop driven by a Handler: a Runnable calls draw(),
 * which paints background layers, the sprites of each layer and an optional overlay, then reposts
 * itself while the wallpaper is visible. The constructor collects drawable names by reflection.
 * onSurfaceChanged loads the shared Resources for the current screen size, and onVisibilityChanged
 * rereads preferences and rebuilds the Sprite list. A tap in the screen centre plays a random
 * sound, and a tap near a sprite activates it or gives it a temporary direction. The hide,
 * surface-destroyed and destroy callbacks stop the last sound and remove the pending frame.
 */
package com.privalin.pandafunnylivewallpaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;

public class LiveWallpaperService
			extends WallpaperService
{
	@Override
	public Engine onCreateEngine()
	{
		// Passes the service as the engine's Context, which is used for sprites, gestures and
		// starting the settings screen.
		return new ImageEngine(this);
	}

	class ImageEngine
				extends Engine
	{
		private SharedPreferences prefs ;
		/**
		 * Filled by the constructor with drawable names containing both "ground" and "landscape".
		 */
		private ArrayList<String> imageLandscapeList;
		private ArrayList<String> imagePortraitList;
		
		private GestureDetector gestureDetector;
		
		private Random randomGenerator = new Random();
		/**
		 * Bound to the looper of the thread that builds the engine, so draw() and every repost run
		 * on that thread.
		 */
		private final Handler handler = new Handler();
		/**
		 * Each run draws one frame, and draw() reposts this same Runnable, which forms the
		 * animation loop.
		 */
		private final Runnable iteration = new Runnable()
		{
			public void run()
			{
				draw();
			}
		};
		/**
		 * Shared instance holding the loaded bitmaps, sprite parameters, overlay names and the
		 * sound pool.
		 */
		private Resources resources = null;
		/**
		 * Built by addObjects(). It stays null until the engine first becomes visible with
		 * animations enabled.
		 */
		private ArrayList<Sprite> sprites = null;
		private Bitmap overlayBitmap = null;
		private int displayWidth;
		private int displayHeight;
		/**
		 * Set by onOffsetsChanged. The pixel offset shifts sprites and touch hit tests, and the
		 * fractional xOffset pans the backgrounds.
		 */
		private int xPixelOffset;
		private float xOffset;
		/**
		 * Set from LoadResources. It gates every soundPool call, so no sound is played or stopped
		 * before loading.
		 */
		private boolean resourcesLoaded;
		/**
		 * Stream ID of the last sound played, which is stopped when the wallpaper is hidden or
		 * destroyed.
		 */
		private int soundCurrent;
		private AudioManager audioManager;
		private Context context;
		private Field[] fields;
		/**
		 * Pending registration task. onPostExecute clears it, so onDestroy cancels the task only
		 * while it is still outstanding.
		 */
		private AsyncTask<Void, Void, Void> registerTask;
		
		public ImageEngine(Context pcontext)
		{
			super();
			
			context = pcontext;
			
			imagePortraitList = new ArrayList<String>();
			imageLandscapeList = new ArrayList<String>();
			
			prefs = PreferenceManager.getDefaultSharedPreferences(LiveWallpaperService.this);
			
			resources = Resources.getInstance();
			
			audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			
			// Every drawable resource appears as a public field of the generated R.drawable class,
			// so field names give the drawable names.
			fields = R.drawable.class.getFields();
			
			for(int i = 0; i < fields.length; i++)
			{
				// Counts only names containing "ground" and not "blank_stub". "portrait" is
				// checked first, so a name with both tags goes to the portrait list; for example
				// "ground_portrait_1" goes there.
				if((fields[i].getName().contains("ground")) &&
					!(fields[i].getName().contains("blank_stub")))
				{
					if(fields[i].getName().contains("portrait"))
					{
						imagePortraitList.add(fields[i].getName());
					}
					else
					{
						if(fields[i].getName().contains("landscape"))
						{
							imageLandscapeList.add(fields[i].getName());
						}
					}
				}
			}
			
			// Fallback when no name carries an orientation tag. It resets listBackground to "0"
			// (commit writes synchronously) and puts every "ground" name into the landscape list,
			// blank_stub names included.
			if(imagePortraitList.size() == 0 && imageLandscapeList.size() == 0)
			{
				SharedPreferences.Editor prefEditor = prefs.edit();
				
				prefEditor.putString("listBackground", "0");
				prefEditor.commit();
				
				for(int i = 0; i < fields.length; i++)
				{
					try
					{
						if((fields[i].getName().contains("ground")))
						{
							imageLandscapeList.add(fields[i].getName());
						}
					}
					catch(Exception e)
					{
					}
				}
			}
			
			// Without this call the engine's onTouchEvent receives no events.
			setTouchEventsEnabled(true);
		}
		
		private void Initialize()
		{
			registerTask = new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					// Runs off the main thread inside the AsyncTask.
					Utilities.register(context);
					
					return null;
				}
				
				@Override
				protected void onPostExecute(final Void result)
				{
					registerTask = null;
				}
			};
			
			registerTask.execute(null, null, null);
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			Initialize();
			
			// Starts the loop at once. draw() skips painting while lockCanvas returns null but
			// still reposts if the wallpaper is visible.
			handler.post(iteration);
			
			gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
				{
					@Override
					public boolean onDoubleTap(MotionEvent e)
					{
						// The double tap opens settings unless the preference is off (it defaults
						// to on). FLAG_ACTIVITY_NEW_TASK is required because the activity starts
						// from a service context.
						if(prefs.getBoolean("double_tap", true))
						{
							Intent settingsIntent = new Intent(context, SettingsActivity.class);
							
							settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							context.startActivity(settingsIntent);
						}
				      
				      return true;
					}
				});
		}
		
		public void onTouchEvent(android.view.MotionEvent event)
		{
			final int action = event.getAction();
			
			// Gestures and hit tests run only while visible, but super.onTouchEvent receives every
			// event.
			if(isVisible())
			{
				gestureDetector.onTouchEvent(event);
				
				switch(action)
				{
					case MotionEvent.ACTION_DOWN:
						// Negating the pixel offset turns a screen x into the space that sprites
						// are rendered in with that same offset.
						float offSet = -xPixelOffset;
						
						// Reach of the push zone around the touch; for example, a 1080x1920 screen
						// gives 3000/5 = 600 px.
						int dModifier = (displayWidth + displayHeight) / 5;
						
						// Central box between one third and 60% of each dimension. For a width of
						// 1080, x must lie strictly between 360 and 648.
						if(event.getX() > displayWidth / 3 && event.getX() < displayWidth * 0.6 &&
								event.getY() > displayHeight / 3 && event.getY() < displayHeight * 0.6)
						{
							if(prefs.getBoolean("soundsEnabled", true))
							{
								float streamMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
								// volumeLevel defaults to 50, which divides to 5. With a stream
								// maximum of 15 the volume is 5*15/100 = 0.75.
								float streamCurrent = prefs.getInt("volumeLevel", 50) / 10f;
								
								float volume = (streamCurrent * streamMax) / 100;
								
								if(resourcesLoaded)
								{
									// Plays a sound ID picked at random from all loaded sounds,
									// with no loop and normal rate.
									soundCurrent = resources.soundPool.play(resources.soundsIDs[randomGenerator.nextInt(resources.soundsIDs.length)], volume, volume, 1, 0, 1.0f);
								}
							}
						}
						
						if(sprites != null && sprites.size() > 0)
						{
							for(Sprite sprite : sprites)
							{
								// Layer 0 sprites activate when the touch lands strictly inside
								// their bounding box.
								if(sprite.getLayerID() == 0)
								{
									if((sprite.getXPosition() < (event.getX() + offSet)) &&
										(sprite.getXPosition() + sprite.getWidth()) > (event.getX() + offSet) &&
										sprite.getYPosition() < event.getY() &&
										sprite.getYPosition() + sprite.getHeight() > event.getY())
									{
										sprite.setActivate(true);
									}
								}
								
								// The sprite centre is tested against four quadrants of side
								// dModifier around the touch, in order: up-left, up-right,
								// down-right, down-left. A match sets a counter of 20 and a
								// direction of -1 for left or above and 1 for right or below. A
								// centre exactly on the touch's row or column matches none of
								// them, because the tests are strict.
								if(sprite.isTrajectoryRandom())
								{
									if(((sprite.getXPosition() + sprite.getWidth() / 2) > ((event.getX() + offSet) - dModifier)) &&
										(sprite.getXPosition() + sprite.getWidth() / 2) < (event.getX() + offSet) &&
										((sprite.getYPosition() + sprite.getHeight() / 2) > (event.getY() - dModifier)) &&
										((sprite.getYPosition() + sprite.getHeight() / 2) < event.getY()))
									{
										sprite.setTempCounter(20);
										sprite.setTempYDirection(-1);
										sprite.setTempXDirection(-1);
									} 
									else
									{
										if(((sprite.getXPosition() + sprite.getWidth() / 2) < ((event.getX() + offSet) + dModifier)) &&
											(sprite.getXPosition() + sprite.getWidth() / 2) > (event.getX() + offSet) &&
											((sprite.getYPosition() + sprite.getHeight() / 2) > (event.getY() - dModifier)) && 
											((sprite.getYPosition() + sprite.getHeight() / 2) < event.getY()))
										{
											sprite.setTempCounter(20);
											sprite.setTempYDirection(-1);
											sprite.setTempXDirection(1);
										}
										else
										{
											if(((sprite.getXPosition() + sprite.getWidth() / 2) < ((event.getX() + offSet) + dModifier)) &&
											(sprite.getXPosition() + sprite.getWidth() / 2) > (event.getX() + offSet) &&
											((sprite.getYPosition() + sprite.getHeight() / 2) < (event.getY() + dModifier)) && 
											((sprite.getYPosition() + sprite.getHeight() / 2) > event.getY()))
											{
												sprite.setTempCounter(20);
												sprite.setTempYDirection(1);
												sprite.setTempXDirection(1);
											}
											else
											{
												if(((sprite.getXPosition() + sprite.getWidth() / 2) > ((event.getX() + offSet) - dModifier)) &&
												(sprite.getXPosition() + sprite.getWidth() / 2) < (event.getX() + offSet) &&
												((sprite.getYPosition() + sprite.getHeight() / 2) < (event.getY() + dModifier)) && 
												((sprite.getYPosition() + sprite.getHeight() / 2) > event.getY()))
												{
													sprite.setTempCounter(20);
													sprite.setTempYDirection(1);
													sprite.setTempXDirection(-1);
												}
											}
										}
									}
								}
							}					
						}
						break;
					case MotionEvent.ACTION_UP:
						break;
				}
			}
		
			super.onTouchEvent(event);
		}
		
		/**
		 * Redraws everything each frame on a black clear, then reposts itself.
		 */
		private void draw()
		{
			final SurfaceHolder surfaceHolder = getSurfaceHolder();
			Canvas c = null;
			
			try
			{
				c = surfaceHolder.lockCanvas();
				
				if (c != null)
				{
					c.drawColor(Color.BLACK);
					
					// Pass i draws background i (if one exists) and then the sprites of layer i,
					// so each background lies under its own layer's sprites.
					for(int i = 0; i < resources.sprites.size(); i++)
					{
						if(i < resources.grounds.size())
						{
							// A preview centres each background: x = -(width - displayWidth)/2, so
							// a 2160 px image on a 1080 px screen draws at -540. Names with
							// "_bottom" align to the bottom edge and all others to the top.
							if(isPreview())
							{
								if(resources.groundsPaths.get(i).contains("_top"))
								{
									c.drawBitmap(resources.grounds.get(i), -(resources.grounds.get(i).getWidth() - displayWidth) / 2, 0, null);
								}
								else  if(resources.groundsPaths.get(i).contains("_bottom"))
								{
									c.drawBitmap(resources.grounds.get(i), -(resources.grounds.get(i).getWidth() - displayWidth) / 2, displayHeight - resources.grounds.get(i).getHeight(), null);
								}
								else
								{
									c.drawBitmap(resources.grounds.get(i), (-(resources.grounds.get(i).getWidth() - displayWidth) / 2), 0, null);
								}
									
								Log.i("ground", "ground:" +  i);
							}
							else
							{
								// On the home screen xOffset (0 to 1) pans across the extra width.
								// With a 2160 px image on 1080, 0.5 gives -540 and 1.0 gives
								// -1080, which shows the right edge.
								if(resources.groundsPaths.get(i).contains("_top"))
								{
									c.drawBitmap(resources.grounds.get(i), (-(int)((resources.grounds.get(i).getWidth() - displayWidth) * xOffset)), 0, null);
								}
								else if(resources.groundsPaths.get(i).contains("_bottom"))
								{
									c.drawBitmap(resources.grounds.get(i),
												(-(int)((resources.grounds.get(i).getWidth() - displayWidth) * xOffset)),
												displayHeight - resources.grounds.get(i).getHeight(),
												null);
								}
								else
								{
									c.drawBitmap(resources.grounds.get(i), (-(int)((resources.grounds.get(i).getWidth() - displayWidth) * xOffset)), 0, null);
								}
							}
						}
						
						if(i < resources.sprites.size())
						{
							renderLayer(c, i);
						}
					}
					
					// A value of -1 means no overlay. Otherwise the value indexes
					// resources.overlays, and that name picks top or bottom anchoring; names with
					// neither tag draw nothing. overlayBitmap comes from the same preference in
					// onVisibilityChanged and onSurfaceChanged.
					if(Integer.valueOf(prefs.getString("listOverlay", "0")) > -1)
					{
						if(resources.overlays.get(Integer.valueOf(prefs.getString("listOverlay", "0"))).contains("_top"))
						{
							c.drawBitmap(overlayBitmap, -(overlayBitmap.getWidth() - displayWidth) / 2, 0, null);
						}
						else if(resources.overlays.get(Integer.valueOf(prefs.getString("listOverlay", "0"))).contains("_bottom"))
						{
							c.drawBitmap(overlayBitmap, -(overlayBitmap.getWidth() - displayWidth) / 2, displayHeight - overlayBitmap.getHeight(), null);
						}
					}
				}
			}
			finally
			{
				// Only a canvas that was actually locked is posted. A posting failure is printed
				// and does not escape, so the loop continues.
				if (c != null)
				{
					try
					{
						surfaceHolder.unlockCanvasAndPost(c);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			
			// Dropping any queued iteration before reposting keeps at most one frame pending, even
			// though onCreate, onSurfaceChanged and onVisibilityChanged also post it.
			handler.removeCallbacks(iteration);
			
			if(isVisible())
			{
				handler.post(iteration);
			}
		}
		
		/**
		 * Draws only the sprites whose layer ID equals the given index, passing the pixel offset
		 * for horizontal scrolling.
		 */
		private void renderLayer(Canvas canvas, int layer)
		{
			if(sprites != null)
			{
				for(Sprite sprite : sprites)
				{
					if(sprite.getLayerID() == layer)
					{
						sprite.render(canvas, xPixelOffset);
					}
				}
			}
		}
		
		/**
		 * Rebuilds the list on each call. Preference keys are 1-based: type 0 reads
		 * "seekBarEnabled1" and "seekBar1". A random-trajectory type gets seekBar copies (default
		 * 10). Every other type gets one instance given the size of the first background, so that
		 * case needs grounds to be non-empty. The sprite area is twice the display width.
		 */
		private void addObjects()
		{
			sprites = new ArrayList<Sprite>();
			
			for(int i = 0; i < resources.sprites.size(); i++)
			{
				if(prefs.getBoolean("seekBarEnabled" + (i + 1), true))
				{
					if(resources.spritesParameters.get(i).isTrajectoryRandom())
					{
						for(int j = 0; j < (prefs.getInt("seekBar" + (i + 1), 10)); j++)
						{
							sprites.add(new Sprite(context,i, resources.sprites.get(i), resources.spritesParameters.get(i), displayWidth * 2, displayHeight, 0.0f, 0, 0));
						}
					}
					else
					{
						sprites.add(new Sprite(context, i, resources.sprites.get(i), resources.spritesParameters.get(i), displayWidth * 2, displayHeight, 0.0f, resources.grounds.get(0).getWidth(), resources.grounds.get(0).getHeight()));						
					}
				}
			}
		}
		
		@Override
		public void onVisibilityChanged(boolean visible)
		{
			if(visible)
			{
				// Rereads the preferences on each show, so settings changed while hidden take
				// effect.
				prefs = PreferenceManager.getDefaultSharedPreferences(LiveWallpaperService.this);
				
				if(Integer.valueOf(prefs.getString("listOverlay", "0")) != -1)
				{
					overlayBitmap = resources.getOverlay(LiveWallpaperService.this.getApplicationContext(),
														Integer.valueOf(prefs.getString("listOverlay", "0")),
														displayWidth * 2,
														displayHeight);
				}
				
				if(prefs.getBoolean("animationsEnabled", true))
				{
					// A null sprites list in Resources marks resources that are not loaded yet.
					if(resources.sprites == null)
					{
						resourcesLoaded = resources.LoadResources(LiveWallpaperService.this.getApplicationContext(), displayWidth, displayHeight);
					}
					
					addObjects();
				}
				else
				{
					if(sprites != null)
					{
						sprites.clear();
					}
				}
				
				handler.post(iteration);
			}
			else
			{
				// Stops the last sound and the loop. draw() also refuses to repost while hidden.
				if(resourcesLoaded)
				{
					resources.soundPool.stop(soundCurrent);
				}
				
				handler.removeCallbacks(iteration);
			}
		}
		
		@Override
		public void onOffsetsChanged(float xOffset,
									float yOffset,
									float xOffsetStep,
									float yOffsetStep,
									int xPixelOffset,
									int yPixelOffset)
		{
			this.xPixelOffset = xPixelOffset;
			this.xOffset = xOffset;
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			displayWidth = width;
			displayHeight = height;
			
			// Loads again on every surface change with the new dimensions. The overlay is
			// requested at twice the display width to match the scrolling area.
			resourcesLoaded = resources.LoadResources(LiveWallpaperService.this.getApplicationContext(), displayWidth, displayHeight);
			
			prefs = PreferenceManager.getDefaultSharedPreferences(LiveWallpaperService.this);
			
			if(Integer.valueOf(prefs.getString("listOverlay", "0")) != -1)
			{
				overlayBitmap = resources.getOverlay(LiveWallpaperService.this.getApplicationContext(),
													Integer.valueOf(prefs.getString("listOverlay", "0")),
													displayWidth * 2,
													displayHeight);
			}

			// With animations off, existing sprites are dropped here. Sprites are never created
			// here: that happens only in onVisibilityChanged.
			if(!prefs.getBoolean("animationsEnabled", true))
			{
				if(sprites != null)
				{
					sprites.clear();
				}
			}
			
			handler.post(iteration);
			
			super.onSurfaceChanged(holder, format, width, height);
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);
			
			if(resourcesLoaded)
			{
				resources.soundPool.stop(soundCurrent);
			}
			
			handler.removeCallbacks(iteration);
		}
		
		@Override
		public void onDestroy()
		{
			if(resourcesLoaded)
			{
				resources.soundPool.stop(soundCurrent);
			}
			
			// Only asks the runtime for a collection before the callbacks are removed.
			System.gc();
			
			handler.removeCallbacks(iteration);
			
			if(registerTask != null)
			{
				// true interrupts the background registration if it is running.
				registerTask.cancel(true);
			}
		}
    }
}
