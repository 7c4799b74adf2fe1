/*
 * Subclasses override only the operations their backend supports, and everything else answers
 * false, 0 or null. Callers therefore have to check for null streams and false results: among
 * these handles, openRandomAccessFile is null for every one except the local handle, and
 * completePending stays false wherever needsCompletion is false.
 */
package com.priroren.zdownload.filemanager.model.handle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

// Base handle with empty defaults for every operation
public class NullFileHandle implements FileHandle {
    /**
     * 32 * 1024 = 32768 bytes, the size subclasses pass to their buffered stream wrappers.
     */
    public static final int BUFFER_SIZE = 32 * 1024;

    public NullFileHandle() {}

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public boolean renameTo(FileHandle targetFile) {
        return false;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return null;
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return null;
    }

    @Override
    public RandomAccessFile openRandomAccessFile() throws FileNotFoundException {
        return null;
    }

    @Override
    public boolean delete() {
        return false;
    }

    @Override
    public boolean makeDirs() {
        return false;
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public boolean completePending() {
        return false;
    }

    @Override
    public boolean needsCompletion() {
        return false;
    }

    @Override
    public long setOffset(long offset) {
        // Returning 0 tells the caller that no offset was applied.
        return 0;
    }
}
