/*
 * Parses handwritten media lists with MediaListJsonParser and the identity factory, and checks the
 * CameraMedia items. Each item's path joins the folder and file name, and its video flag, creation
 * time and size come from string fields. A truncated list must keep the entries parsed before the
 * cut, and a body that is not JSON must give an empty list instead of throwing.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torterex.wsdk.domain.camera.operation.media.model.CameraMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The camera's media list (GET :8080/gp/gpMediaList), from which the download job takes the last video.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaListJsonParserTest {

    private static MediaResponse<CameraMedia> parse(String json) {
        return new MediaListJsonParser<CameraMedia>().parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)),
                new GetCameraMediaCommand.IdentityCameraMediaFactory());
    }

    @Test
    public void listGivesPathsVideoFlagsAndTimesInOrder() {
        // The second file has "mod":"bad" and no "ls", yet it is still listed, so a bad field does
        // not drop its file.
        MediaResponse<CameraMedia> response = parse("{\"id\":\"77\",\"media\":[{\"d\":\"100GOPRO\",\"x\":[1],\"fs\":["
                + "{\"n\":\"GOPR0001.MP4\",\"mod\":\"1439245434\",\"s\":\"1000\",\"ls\":\"-1\"},"
                + "{\"n\":\"GOPR0002.JPG\",\"mod\":\"bad\",\"s\":\"20\"}]}]}");

        List<CameraMedia> files = response.getData();
        assertEquals("77", response.getSdCardGuid());
        assertEquals(2, files.size());
        assertEquals("/100GOPRO/GOPR0001.MP4", files.get(0).getFilePathOnCamera());
        assertTrue(files.get(0).isVideo());
        // The "mod" string is read as a number of seconds and kept as it is.
        assertEquals(1439245434L, files.get(0).getCreated());
        assertEquals(1000L, files.get(0).getHighResFileSize());
        assertFalse(files.get(1).isVideo());
    }

    @Test
    public void brokenListKeepsTheFilesReadBeforeTheBreak() {
        // The JSON breaks off inside the second file's name.
        List<CameraMedia> files = parse("{\"id\":\"77\",\"media\":[{\"d\":\"100GOPRO\",\"fs\":["
                + "{\"n\":\"GOPR0001.MP4\",\"mod\":\"1439245434\",\"s\":\"1000\"},{\"n\":\"GOPR00").getData();

        assertEquals(1, files.size());
        assertEquals("/100GOPRO/GOPR0001.MP4", files.get(0).getFilePathOnCamera());
    }

    @Test
    public void bodyThatIsNoJsonGivesAnEmptyList() {
        // An HTML error page gives an empty list, not an exception.
        assertTrue(parse("<html>404</html>").getData().isEmpty());
    }
}
