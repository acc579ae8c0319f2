/*
 * Drives the native game from the GL render thread. onSurfaceChanged initializes the native
 * library once, using the surface size and GameLet's init strings, and each onDrawFrame then ticks
 * and draws it through GluJNI.tickAndDraw. Frame time is measured against lastTickTime, which both
 * onDrawFrame and throttleFrame advance. GameLet.instance supplies the shared flags:
 * nativeInitialized gates ticking, busy delays frames, and restartPending turns the next frame
 * into a one-time restart. contextValid is set by onSurfaceCreated and cleared by onDrawFrame when
 * the EGL context is lost.
 */
package com.nordanix.android;

import com.nordanix.android.gunbros_free.R;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GlRenderer
{
    /**
     * Holds the most recently constructed renderer.
     */
    public static GameRenderer instance = null;
    /**
     * Wall-clock millis of the last tick; it stays zero until native init succeeds or
     * throttleFrame runs.
     */
    public long lastTickTime = 0L;
    /**
     * The 480 by 320 defaults hold until onSurfaceChanged stores the real surface size.
     */
    public int surfaceWidth = 480;
    public int surfaceHeight = 320;
    /**
     * Set by the restart frame; while it stays set, every onDrawFrame returns at once.
     */
    public boolean nativeStarted = false;
    /**
     * Counts the frames that passed the context check, whether or not native was initialized.
     */
    public int frameCount = 0;
    public boolean contextValid = false;
    /**
     * Monitor for every read and write of inTick in this class.
     */
    public final Object tickLock = new Object();
    public boolean inTick = false;
    /**
     * Checked after each tick; when set, it is cleared and command 9 is sent, so that command
     * never goes out during tickAndDraw.
     */
    public boolean pendingCommand = false;
    
    public GameRenderer()
    {
        instance = this;
    }

    @Override
    public void onStop()
    {
    	// With no live GameLet, or one shutting down, the surface loss is only logged.
    	if (GameLet.instance == null || GameLet.instance.isShuttingDown())
    	{
    		Log.debug("Surface lost, probably initial.");
    		return;
    	}
    	
    	// Capable devices tear down through GameLet.queueDestroy; the others stay up and send
    	// native command 4 so native restores its own textures.
    	if (DeviceFlags.isCapable())
    	{
    		Log.debug("Surface lost. Queueing destroy.");
    		GameLet.instance.queueDestroy();
    	}
    	else
    	{
    		Log.debug("+++++++++++++++++++++++++++++++++++++++++++++++++++\nSurface lost. Native will need to restore textures.\n+++++++++++++++++++++++++++++++++++++++++++++++++++\n");
    		GluJNI.sendCommand(4);
    	}
    }
    
    /**
     * Pads the frame to at least minFrameMs since the last tick. For example, 40 with 25 elapsed
     * sleeps 15 ms. Native gets max(minFrameMs, actual), never less. A value <= 0 changes nothing.
     */
    public void throttleFrame(int minFrameMs) {
        Log.debug((new StringBuilder())
                .append("~~ updateTime(").append(minFrameMs).append(")").toString());

        if(minFrameMs > 0)
        {
            long tmpTime = System.currentTimeMillis();
            int elapsed = (int)(tmpTime - lastTickTime);
            int newTime = minFrameMs - elapsed;
            Log.debug((new StringBuilder())
                    .append("sleeping for ").append(newTime).append("ms     at:").append(tmpTime).toString());
            if(newTime > 0)
            {
                GameUtils.sleepMillis(newTime);
            }

            long doneTime = System.currentTimeMillis();
            Log.debug((new StringBuilder())
                    .append("done sleeping at:").append(doneTime).toString());
            GluJNI.updateTime(Math.max(minFrameMs, (int)(doneTime - lastTickTime)));
            // lastTickTime moves to after the sleep, so the next call measures from this point
            // rather than from the start of this call.
            lastTickTime = doneTime;
        }
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        if(nativeStarted)
            return;

        // A pending restart uses up the whole frame: native gets command 3, GameLet is told, and
        // nativeStarted then blocks all further frames.
        if(GameLet.instance.restartPending) {
            GameLet.instance.restarted = true;
            GluJNI.sendCommand(3);
            GameLet.instance.onNativeRestarted();
            nativeStarted = true;
        }
        else
        {
            EGL10 egl10 = (EGL10)EGLContext.getEGL();
            // eglGetError also resets the error it returns. Frames proceed only when the context
            // is not lost and onSurfaceCreated has marked it valid.
            if(egl10.eglGetError() != EGL11.EGL_CONTEXT_LOST && contextValid)
            {
                // Waits through at most six 333 ms sleeps, about 2 s, for busy to clear; if it is
                // still set, the frame is dropped without a tick.
                if(GameLet.instance.busy)
                {
                    int waits = 0;
                    do
                    {
                        if(waits == 6)
                            return;
                        GameUtils.sleepMillis(333L);
                        waits++;
                    } while(GameLet.instance.busy);
                }

                // Native is told the view is obstructed (0) while the Navigator is open or overlay
                // 2 is showing, and unobstructed (1) otherwise.
                boolean unobstructed = true;
                if(Navigator.instance != null && Navigator.instance.isOpen() || GluCanvasOverlayGroup.instance != null && GluCanvasOverlayGroup.instance.isShowing(2))
                    unobstructed = false;
                
                if(frameCount >= 0)
                {
                	
                }

                if(GameLet.instance.nativeInitialized)
                {
                    long now = System.currentTimeMillis();
                    long elapsed = now - lastTickTime;
                    if(frameCount == 0)
                    {
                    }
                    // The tick is clamped to 40..333 ms. With 25 ms elapsed it sleeps 15 ms and
                    // ticks 40; with 500 ms elapsed it ticks 333. now is re-read after the sleep
                    // so lastTickTime lands after it.
                    long tickMs = elapsed;
                    int minTickMs = 40;

                    if(tickMs < minTickMs)
                    {
                        GameUtils.sleepMillis(minTickMs - tickMs);
                        now = System.currentTimeMillis();
                        tickMs = minTickMs;
                    }

                    if(tickMs > 333L)
                    {
                        Log.debug((new StringBuilder())
                                .append("Excessive tick ").append(tickMs).append("ms culled to 333ms").toString());
                        tickMs = 333L;
                    }

                    if(GameLet.instance == null)
                        return;

                    // Without the game file no tick runs, and a retry/quit alert is shown only if
                    // no dialog is already up, so it is not stacked again each frame.
                    if(!GameUtils.hasGameFile())
                    {
                        if(!GameUtils.isDialogShowing())
                            GameUtils.showAlert(GameUtils.getResourceString(R.string.app_name), GameUtils.getResourceString(R.string.IDS_SD_EJECTED_PROMPT), GameUtils.getResourceString(R.string.IDS_SD_EJECTED_RETRY), GameUtils.getResourceString(R.string.IDS_SD_EJECTED_QUIT), GameUtils.getDefaultMethod("GameRenderer", "sdDialogCallback"));
                    } else
                    {
                        // inTick brackets the native call under tickLock, so it is true exactly
                        // while tickAndDraw runs.
                        synchronized(tickLock) {
                            inTick = true;
                        }
                        
                        // tickMs is at most 333 here, so the int cast loses nothing.
                        int dt = (int) tickMs;
                                                    
                        GluJNI.tickAndDraw(dt, unobstructed ? 1 : 0);
                        
                        synchronized(tickLock) { 
                            inTick = false;
                        }

                        if(pendingCommand)
                        {
                            pendingCommand = false;
                            GluJNI.sendCommand(9);
                        }
                    }
                    
                    // Advanced on both branches, including when the missing file meant no tick
                    // ran.
                    lastTickTime = now;
                }

                frameCount++;
            } else
            {
                Log.debug("Context lost OR surface unavavilable.");
                // Once cleared, every later frame skips until onSurfaceCreated sets it again.
                contextValid = false;
            }
        }
    }
    

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        Log.debug((new StringBuilder()).append("~~ onSurfaceChanged(gl, ").append(width).append(", ").append(height).append(")").toString());
        surfaceWidth = width;
        surfaceHeight = height;
        Exception ex;
        // Native is initialized only once; later size changes only update surfaceWidth and
        // surfaceHeight.
        if(GameLet.instance.nativeInitialized)
            return;

        try
        {
        	Log.debug((new StringBuilder()).append("Resource file offset: ").append(GluJNI.getResourceFileOffset()).toString());
            Log.debug((new StringBuilder()).append("width=").append(surfaceWidth).append("   height=").append(surfaceHeight).toString());
            
            NgsFileList.instance.prepare();
            UiMetrics.instance.initLayout();
			
			Log.mark("before init");

			// Passes the surface size, 2048 and eleven strings, each turned into a terminated byte
			// array; the tenth is the file extension of initFilePath rather than a stored string.
			int error = GluJNI.initNativeLibrary(surfaceWidth, surfaceHeight, 2048,
                    GameUtils.charsToBytesTerminated(GameLet.instance.firstInitString.toCharArray(), true),
					GameUtils.charsToBytesTerminated(GameLet.instance.secondInitString.toCharArray(), true),
	                GameUtils.charsToBytesTerminated(GameLet.instance.thirdInitString.toCharArray(), true),
	                GameUtils.charsToBytesTerminated(GameLet.instance.fourthInitString.toCharArray(), true),
	                GameUtils.charsToBytesTerminated(GameLet.instance.fifthInitString.toCharArray(), true),
	                GameUtils.charsToBytesTerminated(GameLet.instance.sixthInitString.toCharArray(), true),
	                GameUtils.charsToBytesTerminated(GameLet.instance.seventhInitString.toCharArray(), true),
	                GameUtils.charsToBytesTerminated(GameLet.instance.eighthInitString.toCharArray(), true),
	                GameUtils.charsToBytesTerminated(GameLet.instance.ninthInitString.toCharArray(), true),
	                GameUtils.charsToBytesTerminated(GameUtils.getFileExtension(GameLet.instance.initFilePath).toCharArray(), true),
	                GameUtils.charsToBytesTerminated(GameLet.instance.eleventhInitString.toCharArray(), true));

            Log.mark("after init");

            // Only -506 and -505 get their own messages. Any nonzero result returns with
            // nativeInitialized still false, so no frame ticks and the next surface change tries
            // init again.
            if(error == -506)
                Log.debug("ERROR: Could not create applet instance.");
            else
	        if(error == -505)
	        {
	            Log.debug("ERROR: Could not load mspace.");
	        } else
	        {
	            Log.debug((new StringBuilder()).append("Native error: ").append(error).toString());
	        }
            if(error != 0) {
            	return;
            }

            Log.debug("Native library loaded successfully!");
            // Set only on success, so frames never tick a library whose init failed or threw.
            GameLet.instance.nativeInitialized = true;
            
            // Without this the first frame would measure from time 0 and be clamped to 333 ms.
            lastTickTime = System.currentTimeMillis();

            return;
        }
        catch(Exception e) {
        	ex = e; 
        }
        
        // Any exception thrown during init is logged with its stack trace and rethrown as a
        // RuntimeException.
        Log.error((new StringBuilder()).append("Exception: ").append(ex).toString(), ex);
        throw new RuntimeException("Failed to load native libraries!");
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglconfig)
    {
        contextValid = true;
    }
}
