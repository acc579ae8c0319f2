/*
 * Runs HTTP requests off the caller's thread, one new RequestThread per request, all sharing one
 * connection.
 */
package com.ixsavo.api;

import android.os.Bundle;

public class ApiClient
{
    HttpConnection connection;

    public ApiClient(HttpConnection conn) {
        this.connection = conn;
    }

    public void request(final String url, final Bundle params, final String httpMethod, final ResponseCallback callback)
    {
        // Returns at once; callbacks run on that thread.
        new RequestThread(this, url, params, httpMethod, callback).start();
    }

    public void get(String url, ResponseCallback callback) {
        request(url, new Bundle(), "GET", callback);
    }
}
