package com.nordanix.platform.android;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GluMainView extends SurfaceView implements SurfaceHolder.Callback
{
	private GluPlatformActivity m_Activity;
	
	public GluMainView(Context context, GluPlatformActivity activity)
	{
		super(context);
		// Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        m_Activity = activity;
	}
	
	// This method is called immediately after any structural changes (format or
    // size) have been made to the surface.
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	// This method is called at the end when the underlying surface is
    // being destroyed.
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		m_JavaSurfaceExists = false;
	}

	// This method gets called immediately after the surface is first created.
	public void surfaceCreated(SurfaceHolder holder)
	{
		m_JavaSurfaceExists = true;
		startTimer();
	}
	
	private boolean m_JavaSurfaceExists;
	private boolean m_Ticking;
	private ScheduledThreadPoolExecutor m_Executor;
	private ScheduledFuture m_TickTaskFuture;
	
	// Posted to the handler, since a task cannot cancel and replace its own future from inside
	// run(); the rate applies whether or not a tick task is running.
	public final void TickRateChanged()
	{
		m_Kicker.sendEmptyMessage(1);
	}
	
	private Handler m_Kicker = new Handler()
	{
		@Override
		// Cancel the running tick task and reschedule it at the current tick rate
		public final void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
				{
					m_Ticking = false;
					if (m_TickTaskFuture != null) m_TickTaskFuture.cancel(false);
					try
					{
						// Waits for a run in progress to finish before rescheduling; any exception
						// from the cancelled future is ignored.
						m_TickTaskFuture.get();
					}
					catch (Exception ex)
					{
					}
					
					// Update the timer, unless it is stopped (paused): the next startTimer uses the
					// new rate.
					if (m_Executor != null)
					{
						startTimer();
					}

					break;
				}
				default:
				{
					assert(false);
				}
			}
		}
	};

	final class TickTask implements Runnable
	{
		private boolean m_Ticking;

		public TickTask(boolean ticking)
		{
			m_Ticking = ticking;
		}
		
		public final void run()
		{
			long t = SystemClock.uptimeMillis();
			m_Activity.onDrawFrame(t, m_Ticking);
		}
	}
	
	private void startTimer()
	{
		if (m_Executor == null)
		{
			m_Executor = new ScheduledThreadPoolExecutor(1);
		}

		// Starts only once the surface exists and no fixed-rate task is already running.
		if (m_Executor != null && m_Ticking == false && m_JavaSurfaceExists==true)
		{
			int tickRate = m_Activity.GetTickRate();
			String temp = "tickrate: " + tickRate;
			
			// A tick rate of -1 draws one frame and leaves m_Ticking false, so a later
			// surfaceCreated or onResume may start the timer again.
			if (-1 != tickRate)
			{
				m_Ticking = true;
				m_TickTaskFuture = m_Executor.scheduleAtFixedRate(new TickTask(true), tickRate, tickRate, TimeUnit.MILLISECONDS);
			}
			else
			{
				m_Executor.execute(new TickTask(true));
			}
		}
	}

	private void stopTimer(boolean hidden)
	{
		if (m_Executor != null)
		{
			// Queues one last frame before shutdown; the flag passed in is forwarded to
			// onDrawFrame, true when pausing and false when stopping or destroying.
			m_Executor.execute(new TickTask(hidden));		
			m_Executor.shutdown();
			try
			{
				// Blocks the caller for up to 60 seconds while queued and running frames finish;
				// if interrupted, pending tasks are dropped.
				m_Executor.awaitTermination(60, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				m_Executor.shutdownNow();
			}
			// Clearing the executor lets startTimer build a new one on the next resume.
			m_Executor = null;
			m_Ticking = false;
		}
	}
	
	private void kick()
	{
		if (m_Executor == null)
		{
			m_Executor = new ScheduledThreadPoolExecutor(1);
		}
		// Creates an executor when none exists so that stopTimer always runs its final frame and
		// shutdown.
		stopTimer(false);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (hasFocus)
		{
			m_Activity.resumeAfterGainedWindowFocus();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	public final void onResume()
	{
		startTimer();
	}

	public final void onStop()
	{
		kick();
	}

	public final void onPause()
	{
		// stop ticking onDrawFrame events
		stopTimer(true);
	}

	public final void onDestroy()
	{
		kick();
	}
}
