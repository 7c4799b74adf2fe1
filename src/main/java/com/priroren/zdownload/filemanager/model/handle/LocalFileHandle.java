/*
 * Backs the handle interface with a java.io.File on device storage. Reads use a plain
 * FileInputStream. Writes go through a DocumentFile content URI when FileUtils2.useDocumentFile()
 * is on and a DocumentFile resolves, otherwise through a FileOutputStream. Both are buffered with
 * BUFFER_SIZE. No transfer completion step is needed, and setOffset keeps the inherited 0.
 */
package com.priroren.zdownload.filemanager.model.handle;

import android.support.v4.provider.DocumentFile;

import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.util.FileUtils2;
import com.priroren.zdownload.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class LocalFileHandle extends NullFileHandle {
    File file;

    public LocalFileHandle(File file) {
        this.file = file;
    }

    @Override
    public long getSize() {
        return file.length();
    }

    @Override
    public boolean renameTo(FileHandle targetFile) {
        try {
            // Only the target's path string is used, so the target should be a local path; a
            // java.io.File rename returns false rather than throwing when it fails, for example
            // across volumes.
            return file.renameTo(new File(targetFile.getPath()));
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        InputStream fis = new FileInputStream(file);
        return new BufferedInputStream(fis, BUFFER_SIZE);
    }

    @Override
    public OutputStream openOutputStream() throws FileNotFoundException {
        OutputStream fos = null;
        if (FileUtils2.useDocumentFile()) {
            // A null DocumentFile falls back to direct file access.
            DocumentFile docFile = FileUtils2.getDocumentFile(file, false, true, true);
            if (docFile == null) {
                fos = new FileOutputStream(file);
            }
            else {
                fos = AppUtils.getAppContext().getContentResolver().openOutputStream(docFile.getUri());
            }
        }
        else {
            fos = new FileOutputStream(file);
        }
        return new BufferedOutputStream(fos, BUFFER_SIZE);
    }

    @Override
    public boolean delete() {
        try {
            // The result comes from checking existence afterwards, not from FileUtil's own
            // outcome.
            FileUtil.deleteFile(file.getAbsolutePath());
            return !file.exists();
        }
        catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean makeDirs() {
        try {
            // FileUtil.makeDirs signals success with 0; it creates the file's parent directory,
            // not the file.
            return (FileUtil.makeDirs(file.getParent()) == 0);
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean exists() {
        try {
            return file.exists();
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getPath() {
        return file.getPath();
    }

    @Override
    public RandomAccessFile openRandomAccessFile() throws FileNotFoundException {
        // Opened read-only, so any write through it throws IOException.
        return new RandomAccessFile(file, "r");
    }

    @Override
    public boolean needsCompletion() {
        return false;
    }
}
