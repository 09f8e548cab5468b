package com.download.task;

/**
 * A read from the response body failed; the task retries from the bytes already written.
 */
public class DownloadReadException extends Exception {
}
