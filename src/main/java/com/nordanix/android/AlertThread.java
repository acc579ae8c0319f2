/*
 * Waits 1.2 seconds on its own thread, then shows an alert through GlobalNavActivity.instance, or
 * through GameLet.instance when the first is null.
 */
package com.nordanix.android;

final class AlertThread extends Thread
{
	@Override
	public void run()
	{
		GameUtils.sleepMillis(1200L);
		if(GlobalNavActivity.instance != null)
		{
			GlobalNavActivity.instance.showAlert();
		}
		else if(GameLet.instance != null)
		{
			GameLet.instance.showAlert();
		}
	}
}
