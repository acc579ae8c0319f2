/*
 * Four static entry points, each passing its integer response or code unchanged to one handler
 * method on another class; they keep no state.
 */
package com.nordanix.android;

public class GluCallbacks {

    public static void buttonPromptCallback(int response)
    {
        ButtonPrompt.onResponse(response);
    }

    public static void quitGameCallback(int response)
    {
        GluFiles.onQuitGameResponse(response);
    }

    public static void sdDialogCallback(int response)
    {
        SdDialog.onResponse(response);
    }
    
    public static void iCallback(int code)
    {
        GluLog.onCallback(code);
    }
}
