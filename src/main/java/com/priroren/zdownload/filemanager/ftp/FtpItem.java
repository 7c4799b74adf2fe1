package com.priroren.zdownload.filemanager.ftp;

import android.net.Uri;

import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.filemanager.samba.SmbItem;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONObject;

public class FtpItem implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized items readable across builds as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 3374381828722046740L;

    public String id;

    public String title;
    public String host;
    public int port = 21;

    public String username;
    public String password;

    public String init_dir;

    public int file_type = org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE;

    public boolean active_mode = false;

    public String encoding = "UTF-8";

    public boolean ftp_tls = false;
    public boolean implicit = false;


    /**
     * Each item built here gets a new random id; copyFrom copies every field except the id, so an
     * edited entry keeps its identity.
     */
    public FtpItem(String title, String host, int port, String username, String password, String initdir,
                   boolean active_mode, int file_type, String encoding, boolean ftp_tls, boolean implicit) {
        id = UUID.randomUUID().toString();

        this.title = title;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.init_dir = initdir;
        this.file_type = file_type;
        this.active_mode = active_mode;
        this.encoding = encoding;
        this.ftp_tls = ftp_tls;
        this.implicit = implicit;
    }

    /**
     * The URI host is taken as the item id and the path is written into init_dir of the item
     * returned by findItem. A scheme other than "ftp-blob" gives null, and so does any exception,
     * for example from a URI without a scheme.
     */
    public static FtpItem fromUri(String uri) {
        try {
            Uri u = Uri.parse(uri);
            String scheme = u.getScheme();
            if (scheme.equalsIgnoreCase("ftp-blob")) {
                String host = u.getHost();
                FtpManager manager = FtpManager.getInstance();
                FtpItem item = manager.findItem(host);
                item.init_dir = u.getPath();
                return item;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    public static String getHostFromUri(String uri) {
        try {
            Uri u = Uri.parse(uri);
            return u.getHost();
        } catch (Exception ex) {
        }
        return null;
    }

    public static String getPasswordFromUri(String uri) {
        try {
            Uri u = Uri.parse(uri);
            String user_info = u.getUserInfo();
            String[] arr = user_info.split(":");
            return arr[1];
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Android's Uri.getPort returns -1 when the URI has no port; 21 is returned only when parsing
     * throws.
     */
    public static int getPortFromUri(String uri) {
        try {
            Uri u = Uri.parse(uri);
            return u.getPort();
        } catch (Exception ex) {
        }
        return 21;
    }

    /**
     * The user info is split at ':', and its first part is the username; a URI without user info
     * makes split throw, giving null.
     */
    public static String getUsernameFromUri(String uri) {
        try {
            Uri u = Uri.parse(uri);
            String user_info = u.getUserInfo();
            String[] arr = user_info.split(":");
            return arr[0];
        } catch (Exception ex) {
        }
        return null;
    }

    public String toBlobUri() {
        String uri = "ftp-blob://" + getId() + getInitDir();
        return uri;
    }

    public void copyFrom(FtpItem other) {
        title = other.title;
        host = other.host;
        port = other.port;
        username = other.username;
        password = other.password;
        init_dir = other.init_dir;
        file_type = other.file_type;
        active_mode = other.active_mode;
        encoding = other.encoding;
        ftp_tls = other.ftp_tls;
        implicit = other.implicit;
    }

    public void loadFromJson(JSONObject jsonObject) {

        // The id is read from the JSON rather than generated, so a reloaded item keeps the
        // identity it was saved with.
        id = CommonUtils.getJsonStringTrimmed(jsonObject, "id");
        title = CommonUtils.getJsonStringTrimmed(jsonObject, "title");
        host = CommonUtils.getJsonStringTrimmed(jsonObject, "host");
        port = CommonUtils.getJsonInt(jsonObject, "port");
        username = CommonUtils.getJsonStringTrimmed(jsonObject, "username");
        password = CommonUtils.getJsonStringTrimmed(jsonObject, "password");
        init_dir = CommonUtils.getJsonStringTrimmed(jsonObject, "init_dir");
        encoding = CommonUtils.getJsonStringTrimmed(jsonObject, "encoding");
        file_type = CommonUtils.getJsonInt(jsonObject, "file_type");
        active_mode = CommonUtils.getJsonBoolean(jsonObject, "active_mode");
        ftp_tls = CommonUtils.getJsonBoolean(jsonObject, "ftp_tls");
        implicit = CommonUtils.getJsonBoolean(jsonObject, "implicit");
    }

    public FtpItem(JSONObject jsonObject) {
        this.loadFromJson(jsonObject);
    }

    public String getEncoding() {
        return encoding == null ? "" : encoding;
    }

    public String getHost() {
        return host == null ? "" : host;
    }

    public String getId() {
        return id == null ? "" : id;
    }

    public String getInitDir() {
        return init_dir == null ? "" : init_dir;
    }

    /**
     * Two items are equal when their ids match. If the other item's id is null, the exception is
     * caught and object identity decides.
     */
    @Override
    public boolean equals(Object o) {
        try {
            if (o instanceof FtpItem) {
                FtpItem other = (FtpItem) o;
                return other.id.equals(id);
            }
        } catch (Exception ex) {
        }
        return super.equals(o);
    }

    /**
     * For the "anonymous" user, in any case, the stored password is ignored and
     * "<user.name>@<local host name>" is returned instead. If building that value throws, the
     * stored password is used.
     */
    public String getPassword() {
        try {
            if (getUsername().equalsIgnoreCase("anonymous")) {
                String tmp = System.getProperty("user.name") + "@" + InetAddress.getLocalHost().getHostName();
                return tmp;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return password == null ? "" : password;
    }

    public String getDisplayTitle() {
        if (title == null || title.isEmpty())
            return getHost();
        return title;
    }

    public String buildUrl() {
        try {
            String url = "ftp://";
            if (!getUsername().isEmpty() && !getPassword().isEmpty()) {
                url += (URLEncoder.encode(getUsername(), "UTF-8") + ":" + URLEncoder.encode(getPassword(), "UTF-8") + "@");
            }
            url += getHost();
            if (port != 21) {
                url += (":" + port);
            }

            url += "/";

            if (!getInitDir().isEmpty()) {
                url += getInitDir();
            }
            return url;
        } catch (Exception ex) {
        }
        return null;
    }

    public String getUsername() {
        return username == null ? "" : username;
    }

    /**
     * Null string fields are left out, while port, file type and the three flags are always
     * written.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();

            if (id != null)
                json.put("id", id);

            if (title != null)
                json.put("title", title);

            if (host != null)
                json.put("host", host);

            json.put("port", port);

            if (username != null)
                json.put("username", username);

            if (password != null)
                json.put("password", password);

            if (init_dir != null)
                json.put("init_dir", init_dir);

            if (encoding != null)
                json.put("encoding", encoding);

            json.put("file_type", file_type);
            json.put("active_mode", active_mode);
            json.put("ftp_tls", ftp_tls);
            json.put("implicit", implicit);
            return json;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Shows "title (host)" when a title is set, otherwise the host alone.
     */
    @Override
    public String toString() {
        if (title != null && !title.isEmpty())
            return title + " (" + host + ")";
        return host;
    }
}
