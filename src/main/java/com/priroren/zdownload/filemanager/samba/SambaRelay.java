/*
 * Runs a small NanoHTTPD server on the loopback address that streams files from SMB shares, FTP
 * servers, local storage and Google Drive as plain HTTP responses with byte-range support. serve
 * picks a route from the first path segment, and each serve method works out the MIME type from
 * the file name, the size and an ETag. Each then either opens the source stream or, for FTP,
 * leaves it to buildResponse. buildResponse reads the Range, If-Range and If-None-Match headers
 * and chooses between 200, 206, 304 and 416. On every path that sends no body, it calls
 * releaseSource to close the stream or end the FTP connection.
 */
package com.priroren.zdownload.filemanager.samba;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.galnoto.util.CommonUtils;
import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.filemanager.DriveUtils;
import com.priroren.zdownload.filemanager.ftp.FtpItem;
import com.priroren.zdownload.filemanager.model.FileTabItem;
import com.priroren.zdownload.util.AppUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import jcifs.smb.SmbFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class SambaRelay extends NanoHTTPD {
    public static final int PORT = 61093;

    /** The classes a serialized FileTabItem is made of; the ftp route reads no others. */
    private static final List<String> FTP_TAB_CLASSES = Arrays.asList(FileTabItem.class.getName(),
            FileTabItem.FileType.class.getName(), Enum.class.getName(), FtpItem.class.getName(),
            Stack.class.getName(), Vector.class.getName(), Object[].class.getName(), HashMap.class.getName(),
            Integer.class.getName(), Number.class.getName());

    public SambaRelay() {
        super("127.0.0.1", PORT);
    }

    /**
     * Builds the HTTP reply for one source. Exactly one of input and client is used: client is
     * non-null only for FTP, where the stream is opened here. etag must be non-null. skipByRead
     * tells it to skip startFrom bytes of input itself; Drive passes false because its stream
     * already begins at the offset.
     */
    NanoHTTPD.Response buildResponse(Map<String, String> headers, String mime, String etag,
                                     InputStream input, long size, FTPClient client, String filePath, boolean skipByRead) {
        NanoHTTPD.Response res;
        try {
            // Support (simple) skipping:
            long startFrom = 0;
            long endAt = -1;
            // Only "bytes=start-end" is read. "bytes=500-" sets startFrom to 500, then parsing the
            // empty end throws and leaves endAt at -1. A suffix form such as "bytes=-500" has its
            // dash at index 0, so nothing is parsed and the range starts at 0.
            String range = headers.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            String ifRange = headers.get("if-range");
            // An If-Range that differs from the current ETag turns a range request into a full 200
            // response below.
            boolean headerIfRangeMissingOrMatching = (ifRange == null || etag.equals(ifRange));

            String ifNoneMatch = headers.get("if-none-match");
            boolean headerIfNoneMatchPresentAndMatching = (ifNoneMatch != null
                    && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(etag)));

            // Change return code and add Content-Range header when skipping is requested
            if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < size) {
                if (headerIfNoneMatchPresentAndMatching) {
                    releaseSource(input, client);
                    res = NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                    return res;
                } else {
                    // partial content
                    if (endAt < 0 || endAt >= size) {
                        endAt = size - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long dataLen = newLen;
                    InputStream in = input;
                    if (client != null) {
                        // FTP
                        if (startFrom > 0) {
                            // The restart offset must be set before retrieveFileStream so that the
                            // server begins the transfer at startFrom.
                            client.setRestartOffset(startFrom);
                        }
                        in = openFtpStream(client, filePath);
                    }
                    else if (skipByRead) {
                        in.skip(startFrom);
                    }
                    res = NanoHTTPD.newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, in, dataLen);

                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + size);
                    res.addHeader("ETag", etag);
                }
            } else {
                if (headerIfRangeMissingOrMatching && range != null && startFrom >= size) {
                    releaseSource(input, client);
                    res = NanoHTTPD.newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.addHeader("Content-Range", "bytes */" + size);
                    res.addHeader("ETag", etag);
                    return res;
                } else if (range == null && headerIfNoneMatchPresentAndMatching) {
                    releaseSource(input, client);
                    res = NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                    return res;
                } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                    releaseSource(input, client);
                    res = NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                    return res;
                } else {
                    // full content
                    InputStream in = input;
                    if (client != null) {
                        in = openFtpStream(client, filePath);
                    }

                    // Full content streams from the start through a 32 KiB buffer. For FTP the
                    // stream is opened here without a restart offset.
                    res = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, mime, new BufferedInputStream(in, 32 * 1024), size);
                    res.addHeader("Content-Length", "" + size);
                    res.addHeader("ETag", etag);
                }
            }
        } catch (IOException ioe) {
            // The source is released before the 500 reply so that an FTP connection or an open
            // stream is not left behind when the error interrupts the response.
            releaseSource(input, client);
            res = NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html", ioe.getLocalizedMessage());
        }

        return res;
    }

    /**
     * Either argument may be null. Close and disconnect errors are swallowed so that both steps
     * always run.
     */
    private static void releaseSource(InputStream input, FTPClient client) {
        try {
            if (input != null)
                input.close();
        } catch (IOException ignored) {
        }
        try {
            if (client != null)
                client.disconnect();
        } catch (IOException ignored) {
        }
    }

    /**
     * The FTP download stream; closing it, as the server does when the response is sent, also
     * finishes the transfer and ends the connection. The server closes it a second time with the
     * response, which finds the connection ended and does nothing.
     */
    private static InputStream openFtpStream(final FTPClient client, String filePath) throws IOException {
        // commons-net returns null when the server refuses the transfer. The server's reply text
        // then becomes the IOException message, which buildResponse turns into a 500.
        InputStream in = client.retrieveFileStream(filePath);
        if (in == null) {
            throw new IOException(client.getReplyString());
        }
        return new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                if (!client.isConnected())
                    return;
                try {
                    super.close();
                    // completePendingCommand reads the server's final reply for the transfer,
                    // which commons-net requires after retrieveFileStream.
                    client.completePendingCommand();
                } finally {
                    client.disconnect();
                }
            }
        };
    }

    private Response serveFtpFile(Map<String, String> headers, String encoded, String fileName) throws Exception {
        // The encoded segment holds a serialized FileTabItem that supplies the directory path and
        // the connection through connectFtp.
        FileTabItem fti = (FileTabItem) CommonUtils.deserializeFromBase64(encoded, 10, FTP_TAB_CLASSES);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(fileName));
        if (mime == null || mime.isEmpty())
            mime = "application/octet-stream";

        // The tab path goes through trimTrailingRepeats with "/" before one "/" and the file name
        // are appended.
        String filePath = StringUtils2.trimTrailingRepeats(fti.getPath(), "/") + "/" + fileName;
        FTPClient client = fti.connectFtp(true);
        FTPFile remoteFile = client.mlistFile(filePath);
        // mlistFile returns null when the file is not listed. The fresh connection is then closed
        // and the reply is 404.
        if (remoteFile == null) {
            try {
                client.disconnect();
            }
            catch(Exception e) {
            }
            return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "Not Found");
        }

        // The ETag is the hex hash of path, timestamp and size, so it changes when the remote file
        // is modified or resized.
        String etag = Integer.toHexString((filePath + remoteFile.getTimestamp() + remoteFile.getSize()).hashCode());

        // No stream is passed. buildResponse opens it on the connected client only after the
        // offset is known.
        return buildResponse(headers, mime, etag, null, remoteFile.getSize(), client, filePath, true);
    }

    private Response serveSmbFile(Map<String, String> headers, String base64, String fileName) throws IOException {
        // The decoded segment is the share folder, and the file name from the URL is appended to
        // it.
        String filePath = AppUtils.decrypt(base64, 10) + "/" + fileName;
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(fileName));
        if (mime == null || mime.isEmpty())
            mime = "application/octet-stream";

        SmbFile smbFile = new SmbFile(filePath);
        String etag = Integer.toHexString((smbFile.getCanonicalPath() + smbFile.lastModified() + smbFile.length()).hashCode());

        // The SMB stream is opened before the headers are checked. buildResponse closes it on 304
        // and 416 and skips into it for ranges.
        return buildResponse(headers, mime, etag, smbFile.getInputStream(), smbFile.length(), null, null, true);
    }

    private Response serveLocalFile(Map<String, String> headers, String base64, String fileName) throws IOException {
        // Unlike the SMB route, the decoded segment is the full path here, and fileName serves
        // only to find the MIME type.
        String filePath = AppUtils.decrypt(base64, 10);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(fileName));
        if (mime == null || mime.isEmpty())
            mime = "application/octet-stream";

        File file = new File(filePath);
        String etag = Integer.toHexString((file.getCanonicalPath() + file.lastModified() + file.length()).hashCode());

        return buildResponse(headers, mime, etag, new FileInputStream(file), file.length(), null, null, true);
    }

    /**
     * Streams a Google Drive file, passing the requested start of the range on to Drive.
     */
    private Response serveDriveFile(Map<String, String> headers, String account, String fileId, String sizeString, String fileName) throws IOException {
        String rangeText = headers.get("range");
        long startFrom = 0L;
        long endAt = -1L;
        if (rangeText != null && rangeText.startsWith("bytes=")) {
            rangeText = rangeText.substring("bytes=".length());
            int minus = rangeText.indexOf('-');
            try {
                if (minus > 0) {
                    startFrom = Long.parseLong(rangeText.substring(0, minus));
                    endAt = Long.parseLong(rangeText.substring(minus + 1));
                }
            } catch (NumberFormatException ignored) {
            }
        }

        // This ETag depends only on the file id.
        String eTag = Integer.toHexString(fileId.hashCode());

        String ifRange = headers.get("if-range");
        boolean headerIfRangeMissingOrMatching = (ifRange == null || eTag.equals(ifRange));

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(fileName));
        if (mimeType == null || mimeType.isEmpty())
            mimeType = "application/octet-stream";

        Drive drive = DriveUtils.createDriveForAccount(account);
        long size = Long.parseLong(sizeString);
        String base = drive.getBaseUrl();
        GenericUrl url = new GenericUrl(base + "files/" + fileId + "?alt=media");
        HttpRequest httpReq = drive.getRequestFactory().buildGetRequest(url);
        httpReq.getHeaders().setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36");
        // The Range is forwarded to Drive only when buildResponse will also answer 206. An end of
        // 0 or less is sent open-ended, so "bytes=0-0" requests the rest of the file.
        if (headerIfRangeMissingOrMatching && rangeText != null && startFrom >= 0 && startFrom < size) {
            httpReq.getHeaders().setRange("bytes=" + startFrom + "-" + (endAt > 0 ? endAt : ""));
        }
        HttpResponse response = httpReq.execute();
        InputStream in = new BufferedInputStream(response.getContent(), 32 * 1024);

        // skipByRead is false because Drive already starts the body at startFrom.
        return buildResponse(headers, mimeType, eTag, in, size, null, null, false);
    }

    @Override
    public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {
        try {
            Uri u = Uri.parse(uri);
            List<String> paths = u.getPathSegments();
            String type = paths.get(0);
            if (type.equalsIgnoreCase("smb")) {
                return serveSmbFile(headers, paths.get(1), paths.get(2));
            }
            else if (type.equalsIgnoreCase("ftp")) {
                return serveFtpFile(headers, paths.get(1), paths.get(2));
            }
            else if (type.equalsIgnoreCase("file")) {
                return serveLocalFile(headers, paths.get(1), paths.get(2));
            }
            else if (type.equalsIgnoreCase("gd")) {
                return serveDriveFile(headers, paths.get(1), paths.get(2), paths.get(3), paths.get(4));
            }
        } catch (Exception e) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html", e.getLocalizedMessage());
        }
        return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "Not Found");
    }
}
