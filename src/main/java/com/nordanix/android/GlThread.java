/*
 * Runs the GL render loop on its own thread, driven by flags the main thread changes through the
 * surface, size, focus, pause and exit methods. Both sides share the threadManager monitor:
 * callers set flags and call notifyAll, and the loop waits on it until it has a queued Runnable to
 * run or a frame to draw. The loop gets the EGL surface from threadManager and creates the GL
 * surface lazily. It then calls the renderer's surface-created, surface-changed and draw-frame
 * callbacks in that order. onWindowResize, surfaceDestroyed and requestExitAndWait block until the
 * loop answers.
 */
package com.nordanix.android;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

class GlThread extends Thread
{
    /**
     * These flags are shared with the main thread. The public methods change them under the
     * threadManager monitor and call notifyAll so the waiting render loop checks them again.
     */
    private boolean exitRequested;
    boolean exited;
    private boolean paused;
    private boolean hasSurface;
    private boolean surfaceLost;
    private boolean hasEglSurface;
    private boolean rendering;
    private boolean renderComplete;
    private ArrayList eventQueue = new ArrayList();
    private boolean focused = true;
    private boolean hasRendered = false;
    private int width = 0;
    private int height = 0;
    /**
     * A value of 1 lets the loop render on every pass; any other value renders only while
     * sizeDirty is set.
     */
    private int renderMode = 1;
    /**
     * Starts true so the first usable surface triggers a render even outside mode 1. It is cleared
     * once a rendering pass finds no pending size change.
     */
    private boolean sizeDirty = true;
    private GL10 gl;
    private EglHelper eglHelper;
    private GlRenderer renderer;
    final ModifiedGLSurfaceView view;

    public GlThread(ModifiedGLSurfaceView view, GlRenderer renderer)
    {
        this.view = view;
        this.renderer = renderer;
    }

    /**
     * Does nothing unless rendering. With remove false it only stops rendering and keeps the EGL
     * surface; with remove true it also destroys the surface and hands it back to threadManager.
     */
    private void releaseEglSurface(boolean remove)
    {
        if(this.rendering)
        {
            this.rendering = false;
            if(remove)
            {
                this.eglHelper.destroySurface();
                ModifiedGLSurfaceView.threadManager.release(this);
            }
        }
    }

    /**
     * Each pass waits under the threadManager lock until there is an event or a frame to draw. It
     * then leaves the lock to run that event or to create, resize and draw.
     */
    private void runLoop() throws InterruptedException
    {
        Runnable event = null;
        boolean createRequested = false;
        boolean sizeChanged = false;
        boolean sizeFired = false;
        // These locals snapshot the size under the lock, so onSurfaceChanged gets a matching pair
        // even if onWindowResize changes the fields during the frame.
        int width = 0;
        int height = 0;
        // Set after a frame drawn following a resize. The next locked pass then marks
        // renderComplete, which releases onWindowResize.
        boolean waitForRedraw = false;
        int frameCount = 0;

        this.eglHelper = new EglHelper(this.view);
        hasEglSurface = false;
        rendering = false;
        
        try 
        {
            while (true) 
            {
                synchronized (ModifiedGLSurfaceView.threadManager) 
                {
                    do
                    {
                        if (exitRequested) 
                        {
                            return;
                        }
                        // Queued events take priority over drawing and run one per pass, outside
                        // the lock.
                        if (!eventQueue.isEmpty()) 
                        {
                            event = (Runnable) eventQueue.remove(0);
                            break;
                        }
                        if(rendering && paused)
                        {
                            Log.debugTag("GLThread", "NOT releasing EGL surface because paused tid=" + getId());
                        }
                        // The view surface went away. Rendering stops but the EGL surface is kept,
                        // then the loss is recorded and surfaceDestroyed, which waits on
                        // surfaceLost, is woken.
                        if(!hasSurface && !surfaceLost) 
                        {
                            Log.debugTag("GLThread", "noticed surfaceView surface lost tid=" + getId());
                            if(rendering) 
                            {
                                this.releaseEglSurface(false);
                            }
                            surfaceLost = true;
                            ModifiedGLSurfaceView.threadManager.notifyAll();
                        }
                        if(hasSurface && surfaceLost)
                        {
                            Log.debugTag("GLThread", "noticed surfaceView surface acquired tid=" + getId());
                            surfaceLost = false;
                            ModifiedGLSurfaceView.threadManager.notifyAll();
                        }
                        // A frame at the new size has been drawn, so the main thread blocked in
                        // onWindowResize can return.
                        if(waitForRedraw) 
                        {
                            renderComplete = true;
                            ModifiedGLSurfaceView.threadManager.notifyAll();
                            sizeFired = false;
                            waitForRedraw = false;
                        }
                        // Drawing needs the thread unpaused, a view surface and a nonzero size. In
                        // mode 1 that is enough; otherwise a pending size change (sizeDirty) is
                        // also required.
                        if(!paused && hasSurface && this.width > 0 && this.height > 0 && (sizeDirty || (renderMode == 1))) 
                        {
                            // An EGL surface is held but not in use. If its context is no longer
                            // current, the EGL state is torn down, the renderer stopped and the
                            // flag cleared, so the surface is acquired and initialised again just
                            // below.
                            if(hasEglSurface && !rendering) 
                            {
                                Log.debug("no surface...");
                                if(!eglHelper.hasCurrentContext())
                                {
                                    Log.debug("context lost...");
                                    this.eglHelper.finish();
                                    renderer.onStop();
                                    hasEglSurface = false;
                                }
                            }
                            if(!hasEglSurface) 
                            {
                                // threadManager decides whether this thread may own the EGL
                                // surface. On failure the loop falls through to wait and tries
                                // again when notified.
                                boolean success = ModifiedGLSurfaceView.threadManager.tryAcquire(this);
                                Log.debug("trying to acquire EGL surface... success=" + success);
                                if(success) 
                                {
                                    hasEglSurface = true;
                                    this.eglHelper.initialize();
                                    ModifiedGLSurfaceView.threadManager.notifyAll();
                                }
                            }
                            // Starting to render forces surface creation and an onSurfaceChanged
                            // call on the next draw pass.
                            if(hasEglSurface && !rendering) 
                            {
                                rendering = true;
                                createRequested = true;
                                sizeChanged = true;
                            }
                            if(rendering)
                            {
                                // A resize reported by the view is taken here, and sizeFired makes
                                // this frame's completion end onWindowResize's wait. With no
                                // change, sizeDirty is cleared, so outside mode 1 drawing stops.
                                if(this.view.surfaceSizeChanged) 
                                {
                                    width = this.width;
                                    height = this.height;
                                    this.view.surfaceSizeChanged = false;
                                    sizeFired = true;
                                    sizeChanged = true;
                                }
                                else
                                {
                                    sizeDirty = false;
                                }
                                ModifiedGLSurfaceView.threadManager.notifyAll();
                                break;
                            }
                        }
                        Log.debugTag("GLThread", "waiting tid=" + getId());
                        ModifiedGLSurfaceView.threadManager.wait();
                    } while(true);
                }
                
                // continue skips the draw step and the sizeFired check and goes back to the lock
                // for the next event or frame.
                if(event != null) 
                {
                    event.run();
                    event = null;
                    continue;
                }
                else if(focused)
                {
                    // Without focus this whole step is skipped. The GL surface is created on the
                    // first draw pass after rendering starts, and frameCount restarts at zero.
                    if(createRequested) 
                    {
                        this.gl = (GL10) this.eglHelper.createSurface(this.view.getHolder());
                        ModifiedGLSurfaceView.threadManager.checkExtensions(this.gl);
                        Log.debugTag("GLThread", "onSurfaceCreated");
                        renderer.onSurfaceCreated(this.gl, eglHelper.config);
                        createRequested = false;
                        frameCount = 0;
                    }
                    if(sizeChanged) 
                    {
                        Log.debugTag("GLThread", "onSurfaceChanged(" + width + ", " + height + ")");
                        renderer.onSurfaceChanged(this.gl, width, height);
                        sizeChanged = false;
                    }
                    // While hasRendered is true, the first two frames after surface creation
                    // (frameCount 0 and 1) are swapped without calling onDrawFrame; otherwise
                    // every frame is drawn.
                    if(frameCount > 1 || !hasRendered)
                    {
                        renderer.onDrawFrame(this.gl);
                    }
                    ++frameCount;
                    // A failed swap is treated as a lost EGL surface, which is destroyed and
                    // released so a later pass acquires a new one.
                    if(!eglHelper.swap()) 
                    {
                        Log.debug("eglhelper swap (verify this necessary)");
                        Log.debugTag("GLThread", "egl surface lost tid=" + getId());
                        this.releaseEglSurface(true);
                    }
                }
                // The wait in onWindowResize is released only on the next locked pass, after this
                // frame has been swapped.
                if(sizeFired) 
                {
                    waitForRedraw = true;
                }
            }
        }
        catch(RuntimeException e) 
        {
            Log.error("GLThread", "something went wrong...", e);
            // Passed on, so a failed draw or EGL call is not hidden behind a frozen view.
            throw e;
        }
        finally 
        {
            // Runs on every way out of the loop, including the exitRequested return and rethrown
            // exceptions, so the EGL surface and state are released under the lock.
            this.gl = null;
            Log.debug("finally cleanup");
            synchronized (ModifiedGLSurfaceView.threadManager) 
            {
                this.releaseEglSurface(true);
                this.eglHelper.finish();
            }
        }
    }

    public void surfaceCreated() 
    {
        synchronized (ModifiedGLSurfaceView.threadManager) 
        {
            Log.debugTag("GLThread", "surfaceCreated tid=" + getId());
            hasSurface = true;
            ModifiedGLSurfaceView.threadManager.notifyAll();
        }
    }

    /**
     * Called from the main thread: stores the size, marks it changed and blocks until the loop has
     * drawn a frame at that size, unless the thread is paused or has exited. An interrupt is
     * re-asserted and the wait continues.
     */
    public void onWindowResize(int w, int h) 
    {
        synchronized (ModifiedGLSurfaceView.threadManager) 
        {
            width = w;
            height = h;
            this.view.surfaceSizeChanged = true;
            sizeDirty = true;
            renderComplete = false;
            ModifiedGLSurfaceView.threadManager.notifyAll();
            while (!exited && !paused && !renderComplete)
            {
                Log.debugTag("Main thread", "onWindowResize waiting for render complete.");
                try 
                {
                    ModifiedGLSurfaceView.threadManager.wait();
                } 
                catch (InterruptedException ex) 
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void setFocus(boolean active) 
    {
        synchronized (ModifiedGLSurfaceView.threadManager) 
        {
            focused = active;
            ModifiedGLSurfaceView.threadManager.notifyAll();
        }
        Log.debugTag("Main thread", "Focus " + (focused ? "gained" : "lost"));
    }

    /**
     * Blocks the caller until the render loop has noticed the loss and set surfaceLost, or until
     * the thread has exited.
     */
    public void surfaceDestroyed() 
    {
        synchronized (ModifiedGLSurfaceView.threadManager) 
        {
            Log.debugTag("GLThread", "surfaceDestroyed tid=" + getId());
            hasSurface = false;
            ModifiedGLSurfaceView.threadManager.notifyAll();
            while (!surfaceLost && !exited) 
            {
                try
                {
                    ModifiedGLSurfaceView.threadManager.wait();
                } 
                catch (InterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void onPause() 
    {
        synchronized (ModifiedGLSurfaceView.threadManager) 
        {
            paused = true;
            ModifiedGLSurfaceView.threadManager.notifyAll();
        }
    }

    /**
     * Setting sizeDirty forces at least one render after resume even outside continuous mode.
     */
    public void onResume() 
    {
        synchronized (ModifiedGLSurfaceView.threadManager) 
        {
            paused = false;
            sizeDirty = true;
            ModifiedGLSurfaceView.threadManager.notifyAll();
        }
    }

    /**
     * Blocks until exited becomes true, after the loop has returned and cleaned up.
     */
    public void requestExitAndWait() 
    {
        synchronized (ModifiedGLSurfaceView.threadManager) 
        {
            exitRequested = true;
            ModifiedGLSurfaceView.threadManager.notifyAll();
            while (!exited) 
            {
                try
                {
                    ModifiedGLSurfaceView.threadManager.wait();
                } 
                catch (InterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * An interrupt while waiting ends the thread quietly. Either way, threadManager is told the
     * thread has exited.
     */
    @Override
    public void run() 
    {
        this.setName("GLThread " + this.getId());
        Log.debugTag("GLThread", "starting tid=" + this.getId());
        try
        {
            this.runLoop();
        } 
        catch (InterruptedException ex) 
        {
            return;
        } 
        finally 
        {
            ModifiedGLSurfaceView.threadManager.onThreadExit(this);
        }
    }
}
