/*
 * Static helpers around the Google Drive v3 client. A credential is created with the full Drive
 * scope and exponential backoff, an account is attached by name, and a Drive service is built from
 * it. The remaining calls take that Drive to create folders, upload streams in chunks, find a
 * child by exact name or delete by id. It also writes and reads "google-drive" URIs carrying an
 * account and folder id, and builds a loopback download URL. One static current FileTabItem is
 * shared between callers, and most failures come back as null or false instead of an exception.
 */
package com.priroren.zdownload.filemanager;

import android.accounts.Account;
import android.net.Uri;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.priroren.zdownload.filemanager.model.FileTabItem;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DriveUtils {

    /**
     * Full read/write Drive scope, handed to usingOAuth2 as a one-element list.
     */
    private static final String[] DRIVE_SCOPES = {"https://www.googleapis.com/auth/drive"};

    /**
     * Query fragments meant to be appended to a Drive search query; findFile uses
     * QUERY_NOT_TRASHED so that directly trashed items are not matched.
     */
    public static final String QUERY_NOT_TRASHED = "explicitlyTrashed = false";
    public static final String QUERY_TRASHED = "trashed = true and explicitlyTrashed = true";
    /**
     * Holds the account and folder_id query parameters read by parseDriveUri; either field is null
     * when its parameter is absent from the URI.
     */
    public static class DriveUri {
        public String account;
        public String folderId;

        public DriveUri(String account, String folderId) {
            this.account = account;
            this.folderId = folderId;
        }
    }

    /**
     * A single process-wide slot: each setCurrentItem call replaces the previous value for every
     * caller of getCurrentItem.
     */
    private static FileTabItem currentItem;

    /**
     * The credential returned here has no account selected yet; createCredential adds one before a
     * service is built from it.
     */
    public static GoogleAccountCredential getCredential() {
        return GoogleAccountCredential.usingOAuth2(AppUtils.getAppContext(), Arrays.asList(DRIVE_SCOPES))
                .setBackOff(new ExponentialBackOff());
    }

    public static GoogleAccountCredential createCredential(String accountName) {
        GoogleAccountCredential credential = getCredential();
        setAccount(credential, accountName);
        return credential;
    }

    /**
     * Returns null when creating the transport or the builder throws, so callers must check for
     * null before issuing requests.
     */
    public static Drive buildDriveService(GoogleAccountCredential credential) {
        try {
            HttpTransport HTTP_TRANSPORT = AndroidHttp.newCompatibleTransport();
            JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
            // Google's address unless the system property points the client at a stand-in server
            return new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                    .setRootUrl(System.getProperty("zdownload.drive.root", Drive.DEFAULT_ROOT_URL))
                    .setApplicationName(AppUtils.getAppContext().getString(R.string.app_name))
                    .build();
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * With a null or empty folderId no parent is set, so Drive places the folder in the root. Only
     * the id field is requested, so the returned File carries just the new id. Returns null on any
     * failure.
     */
    public static File createFolder(Drive drive, String folderId, String folderName) {
        try {
            File fileMetadata = new File();
            fileMetadata.setName(folderName);
            fileMetadata.setMimeType("application/vnd.google-apps.folder");
            if (folderId != null && !folderId.isEmpty()) {
                fileMetadata.setParents(Collections.singletonList(folderId));
            }

            return drive.files().create(fileMetadata)
                    .setFields("id")
                    .execute();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The MIME type is taken from the file name. A fileSize of zero or less leaves the content
     * length unknown to the uploader. Returns the created File, or null after printing the stack
     * trace.
     */
    public static File uploadFile(Drive drive, String folderId, String fileName, long fileSize,
                                  InputStream inputStream, MediaHttpUploaderProgressListener progressListener) {
        try {
            String contentType = SizeFormatter.getMimeType(fileName);
            InputStreamContent mediaContent = new InputStreamContent(SizeFormatter.getMimeType(fileName), new BufferedInputStream(inputStream));
            if (fileSize > 0)
                mediaContent.setLength(fileSize);

            File fileMetadata = new File();
            fileMetadata.setName(fileName);
            fileMetadata.setMimeType(contentType);
            if (folderId != null && !folderId.isEmpty()) {
                fileMetadata.setParents(Collections.singletonList(folderId));
            }

            Drive.Files.Create create = drive.files().create(fileMetadata, mediaContent);
            MediaHttpUploader uploader = create.getMediaHttpUploader();
            // Turning off direct upload makes the uploader use the resumable protocol, which is
            // what allows chunked sending and progress callbacks to the listener.
            uploader.setDirectUploadEnabled(false);
            // upload in 256 KiB chunks
            uploader.setChunkSize(262144);
            if (progressListener != null) {
                uploader.setProgressListener(progressListener);
            }
            File file = create.execute();
            return file;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Requires a File fetched with the capabilities field, as findFile requests; otherwise
     * getCapabilities gives null and this call throws.
     */
    public static boolean canListChildren(File file) {
        return file.getCapabilities().getCanListChildren();
    }

    /**
     * "com.google" is the Android account type for Google accounts. A failure is printed and not
     * rethrown.
     */
    public static void setAccount(GoogleAccountCredential credential, String accountName) {
        try {
            Account account = new Account(accountName, "com.google");
            credential.setSelectedAccount(account);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setCurrentItem(FileTabItem item) {
        currentItem = item;
    }

    public static FileTabItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Chains createCredential and buildDriveService; the result is null whenever the service could
     * not be built.
     */
    public static Drive createDriveForAccount(String accountName) {
        try {
            GoogleAccountCredential credential = createCredential(accountName);
            return buildDriveService(credential);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Searches one folder only, the Drive root when folderId is null or empty, for an exact name
     * match that is not explicitly trashed. When several children share the name, only the first
     * in the response is returned. The requested fields include capabilities, so the result works
     * with canListChildren.
     */
    public static File findFile(Drive drive, String folderId, String fileName, boolean foldersOnly) {
        try {
            Drive.Files.List request = drive.files().list().setFields("files(id, name, capabilities, modifiedTime, mimeType, size, videoMediaMetadata)");
            if (folderId == null || folderId.isEmpty())
                folderId = "root";
            String query;
            // Example: folderId "abc" and fileName "it's" give "'abc' in parents and name =
            // 'it\'s' and explicitlyTrashed = false".
            if (foldersOnly)
                query = String.format("\'%s\' in parents and name = \'%s\' and mimeType = \'application/vnd.google-apps.folder\' and " + QUERY_NOT_TRASHED, escapeQuery(folderId), escapeQuery(fileName));
            else
                query = String.format("\'%s\' in parents and name = \'%s\' and " + QUERY_NOT_TRASHED, escapeQuery(folderId), escapeQuery(fileName));
            request.setQ(query);
            FileList files = request.execute();

            List<File> rets = files.getFiles();
            if (rets != null && rets.size() > 0)
                return rets.get(0);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // escapes backslashes and single quotes inside a quoted Drive query value
    private static String escapeQuery(String value) {
        if (value == null)
            return null;
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again; "a'b" becomes "a\'b".
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public static DriveUri parseDriveUri(String uriStr) {
        try {
            Uri uri = Uri.parse(uriStr);
            String scheme = uri.getScheme();
            if (scheme.equals("google-drive")) {
                String account_name = uri.getQueryParameter("account");
                String path_id = uri.getQueryParameter("folder_id");
                return new DriveUri(account_name, path_id);
            }
        } catch (Exception ex) {
        }
        return null;
    }
    public static String buildDriveUri(String account_email, String folder_id) {
        // google-drive://drive/?account=<account>&folder_id=<folder id>
        try {
            account_email = URLEncoder.encode(account_email, "UTF-8");
            folder_id = URLEncoder.encode(folder_id, "UTF-8");
            String uri = "google-drive://drive/?account=" + account_email + "&folder_id=" + folder_id;
            return uri;
        } catch (Exception ex) {
        }
        return null;
    }
    public static String buildDownloadUrl(String account_email, String folder_id, String file_name, long file_size) {
        if (account_email == null || folder_id ==null || account_email.isEmpty() || folder_id.isEmpty())
            return null;
        try {
            account_email = URLEncoder.encode(account_email, "UTF-8");
            folder_id = URLEncoder.encode(folder_id, "UTF-8");
            file_name = URLEncoder.encode(file_name, "UTF-8");
            String size = "" + file_size;
            size = URLEncoder.encode(size, "UTF-8");
            String url = "http://127.0.0.1:61093/gd/" + account_email + "/" + folder_id + "/" + size + "/" +file_name;
            return url;
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Drive's files.delete removes the file without moving it to the trash. Any exception gives
     * false.
     */
    public static boolean deleteFile(Drive drive, String fileid) {
        try {
            drive.files().delete(fileid).execute();
            return true;
        } catch (Exception ex) {
        }
        return false;
    }
}
