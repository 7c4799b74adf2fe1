package com.priroren.zdownload.filemanager.model.handle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Backend-neutral view of one file on local storage, FTP, SMB or Drive, so copy code can read and
 * write through one type.
 */
public interface FileHandle {
    long getSize();
    /**
     * Returns the offset that took effect. Implementations return 0 when no offset was applied.
     */
    long setOffset(long offset);
    InputStream openInputStream() throws IOException;
    OutputStream openOutputStream() throws IOException;
    RandomAccessFile openRandomAccessFile() throws FileNotFoundException;
    boolean renameTo(FileHandle targetFile);
    boolean delete();
    boolean makeDirs();
    boolean exists();
    String getPath();
    // finishes a transfer that the backend leaves open after a stream is closed
    boolean completePending();
    // true when completePending() has to be called after a transfer
    boolean needsCompletion();
}
