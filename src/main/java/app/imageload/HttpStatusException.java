/*
 * An IOException that also carries an HTTP status code; every constructor chains down to the
 * four-argument one, which alone sets the field.
 */
package app.imageload;

import java.io.IOException;

public final class HttpStatusException extends IOException
{
    private static final long serialVersionUID = 1L;
    private final int statusCode;

    public HttpStatusException(int statusCode)
    {
        // Status 404 gives the message "Http request failed with status code: 404".
        this("Http request failed with status code: " + statusCode,statusCode);
    }

    public HttpStatusException(String message)
    {
        // -1 stands for no known status code.
        this(message, -1);
    }

    public HttpStatusException(String message,int statusCode)
    {
        this(message, statusCode,null);
    }

    public HttpStatusException(String message,int statusCode,Throwable cause)
    {
        super(message,cause);
        this.statusCode = statusCode;
    }
}
