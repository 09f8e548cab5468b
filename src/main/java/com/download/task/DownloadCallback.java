package com.download.task;

/**
 * Listener type that {@link com.download.DownloadConfig} holds for the calling app.
 */
public interface DownloadCallback {
}
