/*
 * Receives the outcome of one RequestThread: the response text on success, or the specific
 * exception that ended it.
 */
package com.ixsavo.api;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public interface ResponseCallback {
    void onFileNotFound(FileNotFoundException exception);

    void onIoError(IOException exception);

    void onSuccess(String response);

    void onMalformedUrl(MalformedURLException exception);
}
