package com.privalin.pandafunnylivewallpaper;

/**
 *
 * Defines the types of sprites available.
 *
 */
enum SpriteType
{
    STAR, CLOUD, LEAF, FIREFLY, BIRD, BUTTERFLY, BUBBLE, DIAMOND, FLOWER, HEART, SNOW, FISH, NUT, RAIN, PUMPKIN, STATIC
}
