package com.nordanix.android.gunbros_free;

import com.nordanix.platform.android.GluPlatformActivity;

/**
 * The game's main activity, started from the launcher.
 */
public class GunBros extends GluPlatformActivity {}
