/*
 * Keeps the list of byte sections for a download and decides which one to fetch next. The methods
 * that read or change the list lock on this object. The list is null until the first addSection
 * call and after clear, and readers return null or 0 in that case. Sections whose call reference
 * is missing or cleared count as free.
 */
package com.priroren.zdownload.download;

import java.io.Serializable;
import java.util.ArrayList;

public class DownSectionManager implements Serializable {
    private static final long serialVersionUID = -4037186651903527749L;
    public final static int ONE_MEGABYTE = 1024 * 1024;
    public final static int FIFTY_MEGABYTES = ONE_MEGABYTE * 50;
    protected ArrayList<DownSection> _sections;

    public int size() {
        return _sections == null ? 0 : _sections.size();
    }

    public DownSection getSection(int index) {
        synchronized (this) {
            if (_sections == null) return null;
            if (_sections.size() <= index) return null;
            return _sections.get(index);
        }
    }

    public DownSection addSection(DownSection section) {
        synchronized (this) {
            if (_sections == null) _sections = new ArrayList<>();
            _sections.add(section);
            return section;
        }
    }

    public DownSection findSectionByCall(Object call) {
        synchronized (this) {
            if (_sections == null) return null;
            int size = _sections.size();
            for (int i = 0; i < size; i++) {
                DownSection section = _sections.get(i);
                if (section.call != null && section.call.get() == call)
                    return section;
            }
        }
        return null;
    }

    public void clear() {
        synchronized (this) {
            _sections = null;
        }
    }

    /**
     * Detaches the call. The section is dropped only once begin > end, so a range that still has
     * bytes stays available to be picked again.
     */
    public void releaseSection(DownSection section) {
        synchronized (this) {
            if (_sections == null) return;
            section.call = null;
            if (section.begin > section.end) {
                _sections.remove(section);
            }
        }
    }

    /**
     * Uses end - begin, so a one-byte section (begin == end) has length 0 and is never returned.
     * If every section is like that, the result is null.
     */
    public DownSection largestSection() {
        synchronized (this) {
            if (_sections == null) return null;
            int size = _sections.size();
            long largestLength = 0;
            int largestIndex = -1;
            for (int i = 0; i < size; i++) {
                DownSection section = _sections.get(i);
                long len = section.end - section.begin;
                if (len > largestLength) {
                    largestLength = len;
                    largestIndex = i;
                }
            }
            if (largestIndex != -1) return _sections.get(largestIndex);
            return null;
        }
    }

    /**
     * Works in three passes. First it takes the largest free section with at least one byte. Next,
     * it takes the first section, busy or not, whose end - begin is at least 50 MB, so a long
     * running range can be shared. Last, it takes the largest section by end - begin. With a busy
     * section of 0..99,999,999, the second pass returns it.
     */
    public DownSection pickSectionToDownload() {
        synchronized (this) {
            if (_sections == null) return null;

            int size = _sections.size();

            int largestIndex = -1;
            long largestLength = 0;
            int largestFreeIndex = -1;
            for (int i = 0; i < size; i++) {
                DownSection section = _sections.get(i);
                // A weak reference cleared by the garbage collector counts the same as no call.
                if (section.call == null || section.call.get() == null) {
                    long len = section.getLength();
                    if (len > largestLength) {
                        largestLength = len;
                        largestFreeIndex = i;
                    }
                }
            }
            if (largestFreeIndex != -1) return _sections.get(largestFreeIndex);

            largestIndex = -1;
            largestLength = -0;
            for (int i = 0; i < size; i++) {
                DownSection section = _sections.get(i);
                long len = section.end - section.begin;
                if (len >= FIFTY_MEGABYTES) {
                    largestIndex = i;
                    break;
                }
            }
            if (largestIndex != -1) return _sections.get(largestIndex);

            largestIndex = -1;
            largestLength = -0;
            for (int i = 0; i < size; i++) {
                DownSection section = _sections.get(i);
                long len = section.end - section.begin;
                if (len > largestLength) {
                    largestLength = len;
                    largestIndex = i;
                }
            }
            if (largestIndex != -1) return _sections.get(largestIndex);

            return null;
        }
    }

    /**
     * Returns the live list, not a copy, so the caller reads it without this object's lock.
     */
    public ArrayList<DownSection> getSections() {
        return _sections == null ? null : _sections;
    }
}
