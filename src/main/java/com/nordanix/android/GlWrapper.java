/*
 * Hook that replaces the GL object EglHelper.createSurface hands out.
 */
package com.nordanix.android;

import javax.microedition.khronos.opengles.GL;

public interface GlWrapper
{
	GL wrap(GL gl);
}
