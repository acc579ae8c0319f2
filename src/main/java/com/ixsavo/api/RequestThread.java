/*
 * Runs one HTTP request on its own thread through the owner's connection, then passes either the
 * response text or the caught exception to the matching ResponseCallback method.
 */
package com.ixsavo.api;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

class RequestThread extends Thread
{
    final ResponseCallback callback;
    final String httpMethod;
    final ApiClient owner;
    final Bundle params;
    final String url;

    RequestThread(ApiClient owner, String url, Bundle params, String httpMethod, ResponseCallback callback)
    {
        this.owner = owner;
        this.url = url;
        this.params = params;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        // Runtime exceptions are not caught here, so they end the thread without any callback.
        try
        {
            String response = this.owner.connection.request(this.url, this.params, this.httpMethod);
            this.callback.onSuccess(response);
            return;
        }
        catch (FileNotFoundException fileNotFoundException)
        {
            this.callback.onFileNotFound(fileNotFoundException);
            return;
        }
        catch (MalformedURLException malformedUrlException)
        {
            this.callback.onMalformedUrl(malformedUrlException);
            return;
        }
        catch (IOException ioException)
        {
            this.callback.onIoError(ioException);
        }
    }
}
