// Stand-in for the Google Drive API v3 server (www.googleapis.com: drive/v3, upload/drive/v3,
// download/drive/v3 and batch/drive/v3), which can't be reached from tests and runs. A small
// HTTP server on 127.0.0.1 answers the calls the app's Drive client makes: files.list (with the
// query terms the app sends and paging), files.get (metadata and alt=media with Range),
// files.create (metadata only, and multipart, media and resumable uploads), files.update (name,
// trashed, addParents/removeParents), files.delete, files.emptyTrash and batches of these.
// It is backed by a folder: one sub-folder per account, holding files.json (the metadata) and
// blobs/<file id> (the contents). The account is read from the bearer token, which the sign-in
// stand-in makes as "local-token-" + account name. The app's client is pointed here by the system
// property "zdownload.drive.root" set to the root URL start() returns.
package com.priroren.zdownload;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class DriveStandInServer {

    /** The system property that points the app's Drive client at a stand-in: its root URL. */
    public static final String ROOT_URL_PROPERTY = "zdownload.drive.root";

    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    private static final String DEFAULT_MIME = "application/octet-stream";
    private static final String TOKEN_PREFIX = "local-token-";
    private static final String INDEX_FILE = "files.json";
    private static final int DEFAULT_PAGE_SIZE = 100;
    private static final int MAX_PAGE_SIZE = 1000;
    private static final char[] ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
    private static final DateTimeFormatter RFC3339 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).withZone(ZoneOffset.UTC);

    /** The fields of a Drive v3 file resource; a field selection naming another is refused. */
    private static final Set<String> FILE_FIELDS = new HashSet<>(Arrays.asList(
            "appProperties", "capabilities", "contentHints", "copyRequiresWriterPermission",
            "createdTime", "description", "driveId", "explicitlyTrashed", "exportLinks",
            "fileExtension", "folderColorRgb", "fullFileExtension", "hasAugmentedPermissions",
            "hasThumbnail", "headRevisionId", "iconLink", "id", "imageMediaMetadata",
            "isAppAuthorized", "kind", "lastModifyingUser", "md5Checksum", "mimeType",
            "modifiedByMe", "modifiedByMeTime", "modifiedTime", "name", "originalFilename",
            "ownedByMe", "owners", "parents", "permissionIds", "permissions", "properties",
            "quotaBytesUsed", "shared", "sharedWithMeTime", "sharingUser", "shortcutDetails", "size",
            "spaces", "starred", "teamDriveId", "thumbnailLink", "thumbnailVersion", "trashed",
            "trashedTime", "trashingUser", "version", "videoMediaMetadata", "viewedByMe",
            "viewedByMeTime", "viewersCanCopyContent", "webContentLink", "webViewLink",
            "writersCanShare"));
    private static final Set<String> LIST_FIELDS = new HashSet<>(Arrays.asList(
            "kind", "nextPageToken", "incompleteSearch", "files"));

    private final File folder;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final JsonFactory jsonFactory = new JsonFactory();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;
    private volatile String rootUrl;

    public DriveStandInServer(File folder) {
        this.folder = folder;
    }

    /** Starts the server on a free loopback port and returns its root URL, "http://127.0.0.1:<port>/". */
    public synchronized String start() throws IOException {
        if (server != null) {
            return rootUrl;
        }
        folder.mkdirs();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        s.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "drive-stand-in");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
        rootUrl = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        return rootUrl;
    }

    /** Stops the server; unfinished resumable uploads are dropped, the folder stays. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            executor.shutdownNow();
            executor = null;
        }
        synchronized (uploads) {
            for (Upload u : uploads.values()) {
                u.data.delete();
            }
            uploads.clear();
        }
        synchronized (accounts) {
            accounts.clear();
        }
    }

    /** The root URL while running, else null. */
    public String getRootUrl() {
        return server == null ? null : rootUrl;
    }

    /** The folder of one account: files.json and blobs/<file id>. */
    public File accountFolder(String account) {
        return new File(folder, account);
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(readCall(exchange), false);
        } catch (DriveError e) {
            reply = errorReply(e);
        } catch (Exception e) {
            reply = errorReply(new DriveError(500, "backendError", "Backend Error: " + e, null, null));
        }
        try {
            send(exchange, reply);
        } catch (IOException ignored) {
            // the client went away, e.g. it stopped reading a download
        } finally {
            if (reply.stream != null) {
                reply.stream.close();
            }
            exchange.close();
        }
    }

    private static Call readCall(HttpExchange exchange) throws IOException, DriveError {
        Call call = new Call();
        call.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        call.path = exchange.getRequestURI().getRawPath();
        parseQuery(exchange.getRequestURI().getRawQuery(), call.params);
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            if (!h.getValue().isEmpty()) {
                call.headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
            }
        }
        call.body = decodeBody(readAll(exchange.getRequestBody()), call.header("content-encoding"));
        return call;
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (reply.stream != null) {
            exchange.sendResponseHeaders(reply.status, reply.length == 0 ? -1 : reply.length);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[64 * 1024];
            long left = reply.length;
            while (left > 0) {
                int n = reply.stream.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
            }
            out.close();
        } else if (reply.body == null || reply.body.length == 0) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        }
    }

    private Reply route(Call call, boolean inBatch) throws DriveError, IOException {
        String method = call.method;
        String override = call.header("x-http-method-override");
        if ("POST".equals(method) && override != null) {
            method = override.trim().toUpperCase(Locale.ROOT);
        }
        String path = call.path;
        // Thumbnail links are answered here with no bearer token, the account coming from the
        // path, whereas Drive's thumbnailLink is a short-lived link to a reduced image.
        if (!inBatch && path.startsWith("/thumbnail/") && "GET".equals(method)) {
            return thumbnail(path);
        }
        // A resumable session URL is its own credential, as at Google.
        if (!inBatch && path.equals("/upload/drive/v3/files") && call.param("upload_id") != null) {
            return uploadChunk(call);
        }
        if (path.equals("/batch/drive/v3") && "POST".equals(method) && !inBatch) {
            return batch(call);
        }
        Account account = authorize(call);
        // Only a POST that creates a new file is routed here; the PATCH to
        // /upload/drive/v3/files/<id> that Drive uses to replace a file's content reaches no
        // branch below and ends as 404.
        if (path.equals("/upload/drive/v3/files") && "POST".equals(method)) {
            if (inBatch) {
                throw new DriveError(400, "badRequest", "Media upload is not supported in a batch", null, null);
            }
            return upload(call, account);
        }
        if (path.equals("/drive/v3/files")) {
            if ("GET".equals(method)) {
                return list(call, account);
            }
            if ("POST".equals(method)) {
                return create(call, account);
            }
        } else if (path.equals("/drive/v3/files/trash")) {
            if ("DELETE".equals(method)) {
                return emptyTrash(account);
            }
        } else if (path.startsWith("/drive/v3/files/")) {
            String id = pathId(path, "/drive/v3/files/");
            if (id != null && "GET".equals(method)) {
                return "media".equals(call.param("alt")) ? media(call, account, id, inBatch) : get(call, account, id);
            }
            if (id != null && "PATCH".equals(method)) {
                return update(call, account, id);
            }
            if (id != null && "DELETE".equals(method)) {
                return delete(account, id);
            }
        } else if (path.startsWith("/download/drive/v3/files/")) {
            String id = pathId(path, "/download/drive/v3/files/");
            if (id != null && "GET".equals(method) && "media".equals(call.param("alt"))) {
                return media(call, account, id, inBatch);
            }
        }
        // Every other Drive call, such as about.get, changes, permissions, files.copy or
        // files.export, ends here as 404 instead of being served.
        throw new DriveError(404, "notFound", "Not Found", null, null);
    }

    private Account authorize(Call call) throws DriveError, IOException {
        String auth = call.header("authorization");
        if (auth == null || auth.trim().isEmpty()) {
            throw new DriveError(401, "required", "Login Required", "header", "Authorization");
        }
        // Drive validates OAuth access tokens; here any bearer token of the form "local-token-"
        // plus an account name is taken unchecked, and a name with no stored account gets a new
        // account with its own fresh root folder on first use.
        String token = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
        String name = token.startsWith(TOKEN_PREFIX) ? token.substring(TOKEN_PREFIX.length()) : "";
        if (!isAccountName(name)) {
            throw new DriveError(401, "authError", "Invalid Credentials", "header", "Authorization");
        }
        return account(name);
    }

    private static boolean isAccountName(String name) {
        return !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    private Account account(String name) throws IOException {
        synchronized (accounts) {
            Account a = accounts.get(name);
            if (a == null) {
                a = new Account(name);
                a.load();
                accounts.put(name, a);
            }
            return a;
        }
    }

    // ---- files.list ------------------------------------------------------------------------

    private Reply list(Call call, Account a) throws DriveError {
        Map<String, Object> selection = listFields(call);
        int pageSize = DEFAULT_PAGE_SIZE;
        String pageSizeText = call.param("pageSize");
        if (pageSizeText != null) {
            try {
                pageSize = Integer.parseInt(pageSizeText.trim());
            } catch (NumberFormatException e) {
                pageSize = -1;
            }
            if (pageSize < 1 || pageSize > MAX_PAGE_SIZE) {
                throw new DriveError(400, "invalid", "Invalid value '" + pageSizeText
                        + "'. Values must be within the range: [1, 1000]", "parameter", "pageSize");
            }
        }
        int offset = 0;
        String pageToken = call.param("pageToken");
        if (pageToken != null && !pageToken.isEmpty()) {
            try {
                // Page tokens are plain offsets, "p" and a number, so the second page of 100 is
                // "p100", not opaque strings as at Drive; a token without the leading "p" parses
                // the empty rest, fails and gives 400.
                offset = Integer.parseInt(pageToken.substring(pageToken.startsWith("p") ? 1 : pageToken.length()));
            } catch (NumberFormatException e) {
                offset = -1;
            }
            if (offset < 0) {
                throw new DriveError(400, "invalid", "Invalid Value", "parameter", "pageToken");
            }
        }
        String q = call.param("q");
        Query query = q == null || q.trim().isEmpty() ? null : Query.parse(q);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("kind", "drive#fileList");
        List<Object> files = new ArrayList<>();
        synchronized (a) {
            List<Entry> found = new ArrayList<>();
            for (Entry e : a.files.values()) {
                if (!e.id.equals(a.rootId) && (query == null || query.matches(a, e))) {
                    found.add(e);
                }
            }
            // The orderBy, spaces and corpora parameters are never read: results always come
            // sorted by lowercase name, then id, and from the one store, while Drive sorts by the
            // fields orderBy names and filters by space.
            found.sort(Comparator.comparing((Entry e) -> e.name.toLowerCase(Locale.ROOT)).thenComparing(e -> e.id));
            int end = (int) Math.min((long) offset + pageSize, found.size());
            for (int i = offset; i < end; i++) {
                files.add(resource(a, found.get(i)));
            }
            if (end < found.size()) {
                result.put("nextPageToken", "p" + end);
            }
        }
        result.put("incompleteSearch", Boolean.FALSE);
        result.put("files", files);
        return jsonReply(200, select(result, selection));
    }

    // ---- files.get, alt=media ---------------------------------------------------------------

    private Reply get(Call call, Account a, String id) throws DriveError {
        Map<String, Object> selection = fileFields(call);
        synchronized (a) {
            return jsonReply(200, select(resource(a, a.find(id)), selection));
        }
    }

    private Reply media(Call call, Account a, String id, boolean inBatch) throws DriveError, IOException {
        if (inBatch) {
            throw new DriveError(400, "badRequest", "Media download is not supported in a batch", null, null);
        }
        Entry e;
        InputStream in;
        synchronized (a) {
            e = a.find(id);
            // Only folders are refused; Drive also refuses alt=media for its other
            // application/vnd.google-apps types, such as documents, which here download as
            // whatever bytes were stored for them.
            if (e.isFolder()) {
                throw new DriveError(403, "fileNotDownloadable",
                        "Only files with binary content can be downloaded.", "parameter", "alt");
            }
            File blob = a.blob(e.id);
            in = blob.isFile() ? new FileInputStream(blob) : new ByteArrayInputStream(new byte[0]);
        }
        long size = e.size;
        long first = 0;
        long last = size - 1;
        int status = 200;
        String range = call.header("range");
        if (range != null && range.trim().startsWith("bytes=") && range.indexOf(',') < 0) {
            String spec = range.trim().substring("bytes=".length()).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    long suffix = Long.parseLong(spec.substring(1).trim());
                    first = Math.max(0, size - suffix);
                } else if (dash > 0) {
                    first = Long.parseLong(spec.substring(0, dash).trim());
                    String to = spec.substring(dash + 1).trim();
                    if (!to.isEmpty()) {
                        last = Math.min(Long.parseLong(to), size - 1);
                    }
                }
                status = 206;
            } catch (NumberFormatException ignored) {
                first = 0;
            }
            if (status == 206 && (first >= size || first > last)) {
                in.close();
                Reply r = new Reply(416);
                r.headers.put("Content-Range", "bytes */" + size);
                return r;
            }
        }
        long skipped = 0;
        while (skipped < first) {
            long n = in.skip(first - skipped);
            if (n <= 0) {
                break;
            }
            skipped += n;
        }
        Reply r = new Reply(status);
        r.headers.put("Content-Type", e.mimeType);
        r.headers.put("Accept-Ranges", "bytes");
        if (status == 206) {
            r.headers.put("Content-Range", "bytes " + first + "-" + last + "/" + size);
        }
        r.stream = in;
        r.length = Math.max(0, last - first + 1);
        return r;
    }

    private Reply thumbnail(String path) throws DriveError, IOException {
        String[] parts = path.substring("/thumbnail/".length()).split("/");
        if (parts.length == 2) {
            String name = decodePath(parts[0]);
            if (isAccountName(name) && accountFolder(name).isDirectory()) {
                Account a = account(name);
                synchronized (a) {
                    Entry e = a.files.get(decodePath(parts[1]));
                    if (e != null && hasThumbnail(e)) {
                        Reply r = new Reply(200);
                        r.headers.put("Content-Type", e.mimeType);
                        // The whole stored image is sent unscaled as the thumbnail, whereas Drive
                        // serves a reduced image.
                        r.body = Files.readAllBytes(a.blob(e.id).toPath());
                        return r;
                    }
                }
            }
        }
        throw new DriveError(404, "notFound", "Not Found", null, null);
    }

    // ---- files.create ----------------------------------------------------------------------

    private Reply create(Call call, Account a) throws DriveError, IOException {
        Map<String, Object> selection = fileFields(call);
        Map<String, Object> metadata = readObject(call.body);
        synchronized (a) {
            Entry e = newEntry(a, metadata, null);
            if (!e.isFolder()) {
                store(a, e, new ByteArrayInputStream(new byte[0]));
            }
            a.files.put(e.id, e);
            a.save();
            return jsonReply(200, select(resource(a, e), selection));
        }
    }

    private Reply upload(Call call, Account a) throws DriveError, IOException {
        Map<String, Object> selection = fileFields(call);
        String type = call.param("uploadType");
        if ("multipart".equals(type) || "related".equals(type)) {
            String boundary = boundaryOf(call.header("content-type"));
            List<Part> parts = boundary == null ? Collections.<Part>emptyList() : splitMultipart(call.body, boundary);
            if (parts.size() != 2) {
                throw new DriveError(400, "badContent", "Bad multipart request: expected metadata and media parts", null, null);
            }
            Map<String, Object> metadata = readObject(parts.get(0).content);
            String mediaType = parts.get(1).headers.get("content-type");
            byte[] content = decodeBody(parts.get(1).content, parts.get(1).headers.get("content-transfer-encoding"));
            synchronized (a) {
                Entry e = newEntry(a, metadata, mediaType);
                store(a, e, new ByteArrayInputStream(content));
                a.files.put(e.id, e);
                a.save();
                return jsonReply(200, select(resource(a, e), selection));
            }
        }
        if ("media".equals(type)) {
            synchronized (a) {
                Entry e = newEntry(a, new HashMap<String, Object>(), call.header("content-type"));
                store(a, e, new ByteArrayInputStream(call.body));
                a.files.put(e.id, e);
                a.save();
                return jsonReply(200, select(resource(a, e), selection));
            }
        }
        if ("resumable".equals(type)) {
            Map<String, Object> metadata = readObject(call.body);
            Upload u = new Upload();
            synchronized (a) {
                u.entry = newEntry(a, metadata, call.header("x-upload-content-type"));
            }
            u.account = a;
            u.selection = selection;
            String declared = call.header("x-upload-content-length");
            try {
                u.declared = declared == null ? -1 : Long.parseLong(declared.trim());
            } catch (NumberFormatException e) {
                throw new DriveError(400, "badRequest", "Invalid X-Upload-Content-Length", "header", "X-Upload-Content-Length");
            }
            u.id = randomToken(40);
            File dir = new File(a.dir, "uploads");
            dir.mkdirs();
            u.data = new File(dir, u.id);
            new FileOutputStream(u.data).close();
            synchronized (uploads) {
                uploads.put(u.id, u);
            }
            Reply r = new Reply(200);
            r.headers.put("Location", rootUrl + "upload/drive/v3/files?uploadType=resumable&upload_id=" + u.id);
            return r;
        }
        throw new DriveError(400, "badRequest", "Invalid upload type: " + type, "parameter", "uploadType");
    }

    private Reply uploadChunk(Call call) throws DriveError, IOException {
        Upload u;
        synchronized (uploads) {
            u = uploads.get(call.param("upload_id"));
        }
        if (u == null) {
            throw new DriveError(404, "notFound", "No such upload session", null, null);
        }
        synchronized (u) {
            long start = -1;
            long end = -1;
            long total = -1;
            String contentRange = call.header("content-range");
            if (contentRange == null) {
                start = 0;
                end = call.body.length - 1;
                total = call.body.length;
            } else {
                String spec = contentRange.trim();
                if (!spec.startsWith("bytes ") || spec.indexOf('/') < 0) {
                    throw new DriveError(400, "badRequest", "Invalid Content-Range: " + contentRange, "header", "Content-Range");
                }
                spec = spec.substring("bytes ".length()).trim();
                String span = spec.substring(0, spec.indexOf('/')).trim();
                String length = spec.substring(spec.indexOf('/') + 1).trim();
                try {
                    total = "*".equals(length) ? -1 : Long.parseLong(length);
                    if (!"*".equals(span)) {
                        int dash = span.indexOf('-');
                        start = Long.parseLong(span.substring(0, dash));
                        end = Long.parseLong(span.substring(dash + 1));
                    }
                } catch (RuntimeException e) {
                    throw new DriveError(400, "badRequest", "Invalid Content-Range: " + contentRange, "header", "Content-Range");
                }
            }
            if (start >= 0) {
                if (end - start + 1 != call.body.length || start > u.received) {
                    throw new DriveError(400, "badRequest", "Content-Range does not match the data received", "header", "Content-Range");
                }
                if (call.body.length > 0) {
                    try (RandomAccessFile file = new RandomAccessFile(u.data, "rw")) {
                        file.seek(start);
                        file.write(call.body);
                    }
                }
                u.received = Math.max(u.received, end + 1);
            }
            if (total >= 0 && u.declared >= 0 && total != u.declared) {
                throw new DriveError(400, "badRequest", "Upload length differs from X-Upload-Content-Length", "header", "Content-Range");
            }
            if (total >= 0 && u.received >= total) {
                if (u.received != total) {
                    throw new DriveError(400, "badRequest", "More data received than the upload length", "header", "Content-Range");
                }
                return finishUpload(u);
            }
            Reply r = new Reply(308);
            if (u.received > 0) {
                r.headers.put("Range", "bytes=0-" + (u.received - 1));
            }
            return r;
        }
    }

    private Reply finishUpload(Upload u) throws DriveError, IOException {
        Account a = u.account;
        synchronized (uploads) {
            uploads.remove(u.id);
        }
        try {
            synchronized (a) {
                Entry e = u.entry;
                for (String parent : e.parents) {
                    if (!a.files.containsKey(parent)) {
                        throw notFound(parent);
                    }
                }
                try (InputStream in = new FileInputStream(u.data)) {
                    store(a, e, in);
                }
                a.files.put(e.id, e);
                a.save();
                return jsonReply(200, select(resource(a, e), u.selection));
            }
        } finally {
            u.data.delete();
        }
    }

    /**
     * Only name, mimeType, parents, createdTime and modifiedTime are taken from the metadata;
     * fields Drive also keeps, such as description, starred, properties and appProperties, are
     * dropped here.
     */
    private Entry newEntry(Account a, Map<String, Object> metadata, String mediaType) throws DriveError {
        Entry e = new Entry();
        e.id = a.newId();
        Object name = metadata.get("name");
        e.name = name instanceof String ? (String) name : "Untitled";
        Object mimeType = metadata.get("mimeType");
        if (mimeType instanceof String && !((String) mimeType).isEmpty()) {
            e.mimeType = (String) mimeType;
        } else if (mediaType != null && !mediaType.trim().isEmpty()) {
            e.mimeType = mediaType.trim();
        } else {
            e.mimeType = DEFAULT_MIME;
        }
        Object parents = metadata.get("parents");
        if (parents instanceof List && !((List<?>) parents).isEmpty()) {
            for (Object p : (List<?>) parents) {
                // Every listed parent is kept, so a new file can get several parents, which
                // Drive's single-parent model refuses.
                e.parents.add(checkFolder(a, String.valueOf(p)).id);
            }
        } else {
            e.parents.add(a.rootId);
        }
        long now = System.currentTimeMillis();
        e.createdTime = metadata.containsKey("createdTime") ? parseTime(metadata.get("createdTime"), "createdTime") : now;
        e.modifiedTime = metadata.containsKey("modifiedTime") ? parseTime(metadata.get("modifiedTime"), "modifiedTime") : now;
        return e;
    }

    private static Entry checkFolder(Account a, String id) throws DriveError {
        Entry parent = a.find(id);
        if (!parent.isFolder()) {
            throw new DriveError(400, "invalid", "The parent " + id + " is not a folder", "body", "parents");
        }
        return parent;
    }

    /** Writes the content of e to its blob, setting size and md5Checksum. */
    private static void store(Account a, Entry e, InputStream in) throws IOException {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
        a.blobs.mkdirs();
        long size = 0;
        try (OutputStream out = new FileOutputStream(a.blob(e.id))) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                md5.update(buffer, 0, n);
                size += n;
            }
        }
        e.size = size;
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest()) {
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        e.md5 = hex.toString();
    }

    // ---- files.update, files.delete, files.emptyTrash --------------------------------------

    private Reply update(Call call, Account a, String id) throws DriveError {
        Map<String, Object> selection = fileFields(call);
        Map<String, Object> metadata = readObject(call.body);
        synchronized (a) {
            Entry e = a.find(id);
            if (metadata.containsKey("parents")) {
                throw new DriveError(403, "fieldNotWritable",
                        "The resource body includes fields which are not directly writable.", null, null);
            }
            if (e.id.equals(a.rootId)) {
                throw new DriveError(403, "insufficientFilePermissions",
                        "The user does not have sufficient permissions for this file.", null, null);
            }
            List<String> add = new ArrayList<>();
            for (String p : splitIds(call.param("addParents"))) {
                Entry parent = checkFolder(a, p);
                if (parent.id.equals(e.id) || a.isAncestor(e.id, parent)) {
                    throw new DriveError(400, "invalid", "A folder can't be moved into itself", "parameter", "addParents");
                }
                add.add(parent.id);
            }
            List<String> remove = new ArrayList<>();
            for (String p : splitIds(call.param("removeParents"))) {
                remove.add(a.resolve(p));
            }
            Object name = metadata.get("name");
            Object mimeType = metadata.get("mimeType");
            Object trashed = metadata.get("trashed");
            Object modifiedTime = metadata.get("modifiedTime");
            long modified = modifiedTime != null ? parseTime(modifiedTime, "modifiedTime") : e.modifiedTime;
            if (name instanceof String) {
                e.name = (String) name;
            }
            if (mimeType instanceof String && !((String) mimeType).isEmpty() && !e.isFolder()
                    && !FOLDER_MIME.equals(mimeType)) {
                e.mimeType = (String) mimeType;
            }
            if (trashed instanceof Boolean) {
                e.explicitlyTrashed = (Boolean) trashed;
                e.trashedTime = e.explicitlyTrashed ? System.currentTimeMillis() : 0;
            }
            e.modifiedTime = modified;
            e.parents.removeAll(remove);
            // Parents are added without a matching removeParents being required, so a move can
            // leave a file in several folders, while Drive refuses an update that raises a file's
            // parent count.
            for (String p : add) {
                if (!e.parents.contains(p)) {
                    e.parents.add(p);
                }
            }
            a.save();
            return jsonReply(200, select(resource(a, e), selection));
        }
    }

    private Reply delete(Account a, String id) throws DriveError {
        synchronized (a) {
            Entry e = a.find(id);
            if (e.id.equals(a.rootId)) {
                throw new DriveError(403, "insufficientFilePermissions",
                        "The user does not have sufficient permissions for this file.", null, null);
            }
            a.remove(Collections.singleton(e.id));
            a.save();
        }
        return new Reply(204);
    }

    private Reply emptyTrash(Account a) throws DriveError {
        synchronized (a) {
            Set<String> trashed = new HashSet<>();
            for (Entry e : a.files.values()) {
                if (e.explicitlyTrashed && !e.id.equals(a.rootId)) {
                    trashed.add(e.id);
                }
            }
            a.remove(trashed);
            a.save();
        }
        return new Reply(204);
    }

    // ---- batch -----------------------------------------------------------------------------

    /** Each part is authorized by its own Authorization header, or else by the batch's. */
    private Reply batch(Call call) throws DriveError, IOException {
        String boundary = boundaryOf(call.header("content-type"));
        if (boundary == null) {
            throw new DriveError(400, "badRequest", "Batch requests need a multipart/mixed body", null, null);
        }
        String responseBoundary = "batch_" + randomToken(24);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every part is run, in the order sent, however many there are; Drive refuses batches of
        // more than 100 calls and may run the parts in any order.
        for (Part part : splitMultipart(call.body, boundary)) {
            Reply reply;
            try {
                Call inner = parseInnerRequest(part.content);
                if (inner.header("authorization") == null && call.header("authorization") != null) {
                    inner.headers.put("authorization", call.header("authorization"));
                }
                reply = route(inner, true);
            } catch (DriveError e) {
                reply = errorReply(e);
            } catch (IOException | RuntimeException e) {
                reply = errorReply(new DriveError(500, "backendError", "Backend Error: " + e, null, null));
            }
            StringBuilder head = new StringBuilder();
            head.append("--").append(responseBoundary).append("\r\n");
            head.append("Content-Type: application/http\r\n");
            String contentId = part.headers.get("content-id");
            if (contentId != null) {
                String bare = contentId.trim();
                if (bare.startsWith("<") && bare.endsWith(">")) {
                    bare = bare.substring(1, bare.length() - 1);
                }
                head.append("Content-ID: <response-").append(bare).append(">\r\n");
            }
            head.append("\r\n");
            head.append("HTTP/1.1 ").append(reply.status).append(' ').append(reasonPhrase(reply.status)).append("\r\n");
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            byte[] body = reply.body == null ? new byte[0] : reply.body;
            head.append("Content-Length: ").append(body.length).append("\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + responseBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        Reply r = new Reply(200);
        r.headers.put("Content-Type", "multipart/mixed; boundary=" + responseBoundary);
        r.body = out.toByteArray();
        return r;
    }

    /** One part of a batch: "METHOD URL HTTP/1.1", headers, a blank line and the body. */
    private static Call parseInnerRequest(byte[] data) throws DriveError, IOException {
        int[] pos = {0};
        String requestLine = readLine(data, pos);
        while (requestLine != null && requestLine.isEmpty()) {
            requestLine = readLine(data, pos);
        }
        String[] words = requestLine == null ? new String[0] : requestLine.trim().split(" +");
        if (words.length < 2) {
            throw new DriveError(400, "badRequest", "Bad batch part: no request line", null, null);
        }
        Call call = new Call();
        call.method = words[0].toUpperCase(Locale.ROOT);
        String target = words[1];
        int scheme = target.indexOf("://");
        if (scheme >= 0) {
            int slash = target.indexOf('/', scheme + 3);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int question = target.indexOf('?');
        call.path = question < 0 ? target : target.substring(0, question);
        if (question >= 0) {
            parseQuery(target.substring(question + 1), call.params);
        }
        String line;
        while ((line = readLine(data, pos)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                call.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        int bodyLength = data.length - pos[0];
        String contentLength = call.header("content-length");
        if (contentLength != null) {
            try {
                bodyLength = Math.min(bodyLength, Integer.parseInt(contentLength.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        call.body = decodeBody(Arrays.copyOfRange(data, pos[0], pos[0] + bodyLength), call.header("content-encoding"));
        return call;
    }

    private static String reasonPhrase(int status) {
        switch (status) {
            case 200: return "OK";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            default: return "Error";
        }
    }

    // ---- resources and field selection -----------------------------------------------------

    private Map<String, Object> resource(Account a, Entry e) {
        Map<String, Object> m = new LinkedHashMap<>();
        boolean folder = e.isFolder();
        boolean root = e.id.equals(a.rootId);
        m.put("kind", "drive#file");
        m.put("id", e.id);
        m.put("name", e.name);
        m.put("mimeType", e.mimeType);
        if (!root) {
            m.put("parents", new ArrayList<Object>(e.parents));
        }
        m.put("spaces", Collections.<Object>singletonList("drive"));
        // starred and shared are always false and ownedByMe always true, and the capabilities
        // below depend only on folder and root status, while Drive reports each file's own state
        // and permissions.
        m.put("starred", Boolean.FALSE);
        m.put("trashed", a.isTrashed(e));
        m.put("explicitlyTrashed", e.explicitlyTrashed);
        if (e.explicitlyTrashed) {
            m.put("trashedTime", time(e.trashedTime));
        }
        m.put("createdTime", time(e.createdTime));
        m.put("modifiedTime", time(e.modifiedTime));
        m.put("ownedByMe", Boolean.TRUE);
        m.put("shared", Boolean.FALSE);
        if (!folder) {
            m.put("size", String.valueOf(e.size));
            m.put("quotaBytesUsed", String.valueOf(e.size));
            m.put("md5Checksum", e.md5);
            m.put("hasThumbnail", hasThumbnail(e));
            if (hasThumbnail(e)) {
                m.put("thumbnailLink", rootUrl + "thumbnail/" + encodePath(a.name) + "/" + e.id);
            }
        } else {
            m.put("quotaBytesUsed", "0");
        }
        Map<String, Object> capabilities = new LinkedHashMap<>();
        capabilities.put("canAddChildren", folder);
        capabilities.put("canCopy", !folder);
        capabilities.put("canDelete", !root);
        capabilities.put("canDownload", !folder);
        capabilities.put("canEdit", true);
        capabilities.put("canListChildren", folder);
        capabilities.put("canReadRevisions", !folder);
        capabilities.put("canRemoveChildren", folder);
        capabilities.put("canRename", !root);
        capabilities.put("canShare", !root);
        capabilities.put("canTrash", !root);
        capabilities.put("canUntrash", !root);
        m.put("capabilities", capabilities);
        return m;
    }

    private static boolean hasThumbnail(Entry e) {
        return !e.isFolder() && e.size > 0 && e.mimeType.startsWith("image/");
    }

    private static Map<String, Object> fileFields(Call call) throws DriveError {
        String fields = call.param("fields");
        if (fields == null || fields.trim().isEmpty()) {
            return parseFields("kind,id,name,mimeType");
        }
        Map<String, Object> selection = parseFields(fields);
        checkFields(selection, FILE_FIELDS);
        return selection;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> listFields(Call call) throws DriveError {
        String fields = call.param("fields");
        if (fields == null || fields.trim().isEmpty()) {
            return parseFields("kind,nextPageToken,incompleteSearch,files(kind,id,name,mimeType)");
        }
        Map<String, Object> selection = parseFields(fields);
        checkFields(selection, LIST_FIELDS);
        Object files = selection.get("files");
        if (files instanceof Map) {
            checkFields((Map<String, Object>) files, FILE_FIELDS);
        }
        return selection;
    }

    private static void checkFields(Map<String, Object> selection, Set<String> allowed) throws DriveError {
        for (String name : selection.keySet()) {
            if (!"*".equals(name) && !allowed.contains(name)) {
                throw new DriveError(400, "invalidParameter", "Invalid field selection " + name, "parameter", "fields");
            }
        }
    }

    /**
     * Parses a partial-response field selection ("id,name", "files(id,capabilities/canEdit)",
     * "*") into nested maps; a null value selects the whole field.
     */
    private static Map<String, Object> parseFields(String text) throws DriveError {
        int[] pos = {0};
        Map<String, Object> selection = parseFieldList(text, pos);
        if (pos[0] != text.length()) {
            throw new DriveError(400, "invalidParameter", "Invalid field selection " + text, "parameter", "fields");
        }
        return selection;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseFieldList(String text, int[] pos) throws DriveError {
        Map<String, Object> selection = new LinkedHashMap<>();
        while (true) {
            List<String> path = new ArrayList<>();
            while (true) {
                skipSpaces(text, pos);
                int start = pos[0];
                while (pos[0] < text.length()
                        && (Character.isLetterOrDigit(text.charAt(pos[0])) || "_*".indexOf(text.charAt(pos[0])) >= 0)) {
                    pos[0]++;
                }
                if (start == pos[0]) {
                    throw new DriveError(400, "invalidParameter", "Invalid field selection " + text, "parameter", "fields");
                }
                path.add(text.substring(start, pos[0]));
                skipSpaces(text, pos);
                if (pos[0] < text.length() && text.charAt(pos[0]) == '/') {
                    pos[0]++;
                } else {
                    break;
                }
            }
            Map<String, Object> sub = null;
            if (pos[0] < text.length() && text.charAt(pos[0]) == '(') {
                pos[0]++;
                sub = parseFieldList(text, pos);
                if (pos[0] >= text.length() || text.charAt(pos[0]) != ')') {
                    throw new DriveError(400, "invalidParameter", "Invalid field selection " + text, "parameter", "fields");
                }
                pos[0]++;
                skipSpaces(text, pos);
            }
            Map<String, Object> level = selection;
            for (int i = 0; i < path.size() && level != null; i++) {
                String name = path.get(i);
                boolean leaf = i == path.size() - 1;
                if (level.containsKey(name) && level.get(name) == null) {
                    level = null; // already selected whole
                } else if (leaf && sub == null) {
                    level.put(name, null);
                } else if (leaf) {
                    Map<String, Object> existing = (Map<String, Object>) level.get(name);
                    if (existing == null) {
                        level.put(name, sub);
                    } else {
                        existing.putAll(sub);
                    }
                } else {
                    Map<String, Object> next = (Map<String, Object>) level.get(name);
                    if (next == null) {
                        next = new LinkedHashMap<>();
                        level.put(name, next);
                    }
                    level = next;
                }
            }
            if (pos[0] < text.length() && text.charAt(pos[0]) == ',') {
                pos[0]++;
                continue;
            }
            return selection;
        }
    }

    private static void skipSpaces(String text, int[] pos) {
        while (pos[0] < text.length() && Character.isWhitespace(text.charAt(pos[0]))) {
            pos[0]++;
        }
    }

    @SuppressWarnings("unchecked")
    private static Object select(Object value, Map<String, Object> selection) {
        if (selection == null || selection.containsKey("*")) {
            return value;
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> field : selection.entrySet()) {
                Object v = ((Map<String, Object>) value).get(field.getKey());
                // A selected field that resource() does not build, such as description, owners or
                // webViewLink, passes the field check but is silently left out, whereas Drive
                // returns its value.
                if (v != null) {
                    out.put(field.getKey(), select(v, (Map<String, Object>) field.getValue()));
                }
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                out.add(select(item, selection));
            }
            return out;
        }
        return value;
    }

    // ---- the query language (q) ------------------------------------------------------------

    /**
     * The search terms the app sends: '<id>' in parents, name and mimeType (=, !=, contains),
     * trashed and explicitlyTrashed (=, != true/false), joined by and, or, not and parentheses.
     */
    private static final class Query {
        /**
         * Drive's query language accepts these terms, such as fullText contains or modifiedTime
         * comparisons; here they are refused with 400, naming the term in the message.
         */
        private static final Set<String> UNSERVED_TERMS = new HashSet<>(Arrays.asList(
                "fullText", "modifiedTime", "viewedByMeTime", "starred", "sharedWithMe", "createdTime",
                "properties", "appProperties", "visibility", "shortcutDetails.targetId", "hidden",
                "memberCount", "organizerCount"));

        private final List<String[]> tokens = new ArrayList<>(); // {kind, text}: s, w, o, (, )
        private final String text;
        private int pos;
        private Node root;

        private interface Node {
            boolean test(Account a, Entry e);
        }

        private Query(String text) {
            this.text = text;
        }

        static Query parse(String text) throws DriveError {
            Query q = new Query(text);
            q.tokenize();
            q.root = q.orExpression();
            if (q.pos != q.tokens.size()) {
                throw q.invalid(null);
            }
            return q;
        }

        boolean matches(Account a, Entry e) {
            return root.test(a, e);
        }

        private DriveError invalid(String detail) {
            return new DriveError(400, "invalid", detail == null ? "Invalid Value" : "Invalid Value: " + detail,
                    "parameter", "q");
        }

        private void tokenize() throws DriveError {
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '(' || c == ')') {
                    tokens.add(new String[]{String.valueOf(c), String.valueOf(c)});
                    i++;
                } else if (c == '\'') {
                    StringBuilder value = new StringBuilder();
                    i++;
                    while (true) {
                        if (i >= text.length()) {
                            throw invalid(null);
                        }
                        char d = text.charAt(i++);
                        if (d == '\\') {
                            if (i >= text.length()) {
                                throw invalid(null);
                            }
                            value.append(text.charAt(i++));
                        } else if (d == '\'') {
                            break;
                        } else {
                            value.append(d);
                        }
                    }
                    tokens.add(new String[]{"s", value.toString()});
                } else if (c == '=' || c == '<' || c == '>' || c == '!') {
                    int start = i++;
                    if (i < text.length() && text.charAt(i) == '=') {
                        i++;
                    }
                    String op = text.substring(start, i);
                    if (op.equals("!")) {
                        throw invalid(null);
                    }
                    tokens.add(new String[]{"o", op});
                } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                    int start = i;
                    while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i))
                            || text.charAt(i) == '_' || text.charAt(i) == '.')) {
                        i++;
                    }
                    tokens.add(new String[]{"w", text.substring(start, i)});
                } else {
                    throw invalid(null);
                }
            }
        }

        private String[] peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean peekWord(String word) {
            String[] t = peek();
            return t != null && t[0].equals("w") && t[1].equalsIgnoreCase(word);
        }

        private String[] next() throws DriveError {
            if (pos >= tokens.size()) {
                throw invalid(null);
            }
            return tokens.get(pos++);
        }

        private Node orExpression() throws DriveError {
            final Node left = andExpression();
            if (!peekWord("or")) {
                return left;
            }
            pos++;
            final Node right = orExpression();
            return (a, e) -> left.test(a, e) || right.test(a, e);
        }

        private Node andExpression() throws DriveError {
            final Node left = unary();
            if (!peekWord("and")) {
                return left;
            }
            pos++;
            final Node right = andExpression();
            return (a, e) -> left.test(a, e) && right.test(a, e);
        }

        private Node unary() throws DriveError {
            if (peekWord("not")) {
                pos++;
                final Node inner = unary();
                return (a, e) -> !inner.test(a, e);
            }
            String[] t = peek();
            if (t != null && t[0].equals("(")) {
                pos++;
                Node inner = orExpression();
                if (!next()[0].equals(")")) {
                    throw invalid(null);
                }
                return inner;
            }
            return term();
        }

        private Node term() throws DriveError {
            String[] first = next();
            if (first[0].equals("s")) {
                // '<value>' in <collection>
                final String value = first[1];
                String[] in = next();
                String[] collection = next();
                if (!in[0].equals("w") || !in[1].equalsIgnoreCase("in") || !collection[0].equals("w")) {
                    throw invalid(null);
                }
                if (collection[1].equals("parents")) {
                    return (a, e) -> e.parents.contains(a.resolve(value));
                }
                // Drive matches these collections against a file's permissions; here files carry
                // no permissions, so such a term is refused with 400.
                if (Arrays.asList("owners", "writers", "readers").contains(collection[1])) {
                    throw invalid("the stand-in does not serve '" + collection[1] + "'");
                }
                throw invalid(null);
            }
            if (!first[0].equals("w")) {
                throw invalid(null);
            }
            final String field = first[1];
            String[] op = next();
            String[] value = next();
            final String operator = op[0].equals("o") ? op[1]
                    : op[0].equals("w") && op[1].equalsIgnoreCase("contains") ? "contains" : null;
            if (operator == null) {
                throw invalid(null);
            }
            if (field.equals("name") || field.equals("mimeType")) {
                if (!value[0].equals("s") || !(operator.equals("=") || operator.equals("!=") || operator.equals("contains"))) {
                    throw invalid(null);
                }
                final String wanted = value[1];
                final boolean isName = field.equals("name");
                return (a, e) -> {
                    String actual = isName ? e.name : e.mimeType;
                    if (operator.equals("contains")) {
                        // contains matches any substring here, ignoring case, while Drive's name
                        // contains matches only a prefix: for a file named HelloWorld, 'World'
                        // finds it here but not at Drive.
                        return actual.toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT));
                    }
                    return actual.equals(wanted) == operator.equals("=");
                };
            }
            if (field.equals("trashed") || field.equals("explicitlyTrashed")) {
                if (!value[0].equals("w") || !(operator.equals("=") || operator.equals("!="))
                        || !(value[1].equals("true") || value[1].equals("false"))) {
                    throw invalid(null);
                }
                final boolean wanted = Boolean.parseBoolean(value[1]) == operator.equals("=");
                final boolean explicit = field.equals("explicitlyTrashed");
                return (a, e) -> (explicit ? e.explicitlyTrashed : a.isTrashed(e)) == wanted;
            }
            if (UNSERVED_TERMS.contains(field)) {
                throw invalid("the stand-in does not serve '" + field + "'");
            }
            throw invalid(null);
        }
    }

    // ---- storage ---------------------------------------------------------------------------

    private final class Account {
        final String name;
        final File dir;
        final File blobs;
        final Map<String, Entry> files = new LinkedHashMap<>();
        String rootId;

        Account(String name) {
            this.name = name;
            this.dir = new File(folder, name);
            this.blobs = new File(dir, "blobs");
        }

        @SuppressWarnings("unchecked")
        void load() throws IOException {
            File index = new File(dir, INDEX_FILE);
            if (index.isFile()) {
                Object data = readJson(Files.readAllBytes(index.toPath()));
                if (data instanceof Map) {
                    Map<String, Object> m = (Map<String, Object>) data;
                    rootId = (String) m.get("rootId");
                    Object list = m.get("files");
                    if (list instanceof List) {
                        for (Object item : (List<Object>) list) {
                            Entry e = Entry.fromStore((Map<String, Object>) item);
                            files.put(e.id, e);
                        }
                    }
                }
            }
            if (rootId == null || !files.containsKey(rootId)) {
                Entry root = new Entry();
                root.id = newId();
                root.name = "My Drive";
                root.mimeType = FOLDER_MIME;
                root.createdTime = root.modifiedTime = System.currentTimeMillis();
                files.put(root.id, root);
                rootId = root.id;
                save();
            }
        }

        void save() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("rootId", rootId);
            List<Object> list = new ArrayList<>();
            for (Entry e : files.values()) {
                list.add(e.toStore());
            }
            m.put("files", list);
            try {
                dir.mkdirs();
                File temp = new File(dir, INDEX_FILE + ".tmp");
                Files.write(temp.toPath(), writeJson(m));
                Files.move(temp.toPath(), new File(dir, INDEX_FILE).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new IllegalStateException("Can't write " + new File(dir, INDEX_FILE), e);
            }
        }

        /**
         * Only "root" is known as an alias; Drive's "appDataFolder" alias and shared-drive ids are
         * looked up here as plain file ids and so give 404.
         */
        String resolve(String id) {
            return "root".equals(id) ? rootId : id;
        }

        Entry find(String id) throws DriveError {
            Entry e = files.get(resolve(id));
            if (e == null) {
                throw notFound(id);
            }
            return e;
        }

        File blob(String id) {
            return new File(blobs, id);
        }

        String newId() {
            String id;
            do {
                id = randomToken(28);
            } while (files.containsKey(id));
            return id;
        }

        /** Trashed directly, or inside a trashed folder. */
        boolean isTrashed(Entry e) {
            return isTrashed(e, 0);
        }

        private boolean isTrashed(Entry e, int depth) {
            if (e.explicitlyTrashed) {
                return true;
            }
            if (depth < 1000) {
                for (String p : e.parents) {
                    Entry parent = files.get(p);
                    if (parent != null && isTrashed(parent, depth + 1)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /** Whether the folder with this id lies above e. */
        boolean isAncestor(String id, Entry e) {
            Set<String> seen = new HashSet<>();
            List<Entry> todo = new ArrayList<>(Collections.singletonList(e));
            while (!todo.isEmpty()) {
                Entry current = todo.remove(todo.size() - 1);
                for (String p : current.parents) {
                    if (p.equals(id)) {
                        return true;
                    }
                    Entry parent = files.get(p);
                    if (parent != null && seen.add(p)) {
                        todo.add(parent);
                    }
                }
            }
            return false;
        }

        /** Removes these items and everything that lies only inside them, with their blobs. */
        void remove(Set<String> ids) {
            Set<String> gone = new HashSet<>(ids);
            boolean grew = true;
            while (grew) {
                grew = false;
                for (Entry e : files.values()) {
                    if (!gone.contains(e.id) && !e.parents.isEmpty() && gone.containsAll(e.parents)) {
                        gone.add(e.id);
                        grew = true;
                    }
                }
            }
            for (String id : gone) {
                files.remove(id);
                blob(id).delete();
            }
            for (Entry e : files.values()) {
                e.parents.removeAll(gone);
            }
        }
    }

    private static final class Entry {
        String id;
        String name;
        String mimeType;
        final List<String> parents = new ArrayList<>();
        boolean explicitlyTrashed;
        long trashedTime;
        long createdTime;
        long modifiedTime;
        long size;
        String md5;

        boolean isFolder() {
            return FOLDER_MIME.equals(mimeType);
        }

        Map<String, Object> toStore() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("name", name);
            m.put("mimeType", mimeType);
            m.put("parents", new ArrayList<Object>(parents));
            m.put("explicitlyTrashed", explicitlyTrashed);
            m.put("trashedTime", trashedTime);
            m.put("createdTime", createdTime);
            m.put("modifiedTime", modifiedTime);
            m.put("size", size);
            m.put("md5Checksum", md5);
            return m;
        }

        static Entry fromStore(Map<String, Object> m) {
            Entry e = new Entry();
            e.id = (String) m.get("id");
            e.name = (String) m.get("name");
            e.mimeType = (String) m.get("mimeType");
            Object parents = m.get("parents");
            if (parents instanceof List) {
                for (Object p : (List<?>) parents) {
                    e.parents.add(String.valueOf(p));
                }
            }
            e.explicitlyTrashed = Boolean.TRUE.equals(m.get("explicitlyTrashed"));
            e.trashedTime = number(m.get("trashedTime"));
            e.createdTime = number(m.get("createdTime"));
            e.modifiedTime = number(m.get("modifiedTime"));
            e.size = number(m.get("size"));
            e.md5 = (String) m.get("md5Checksum");
            return e;
        }

        private static long number(Object value) {
            return value instanceof Number ? ((Number) value).longValue() : 0;
        }
    }

    private static final class Upload {
        String id;
        Account account;
        Entry entry;
        Map<String, Object> selection;
        long declared;
        long received;
        File data;
    }

    private static final class Call {
        String method;
        String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];

        String header(String name) {
            return headers.get(name);
        }

        String param(String name) {
            return params.get(name);
        }
    }

    private static final class Reply {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body;
        InputStream stream;
        long length;

        Reply(int status) {
            this.status = status;
        }
    }

    private static final class Part {
        final Map<String, String> headers = new HashMap<>();
        byte[] content;
    }

    private static final class DriveError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String reason;
        final String locationType;
        final String location;

        DriveError(int status, String reason, String message, String locationType, String location) {
            super(message);
            this.status = status;
            this.reason = reason;
            this.locationType = locationType;
            this.location = location;
        }
    }

    private static DriveError notFound(String id) {
        return new DriveError(404, "notFound", "File not found: " + id + ".", "parameter", "fileId");
    }

    // ---- helpers ---------------------------------------------------------------------------

    private Reply errorReply(DriveError e) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("domain", "global");
        item.put("reason", e.reason);
        item.put("message", e.getMessage());
        if (e.location != null) {
            item.put("locationType", e.locationType);
            item.put("location", e.location);
        }
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("errors", Collections.<Object>singletonList(item));
        error.put("code", e.status);
        error.put("message", e.getMessage());
        Reply r = jsonReply(e.status, Collections.<String, Object>singletonMap("error", error));
        if (e.status == 401) {
            r.headers.put("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
        }
        return r;
    }

    private Reply jsonReply(int status, Object value) {
        Reply r = new Reply(status);
        r.headers.put("Content-Type", "application/json; charset=UTF-8");
        try {
            r.body = writeJson(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return r;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readObject(byte[] body) throws DriveError {
        if (body.length == 0) {
            return new HashMap<>();
        }
        try {
            Object value = readJson(body);
            if (value == null) {
                return new HashMap<>();
            }
            if (value instanceof Map) {
                return (Map<String, Object>) value;
            }
        } catch (IOException ignored) {
        }
        throw new DriveError(400, "parseError", "Parse Error", null, null);
    }

    private Object readJson(byte[] data) throws IOException {
        try (JsonParser parser = jsonFactory.createParser(data)) {
            JsonToken token = parser.nextToken();
            return token == null ? null : readValue(parser, token);
        }
    }

    private static Object readValue(JsonParser parser, JsonToken token) throws IOException {
        switch (token) {
            case START_OBJECT: {
                Map<String, Object> m = new LinkedHashMap<>();
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    String name = parser.getCurrentName();
                    m.put(name, readValue(parser, parser.nextToken()));
                }
                return m;
            }
            case START_ARRAY: {
                List<Object> list = new ArrayList<>();
                JsonToken t;
                while ((t = parser.nextToken()) != JsonToken.END_ARRAY) {
                    list.add(readValue(parser, t));
                }
                return list;
            }
            case VALUE_STRING:
                return parser.getText();
            case VALUE_NUMBER_INT:
                return parser.getLongValue();
            case VALUE_NUMBER_FLOAT:
                return parser.getDoubleValue();
            case VALUE_TRUE:
                return Boolean.TRUE;
            case VALUE_FALSE:
                return Boolean.FALSE;
            case VALUE_NULL:
                return null;
            default:
                throw new IOException("Unexpected JSON token " + token);
        }
    }

    private byte[] writeJson(Object value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonGenerator generator = jsonFactory.createGenerator(out)) {
            generator.useDefaultPrettyPrinter();
            writeValue(generator, value);
        }
        return out.toByteArray();
    }

    private static void writeValue(JsonGenerator generator, Object value) throws IOException {
        if (value == null) {
            generator.writeNull();
        } else if (value instanceof Map) {
            generator.writeStartObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                generator.writeFieldName(String.valueOf(e.getKey()));
                writeValue(generator, e.getValue());
            }
            generator.writeEndObject();
        } else if (value instanceof List) {
            generator.writeStartArray();
            for (Object item : (List<?>) value) {
                writeValue(generator, item);
            }
            generator.writeEndArray();
        } else if (value instanceof Boolean) {
            generator.writeBoolean((Boolean) value);
        } else if (value instanceof Integer || value instanceof Long) {
            generator.writeNumber(((Number) value).longValue());
        } else if (value instanceof Number) {
            generator.writeNumber(((Number) value).doubleValue());
        } else {
            generator.writeString(String.valueOf(value));
        }
    }

    private static String time(long millis) {
        return RFC3339.format(Instant.ofEpochMilli(millis));
    }

    private static long parseTime(Object value, String field) throws DriveError {
        try {
            return OffsetDateTime.parse((String) value).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            throw new DriveError(400, "invalid", "Invalid value for " + field + ": " + value, "body", field);
        }
    }

    private String randomToken(int length) {
        StringBuilder token = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            token.append(ID_CHARS[random.nextInt(ID_CHARS.length)]);
        }
        return token.toString();
    }

    private static List<String> splitIds(String text) {
        List<String> ids = new ArrayList<>();
        if (text != null) {
            for (String id : text.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    private static String pathId(String path, String prefix) {
        String rest = path.substring(prefix.length());
        return rest.isEmpty() || rest.indexOf('/') >= 0 ? null : decodePath(rest);
    }

    private static String decodePath(String segment) {
        try {
            return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return segment;
        }
    }

    private static String encodePath(String segment) {
        try {
            return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseQuery(String rawQuery, Map<String, String> params) throws DriveError {
        if (rawQuery == null) {
            return;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!params.containsKey(key)) {
                    params.put(key, value);
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                throw new DriveError(400, "badRequest", "Bad query string", null, null);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] decodeBody(byte[] body, String encoding) throws IOException {
        if (encoding != null && encoding.toLowerCase(Locale.ROOT).contains("gzip") && body.length > 0) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                return readAll(in);
            }
        }
        return body;
    }

    private static String boundaryOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String b = p.substring("boundary=".length()).trim();
                if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) {
                    b = b.substring(1, b.length() - 1);
                }
                return b.isEmpty() ? null : b;
            }
        }
        return null;
    }

    /** Splits a multipart body into its parts (headers and content). */
    private static List<Part> splitMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int after = at + delimiter.length;
            if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-') {
                break;
            }
            int[] pos = {after};
            readLine(body, pos); // the rest of the delimiter line
            int next = indexOf(body, delimiter, pos[0]);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= pos[0] + 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= pos[0] + 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            Part part = new Part();
            String line;
            while (pos[0] < end && (line = readLine(body, pos)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    part.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            part.content = Arrays.copyOfRange(body, Math.min(pos[0], end), end);
            parts.add(part);
            at = next;
        }
        return parts;
    }

    /** Reads one line (without its CR LF) from pos, or null at the end. */
    private static String readLine(byte[] data, int[] pos) {
        if (pos[0] >= data.length) {
            return null;
        }
        int start = pos[0];
        int end = start;
        while (end < data.length && data[end] != '\n') {
            end++;
        }
        pos[0] = Math.min(end + 1, data.length);
        int stop = end > start && data[end - 1] == '\r' ? end - 1 : end;
        return new String(data, start, stop - start, StandardCharsets.UTF_8);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
