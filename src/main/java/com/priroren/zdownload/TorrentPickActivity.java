/*
 * Receives a URI through the launch intent and turns it into a torrent-add dialog. onCreate starts
 * the engine and tries openUri on the raw string, then on its URL-decoded form; it finishes the
 * activity if both fail or the intent has no data. openUri maps content URIs to a file path, a
 * background copy in the cache directory or a guessed external-storage path. It then dispatches by
 * scheme: ztorrent links via their src parameter, magnet links, other remote URIs and existing
 * local files. onActivityResult forwards picker results to NotificationCenter observers.
 */
package com.priroren.zdownload;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.FragmentActivity;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.download.TorrentAddDialog;
import com.priroren.zdownload.setting.AppSettings;

import com.priroren.zdownload.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.net.URLDecoder;

import org.apache.commons.io.FilenameUtils;

public class TorrentPickActivity extends FragmentActivity {

    private String ztorrentSource(Uri uri) {
        try {
            String src = uri.getQueryParameter("src");
            uri = Uri.parse(src);
            // magnet 소스는 여기서 추가하지 않음
            if (!uri.getScheme().equalsIgnoreCase("magnet")) {
                if (uri.getScheme().equalsIgnoreCase("file")) {
                    String path = uri.getPath();
                    if (new File(path).exists()
                            && FilenameUtils.getExtension(path).equalsIgnoreCase("torrent")) {
                        return path;
                    }
                }
                else if (FilenameUtils.getExtension(uri.getPath()).equalsIgnoreCase("torrent")) {
                    return uri.toString();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    private void handleZtorrentUri(Uri uri) {
        String src = ztorrentSource(uri);
        if (src != null) {
            TorrentAddDialog.showDialog(getSupportFragmentManager(), src, null, true);
        }
    }

    /**
     * Returns true when a dialog is shown or a background copy has been started, false otherwise
     * so onCreate can retry with a decoded string.
     */
    private boolean openUri(String uriString, String originalUri) {
        try {
            Uri uri, rawUri = Uri.parse(uriString);
            uri = rawUri;
            if (rawUri.getScheme().equalsIgnoreCase("content")) {
                Uri fileUri = CommonUtils.toFileUri(this, rawUri);
                if (fileUri != null && fileUri.getScheme().equalsIgnoreCase("file")) {
                    // A file URI is kept only if the file exists under both its decoded and
                    // encoded path, so a name needing percent-escapes, such as one with a space,
                    // falls back to the stream copy.
                    if (!new File(fileUri.getPath()).exists() || !new File(fileUri.getEncodedPath()).exists())
                        fileUri = null;
                }
                if(fileUri == null) {
                    try {
                        ContentResolver cr = getContentResolver();
                        // If opening fails, the catch prints the error and control falls through
                        // to the path guess below.
                        final ParcelFileDescriptor fd = cr.openFileDescriptor(rawUri, "r");
                        final FileDescriptor descriptor = fd.getFileDescriptor();
                        if (descriptor != null) {
                            CommonUtils.BackgroundTask task = new CommonUtils.BackgroundTask() {
                                @Override
                                public Object run() {
                                    // Every copy writes the same cache file name, so a later pick
                                    // overwrites an earlier one.
                                    File outFile = new File(TorrentPickActivity.this.getApplicationContext().getCacheDir(), "__temp__.tmp");
                                    String filePath = outFile.getAbsolutePath();
                                    FileInputStream fis = null;
                                    try {
                                        fis = new FileInputStream(descriptor);
                                        CommonUtils.writeStreamToFile(TorrentPickActivity.this.getApplicationContext(), fis, filePath);
                                    } finally {
                                        if (fis != null)
                                            try {
                                                fis.close();
                                            } catch (Exception e) {
                                            }
                                        try {
                                            fd.close();
                                        } catch (Exception e) {
                                        }
                                    }
                                    return filePath;
                                }

                                @Override
                                public void onResult(Object result) {
                                    TorrentAddDialog.showDialog(getSupportFragmentManager(), result.toString(), null, true);
                                }
                            };
                            CommonUtils.runInBackground(task);
                            // Returns before the copy finishes; onResult later opens the dialog
                            // with the cached file path.
                            return true;
                        }
                        // Reached only when getFileDescriptor returns null; the descriptor is
                        // closed before the path guess.
                        fd.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Guesses a path by dropping the leading empty part and the first segment:
                    // /external/Download/a.torrent splits to ["", external, Download, a.torrent]
                    // and becomes <external storage>/Download/a.torrent.
                    String[] parts = rawUri.getEncodedPath().split("/");
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    for (int i = 2; i < parts.length; i++) {
                        path += "/" + parts[i];
                    }
                    if (new File(path).exists()) {
                        TorrentAddDialog.showDialog(getSupportFragmentManager(), path, null, true);
                        return true;
                    }
                }
                else {
                    uri = fileUri;
                }
            }

            // A ztorrent URI is accepted only if ztorrentSource finds a usable source;
            // handleZtorrentUri then resolves it again for the dialog.
            if (uri.getScheme().equalsIgnoreCase("ztorrent")) {
                if (ztorrentSource(uri) == null) {
                    return false;
                }
                handleZtorrentUri(uri);
                return true;
            }
            else if (uri.getScheme().equalsIgnoreCase("magnet") || uri.getScheme().equalsIgnoreCase("agnet")) {
                String src = uriString;
                // An agnet URI is turned into a magnet one by prefixing m, so agnet:?xt=...
                // becomes magnet:?xt=....
                if(uri.getScheme().equalsIgnoreCase("agnet")) src = "m"+uriString;
                TorrentAddDialog.showDialog(getSupportFragmentManager(), src, null, true);
                return true;
            }
            else if (!uri.getScheme().equalsIgnoreCase("file")) {
                TorrentAddDialog.showDialog(getSupportFragmentManager(), uriString, null, true);
                return true;
            }
            else if (new File(uri.getPath()).exists()) {
                TorrentAddDialog.showDialog(getSupportFragmentManager(), uri.getPath(), null, true);
                return true;
            }
            else if (new File(uri.getEncodedPath()).exists()) {
                TorrentAddDialog.showDialog(getSupportFragmentManager(), uri.getEncodedPath(), null, true);
                return true;
            }
            else {
                if (new File(uri.getEncodedPath()).exists()) {
                    TorrentAddDialog.showDialog(getSupportFragmentManager(), uri.getEncodedPath(), null, true);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 118, 119 and 100 map to the IP filter file, restore file and document tree
        // notifications; results other than RESULT_OK are dropped, and super is always called.
        if (requestCode == 118) {
            if (resultCode == RESULT_OK) {
                NotificationCenter.getInstance().postNotification("NOTI_IP_FILTER_FILE_SELECT", data);
            }
        }
        else if (requestCode == 119) {
            if (resultCode == RESULT_OK) {
                NotificationCenter.getInstance().postNotification("NOTI_RESTORE_FILE_SELECT", data);
            }
        }
        else if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                NotificationCenter.getInstance().postNotification("NOTI_ACTION_OPEN_DOCUMENT_TREE", data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        int themeId = AppUtils.isDarkTheme() ? R.style.Theme_Transparent_Dark : R.style.Theme_Transparent;
        this.setTheme(themeId);

        Torrent.getInstance().start2();

        try {
            Intent intent = this.getIntent();
            Uri rawUri = intent.getData();
            // A launch without data throws here, and the catch finishes the activity.
            String uri = rawUri.toString();

            boolean opened = false;
            opened = openUri(uri, null);
            // The second try decodes percent escapes and turns + into spaces, so
            // magnet%3A%3Fxt%3D... (which has no parseable scheme) becomes magnet:?xt=....
            if(!opened) opened = openUri(URLDecoder.decode(uri, "UTF-8"), null);
            if(!opened) finish();
        } catch (Exception e) {
            finish();
        }
    }

}
