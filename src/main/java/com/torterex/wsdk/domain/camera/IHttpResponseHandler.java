package com.torterex.wsdk.domain.camera;

import java.io.InputStream;

/**
 * Turns the body of a successful reply into a result.
 */
public interface IHttpResponseHandler<T> {

    T handleResponse(InputStream in);
}
