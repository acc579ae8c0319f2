/*
 * Runs UI work posted as messages for the global navigation activity, chosen by msg.what. It can
 * show or hide the navigation dialog, build and show the shared alert from GameLet's stored title,
 * message and button labels, close that alert, or reset the activity's content view. Unknown codes
 * do nothing.
 */
package com.nordanix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

class NavMessageHandler extends Handler
{
    final GlobalNavActivity activity;

    NavMessageHandler(GlobalNavActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        int what = msg.what;
        Log.debug("~~ handleMessage(" + what + ")");
        if(what == 13)
        {
            GlobalNavDialog.instance.showDialog();
        }
        else if(what == 14)
        {
            GlobalNavDialog.instance.hideDialog();
            // The activity is told only after the dialog has been hidden.
            activity.onDialogHidden();
        }
        else if(what == 16)
        {
            // A new alert is built only when none is showing, so a repeated request while one is
            // up is dropped.
            if(GameLet.instance.alertDialog == null || !GameLet.instance.alertDialog.isShowing())
            {
                // keep at least one second between the alert request and showing it
                final int elapsed = (int)(System.currentTimeMillis() - GameLet.instance.alertRequestTime);
                // For example, a request made 300 ms earlier sleeps 700 ms first. The sleep blocks
                // this handler's thread.
                if(elapsed < 1000)
                {
                    GameUtils.sleepMillis(1000 - elapsed);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(GlobalNavActivity.instance);
                builder.setCancelable(true);
                builder.setOnCancelListener(GlobalNavActivity.instance);
                GameLet.instance.alertDialog = builder.create();
                GameLet.instance.alertDialog.setTitle(GameLet.instance.alertTitle);
                GameLet.instance.alertDialog.setMessage(GameLet.instance.alertMessage);
                // One label gives a single neutral button; two labels give positive and negative
                // buttons. The activity receives every click and the cancel.
                if(GameLet.instance.alertSecondButton == null)
                {
                    GameLet.instance.alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, GameLet.instance.alertFirstButton, GlobalNavActivity.instance);
                }
                else
                {
                    GameLet.instance.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, GameLet.instance.alertFirstButton, GlobalNavActivity.instance);
                    GameLet.instance.alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, GameLet.instance.alertSecondButton, GlobalNavActivity.instance);
                }
                GameLet.instance.alertDialog.show();
            }
        }
        else
        {
            if(what == 17)
            {
                // GameLet is told of the close before dismiss, and only if the alert is actually
                // showing.
                if(GameLet.instance.alertDialog != null && GameLet.instance.alertDialog.isShowing())
                {
                    GameLet.instance.onAlertClosed();
                    GameLet.instance.alertDialog.dismiss();
                }
            }
            else if(what == 18)
            {
                GlobalNavActivity.instance.setContentView(activity.contentView);
            }
        }
    }
}
