/*
 * Builds IDownloader instances for each kind of source. A live camera address gives either a
 * CameraDownloader reading UDP datagrams or an HlsDownloader polling over HTTP. Files and other
 * URIs go to a CameraDownloader over a UriDatagramReader.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import android.net.Uri;

import com.torterex.wsdk.domain.streaming.contract.IDownloader;
import com.torterex.wsdk.domain.streaming.contract.OnPlaybackReadyListener;

import java.io.File;

public class DownloaderFactory {
    public static IDownloader createNetworkDownloader(boolean useLtp, String ipAddress, OnPlaybackReadyListener listener) {
        if (useLtp) {
            // The UDP reader gets the address only inside its URI, while the CameraDownloader
            // receives the address directly as well.
            return new CameraDownloader(new NetworkDatagramReader(createUdpUri(ipAddress)), ipAddress, listener);
        }
        else {
            return new HlsDownloader(ipAddress, listener);
        }
    }

    public static IDownloader createFileDownloader(File sourceFile, OnPlaybackReadyListener listener) {
        return new CameraDownloader(new UriDatagramReader(Uri.fromFile(sourceFile)), listener);
    }

    static Uri createUdpUri(String ipAddress) {
        return DownloaderFactory.createUdpUri(ipAddress, 8554);
    }

    static Uri createUdpUri(String ipAddress, int port) {
        return new Uri.Builder().scheme("udp").encodedAuthority(ipAddress + ":" + port).path("/").build();
    }

    public static IDownloader createUriDownloader(Uri sourceUri, OnPlaybackReadyListener listener) {
        return new CameraDownloader(new UriDatagramReader(sourceUri), listener);
    }
}
