/*
 * A FileItem subtype with no added state or behaviour.
 */
package com.priroren.zdownload.download.data;

public class UpFileItem extends FileItem {

    public UpFileItem(String name, String path, long size, boolean isDir, int index) {
        super(name, path, size, isDir, index);
    }
}
