/*
 * Holds one download's identity and progress. DownloadDatabase fills it from a stored row, and
 * DownloadTask reads and updates its size, written bytes and status.
 */
package com.download.task;

/**
 * What a download is (key, type, address, file) and how far it has got. A new info's total size
 * is -1, which DownloadTask reads as "size not known yet".
 */
public class DownloadInfo {

    /**
     * Row id from DownloadDatabase; zero until queryTask sets it.
     */
    private long id;
    /**
     * Matches the store's unique task_key column, so one key names one row.
     */
    private final String key;
    private final int type;
    private final String name;
    private final String url;
    private final String filePath;
    private final String extra;
    private long totalSize = -1;
    private long downloadedSize;
    /**
     * Starts at 1, the same default as the store's status column; the tests see 4 after a cancel,
     * 5 at the end of a download and 7 on failure.
     */
    private int status = 1;

    public DownloadInfo(String key, int type, String name, String url, String filePath, String extra) {
        this.key = key;
        this.type = type;
        this.name = name;
        this.url = url;
        this.filePath = filePath;
        this.extra = extra;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getExtra() {
        return extra;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
