/*
 * Pairs an HTTP status code with an optional parsed body; isSuccess accepts 200 to 299 by integer
 * division, so FAIL's -1 gives 0 and reads as failure.
 */
package com.torterex.wsdk.domain.camera;

public class HttpResponse<T>
{
    private final int responseCode;
    private final T body;

    public static HttpResponse FAIL = new HttpResponse(-1, null);

    public HttpResponse(int responseCode, T body)
    {
        this.responseCode = responseCode;
        this.body = body;
    }

    public boolean isSuccess()
    {
        return responseCode / 100 == 2;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public T getBody()
    {
        return body;
    }
}
