/*
 * Receives a request's response bundle, server or client errors, and completion.
 */
package com.ixsavo.api;

import android.os.Bundle;

public interface RequestListener
{
    void onResponse(Bundle bundle);
    void onServerError(ServerException exception);
    void onRequestError(ClientException exception);
    void onFinish();
}
