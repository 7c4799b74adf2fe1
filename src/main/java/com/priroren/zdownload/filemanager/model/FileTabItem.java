/*
 * Describes one file-manager tab and connects to what it shows. A tab has a kind from FileType, a
 * path, optional credentials and domain, and an optional FtpItem whose credentials take precedence
 * over the tab's own. It also holds a stack of file ids and a remembered ascending or descending
 * order for each sort type. Most setters store the value and then pass the tab to
 * FileTabManager.updateTab, but the sort-order map is updated without that call. openSmbFile and
 * createAuthentication build jcifs objects from the credentials, connectFtp opens and logs into an
 * FTP or FTPS server from the FtpItem, and showSortDialog lets the user change the sort type and
 * order.
 */
package com.priroren.zdownload.filemanager.model;

import com.priroren.zdownload.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.filemanager.ftp.FtpItem;
import com.priroren.zdownload.filemanager.samba.SmbItem;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

public class FileTabItem implements Serializable {
    public enum FileType {
        LOCAL, SMB, FTP, GD
    }

    private static final long serialVersionUID = 1832562328722042315L;
    /**
     * Sort types are list indices 0 to 2 and must follow the order of the labels in
     * showSortDialog.
     */
    public static int sortByName = 0;
    public static int sortBySize = 1;
    public static int sortByDate = 2;
    public FtpItem ftp;
    public String itemId;
    public int sortType;
    public int sortOrder;
    /**
     * Held by reference, so copyFrom leaves two tabs sharing the same stack.
     */
    public Stack<String> fileId;
    @SuppressLint("UseSparseArrays")
    Map<Integer, Integer> _sortOrderType = new HashMap<Integer, Integer>();
    private FileType type = FileType.LOCAL;
    /**
     * Each new instance draws a random id. copyFrom keeps the receiving tab's own id, and
     * deserialization restores the saved id, because field initializers do not run for a
     * Serializable class being read back.
     */
    private String id = UUID.randomUUID().toString();
    private String title;
    private String path;
    private String userName;
    private String password;
    private String domain;

    /**
     * Leaves credentials, domain and ftp null; getPath and getDisplayTitle turn a null path or
     * title into an empty string.
     */
    public FileTabItem(FileType type, String title,
                       String path, Stack<String> fileId) {
        this.type = type;
        this.title = title;
        this.path = path;
        this.fileId = fileId;
    }

    /**
     * fileId stays null with this constructor.
     */
    public FileTabItem(FileType type, String title,
                       String path, String domain, String userName, String password) {
        this.type = type;
        this.title = title;
        this.path = path;
        this.domain = domain;
        this.userName = userName;
        this.password = password;
    }

    /**
     * Starts at the server's initial directory. Later credential reads go to the FtpItem, not to
     * the copied fields.
     */
    public FileTabItem(FtpItem o) {
        this.type = FileType.FTP;
        this.title = o.getDisplayTitle();
        this.path = o.getInitDir();
        this.userName = o.getUsername();
        this.password = o.getPassword();
        this.ftp = o;
        this.itemId = o.getId();
    }

    public FileTabItem(SmbItem o) {
        this.type = FileType.SMB;
        this.title = o.getTitle();
        this.path = "smb://" + o.getAddress();
        this.domain = o.getDomain();
        this.userName = o.getUsername();
        this.password = o.getPassword();
        this.ftp = null;
        this.itemId = o.getId();
    }

    /**
     * Persists the tab through FileTabManager after each public setter except setSortOrderForType
     * and toggleSortOrder.
     */
    private void saveChanges() {
        FileTabManager.getInstance().updateTab(this);
    }

    public int getSortOrderForType(int sortType) {
        Integer sortOrder = _sortOrderType.get(sortType);

        if (sortOrder == null) {
            return sortOrderAscending;
        } else {
            return sortOrder;
        }
    }

    /**
     * Any failure while building the credentials yields null instead of an exception.
     */
    public NtlmPasswordAuthentication createAuthentication() {
        try {
            return new NtlmPasswordAuthentication(getDomain(),
                    getUserName(), getPassword());
        } catch (Exception ex) {
            return null;
        }
    }

    public SmbFile openSmbFile(String fullPath) {
        SmbFile smbFile = null;
        try {

            String u = getUserName();
            String p = getPassword();
            // credentials embedded in the URL take precedence over the stored ones
            try {
                // User info 'bob:pw' overrides both values. Java's split drops a trailing empty
                // piece, so 'bob:' yields only ['bob']: u becomes bob, reading credits[1] throws,
                // and the stored password stays. With no user info, getUserInfo returns null, the
                // split throws and both stored values stay.
                Uri uri = Uri.parse(fullPath);
                String userInfo = uri.getUserInfo();
                String[] credits = userInfo.split(":");
                if (!credits[0].isEmpty()) {
                    u = credits[0];
                }
                if (!credits[1].isEmpty()) {
                    p = credits[1];
                }
            } catch (Exception ex) {

            }
            // If either value is empty, the file opens anonymously. A null value throws here and
            // reaches the outer catch, which also falls back to anonymous.
            if (u.isEmpty() || p.isEmpty()) {
                smbFile = new SmbFile(fullPath,
                        NtlmPasswordAuthentication.ANONYMOUS);
            } else {
                NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(getDomain(),
                        u, p);

                smbFile = new SmbFile(fullPath, auth);

            }
        } catch (Exception ex) {
            try {
                // If even the anonymous form fails, for example on a malformed URL, null is
                // returned.
                smbFile = new SmbFile(fullPath,
                        NtlmPasswordAuthentication.ANONYMOUS);
            } catch (Exception ex2) {

            }
        }

        return smbFile;
    }

    /**
     * Returns null when the tab has no FtpItem. Otherwise it returns a logged-in client, or
     * throws: with the server's reply when the greeting is not a positive completion, or with
     * 'Access denied.' when login fails. The caller owns the returned client and must disconnect
     * it.
     */
    public FTPClient connectFtp(boolean listHiddenFiles)
            throws Exception {
        boolean success = false;
        FTPClient ftpClient = null;

        if (ftp == null)
            return null;

        if (ftp.ftp_tls) {
            // ftp.implicit chooses implicit TLS over explicit; certificates are checked with the
            // JVM's default trust manager.
            FTPSClient sslClient = new FTPSClient(ftp.implicit);
            sslClient.setTrustManager(
                    TrustManagerUtils.getDefaultTrustManager(null));
            ftpClient = sslClient;
        } else {
            ftpClient = new FTPClient();
        }

        String encoding = ftp.getEncoding();
        // An empty encoding setting turns on UTF-8 autodetection; any other value fixes the
        // control encoding.
        if (encoding.isEmpty()) {
            ftpClient.setAutodetectUTF8(true);
        } else {
            ftpClient.setControlEncoding(ftp.getEncoding());
        }

        // Both timeouts are in milliseconds: 30 seconds to connect and 60 seconds for data reads.
        ftpClient.setConnectTimeout(30000);
        ftpClient.setDataTimeout(60000);
        ftpClient.setListHiddenFiles(listHiddenFiles);
        ftpClient.connect(ftp.getHost(), ftp.port);

        int replyCode = ftpClient.getReplyCode();
        if (FTPReply.isPositiveCompletion(replyCode)) {

            String userName = ftp.getUsername();
            String password = ftp.getPassword();
            success = ftpClient.login(userName, password);
            if (success) {
                // The transfer type is set after login, since it is sent as a command on the
                // logged-in session. Active or passive mode then follows the FtpItem flag.
                ftpClient.setFileType(ftp.file_type);

                if (ftp.active_mode) {
                    ftpClient.enterLocalActiveMode();
                } else {
                    ftpClient.enterLocalPassiveMode();
                }
            } else {
                // The connection is closed before throwing, so a failed login leaves no session
                // open.
                ftpClient.logout();
                ftpClient.disconnect();
                throw new Exception("Access denied.");
            }

        } else {
            String reply = ftpClient.getReplyString();
            ftpClient.disconnect();
            throw new Exception(reply);
        }

        return success ? ftpClient : null;
    }

    public void setSortOrderForType(int sortType, int sortOrder) {
        _sortOrderType.put(sortType, sortOrder);
    }

    public void showSortDialog(Activity context, final SortChangeListener listener) {

        int r_sortArray[] = {
                R.string.app_sort_by_name,
                R.string.app_sort_by_size,
                R.string.app_sort_by_date
        };

        // sortOptionCount must equal the length of r_sortArray, or the loop reads past the end of
        // it.
        String items[] = new String[sortOptionCount];

        for (int i = 0; i < sortOptionCount; i++) {

            int sortOrder = getSortOrderForType(i);
            // Each label marks the current type with a check and shows that type's stored order.
            // If size is current and sorted descending, its label reads '√ ' + size label + '  ▼'.
            items[i] = (i == this.getSortType() ? "√ " : "  ")
                    + context.getString(r_sortArray[i])
                    + " "
                    + (sortOrder == sortOrderAscending ? " ▲" : " ▼");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setNegativeButton(
                R.string.app_cancel, null);
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Picking another type keeps that type's remembered order. From name ascending,
                // picking name again gives name descending, while picking size restores whatever
                // order size last used.
                int sortOrder = getSortOrderForType(which);

                // choosing the current sort type again flips its order
                if (which == FileTabItem.this.getSortType()) {
                    sortOrder = (sortOrder == sortOrderAscending ? sortOrderDescending : sortOrderAscending);
                }

                // setSortType persists the tab; the order is then written to the map for the new
                // current type.
                FileTabItem.this.setSortType(which);
                FileTabItem.this.setSortOrderForType(FileTabItem.this.getSortType(), sortOrder);
                if (listener != null) {
                    listener.onSortChanged();
                }

            }
        });
        builder.create().show();
    }

    /**
     * Copies the descriptive fields but not id or the sort-order map, shares fileId and ftp by
     * reference, and does not persist.
     */
    public void copyFrom(FileTabItem o) {
        this.title = o.title;
        this.type = o.type;
        this.path = o.path;
        this.userName = o.userName;
        this.password = o.password;
        this.domain = o.domain;
        this.ftp = o.ftp;
        this.itemId = o.itemId;
        this.sortType = o.sortType;
        this.sortOrder = o.sortOrder;
        this.fileId = o.fileId;
    }

    public void setFileId(Stack<String> fileId) {
        this.fileId = fileId;
        saveChanges();
    }

    public String getDomain() {
        return domain;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        saveChanges();
    }

    public void setPassword(String password) {
        this.password = password;
        // Also writes the value into the FtpItem, because getPassword reads from it whenever ftp
        // is set.
        if (this.ftp != null) {
            this.ftp.password = password;
        }
        saveChanges();
    }

    public Stack<String> getFileId() {
        return fileId;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
        saveChanges();
    }

    public void setPath(String path) {
        this.path = path;
        saveChanges();
    }

    public int getIconResId() {
        return type == FileType.SMB ? R.drawable.ic_cast_white_18dp
                : (type == FileType.FTP ? R.drawable.ic_network_wifi_white_18dp
                : (type == FileType.GD ? R.drawable.ic_cloud_queue_white_18dp
                : R.drawable.ic_sd_storage_white_18dp));
    }

    /**
     * Flips only the map entry; unlike the setters, nothing is persisted.
     */
    public void toggleSortOrder(int which) {
        int sortOrder = getSortOrderForType(which);
        _sortOrderType.put(which, (sortOrder == sortOrderAscending ? sortOrderDescending
                : sortOrderAscending));
    }

    public void setTitle(String title) {
        this.title = title;
        saveChanges();
    }

    public String getId() {
        return id;
    }

    public void setUserName(String username) {
        this.userName = username;
        if (this.ftp != null) {
            this.ftp.username = username;
        }
        saveChanges();
    }

    public String getPassword() {
        return ftp == null ? password : ftp.getPassword();
    }

    public String getPath() {
        // Never null: a missing path reads as an empty string.
        return path == null ? "" : path;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getSortType() {
        return sortType;
    }

    public String getDisplayTitle() {
        return ftp != null ? ftp.getDisplayTitle()
                : (title == null ? "" : title);
    }

    public FileType getType() {
        return type;
    }

    public String getTypeLabel() {
        int r_id = type == FileType.SMB ? R.string.app_filemanager_tab_title_smb
                : (type == FileType.FTP ? R.string.app_filemanager_tab_title_ftp
                : (type == FileType.GD ? R.string.app_filemanager_tab_title_gd
                : R.string.app_filemanager_tab_title_local));
        return AppUtils.getAppContext().getString(r_id);
    }

    public String getUserName() {
        return ftp != null ? ftp.getUsername()
                : (userName == null ? null : userName);
    }

    @Override
    public String toString() {
        // Returns the last path segment via commons-io: '/sdcard/Download' gives 'Download', a
        // path ending in '/' gives '', and a null path gives null.
        return FilenameUtils.getName(this.path);
    }

    public interface SortChangeListener {
        void onSortChanged();
    }

    public static int sortOptionCount = 3;
    public static int sortOrderAscending = 0;
    public static int sortOrderDescending = 1;}
