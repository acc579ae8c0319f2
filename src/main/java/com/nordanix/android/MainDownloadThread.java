/*
 * Runs the main resource download on its own thread and reports the result through the current
 * ResFileDownloadView's error, failed and done fields. Whether an older copy existed before
 * downloading decides the notification and the view's next state, and the owner's downloadThread
 * is cleared at the end. With no current view it does nothing.
 */
package com.nordanix.android;

import com.nordanix.android.gunbros_free.R;

class MainDownloadThread extends Thread
{
	final ResourceDownloader owner;

	MainDownloadThread(ResourceDownloader owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		// Evaluated before downloading: true when special files exist but fail the integrity
		// check.
		boolean oldVersionFound = owner.hasSpecialFiles() && !owner.checkSpecialFilesIntegrity();

		ResFileDownloadView view = ResFileDownloadView.current;
		if (view != null)
		{
			try
			{
				view.errorMessage = owner.download((byte)0, null, null);
			}
			catch(Exception ex)
			{
				view.errorMessage = GameUtils.getResourceString(R.string.IDS_DOWNLOAD_FAILED_GENERIC);
			}
			view.downloadFailed = (view.errorMessage != null);
			view.downloadDone = true;

			// While the game is stopped, a notification is shown for any failure or for a success
			// with no old copy; a successful update over an old copy stays silent.
			if (GameUtils.isGameStopped() && (!oldVersionFound || view.downloadFailed))
			{
				if (view.downloadFailed)
				{
					Log.debug("===============================================================\n" +
							"= !!!!!!!!!!!!!!!!!!!!! DOWNLOAD FAILED !!!!!!!!!!!!!!!!!!!!! =\n" +
							"===============================================================");
					GameUtils.showNotification(GameUtils.getResourceString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_SHORT),
							GameUtils.getResourceString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_TICKER), 1);
				}
				else
				{
					Log.debug("***************************************************************\n" +
							"********************** DOWNLOAD IS DONE ***********************\n" +
							"***************************************************************");
					GameUtils.showNotification(GameUtils.getResourceString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_SHORT),
							GameUtils.getResourceString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_TICKER), 1);
				}
			}

			owner.downloadThread = null;

			if (!view.downloadFailed)
			{
				// State 3 follows an update over an old copy; otherwise state 0 is set only if the
				// special files now exist.
				if (oldVersionFound)
				{
					view.setState(3);
				}
				else if (ResourceDownloader.instance.hasSpecialFiles())
				{
					view.setState(0);
				}
			}
		}
	}
}
