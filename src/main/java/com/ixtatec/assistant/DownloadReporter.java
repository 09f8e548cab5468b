/*
 * Turns each download event into one info line in the log, tagged with the class name and made of
 * the event word, the task key and its address.
 */
package com.ixtatec.assistant;

import com.download.task.DownloadInfo;

/**
 * Reports each download event; here, to the log.
 */
public class DownloadReporter {

    private static final String TAG = DownloadReporter.class.getSimpleName();

    public static void reportQueued(DownloadInfo info) {
        report("queued", info);
    }

    public static void reportStarted(DownloadInfo info) {
        report("started", info);
    }

    public static void reportPaused(DownloadInfo info) {
        report("paused", info);
    }

    public static void reportCompleted(DownloadInfo info) {
        report("completed", info);
    }

    public static void reportReadError(DownloadInfo info) {
        report("read error", info);
    }

    public static void reportFailed(DownloadInfo info, int code, String message) {
        // Code and message are folded into the event text, so a failure logs as "failed <code>
        // <message>: <key> <url>".
        report("failed " + code + " " + message, info);
    }

    private static void report(String event, DownloadInfo info) {
        Logger.info(TAG, event + ": " + info.getKey() + " " + info.getUrl());
    }
}
