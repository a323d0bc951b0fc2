/*
 * Runnable task whose run method has an empty body and does nothing.
 */
package com.dalnevan.trackattack.data.upload;

public class MetadataUploader implements Runnable {

    @Override
    public void run() {
    }
}
