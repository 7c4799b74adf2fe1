/*
 * Wraps a shared Apache Commons Net FTPClient and one remote path. Streams come from
 * retrieveFileStream and storeFileStream, which leave the data transfer open, so needsCompletion
 * is true: a caller closes the stream and then calls completePending before sending another
 * command on the same client. setOffset sets a restart offset so the next transfer resumes from
 * that byte. Failures become false or 0, except when opening a stream, which throws an IOException
 * carrying the server's reply.
 */
package com.priroren.zdownload.filemanager.model.handle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FtpFileHandle extends NullFileHandle {
    FTPClient client;
    String path;

    public FtpFileHandle(FTPClient client, String path) {
        this.client = client;
        this.path = path;
    }

    @Override
    public long getSize() {
        long size = 0;
        try {
            // Uses an MLST request; a server without it or a missing file ends in the catch and
            // yields 0.
            size = client.mlistFile(path).getSize();
        }
        catch (Exception e) {
        }
        return size;
    }

    @Override
    public long setOffset(long offset) {
        long result = 0;
        try {
            client.setRestartOffset(offset);
            // Returns the requested offset once it is set, otherwise 0.
            result = offset;
        }
        catch (Exception e) {
        }
        return result;
    }

    @Override
    public boolean renameTo(FileHandle targetFile) {
        try {
            // Only the last name components are sent, so renaming "/pub/a.zip" to "/pub/b.zip"
            // sends "a.zip" and "b.zip", resolved against the client's current working directory.
            return client.rename(FilenameUtils.getName(path), FilenameUtils.getName(targetFile.getPath()));
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // A null result means the server refused the transfer; its reply text becomes the
        // exception message.
        InputStream is = client.retrieveFileStream(path);
        if (is == null) {
            throw new IOException(client.getReplyString());
        }
        return new BufferedInputStream(is, BUFFER_SIZE);
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        OutputStream os = client.storeFileStream(path);
        if (os == null) {
            throw new IOException(client.getReplyString());
        }
        return new BufferedOutputStream(os, BUFFER_SIZE);
    }

    @Override
    public boolean delete() {
        try {
            return client.deleteFile(path);
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean makeDirs() {
        try {
            // java.io.File here only splits the path; a single MKD is issued for the immediate
            // parent.
            File file = new File(path);
            String parent = file.getParent();
            return client.makeDirectory(parent);
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean exists() {
        try {
            File file = new File(path);
            String parent = file.getParent();
            String name = FilenameUtils.getName(path);
            // Lists the parent and looks for an exact, case-sensitive name match, for example
            // "x.zip" in "/pub" for "/pub/x.zip".
            FTPFile[] files = client.listFiles(parent);
            for (FTPFile f : files) {
                if (f.getName().equals(name)) {
                    return true;
                }
            }
            return false;
        }
        catch (Exception e) {
        }
        return false;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean completePending() {
        try {
            // Reads the server's final reply for the transfer and returns true when it reports
            // success.
            return client.completePendingCommand();
        }
        catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean needsCompletion() {
        return true;
    }
}
