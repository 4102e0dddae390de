/*
 * Part of the stand-in for the maker's patcher SDK (see NXPatcher): how much of a patch there
 * is and how much of it is in place.
 */
package com.callalin.pub.bar;

public class NXPatcherDownloadSize {
    private final long totalByte;
    private final long downloadedByte;
    private final int totalFileCount;
    private final int downloadedFileCount;

    public NXPatcherDownloadSize(long totalByte, long downloadedByte, int totalFileCount, int downloadedFileCount) {
        this.totalByte = totalByte;
        this.downloadedByte = downloadedByte;
        this.totalFileCount = totalFileCount;
        this.downloadedFileCount = downloadedFileCount;
    }

    public long getTotalByte() {
        return totalByte;
    }

    public long getDownloadedByte() {
        return downloadedByte;
    }

    public int getTotalFileCount() {
        return totalFileCount;
    }

    public int getDownloadedFileCount() {
        return downloadedFileCount;
    }
}
