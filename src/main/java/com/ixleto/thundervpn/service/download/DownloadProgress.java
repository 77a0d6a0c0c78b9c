/*
 * Serializable snapshot of one download's progress, holding percent done and total and downloaded
 * megabytes, which DownloadService fills in and sends as a broadcast extra.
 */
package com.ixleto.thundervpn.service.download;

import java.io.Serializable;

public class DownloadProgress implements Serializable {
    private int percent;
    private long totalMb;
    private long downloadedMb;


    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setDownloadedMb(long downloadedMb) {
        this.downloadedMb = downloadedMb;
    }

    public long getDownloadedMb() {
        return downloadedMb;
    }

    public void setTotalMb(long totalMb) {
        this.totalMb = totalMb;
    }

    public long getTotalMb() {
        return totalMb;
    }
}
