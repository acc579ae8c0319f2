/*
 * Tracks which GlThread owns the GL context in ownerThread and wakes waiting threads with
 * notifyAll whenever ownership or thread state changes. onThreadExit and checkExtensions lock this
 * object themselves.
 */
package com.nordanix.android;

import javax.microedition.khronos.opengles.GL10;

class GLThreadManager
{
	private GlThread ownerThread;
	private boolean glInitialized;
	private boolean glChecked;
	private boolean canRender;
	private int counter;

	private void initCounter()
	{
		if (!glInitialized)
		{
			counter = 0;
			if (counter >= 128 * 1024)
			{
				canRender = true;
			}
			glInitialized = true;
		}
	}

	public synchronized void onThreadExit(GlThread thread)
	{
		Log.debugWithTag("GLThread", "exiting tid="+ thread.getId());
		thread.exited = true;
		if (ownerThread == thread)
		{
			ownerThread = null;
		}
		notifyAll();
	}

	public synchronized void checkExtensions(GL10 gl)
	{
		if (!glChecked)
		{
			initCounter();
			if (counter < 128 * 1024)
			{
				gl.glGetString(GL10.GL_RENDERER);
				canRender = false;
				notifyAll();
			}
			glChecked = true;
		}
	}

	/**
	 * Grants ownership when no thread holds it or the caller already does; otherwise it answers
	 * with canRender. Like release, it calls notifyAll without synchronizing, so callers must
	 * already hold this object's monitor or Java throws IllegalMonitorStateException.
	 */
	public boolean tryAcquire(GlThread thread)
	{
		if (ownerThread == thread || ownerThread == null)
		{
			ownerThread = thread;
			notifyAll();
			return true;
		}
		initCounter();
		return canRender;
	}

	public void release(GlThread thread)
	{
		if (ownerThread == thread)
		{
			ownerThread = null;
		}
		notifyAll();
	}
}
