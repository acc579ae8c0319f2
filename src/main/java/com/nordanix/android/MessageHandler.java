/*
 * Runs actions on the Handler's thread, selected by msg.what from 1 to 19; any other code is
 * logged and ignored. Most codes forward to a singleton manager, and codes 7 and 8 pass msg.obj on
 * as a String. Code 14 builds and shows an alert from fields that the caller must first set on the
 * GameLet activity: title, message, button texts and request time. Code 15 dismisses that dialog.
 */
package com.nordanix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler
{
    final GameLet activity;
    MessageHandler(GameLet a)
    {
        activity = a;
    }

    /* (non-Javadoc)
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public void handleMessage(Message msg)
    {
        int oper = msg.what;

        Log.d("~~ handleMessage(" + oper + ")");

        if (oper == 1)
        {
            activity.launchWebsite();
        }
        else if (oper == 2)
        {
            // Below Android 2.3 the movie runs in a separate activity started for a result. Newer
            // versions use Navigator, which is why code 3 only closes on newer versions.
            if (GameUtils.isOlderThanAndroid23() == true)
            {
                Intent deviceMovieActivityIntent = new Intent(GameLet.instance, DeviceMovieActivity.class);
                GameLet.instance.startActivityForResult(deviceMovieActivityIntent, -87368188 );
            }
            else
            {
                Navigator.instance.openMovie();
            }
        }
        else if (oper == 3)
        {
            if (GameUtils.isOlderThanAndroid23() == false)
            {
                Navigator.instance.closeMovie();
            }
        }
        else if (oper == 4)
        {
            NgsFileList.instance.scanProduct();
        }
        else if (oper == 5)
        {
            NgsFileList.instance.minimize();
        }
        else if (oper == 6)
        {
            NgsFileList.instance.broadcastCurrentPosition();
        }
        else if (oper == 7)
        {
            // msg.obj must be a String here and for code 8; any other object throws
            // ClassCastException.
            NgsFileList.instance.share((String)msg.obj);
        }
        else if (oper == 8)
        {
            NgsFileList.instance.openTweetDeck((String)msg.obj);
        }
        else if (oper == 9)
        {
            UiMetrics.instance.postAnnouncement();
        }
        else if (oper == 10)
        {
            UiMetrics.instance.postScratchcard();
        }
        else if (oper == 11)
        {
            GlobalNavDialog.instance.openCaptureScreen();
        }
        else if (oper == 12)
        {
            GlobalNavDialog.instance.openViewScreenshots();
        }
        else if (oper == 13)
        {
            GameLet.instance.remoteValidate();
        }
        else if (oper == 14)
        {
            // Skipped while a dialog is already showing, so repeated 14 messages never stack
            // dialogs.
            if (activity.dialog == null || activity.dialog.isShowing() == false)
            {
                // Keeps at least one second between the request and the dialog appearing. For
                // example, an elapsed time of 300 ms sleeps 700 ms, blocking this Handler's
                // thread.
                final int elapsedTime = (int) (System.currentTimeMillis() - activity.dialogRequestTime);
                if (elapsedTime < 1000){
                    GameUtils.sleepMillis(1000 - elapsedTime);
                }

                AlertDialog.Builder b = new AlertDialog.Builder(GameLet.instance);
                b.setCancelable(true);
                b.setOnCancelListener(GameLet.instance);
                activity.dialog = b.create();
                activity.dialog.setTitle(activity.dialogTitle);
                activity.dialog.setMessage(activity.dialogMessage);

                if (activity.dialogSecondButtonText == null) // no second button text: single neutral button
                {
                    activity.dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                            activity.dialogButtonText, GameLet.instance);
                }
                else
                {
                    // Two buttons become positive and negative. Both report to GameLet.instance,
                    // as does the cancel listener set above.
                    activity.dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            activity.dialogButtonText, GameLet.instance);
                    activity.dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            activity.dialogSecondButtonText, GameLet.instance);
                }

                activity.dialog.show();
            }
        }
        else if (oper == 15)
        {
            if (activity.dialog != null && activity.dialog.isShowing())
            {
                // The activity is notified before dismiss, and only if the dialog was actually
                // showing.
                activity.onDialogDismiss();
                activity.dialog.dismiss();
            }
        }
        else if (oper == 16)
        {
            PushNotificationManager.instance.acceptInstall();
        }
        else if (oper == 17)
        {
            TapjoyManager.instance.isCapable();
        }
        else if (oper == 18)
        {
            TapjoyManager.instance.isAriesDevice();
        }
        else if (oper == 19)
        {
            TapjoyManager.instance.onResume();
        }
    }
}
