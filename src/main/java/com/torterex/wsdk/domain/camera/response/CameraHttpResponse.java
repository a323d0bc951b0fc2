/*
 * Pairs an HTTP status code with the raw response body. FAIL and TIMEOUT are shared instances with
 * status 0 and -1 and an empty body.
 */
package com.torterex.wsdk.domain.camera.response;

public class CameraHttpResponse {
    public static final CameraHttpResponse FAIL = new CameraHttpResponse(0, new byte[]{});
    public static final CameraHttpResponse TIMEOUT = new CameraHttpResponse(-1, new byte[]{});

    private final byte[] response;
    private final int statusCode;

    public CameraHttpResponse(int statusCode, byte[] response) {
        this.statusCode = statusCode;
        this.response = response;
    }

    public boolean isSuccess() {
        // Integer division keeps the hundreds digit, so only 200 to 299 succeed. For example,
        // 204/100 = 2; 302, 0 and -1 fail.
        return statusCode / 100 == 2;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getResponse() {
        return response;
    }
}
