/*
 * Pulls an HTTP Live Streaming feed from a camera into Segment buffers, one step for each fill
 * call, by switching between two states. The polling state sleeps, downloads the playlist, takes
 * the number of its last .ts entry and queues it. The fetching state takes queued numbers,
 * downloads each segment into the caller's buffer and notifies the listener. state, segmentQueue
 * and lastSegmentNumber are shared by both states without synchronization, so fill calls should
 * come from one thread.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import android.text.TextUtils;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.contract.OnPlaybackReadyListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class HlsDownloader extends BaseDownloader {
    public static final String TAG4 = HlsDownloader.class.getSimpleName();

    private static final int POLL_INTERVAL_MS = 50;
    private static final int MAX_QUEUED_SEGMENTS = 3;
    private static final String SEGMENT_PREFIX = "amba_hls-";
    private static final String EMPTY = "";
    private static final String NEWLINE = "\n";
    private static final String PLAYLIST_PREFIX = "playlist";
    private static final String PLAYLIST_FILE = "playlist.m3u8";
    private static final String TS_EXTENSION = ".ts";
    private static final String HTTP_PREFIX = "http";
    private static final int FIRST_SEGMENT_NUMBER = 1;
    private static final String NON_DIGIT_REGEX = "\\D";
    private static final String PATH_SEPARATOR = "/";

    /**
     * Both state objects are created once and reused, so a switch only reassigns state.
     */
    private final DownloadState idleState = new PollingState();
    private final DownloadState fetchingState = new FetchingState();

    protected DownloadState state = idleState;
    private final String liveBaseUrl;
    private final String playlistUrl;
    private Queue<Long> segmentQueue = new LinkedList<Long>();

    /**
     * The value -1 means no segment has been fetched yet; while it holds, polling skips trimming
     * and gap checks.
     */
    private long lastSegmentNumber = -1;
    /**
     * Every transferSegment call reuses this buffer, copying at most 4096 bytes per read.
     */
    private final byte[] readBuffer = new byte[4096];
    private DefaultHttpClient httpClient = HttpClientFactory.createHttpClient(BaseDownloader.DEFAULT_PORT);

    public HlsDownloader(String ipAddress, OnPlaybackReadyListener listener) {
        super(listener);
        state = idleState;
        liveBaseUrl = HTTP_PREFIX + "://" + ipAddress + ":" + DEFAULT_PORT + "/live/";
        playlistUrl = liveBaseUrl + "amba.m3u8";
    }

    @Override
    public void fill(Segment segment) throws IOException, IllegalStateException, InterruptedException {
        // Each call performs one step, either one playlist poll or one segment download, so the
        // first data takes several calls to arrive.
        state.execute(segment);
    }

    private void sleepBeforePoll() throws InterruptedException {
        Thread.sleep(POLL_INTERVAL_MS);
    }

    /**
     * Every failure, whether from the network or from parsing, reaches the caller as a
     * NumberFormatException, which PollingState catches and logs.
     */
    private long fetchLatestSegmentNumber() throws NumberFormatException {
        String longHandle = EMPTY;

        try {
            longHandle = fetchPlaylist();
        }
        catch (ConnectException e) {
            throw new NumberFormatException(playlistUrl + ": ConnectException");
        }
        catch (SocketTimeoutException e) {
            throw new NumberFormatException(playlistUrl + ": SocketTimeoutException");
        }
        catch (Exception e) {
            throw new NumberFormatException(playlistUrl + ": Exception " + e.toString());
        }

        final String firstSegment = extractSegmentUrl(longHandle);
        final long segId = parseSegmentNumber(firstSegment);
        return segId;
    }

    private String fetchPlaylist() throws Exception {
        final StringBuilder builder = new StringBuilder();
        final HttpGet getRequest = new HttpGet(playlistUrl);
        HttpResponse response = httpClient.execute(getRequest);

        int statusCode = response.getStatusLine().getStatusCode();
        // Any status outside 2xx aborts the request, which releases the connection, and fails the
        // poll.
        if (statusCode / 100 != 2) {
            getRequest.abort();
            throw new IOException("readM3U8 HTTP error " + statusCode);
        }
        else {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()), 32 * 1024);
            String line = null;
            // Lines are joined again with \n whatever their original endings, and
            // extractSegmentUrl's Scanner later splits them on those.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append(NEWLINE);
            }
            reader.close();
        }
        return builder.toString();
    }

    private void transferSegment(String url, boolean crypt, Segment segment) throws IOException, InterruptedException {
        InputStream in = null;
        int bytesLastRead = 0;

        try {
            HttpGet getRequest = new HttpGet(url);
            HttpResponse response = httpClient.execute(getRequest);

            int statusCode = response.getStatusLine().getStatusCode();
            // This check is looser than the playlist's: only a status of 400 or above fails, and
            // any other response body is read as segment data.
            if (statusCode >= 400) {
                getRequest.abort();
                throw new IOException("transferSegment HTTP error " + statusCode);
            }

            if (!Thread.currentThread().isInterrupted()) {
                in = new BufferedInputStream(response.getEntity().getContent());
                // The loop stops at end of stream, when the segment is full, or on interrupt. Each
                // copy is clipped to the space left, so bytes beyond capacity are dropped.
                while (((bytesLastRead = in.read(readBuffer)) != -1) && !segment.isFull() && !Thread.currentThread().isInterrupted()) {
                    segment.buffer().put(readBuffer, 0, Math.min(bytesLastRead, segment.buffer().remaining()));
                }
            }
        }
        catch (BufferOverflowException boe) {
            // The overflow is logged and not rethrown, so FetchingState still notifies playback
            // ready for the partly filled segment.
            Log.w(TAG4, "fillSegment BufferOverflowException, segid/pos/size/bytesLastRead" + segment.id()
                    + "," + segment.buffer().position() + "," + segment.buffer().capacity() + "," + bytesLastRead);
        }
        finally {
            // in stays null if the thread was interrupted before reading began.
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Finds the newest segment number and queues it, then hands over to fetching once anything is
     * queued.
     */
    private class PollingState implements DownloadState {

        @Override
        public void execute(Segment segment) throws InterruptedException {
            try {
                sleepBeforePoll();
                final long segno = fetchLatestSegmentNumber();
                // An unchanged number means nothing new has appeared; the finally block still
                // switches to fetching if older entries remain queued.
                if (lastSegmentNumber == segno) {
                    return;
                } else if (lastSegmentNumber != -1 && !segmentQueue.isEmpty()) {
                    // This trims the oldest entries so that at most MAX_QUEUED_SEGMENTS remain
                    // before the new one is added. For example, 5 queued gives toDrop = 2, while 3
                    // or fewer gives zero or less and nothing is dropped.
                    int toDrop = segmentQueue.size() - MAX_QUEUED_SEGMENTS;
                    Log.i(TAG4, "toDrop," + toDrop);
                    while (toDrop-- > 0) {
                        segmentQueue.poll();
                    }
                    if (segmentQueue.contains(segno)) {
                        Log.i(TAG4, "avoid adding duplicate segno," + segno);
                        return;
                    }
                    // calculate diff and clear if negative or > 3
                    if (segno != FIRST_SEGMENT_NUMBER) {
                        // lastSegno ends up as the queue's tail, the most recently added number.
                        // The queue is non-empty here, since trimming always leaves at least three
                        // entries, so lastSegno is never null.
                        Long lastSegno = null;
                        for (Iterator<Long> iter = segmentQueue.iterator(); iter.hasNext();) {
                            lastSegno = iter.next();
                        }
                        final long diff = segno - lastSegno;
                        // A tail of 7 and a new number of 9 gives a diff of 2, so the queue is
                        // kept. A new 12 (diff 5) or a restart to 4 (diff -3) clears the queue
                        // first.
                        if ((diff < 0) || (diff > 3)) {
                            Log.i(TAG4, "dropping due to diff," + diff);
                            segmentQueue.clear();
                        }
                    }
                }
                // Reached on the first poll, when the queue is empty, or when a number passes the
                // checks above.
                segmentQueue.add(segno);
            } catch (NumberFormatException nfe) {
                Log.e(TAG4, "segment number", nfe);
            } finally {
                // This runs even after a failed poll, so any entry still queued moves the next
                // fill to fetching.
                if (!segmentQueue.isEmpty()) {
                    state = fetchingState;
                }
            }
        }
    }

    /**
     * Downloads one queued segment into the caller's buffer, then returns to polling once the
     * queue is drained.
     */
    private class FetchingState implements DownloadState {

        @Override
        public void execute(Segment segment) throws InterruptedException {
            // With an empty queue this call does nothing.
            final Long segno = segmentQueue.poll();
            if (segno != null) {
                // Data already in the segment is only logged; new bytes are appended after its
                // current position.
                if (segment.size() > 0) {
                    Log.w(TAG4, "segbuf size," + segment.size());
                }
                final String url = buildSegmentUrl(segno);
                try {
                    transferSegment(url.trim(), false, segment);
                    // Reached whenever transferSegment returns normally, including when it stopped
                    // early on interrupt or on a full buffer.
                    notifyPlaybackReady();
                } catch (ConnectException ce) {
                    Log.e(TAG4, "FetchTsSegment, " + url.trim(), ce);
                } catch (FileNotFoundException e) {
                    Log.e(TAG4, "FetchTsSegment, " + url.trim(), e);
                    return;
                } catch (SocketTimeoutException sock) {
                    Log.w(TAG4, "FetchTsSegment SocketTimeoutException, " + url.trim());
                    // position % 188 gives the bytes past the last whole 188-byte block.
                    Log.w(TAG4, "segment dl id/pos/leftover, " + segment.id() + "," + segment.buffer().position() + "," + segment.buffer().position() % 188);
                    return;
                } catch (IOException e) {
                    Log.e(TAG4, "FetchTsSegment, " + url.trim(), e);
                    return;
                } finally {
                    // The number is recorded even when the download failed, so the next poll that
                    // sees it as the latest treats it as nothing new.
                    lastSegmentNumber = segno;
                    if (segmentQueue.isEmpty()) {
                        state = idleState;
                    }
                }
            }
        }
    }

    /**
     * Takes the text after the last / up to and including .ts, then strips .ts and every non-digit
     * character. For example, .../amba_hls-42.ts becomes amba_hls-42.ts, then amba_hls-42, then
     * 42. Any digits elsewhere in the name are kept as well.
     */
    long parseSegmentNumber(String filename) throws NumberFormatException {
        if (TextUtils.isEmpty(filename)) {
            throw new NumberFormatException("URL is empty");
        }
        String workingVal = filename.substring(filename.lastIndexOf(PATH_SEPARATOR) + 1,
                filename.indexOf(TS_EXTENSION) + 3);
        workingVal = workingVal.replaceAll(TS_EXTENSION, EMPTY);
        workingVal = workingVal.replaceAll(NON_DIGIT_REGEX, EMPTY);
        return Long.parseLong(workingVal);
    }

    /**
     * Builds the reverse of parseSegmentNumber's input: 42 gives <liveBaseUrl>amba_hls-42.ts.
     */
    String buildSegmentUrl(long segno) {
        return liveBaseUrl + SEGMENT_PREFIX + segno + TS_EXTENSION;
    }

    /**
     * Returns the last line that contains .ts, prefixed with liveBaseUrl when it does not start
     * with http. Lines starting with playlist are never taken. The result is empty when no line
     * matches or when the thread is interrupted before one does.
     */
    String extractSegmentUrl(String playlist) {
        String tsSegment = EMPTY;
        Scanner scanner = null;
        try {
            scanner = new Scanner(playlist);
            while (scanner.hasNextLine() && !Thread.currentThread().isInterrupted()) {
                String line = scanner.nextLine();
                if (line.startsWith(PLAYLIST_PREFIX)) {
                    line.replace(PLAYLIST_FILE, EMPTY);
                } else {
                    if (line.contains(TS_EXTENSION)) {
                        if (!line.startsWith(HTTP_PREFIX)) {
                            line = liveBaseUrl + line;
                        }
                        tsSegment = line;
                    }
                }
            }
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return tsSegment;
    }

    /**
     * One step of the download loop; the step that runs is changed by assigning state.
     */
    public interface DownloadState {
        void execute(Segment segment) throws InterruptedException;
    }
}
