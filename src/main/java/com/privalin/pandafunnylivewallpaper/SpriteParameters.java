/*
 * Holds the settings of one sprite: frame count, size, start position, type, behavior, delay,
 * gravity and wind. Each field has a plain getter and setter, and nothing is validated or derived,
 * so callers read back exactly what they stored.
 */
package com.privalin.pandafunnylivewallpaper;

import android.graphics.Point;

public class SpriteParameters 
{
	private int frames;
	private int size;
	/**
	 * These values are stored as given, with no unit or range enforced here.
	 */
	private int delay, gravity, wind;
	/**
	 * Kept by reference, so later changes to the passed Point show through getPosition.
	 */
	private Point position;
	private boolean trajectoryRandom;
	private SpriteType type;
	private SpriteBehavior behavior;
	
	/**
	 * The defaults are one frame, size one, delay 1000, no gravity or wind and a fixed trajectory;
	 * position, type and behavior stay null until set.
	 */
	public SpriteParameters() 
	{
		frames = 1;
		size = 1;
		trajectoryRandom = false;
		delay = 1000;
		gravity = 0;
		wind = 0;
	}
	
	/**
	 * Sets every field at once, in this argument order, with no checks.
	 */
	public SpriteParameters(int frames, int size, Point position, boolean trajectoryRandom, SpriteType type, SpriteBehavior behavior, int delay, int gravity, int wind) 
	{
		this.frames = frames;
		this.size = size;
		this.position = position;
		this.trajectoryRandom = trajectoryRandom;
		this.type = type;
		this.behavior = behavior;
		this.delay = delay;
		this.gravity = gravity;
		this.wind = wind;
	}

	public int getFrames() {
		return frames;
	}

	public void setFrames(int frames) {
		this.frames = frames;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public Point getPosition() {
		return position;
	}

	public void setPosition(Point position) {
		this.position = position;
	}

	public boolean isTrajectoryRandom() {
		return trajectoryRandom;
	}

	public void setTrajectoryRandom(boolean trajectoryRandom) {
		this.trajectoryRandom = trajectoryRandom;
	}

	public SpriteType getType() {
		return type;
	}

	public void setType(SpriteType type) {
		this.type = type;
	}

	public SpriteBehavior getBehavior() {
		return behavior;
	}

	public void setBehavior(SpriteBehavior behavior) {
		this.behavior = behavior;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public int getGravity() {
		return gravity;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public int getWind() {
		return wind;
	}

	public void setWind(int wind) {
		this.wind = wind;
	}

}
