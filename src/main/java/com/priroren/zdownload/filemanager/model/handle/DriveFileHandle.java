/*
 * Exposes one Google Drive file for reading and deleting through the Drive API client: content is
 * downloaded as a media stream and deletion is a files().delete request. Renaming is refused, no
 * output stream is provided, makeDirs reports success without creating anything, and existence is
 * inferred from the file's metadata size. The path it returns is only the file's name.
 */
package com.priroren.zdownload.filemanager.model.handle;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.priroren.zdownload.filemanager.model.FileTabItem;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveFileHandle extends NullFileHandle {
    File file;
    Drive driveService;
    FileTabItem tabItem;

    public DriveFileHandle(Drive driveService, File file, FileTabItem tabItem) {
        this.driveService = driveService;
        this.file = file;
        this.tabItem = tabItem;
    }

    @Override
    public long getSize() {
        long size = 0;
        try {
            // getSize() returns a Long; a missing size unboxes into a NullPointerException, which
            // is caught here so the result is 0.
            size = file.getSize();
        }
        catch (Exception e) {
        }
        return size;
    }

    @Override
    public boolean renameTo(FileHandle targetFile) {
        return false;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // Each call issues a new download request for the file id.
        InputStream is = driveService.files().get(file.getId()).executeMediaAsInputStream();
        return new BufferedInputStream(is, BUFFER_SIZE);
    }

    @Override
    public OutputStream openOutputStream() {
        return null;
    }

    @Override
    public boolean delete() {
        try {
            driveService.files().delete(file.getId()).execute();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean makeDirs() {
        return true;
    }

    @Override
    public boolean exists() {
        boolean result = false;
        try {
            long size = file.getSize();
            // A file whose metadata size is zero or absent is reported as not existing.
            result = (size > 0);
        }
        catch (Exception e) {

        }
        return result;
    }

    @Override
    public String getPath() {
        return file.getName();
    }

    @Override
    public boolean needsCompletion() {
        return false;
    }
}
