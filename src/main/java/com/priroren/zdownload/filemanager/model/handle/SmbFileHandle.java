/*
 * Adapts a jcifs SmbFile for network-share access. Its streams are the SmbFile's own, buffered
 * with BUFFER_SIZE. The FileTabItem opens the parent directory as an SmbFile for renames and
 * directory creation. jcifs reports failure by throwing, so a true result means only that no
 * exception occurred; failures become false or 0.
 */
package com.priroren.zdownload.filemanager.model.handle;

import com.priroren.zdownload.filemanager.model.FileTabItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jcifs.smb.SmbFile;

import org.apache.commons.io.FilenameUtils;

public class SmbFileHandle extends NullFileHandle {
    SmbFile smbFile;
    FileTabItem tabItem;

    public SmbFileHandle(SmbFile smbFile, FileTabItem tabItem) {
        this.smbFile = smbFile;
        this.tabItem = tabItem;
    }

    @Override
    public long getSize() {
        long size = 0;
        try {
            size = smbFile.length();
        }
        catch (Exception e) {
        }
        return size;
    }

    @Override
    public boolean renameTo(FileHandle targetFile) {
        try {
            // The new name is resolved in the file's current parent, and only the last component
            // of the target path is used, so a rename never moves the file to another directory.
            SmbFile parent = tabItem.openSmbFile(smbFile.getParent());
            String targetName = FilenameUtils.getName(targetFile.getPath());
            SmbFile newFile = new SmbFile(parent, targetName);
            smbFile.renameTo(newFile);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public InputStream openInputStream() throws IOException {
        InputStream fis = smbFile.getInputStream();
        return new BufferedInputStream(fis, BUFFER_SIZE);
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        // No completion step follows, matching needsCompletion returning false.
        OutputStream fos = smbFile.getOutputStream();
        return new BufferedOutputStream(fos, BUFFER_SIZE);
    }

    @Override
    public boolean delete() {
        try {
            smbFile.delete();
            return true;
        }
        catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean makeDirs() {
        try {
            SmbFile parentDir = tabItem.openSmbFile(smbFile.getParent());
            // Creates the parent directory and any missing ancestors; the file itself is not
            // created.
            parentDir.mkdirs();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean exists() {
        try {
            return smbFile.exists();
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getPath() {
        return smbFile.getPath();
    }

    @Override
    public boolean needsCompletion() {
        return false;
    }
}
