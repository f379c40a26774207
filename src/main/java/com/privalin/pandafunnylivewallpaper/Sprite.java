/*
 * Animates one sprite from a horizontal strip of equal-width frames, drawn onto a wallpaper canvas
 * once per render call. The constructor turns SpriteParameters into a start position, per-frame
 * x/y deltas and a frame delay, either fixed or partly random. Each render wraps or bounces the
 * sprite at the display edges, advances the frame on a timer, moves it, lets a per-type trajectory
 * method adjust the deltas, and draws the current frame under scale, rotation or mirror
 * transforms. Sprites on layer 0 animate only while activated through setActivate, and a short
 * push can override normal motion through the setTemp methods.
 */
package com.privalin.pandafunnylivewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Random;

public class Sprite 
{
	private Bitmap spriteBitmap;
	private int frameCurrent, frameCount;
	private int spriteWidth, spriteHeight;
	private Point position;
	private int xDelta, yDelta;
	private long timer;
	private Rect drawRect;
	private int displayWidth, displayHeight;
	private long frameLifeTime;
	private boolean activated;
	private int index;
	private int layerID;
	private SpriteParameters spriteParameters;
	private float angleCurrent, angleRatio;
	private Random randomGenerator;
	private boolean ROTATE, PENDULUM;
	private float scaleRatio;
	private Boolean trajectoryRandom;
	private int[] directionSigns;
	
	/**
	 * tempXDirection, tempYDirection and tempCounter form a temporary push: while tempCounter is
	 * above zero, render moves by direction times twice the absolute delta, then counts down.
	 */
	private int tempYDirection = 0;
	private int tempXDirection = 0;
	private int tempCounter = 0;

	/**
	 * Sign of the xDelta chosen at construction; it is later compared with tempXDirection to
	 * mirror birds pushed against their flight direction.
	 */
	private int xDirection; 
	
	public void setTempYDirection(int tempGravityDirection) { tempYDirection = tempGravityDirection; }
	public void setTempXDirection(int tempWindDirection) { tempXDirection = tempWindDirection; }
	public void setTempCounter(int tempCounter) { this.tempCounter = tempCounter; }
	public int getXDelta() { return xDelta; }
	public int getYDelta() { return yDelta; }
	
	public boolean isTrajectoryRandom() { return trajectoryRandom; }
	public SpriteType getSpriteType() { return spriteParameters.getType(); }
	public int getLayerID() { return layerID; }

	public Sprite(Context con, int ID, Bitmap spriteBitmap, 
			SpriteParameters spriteParameters,
			int dispWidth, int dispHeight, float xOffset, int backWidth, int backHeight) 
	{
		yDelta = 0;
		xDelta = 0;
		timer = 0;
		frameLifeTime = 0;
		tempYDirection = 0;
		tempXDirection = 0;
		tempCounter = 0;
		spriteWidth = 0;
		spriteHeight = 0;
		
		randomGenerator = new Random();
		
		displayWidth = dispWidth;
		displayHeight = dispHeight;
		
		directionSigns = new int[] {-1, 1};
		
		layerID = ID;
		scaleRatio = 1.0f;
		
		this.spriteParameters = spriteParameters;
		
		// A fixed position from the parameters is in percent and is converted to pixels at the end
		// of the constructor; its deltas and delay are used unchanged.
		if (this.spriteParameters.getPosition() != null)
		{
			trajectoryRandom = false;
			position = this.spriteParameters.getPosition();
			yDelta = this.spriteParameters.getGravity();
			xDelta = this.spriteParameters.getWind();
			frameLifeTime = this.spriteParameters.getDelay();
		}
		else
		{
			// Clouds and birds start in the top quarter of the display, other types anywhere on
			// it.
			if (this.spriteParameters.getType().equals(SpriteType.CLOUD) ||
			   this.spriteParameters.getType().equals(SpriteType.BIRD)) 
				position = new Point(randomGenerator.nextInt(dispWidth), randomGenerator.nextInt(dispHeight / 4));
			else
				position = new Point(randomGenerator.nextInt(dispWidth), randomGenerator.nextInt(dispHeight));

			if (this.spriteParameters.isTrajectoryRandom())
			{
				trajectoryRandom = true;
				// nextInt(6) gives 0 to 5, so scaleRatio is between 0.5 and 1.0.
				scaleRatio = (float)(5 + randomGenerator.nextInt(6))/10;
				// The delta is scaled by a factor in [1, 2) and truncated, e.g. gravity 3 times
				// 1.4 gives 4.
				yDelta = (int)(this.spriteParameters.getGravity() * (1 + randomGenerator.nextDouble())); 
				xDelta = (int)(this.spriteParameters.getWind() * (1 + randomGenerator.nextDouble())); 
				// Faster sprites get a shorter frame time, e.g. delay 200 with deltas 4 and 2
				// gives 200 - 60 = 140 ms.
				frameLifeTime = this.spriteParameters.getDelay() - ((yDelta + xDelta) * 10);
			}
			else
			{
				trajectoryRandom = false;
				// Both deltas are still 0 at this point, so frameLifeTime equals the delay.
				frameLifeTime = this.spriteParameters.getDelay() - ((yDelta + xDelta) * 10);
				
				if (this.spriteParameters.getType().equals(SpriteType.FISH) || this.spriteParameters.getType().equals(SpriteType.BIRD))
				{
					yDelta = this.spriteParameters.getGravity();
					// Adds 0 to 2 away from zero, so the sign and direction are kept.
					if (yDelta > 0) yDelta += randomGenerator.nextInt(3);
					else if (yDelta < 0) yDelta -= randomGenerator.nextInt(3);
					
					xDelta = this.spriteParameters.getWind();
					if (xDelta > 0) xDelta += randomGenerator.nextInt(3);
					else if (xDelta < 0) xDelta -= randomGenerator.nextInt(3);
				}
				else
				{
					yDelta = this.spriteParameters.getGravity();
					xDelta = this.spriteParameters.getWind();
				}
			}
		}
		
		if (xDelta > 0) xDirection = 1; else if (xDelta < 0) xDirection = -1; else xDirection = 0;
		
		angleRatio = 1.0f;
		activated = false;
		
		frameCurrent = 0;
        
		if (this.spriteParameters.getBehavior() != null)
		{
			if (this.spriteParameters.getBehavior().equals(SpriteBehavior.ROTATE)) 
				ROTATE = true;
			else if (this.spriteParameters.getBehavior().equals(SpriteBehavior.PENDULUM)) 
				PENDULUM = true;
		}
		
		frameCount = this.spriteParameters.getFrames();
		
		drawRect =  new Rect(0, 0, 0, 0);

		this.spriteBitmap = spriteBitmap;

		spriteHeight = spriteBitmap.getHeight();
		
		// Frame width is the bitmap width over frameCount, rounded, e.g. 250 px over 3 frames
		// gives 83.
		spriteWidth = round((double)spriteBitmap.getWidth() / frameCount);
        
        drawRect = new Rect(0, 0, spriteWidth, spriteHeight);
        

        // fixed positions are given in percent relative to the centre of the background or display
        if (this.spriteParameters.getPosition() != null)
        {
        	if (backWidth > 0)
        	{
        		// Percent is taken of the background size from its centre, e.g. backWidth 1000 and
        		// x 10 give 100 + 500 - spriteWidth/2; the vertical term subtracts half the height
        		// the background exceeds the display by.
        		position = new Point(
        				(position.x * backWidth/100) + backWidth/2 - spriteWidth/2,
        				(position.y * backHeight/100) + backHeight/2 - spriteHeight/2 - (backHeight - displayHeight)/2);
        	}
        	else
        	{
        		position = new Point(
        				(position.x * displayWidth/100) + displayWidth/2 - spriteWidth/2,
        				(position.y * displayHeight/100) + displayHeight/2 - spriteHeight/2);
        	}
        }
	}
	
	/**
	 * Halves round up for positive values, e.g. 83.5 gives 84 and 83.4 gives 83.
	 */
	private int round(double value) // simple rounding off function
	{
		int intTemp = (int) value;
		if(value - intTemp < 0.5)
			return intTemp;

		return intTemp + 1;
	}
	
	/**
	 * Heading in degrees with 0 meaning straight up, e.g. xDelta 0 and yDelta 5 give atan2 90 and
	 * thus 180; xDelta -1 and yDelta -1 give -135 + 90 = -45, wrapped to 315.
	 */
	private int getAngleNew()
	{
		double angleRadians = Math.atan2(yDelta, xDelta);
		int angleDegrees = (int) Math.toDegrees(angleRadians);
		
		int angle = angleDegrees + 90;
		
		if (angle < 0)
			return angle + 360;
		
		return angle;
	}

	public void render(Canvas canvas, int xOffset)
	{
		// Past the bottom while moving down, butterflies bounce and other types re-enter above the
		// top at a random height and column.
		if (position.y > displayHeight && yDelta > 0) { 
			if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) {
				yDelta *= -1;
			}
			else {
				setYPosition(-randomGenerator.nextInt(displayHeight));
				setXPosition(randomGenerator.nextInt(displayWidth));
			}
		}
		else if (position.y < -spriteHeight && yDelta < 0) {
			if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) {
				yDelta *= -1;
			}
			else {
				setYPosition(displayHeight);
				setXPosition(randomGenerator.nextInt(displayWidth));
			}
		}
		
		// Layer 0 reverses xDelta whenever it is outside the middle third of the display width,
		// and this check takes precedence over the wrap checks below.
		if (layerID == 0 && (position.x > displayWidth*0.66 || position.x < displayWidth*0.33)) {
			xDelta *= -1;
		} else if (position.x > displayWidth && xDelta > 0) {
			if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) {
				xDelta *= -1;
			}
			else if (spriteParameters.getType().equals(SpriteType.BIRD)) {
				// Birds re-enter from the left at a random distance up to one display width off
				// screen, which varies when they reappear.
				setXPosition(-randomGenerator.nextInt(displayWidth));
			}
			else {
				setXPosition(-spriteWidth);
				if (this.isTrajectoryRandom()) setYPosition(randomGenerator.nextInt(displayHeight));
			}
		}
		else if (position.x < -spriteWidth && xDelta < 0) {
			if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) {
				xDelta *= -1;
			}
			else if (spriteParameters.getType().equals(SpriteType.BIRD)) {
				setXPosition(displayWidth);
			}
			else
			{
				setXPosition(displayWidth);
				if (this.isTrajectoryRandom()) setYPosition(randomGenerator.nextInt(displayHeight));
			}
		}
		
		long currentTime = System.currentTimeMillis();
		
		if (layerID == 0)
		{
			// Layer 0 advances frames only while activated; index counts completed passes of the
			// strip, so the strip plays four times before the sprite deactivates itself.
			if (activated && currentTime > (timer + frameLifeTime))
			{
				timer = currentTime;
				frameCurrent++;
				if(frameCurrent >= frameCount)
				{
					frameCurrent = 0;
					
					if (index > 2) {
						index = 0;
						setActivate(false);
					}
					else index++;
				}
			}
		}
		else 
		{
			if(currentTime > (timer + frameLifeTime))
			{
				timer = currentTime;
				frameCurrent++;
				if(frameCurrent >= frameCount)
				{
					frameCurrent = 0;
				}
			}
		}
		
		// The source rectangle slides along the strip to the current frame.
		drawRect.left = frameCurrent * spriteWidth;
		drawRect.right = drawRect.left + spriteWidth;
        
        // During a push the normal deltas are not applied; once tempCounter reaches 0 the push
        // directions are cleared.
        if (this.tempCounter > 0)
        {
        	position.x = position.x + (this.tempXDirection * Math.abs(xDelta) * 2);
			position.y = position.y + (this.tempYDirection * Math.abs(yDelta) * 2);
        	tempCounter--;
        }
        else
        {
        	tempXDirection = 0;
        	tempYDirection = 0;
        	position.x = position.x + xDelta;
			position.y = position.y + yDelta;
        }
        
        // angleRatio flips sign at plus or minus 90 degrees so the angle swings back and forth.
        if (PENDULUM) 
        {
            if (angleCurrent >= 90.0f) angleRatio = -1.0f;
            else if (angleCurrent <= -90.0f) angleRatio = 1.0f;
        }
        
        // A full turn resets the angle to 0.
        if (ROTATE && (angleCurrent >= 360.0f || angleCurrent <= -360.0f)) angleCurrent = 0.0f;
        
        // Trajectory methods change the deltas used on the next render.
        if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) trajectoryButterfly();
        else if (spriteParameters.getType().equals(SpriteType.FISH)) trajectoryFish();
        else if (spriteParameters.getType().equals(SpriteType.BUBBLE)) trajectoryBubble();
        else if (spriteParameters.getType().equals(SpriteType.FIREFLY) ||
        		spriteParameters.getType().equals(SpriteType.FLOWER) ||
        		spriteParameters.getType().equals(SpriteType.HEART) ||
        		spriteParameters.getType().equals(SpriteType.LEAF) ||
        		spriteParameters.getType().equals(SpriteType.SNOW) ||
        		spriteParameters.getType().equals(SpriteType.STAR)) trajectoryRandom();
        
        Rect dest =  new Rect(position.x + xOffset, position.y, position.x + xOffset + spriteWidth, position.y + spriteHeight);
        
        // save and restore keep this sprite's transforms from affecting later drawing on the same
        // canvas.
        canvas.save();
        
        // Scaling is about the sprite's centre, so smaller random-trajectory sprites stay centred
        // on their position.
        if (trajectoryRandom) canvas.scale(scaleRatio, scaleRatio, position.x +  xOffset + (spriteWidth / 2), position.y + (spriteHeight / 2));
        
        if (PENDULUM || ROTATE)
        {
        	// The angle steps by 1 or 2 degrees per render in the direction of angleRatio.
        	angleCurrent += angleRatio * (1 + randomGenerator.nextInt(2));
        	canvas.rotate(angleCurrent, (position.x + xOffset + (spriteWidth / 2)), (position.y + (spriteHeight / 2)));
        }
        
        // Layer 0 is mirrored while moving right.
        if (layerID == 0 && xDelta > 0) canvas.scale(-1, 1, (position.x +  xOffset + (spriteWidth / 2)), (position.y + (spriteHeight / 2)));
        
        // Birds are mirrored while pushed opposite to their original direction; butterflies and
        // rain are rotated to face their heading.
        if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) canvas.rotate(getAngleNew(), (position.x + xOffset + (spriteWidth / 2)), (position.y + (spriteHeight / 2)));
        else if (spriteParameters.getType().equals(SpriteType.BIRD) && tempCounter > 0 && tempXDirection != xDirection) canvas.scale(-1, 1, (position.x +  xOffset + (spriteWidth / 2)), (position.y + (spriteHeight / 2)));
        else if (spriteParameters.getType().equals(SpriteType.RAIN)) canvas.rotate(getAngleNew(), (position.x + xOffset + (spriteWidth / 2)), (position.y + (spriteHeight / 2)));
        
        canvas.drawBitmap(spriteBitmap, drawRect, dest, null);
        
        canvas.restore();
	}
	
	private void trajectoryRandom()
	{	
		if (trajectoryRandom)
		{
			// A change occurs only when the draw from 0 to 49 equals layerID, so layers 50 and up
			// never change; the new sign is random, so half the triggers keep the direction.
			if (randomGenerator.nextInt(50) == layerID) xDelta *= directionSigns[randomGenerator.nextInt(2)];
		}
	}

	private void trajectoryBubble()
	{	
		if (trajectoryRandom)
		{
			// Same as the random trajectory, with a draw from 0 to 9, so layers 10 and up never
			// change.
			if (randomGenerator.nextInt(10) == layerID) xDelta *= directionSigns[randomGenerator.nextInt(2)];
		}
	}
	
	private void trajectoryButterfly()
	{	
		// xDelta becomes -wind, 0 or wind; when it is 0, yDelta is forced to plus or minus gravity
		// so the butterfly keeps moving.
		if (randomGenerator.nextInt(15) == layerID)
		{
			xDelta = spriteParameters.getWind() * (randomGenerator.nextInt(3) - 1);
			if (xDelta == 0) yDelta = spriteParameters.getGravity() * directionSigns[randomGenerator.nextInt(2)];
			else yDelta = spriteParameters.getGravity() * (randomGenerator.nextInt(3) - 1);
		}
	}

	private void trajectoryFish()
	{	
		// Fish keep the deltas set at construction; this only advances the random generator.
		randomGenerator.nextInt(15);
	}
	
	public int getID() { return layerID; }
	public Point getPosition() { return position; }
	public void setPosition(Point position) { this.position = position; }
	public int getYPosition() { return position.y; }
	public int getXPosition() { return position.x; }
	public void setYPosition(int y) { this.position.y = y; }
	public void setXPosition(int x) { this.position.x = x; }
	public int getWidth() { return spriteWidth; }
	public int getHeight() { return spriteHeight; }
	
	/**
	 * Calling with true while already active turns the sprite off. Activating stops horizontal
	 * motion and lifts the sprite by a third of its height; deactivating lowers it by the same
	 * amount and gives xDelta a random 1 or -1.
	 */
	public void setActivate(boolean activate)
	{
		if (this.activated && activate) this.activated = false;
		else this.activated = activate;
		
		if (this.activated)
		{
			xDelta = 0;
			position.y -= spriteHeight/3;
		}
		else
		{
			xDelta = directionSigns[randomGenerator.nextInt(2)];
			position.y += spriteHeight/3;
		}
	}
}
