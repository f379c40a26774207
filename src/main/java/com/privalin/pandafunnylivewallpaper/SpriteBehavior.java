package com.privalin.pandafunnylivewallpaper;

/**
 *
 * Defines the behaviors a sprite can have.
 *
 */
enum SpriteBehavior
{
    ROTATE, PENDULUM
    
}
