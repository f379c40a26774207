/*
 * Loads and scales the bitmaps and sounds the wallpaper draws, kept in one shared instance reached
 * through getInstance. LoadResources runs the main pass: it loads each raw sound into a SoundPool,
 * then walks the generated drawable fields in order. Names containing "sprite" are decoded into
 * sprites, with settings parsed from the name, and names containing "background" are decoded into
 * screen-sized grounds. getOverlay decodes one drawable named with "overlay" when asked. Each
 * non-stub decode reads only the image bounds through bitmapOptions, rewinds the stream, then
 * decodes the pixels with options.
 */
package com.privalin.pandafunnylivewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class Resources
{
	/**
	 * Appended in drawable field order, alongside spritesParameters, each time LoadResources runs.
	 */
	public ArrayList<Bitmap> sprites = new ArrayList<Bitmap>();
	public ArrayList<SpriteParameters> spritesParameters;
	public ArrayList<Bitmap> grounds = new ArrayList<Bitmap>();
	/**
	 * Overlay names appended by getOverlay on each successful lookup, so asking twice for one
	 * number adds the name twice.
	 */
	public ArrayList<String> overlays = new ArrayList<String>();
	
	/**
	 * Shared stream: each branch opens it on a resource, decodes, and closes it before the next
	 * resource is opened.
	 */
	private InputStream is;
	private Options options = new Options();
	/**
	 * Names of backgrounds other than blankstub ones, in field order; stub backgrounds go into
	 * grounds with no name added here.
	 */
	public ArrayList<String> groundsPaths = new ArrayList<String>();
	/**
	 * Used with bounds-only decoding, so a decode with it fills outWidth and outHeight without
	 * allocating pixels.
	 */
	private Options bitmapOptions = new Options();
	
	private static Resources resources = null;
	
	/**
	 * Sound IDs from SoundPool.load, indexed in R.raw field order; an entry stays 0 if its field
	 * could not be read.
	 */
	public int[] soundsIDs;
	public SoundPool soundPool = null;
	
	/**
	 * True when value has no fractional part, found by subtracting its int truncation: 106.0 gives
	 * true, 106.33 gives false.
	 */
	private boolean isInt(double value)
	{
		final int tmp = (int) value;
		if (value - tmp == 0)
			return true;
		else
			return false;
	}
	
	private Resources()
	{
	}
	
	public static Resources getInstance()
	{
		if (resources == null)
			resources = new Resources();
		return resources;
	}
	
	public boolean LoadResources(final Context context, final int width, final int height)
	{
		options.inPurgeable = true;
		bitmapOptions.inJustDecodeBounds = true;
		// At most one sound plays at a time, on the system stream.
		soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		
		Field[] rawFields = R.raw.class.getFields();
		soundsIDs = new int[rawFields.length];
		for (int i = 0; i < rawFields.length; i++)
		{
			try
			{
				// getInt reads the static resource ID, so the object passed in is ignored.
				soundsIDs[i] = soundPool.load(context, rawFields[i].getInt(rawFields[i]), 1);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}
		
		// New lists on each call, so a reload replaces earlier sprites and grounds instead of
		// adding to them.
		spritesParameters = new ArrayList<SpriteParameters>();
		sprites = new ArrayList<Bitmap>();
		grounds = new ArrayList<Bitmap>();	
		
		final float screenRatio = (float)width/(float)height;
		
		try
		{
			Field[] fields = R.drawable.class.getFields();
			// sprites are scaled against the mean of both screen sides
			final int meanSide = (height + width)/2;
			
			for (int i = 0; i < fields.length; i++)
			{
				if (fields[i].getName().contains("sprite"))
				{
					final int spriteID = context.getResources().getIdentifier(fields[i].getName(), "drawable", context.getPackageName());
					is = context.getResources().openRawResource(spriteID);
					
					// blankstub sprites get default parameters and keep their decoded size.
					if (!fields[i].getName().contains("blankstub"))
					{
						final SpriteParameters spriteParams = parseSpriteParameters(fields[i].getName(), width, height);
						
						spritesParameters.add(spriteParams);
						
						// Bounds pass only; reset rewinds the stream so the same resource can be
						// decoded again for its pixels.
						BitmapFactory.decodeStream(is, null, bitmapOptions);
						is.reset();
						final int size = spriteParams.getSize();
						final int frames = spriteParams.getFrames();
						// Finds the smallest trim j from 0 to 100 for which the width derived from
						// height, size and aspect, less j, divides by frames. Example: height 800,
						// size 10, a 400x100 bitmap and 3 frames give 320; 320 and 319 fail, 318/3
						// = 106, so j = 2.
						for (int j = 0; j < 101; j++)
						{
							if (isInt((double) ((height*size)/100*bitmapOptions.outWidth/bitmapOptions.outHeight - j)/frames))
							{
								// Height is size percent of meanSide; width keeps the bitmap
								// aspect, less the trim j found above.
								sprites.add(Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is, null, options),
										(((meanSide*size)/100)*bitmapOptions.outWidth/bitmapOptions.outHeight) - j,
										((meanSide*size)/100), true));
								break;
							}
						}
					}
					else
					{
						spritesParameters.add(new SpriteParameters());
						sprites.add(BitmapFactory.decodeStream(is, null, options));
					}	
					is.close();
				}
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			Field[] fields = R.drawable.class.getFields();
			
			for (int i = 0; i < fields.length; i++)
			{
				if (fields[i].getName().contains("background"))
				{
					final int groundID = context.getResources().getIdentifier(fields[i].getName(), "drawable", context.getPackageName());
					is = context.getResources().openRawResource(groundID);
					
					if (!fields[i].getName().contains("blankstub"))
					{
						BitmapFactory.decodeStream(is, null, bitmapOptions);
						is.reset();
						// Compared with screenRatio to choose whether the image is fitted to the
						// screen width or to the screen height.
						final float bitmapRatio = (float)bitmapOptions.outWidth/(float)bitmapOptions.outHeight;
						groundsPaths.add(fields[i].getName());
						
						// Screen relatively wider than the image: scale to screen width, then crop
						// a centered band of screen height. Example: a 1920x1080 screen and a
						// square image give 1920x1920, cropped from y = (1920 - 1080)/2 = 420.
						if (screenRatio > bitmapRatio)
						{
							grounds.add(Bitmap.createBitmap(Bitmap.createScaledBitmap(
									BitmapFactory.decodeStream(is, null, options), width,
									(int) (width/bitmapRatio), true),
									0, (int) (width/bitmapRatio - height)/2, width, height));
							
						}
						else
						{
							// Screen relatively taller: scale to screen height, keeping aspect;
							// the width may exceed the screen and is not cropped here.
							grounds.add(Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is, null, options),
									(int) ((float)height*bitmapRatio), height, true));
						}
					}
					else
					{
						// Null options here: the stub is decoded without bounds-only mode and
						// without the purgeable flag.
						grounds.add(BitmapFactory.decodeStream(is, null, null));
					}
					is.close();
					
				}
			}
			return true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		return true;
	}
	
	
	/**
	 * Returns the number-th drawable whose name contains "overlay", counted from 0 in field order
	 * and scaled to the screen, or null when there is no such drawable.
	 */
	public Bitmap getOverlay(final Context context, final int number, final int width, final int height)
	{
		Bitmap overlay = null;
		String overlayPath = "";
		bitmapOptions.inJustDecodeBounds = true;
		Options options = new Options();
		options.inPurgeable = true;
		
		Field[] fields = R.drawable.class.getFields();
		
		// j counts only overlay-named fields, so number is an index among overlays, not among all
		// drawables.
		for (int i = 0, j = 0; i < fields.length; i++)
		{
			if (fields[i].getName().contains("overlay"))
			{
				if (j == number)
				{
					overlayPath = fields[i].getName();
					overlays.add(overlayPath);
					break;
				}
				j++;
			}
		}
		
		if (overlayPath != "")
		{
			final int bmapID =context.getResources().getIdentifier(overlayPath, "drawable", context.getPackageName());
			is = context.getResources().openRawResource(bmapID);	
			
			BitmapFactory.decodeStream(is, null, bitmapOptions);
			try
			{
				is.reset();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			final float screenRatio = (float)width/(float)height;
			final float bitmapRatio = (float)bitmapOptions.outWidth/(float)bitmapOptions.outHeight;
			
			// Names marked _top or _bottom are scaled to the full screen width at their own aspect
			// and are not cropped.
			if (overlayPath.contains("_bottom") || overlayPath.contains("_top"))
			{
				overlay = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is, null, this.options),
						width, (int) (width/bitmapRatio), true);
			}
			else
			{
				// Other overlays fill the whole screen: scaled on the tighter axis, then
				// center-cropped on the other to exactly width by height.
				if (screenRatio > bitmapRatio)
				{
					overlay = Bitmap.createBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is, null, this.options),
							width, (int) (width/bitmapRatio), true),
							0, (int) (width/bitmapRatio - height)/2, width, height);
				}
				else
				{
					overlay = Bitmap.createBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is, null, this.options),
							(int) ((float)height*bitmapRatio), height, true),
							(int) ((float)height*bitmapRatio - width)/2, 0, width, height);
				}
			}
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return overlay;
	}
	
	
	/**
	 * Builds sprite settings from underscore-separated tokens in the drawable name; tokens that
	 * match no rule are ignored.
	 */
	private SpriteParameters parseSpriteParameters(final String spritePath, final int width, final int height)
	{
		final SpriteParameters spriteParams = new SpriteParameters();
		final String[]  parameters = spritePath.split("_");
		
		for (String parameter : parameters)
		{
			// split("[a-z]")[0] keeps the digits before the first letter, so "12fr" gives 12
			// frames.
			if (parameter.endsWith("fr"))
				spriteParams.setFrames(Integer.valueOf((parameter.split("[a-z]"))[0]));
			else if (parameter.endsWith("pr"))
				spriteParams.setSize(Integer.valueOf((parameter.split("[a-z]"))[0]));
			else if (parameter.endsWith("pos"))
			{
				int x = 0, y = 0;
				String px = parameter.split("pos")[0];
				String py = parameter.split("pos")[1];
				// A leading "n" in a coordinate is turned into a minus sign before parsing.
				if (px.startsWith("n"))
					x = Integer.valueOf(px.replaceFirst("n", "-"));
				else
					x = Integer.valueOf(px);
				if (py.startsWith("n"))
					y = Integer.valueOf(py.replaceFirst("n", "-"));
				else
					y = Integer.valueOf(py);
				spriteParams.setPosition(new Point(x, y));
			}
			else if (parameter.equals("tr"))
				spriteParams.setTrajectoryRandom(true);
			else if (parameter.endsWith("ms"))
				spriteParams.setDelay(Integer.valueOf((parameter.split("[a-z]"))[0]));
			else if (parameter.endsWith("gr"))
			{
				// Gravity is value per mille of the longer screen side, negated when the token
				// contains "n". Example: 1080x1920 and "5gr" give 1920*5/1000 = 9.6, stored as 9;
				// a nonzero result under one pixel becomes 1 or -1.
				if (parameter.contains("n"))
				{
					final int value = Integer.valueOf((parameter.split("[a-z]"))[0]);
					if (value == 0)
						spriteParams.setGravity(0);
					else
					{
						final float gravity = (float)((width > height) ? width : height)*value/1000;
						if (gravity < 1)
							spriteParams.setGravity(-1);
						else
							spriteParams.setGravity(-(int)gravity);
					}
				}
				else
				{
					final int value = Integer.valueOf((parameter.split("[a-z]"))[0]);
					if (value == 0)
						spriteParams.setGravity(0);
					else
					{
						final float gravity = (float)((width > height) ? width : height)*value/1000;
						if (gravity < 1)
							spriteParams.setGravity(1);
						else
							spriteParams.setGravity((int)gravity);
					}
				}
				
			}
			else if (parameter.endsWith("wd"))
			{
				// Wind uses the same scale and sign rule as gravity.
				if (parameter.contains("n"))
				{
					final int value = Integer.valueOf((parameter.split("[a-z]"))[0]);
					if (value == 0)
						spriteParams.setWind(0);
					else
					{
						final float wind = (float)((width > height) ? width : height)*value/1000;
						if (wind < 1)
							spriteParams.setWind(-1);
						else
							spriteParams.setWind(-(int)wind);
					}
				}
				else
				{
					final int value = Integer.valueOf((parameter.split("[a-z]"))[0]);
					if (value == 0)
						spriteParams.setWind(0);
					else
					{
						final float wind = (float)((width > height) ? width : height)*value/1000;
						if (wind < 1)
							spriteParams.setWind(1);
						else
							spriteParams.setWind((int)wind);
					}
				}
			}
			else if (parameter.equals("firefly"))
				spriteParams.setType(SpriteType.FIREFLY);
			else if (parameter.equals("star"))
				spriteParams.setType(SpriteType.STAR);
			else if (parameter.equals("butterfly"))
				spriteParams.setType(SpriteType.BUTTERFLY);
			else if (parameter.equals("bubble"))
				spriteParams.setType(SpriteType.BUBBLE);
			else if (parameter.equals("leaf"))
				spriteParams.setType(SpriteType.LEAF);
			else if (parameter.equals("cloud"))
				spriteParams.setType(SpriteType.CLOUD);
			else if (parameter.equals("fish"))
				spriteParams.setType(SpriteType.FISH);
			else if (parameter.equals("bird"))
				spriteParams.setType(SpriteType.BIRD);
			else if (parameter.equals("diamond"))
				spriteParams.setType(SpriteType.DIAMOND);
			else if (parameter.equals("flower"))
				spriteParams.setType(SpriteType.FLOWER);
			else if (parameter.equals("heart"))
				spriteParams.setType(SpriteType.HEART);
			else if (parameter.equals("snow"))
				spriteParams.setType(SpriteType.SNOW);
			else if (parameter.equals("nut"))
				spriteParams.setType(SpriteType.NUT);
			else if (parameter.equals("rain"))
				spriteParams.setType(SpriteType.RAIN);
			else if (parameter.equals("coffee"))
				spriteParams.setType(SpriteType.DIAMOND);
			else if (parameter.equals("pumpkin"))
				spriteParams.setType(SpriteType.PUMPKIN);
			else if (parameter.equals("static"))
				spriteParams.setType(SpriteType.STATIC);
			else if (parameter.equals("rotate"))
				spriteParams.setBehavior(SpriteBehavior.ROTATE);
			else if (parameter.equals("pendulum"))
				spriteParams.setBehavior(SpriteBehavior.PENDULUM);
		}
		return spriteParams;
	}
}
