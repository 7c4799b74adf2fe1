/*
 * Plain serializable record for one file or directory entry, holding its name, path, size,
 * position index and a checked flag; copy produces an independent record with the same field
 * values.
 */
package com.priroren.zdownload.download.data;

import java.io.Serializable;

public class FileItem implements Serializable {
    public String name;
    public String path;
    public long size;
    public boolean isDir;
    public int index;
    public boolean checked;

    /**
     * Leaves checked at its default of false.
     */
    public FileItem(String name, String path, long size, boolean isDir, int index) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.isDir = isDir;
        this.index = index;
    }

    public FileItem(String name, String path, long size, boolean isDir, int index, boolean checked) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.isDir = isDir;
        this.index = index;
        this.checked = checked;
    }

    /**
     * FileNode.copy calls this to duplicate each node's item.
     */
    public FileItem copy() {
        return new FileItem(this.name, this.path, this.size, this.isDir, this.index, this.checked);
    }

}
