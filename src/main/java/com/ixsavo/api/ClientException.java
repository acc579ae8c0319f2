/*
 * Checked error carrying a message plus an optional second message and numeric code, zero when not
 * given.
 */
package com.ixsavo.api;

public class ClientException extends Throwable
{
    private int code;
    private String message;

    public ClientException(String message) {
        super(message);
        this.code = 0;
    }

    public ClientException(String message, String msg, int code) {
        super(message);
        this.message = msg;
        this.code = code;
    }
}
