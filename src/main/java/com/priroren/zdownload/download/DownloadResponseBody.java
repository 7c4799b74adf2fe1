/*
 * An abstract OkHttp callback that keeps a response's content length and whether range requests
 * are accepted.
 */
package com.priroren.zdownload.download;

public abstract class DownloadResponseBody implements okhttp3.Callback {
    boolean resumable;
    long length;

    public DownloadResponseBody(long contentLength, boolean acceptRange) {
        this.length = contentLength;
        this.resumable = acceptRange;
    }
}
