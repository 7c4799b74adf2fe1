/*
 * A single eagerly created, process-wide instance holding a map from string keys to FTPClient
 * objects; the private constructor prevents any other instance.
 */
package com.priroren.zdownload.filemanager.ftp;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;

public class FtpClientPool {
    private static FtpClientPool INSTANCE = new FtpClientPool();

    public static FtpClientPool getInstance() {
        return INSTANCE;
    }

    Map<String, FTPClient> clients = new HashMap<>();

    private FtpClientPool() {

    }
}
