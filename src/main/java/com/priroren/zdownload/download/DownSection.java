/*
 * An inclusive byte range, so begin 0 and end 99 give length 100. It also holds a weak,
 * non-serialized reference to its running HTTP call.
 */
package com.priroren.zdownload.download;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class DownSection implements Serializable {
    private static final long serialVersionUID = 4928103187030241955L;
    public long begin;
    public long end;
    public transient WeakReference<okhttp3.Call> call;

    public long getLength() {
        return end - begin + 1;
    }
}
