/*
 * Checks LegacyCameraCommandSender.getBackPackInfo against a fake IHttpClient that asserts the
 * requested URL and returns a fixed body and HTTP code. body() builds a reply in which the tests
 * set the status byte and the model index byte. A good reply is expected to give the index,
 * version and name, and a nonzero status byte or an HTTP error is expected to give null.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Pair;

import com.torterex.wsdk.domain.camera.HttpResponse;
import com.torterex.wsdk.domain.camera.IHttpClient;
import com.torterex.wsdk.domain.camera.IHttpResponseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * The camera's model query (GET /bacpac/cv) that decides how the connect job talks to the camera;
 * a null answer makes it ask again.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyCameraCommandSenderTest {

    /**
     * Only sendGETHttpResponse is answered; the other two methods do nothing or return null. The
     * assertion means a change to the URL built from host and port 80 fails every test.
     */
    private static CameraStatus backPackInfo(final int httpCode, final byte[] body) throws Exception {
        IHttpClient client = new IHttpClient() {
            @Override
            public Pair<byte[], Integer> sendGETHttpResponse(String url, int timeoutMs) {
                assertEquals("http://127.0.0.1/bacpac/cv", url);
                return new Pair<>(body, httpCode);
            }

            @Override
            public void sendToBoss(String ipAdress, String url, int connectedTimeout, int readTimeout) {
            }

            @Override
            public <T> HttpResponse<T> send(String url, int connectTimeoutMs, int readTimeoutMs, IHttpResponseHandler<T> parser) {
                return null;
            }
        };
        return new LegacyCameraCommandSender(RuntimeEnvironment.getApplication(), "127.0.0.1", 80, client).getBackPackInfo();
    }

    /**
     * Byte 0 carries the status and byte 2 the model index. The text holds version "HD3.11" and,
     * after a length byte of 4, the four-letter name "CAM1", all as US-ASCII.
     */
    private static byte[] body(int status, int modelIndex) {
        byte[] body = ("\0\0\0HD\0\0\0\0\0\0\0HD3.11" + (char) 4 + "CAM1").getBytes(StandardCharsets.US_ASCII);
        body[0] = (byte) status;
        body[2] = (byte) modelIndex;
        return body;
    }

    @Test
    public void replyGivesModelIndexVersionAndName() throws Exception {
        CameraStatus status = backPackInfo(200, body(0, 13));

        assertEquals(13, status.getIndex());
        assertEquals("HD3.11", status.getVersion());
        assertEquals("CAM1", status.getName());
    }

    @Test
    public void badStatusByteOrHttpErrorGivesNull() throws Exception {
        // The first call is a status byte of 1 with HTTP 200, and the second a good body with HTTP
        // 503.
        assertNull(backPackInfo(200, body(1, 13)));
        assertNull(backPackInfo(503, body(0, 13)));
    }
}
