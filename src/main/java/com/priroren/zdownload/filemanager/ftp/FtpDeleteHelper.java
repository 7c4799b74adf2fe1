/*
 * Deletes an FTP directory tree depth-first: each level is listed, its files are deleted, its
 * subdirectories are handled by recursion, and the directory itself is removed last, once it is
 * empty.
 */
package com.priroren.zdownload.filemanager.ftp;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FtpDeleteHelper {

    /**
     * prefix is the parent path and fullname the child to delete; an empty fullname deletes prefix
     * itself. Example: prefix "/a" and fullname "b" give rootdir "/a/b", and a file "c" inside it
     * is deleted as "/a/b/c". Only IOExceptions thrown by the client propagate.
     */
    public static void deleteRecursively(FTPClient client, String prefix, String fullname) throws IOException {

        String rootdir = prefix;
        if (!fullname.equals("")) {
            rootdir = prefix + "/" + fullname;
        }

        FTPFile[] files = client.listFiles(rootdir);

        if (files != null && files.length > 0) {
            for (FTPFile file : files) {
                String name = file.getName();

                // Some servers list the "." and ".." entries; following them would recurse into
                // the same directory or its parent.
                if (name.equals(".") || name.equals("..")) {
                    continue;
                }

                String filePath = prefix + "/"
                        + fullname + "/" + name;

                if (fullname.equals("")) {
                    filePath = prefix + "/" + name;
                }

                if (file.isDirectory()) {
                    // remove the sub directory
                    deleteRecursively(client, rootdir, name);
                } else {
                    // delete the file
                    client.deleteFile(filePath);
                }
            }
        }

        // finally, remove the directory itself
        client.removeDirectory(rootdir);
    }
}
