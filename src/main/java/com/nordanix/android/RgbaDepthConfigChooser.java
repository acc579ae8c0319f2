/*
 * Scored config chooser with red, green and blue targets set to 5, 6 and 5 after construction;
 * withDepth passes 16 rather than 0 to the parent.
 */
package com.nordanix.android;

class RgbaDepthConfigChooser extends ScoredConfigChooser
{
	final ModifiedGLSurfaceView view;

	public RgbaDepthConfigChooser(ModifiedGLSurfaceView someView, boolean withDepth)
	{
		super(someView, 4, 4, 4, 0, withDepth ? 16 : 0, 0);
		view = someView;
		redSize = 5;
		greenSize = 6;
		blueSize = 5;
	}
}
