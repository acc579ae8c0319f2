/*
 * Downloads optional resources one by one from numbered URL and file-name properties, starting at
 * index 0 and stopping at the first missing URL or the first failure. Progress and failures are
 * logged and, while the game is stopped, also shown as notifications. The result lands in the
 * current view's error, failed and done fields, and the owner's downloadThread is cleared.
 */
package com.nordanix.android;

import com.nordanix.android.gunbros_free.R;

import java.util.Hashtable;

class OptionalDownloadThread extends Thread
{
	final ResourceDownloader owner;

	OptionalDownloadThread(ResourceDownloader owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		ResFileDownloadView view = ResFileDownloadView.current;
		if (view == null)
		{
			return;
		}
		
		Hashtable t = GameLet.instance.properties;
		
		// Used only as the total in messages; the loop ends on a missing URL, not at this count.
		int count = GameUtils.getOptionalResourceCount();
		
		int i = 0;
		while (true)
		{ //process one file per iteration
			String url = (String)t.get("Glu-Optional-Res-URL-"+i);
			// With URLs at indices 0 and 1 and none at 2, two files are fetched and the loop ends
			// with i at 2.
			if (url == null) break;

			//get local file name
			String name = (String)t.get("Glu-Optional-Res-File-"+i);
			//download
			try{
				view.errorMessage = owner.download( (byte)3, url, name );
			} catch( Exception ex ){
				view.errorMessage = GameUtils.getResourceString( R.string.IDS_DOWNLOAD_FAILED_GENERIC );
			}
			
			if( view.errorMessage == null )
			{
				Log.debug( "Download " + (i+1) + "/" + count + "complete.");
				if (GameUtils.isGameStopped())
				{
					String text = String.format(GameUtils.getResourceString(R.string.IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_SUCCESS_SHORT), name, i+1, count);
					String ticker = String.format(GameUtils.getResourceString(R.string.IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_SUCCESS_TICKER), i+1, count);
					GameUtils.showNotification(text, ticker, 1);
				}
				++i;
			}
			else
			{
				Log.debug( "===============================================================\n" +
						"= !!!!!!!!!!!!!!!!!!! DOWNLOAD " + (i+1) + "/" + count + " FAILED !!!!!!!!!!!!!!!!!!! =\n" +
						"===============================================================" );
				if (GameUtils.isGameStopped())
				{
					String text = String.format(GameUtils.getResourceString(R.string.IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_FAILURE_SHORT), name, i+1, count);
					String ticker = String.format(GameUtils.getResourceString(R.string.IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_FAILURE_TICKER), i+1, count);
					GameUtils.showNotification(text, ticker, 1);
				}
				// The first failure stops the loop, so later files are not attempted and
				// errorMessage keeps that failure's text.
				break;
			}
		}

		view.downloadFailed = (view.errorMessage != null);
		view.downloadDone = true;
		owner.downloadThread = null;
	}
}
