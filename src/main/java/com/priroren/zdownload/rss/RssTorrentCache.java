/*
 * Downloads torrent files linked from RSS items and keeps valid ones in an rss_torrents directory
 * under the app's files directory. Each URL maps to one file named by the MD5 of the URL as passed
 * in, so lookup and storage agree however the request URL is re-encoded. A file counts as valid
 * only when Torrent can read it and reports a non-empty hash. download returns a valid cached file
 * at once; otherwise it fetches into a temp file and moves a valid result into the cache before
 * calling back.
 */
package com.priroren.zdownload.rss;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.velvabex.network.HttpRequester;
import com.galnoto.util.CommonUtils;
import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.setting.AppSettings;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;

public class RssTorrentCache {
    File cacheDir;
    private static RssTorrentCache INSTANCE = new RssTorrentCache();
    /**
     * Both a null parse result and a missing or empty "hash" entry count as invalid.
     */
    public static boolean isValidTorrent(File file) {
        Map<String, Object> map = Torrent.getInstance().readTorrentFile(file.getAbsolutePath());
        if (map == null)
            return false;

        String hash = (String) map.get("hash");
        if (hash == null || hash.length() == 0)
            return false;

        return true;
    }
    /**
     * Keeps subdirectories out of getCount.
     */
    public class FileOnlyFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            return file.isFile();
        }
    };

    /**
     * onComplete carries either a file with a null error, or a null file with an error.
     */
    public interface DownloadCallback {
        void onProgress(long currentSize, long totalSize);
        void onComplete(String url, File file, Throwable error);
    }
    /**
     * Runs through INSTANCE when the class loads; mkdirs has no effect if the directory already
     * exists.
     */
    RssTorrentCache() {
        cacheDir = new File(AppUtils.getAppContext().getFilesDir(), "rss_torrents");
        cacheDir.mkdirs();
    }

    private File fileFor(String url) {
        String name = CommonUtils.md5(url);
        return new File(cacheDir, name);
    }

    public static RssTorrentCache getInstance() {
        return INSTANCE;
    }

    /**
     * A missing, empty or unreadable file yields null, which makes download fetch the URL again.
     */
    public File getCachedFile(String url) {
        File file = fileFor(url);
        if (file.exists() && file.length()>0) {
            if (isValidTorrent(file)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Deletes the directory itself along with its files and ignores any error.
     */
    public void clear() {
        try {
            FileUtils.deleteDirectory(cacheDir);
        } catch (IOException e) {
        }
    }

    /**
     * Returns true once a request has started or a cached file has been reported, not when the
     * download finishes. Returns false only after an exception, which is also passed to the
     * callback.
     */
    public boolean download(final String url, final String referer, final String authToken, final boolean useCache, final @NonNull DownloadCallback callback) {
        String encodedUrl = url;
        try {
            Uri uri = Uri.parse(url);
            encodedUrl = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), null, null).toString();
            if (uri.getQueryParameterNames()!= null) {
                encodedUrl += "?";
                for (String key : uri.getQueryParameterNames()) {
                    String value = uri.getQueryParameter(key);
                    encodedUrl += key + "=" + URLEncoder.encode(value, "UTF-8") + "&";
                }
                // Removes the separator left after the last parameter.
                encodedUrl = StringUtils2.trimTrailingRepeats(encodedUrl, "&");
            }
        } catch (Exception e) {
            encodedUrl = url;
        }

        try {
            // A cache hit calls back synchronously, before any network work.
            if (useCache) {
                File file = getCachedFile(url);
                if (file != null) {
                    callback.onComplete(url, file, null);
                    return true;
                }
            }

            HttpRequester.RequestCallback requestCallback = new HttpRequester.RequestCallback() {
                @Override
                protected void onFailure(Call call, int errorCode, Throwable error) {
                    callback.onComplete(url, null, error);
                }

                @Override
                protected void onProgress(Call call, Response response, long current, long total) {
                    callback.onProgress(current, total);
                }

                @Override
                protected void onComplete(Call call, Response response, String content, File file) {
                    // Only a valid download replaces what is at the cache path, deleting a file or
                    // directory there first. The callback then reports the file at that path if it
                    // is non-empty, or an error.
                    if (useCache) {
                        File cachedFile = fileFor(url);
                        try {
                            if (isValidTorrent(file)) {
                                if (cachedFile.isDirectory()) {
                                    FileUtils.deleteDirectory(cachedFile);
                                } else {
                                    cachedFile.delete();
                                }
                                FileUtils.moveFile(file, cachedFile);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (cachedFile.exists() && cachedFile.length() > 0) {
                            callback.onComplete(url, cachedFile, null);
                        } else {
                            callback.onComplete(url, null, new Throwable("File not found !!"));
                        }
                    } else {
                        callback.onComplete(url, file, null);
                    }
                }
            };
            // The user agent is set only when one is configured; Referer and a Bearer
            // Authorization header are added only when given.
            HttpRequester.RequestBuilder requestBuilder = new HttpRequester.RequestBuilder(AppUtils.getAppContext());
            if (AppSettings.getInstance().getUserAgent().length() > 0)
                requestBuilder.setUserAgent(AppSettings.getInstance().getUserAgent());
            if (referer != null && referer.length() > 0)
                requestBuilder.addHeader("Referer", referer);
            if (authToken != null && (!authToken.isEmpty()))
                requestBuilder.addHeader("Authorization", "Bearer " + authToken);
            requestBuilder.setUrl(encodedUrl);
            // The temp file is named from the same URL hash as the cache entry.
            requestBuilder.setFile(HttpRequester.createTempFile(CommonUtils.md5(url), ".tmp"));
            requestBuilder.setCallback(requestCallback);

            requestBuilder.build().start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            callback.onComplete(url, null, e);
        }
        return false;
    }

    /**
     * Same as the full overload, but with no Authorization header.
     */
    public boolean download(final String url, final String referer, final boolean useCache, final @NonNull DownloadCallback callback) {
        return download(url, referer, null, useCache, callback);
    }

    public int getCount() {
        try {
            // Counts regular files only; listFiles returns null when the directory is missing,
            // which gives 0.
            File[] files = cacheDir.listFiles(new FileOnlyFilter());
            if (files != null) {
                return files.length;
            }
        } catch (Exception e) {
        }
        return 0;
    }
}
