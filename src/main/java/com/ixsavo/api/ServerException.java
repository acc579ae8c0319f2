/*
 * Error carrying a message, a numeric code and a second message, all set at construction.
 */
package com.ixsavo.api;

public class ServerException extends Throwable
{
    private int code;
    private String message;

    public ServerException(String message, int code, String message2) {
        super(message);
        this.code = code;
        this.message = message2;
    }
}
