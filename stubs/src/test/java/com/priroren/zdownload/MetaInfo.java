// Stand-in part of the torrent engine (the native library "torrent" behind Torrent.java, see
// ShadowTorrent): one torrent's metadata as read from a .torrent file or a magnet link, and the
// writer of new .torrent files.
package com.priroren.zdownload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class MetaInfo {

    /** Piece length of the torrents createTorrent writes. */
    static final int CREATE_PIECE_LENGTH = 256 * 1024;

    /** One file of a torrent, in the torrent's order. */
    static final class FileEntry {
        /** Path under the save path; a multi-file torrent's files lie under a folder of its name. */
        final String path;
        /** The last part of path. */
        final String name;
        final long size;
        /** Offset of the file's first byte in the torrent's data, for the piece map. */
        final long offset;

        FileEntry(String path, long size, long offset) {
            this.path = path;
            this.name = path.substring(path.lastIndexOf('/') + 1);
            this.size = size;
            this.offset = offset;
        }
    }

    /** Info hash, 40 lower-case hex digits; null for a magnet link without a usable btih. */
    String hash;
    String name;
    /** False for a magnet link: no files, sizes or pieces are known. */
    boolean hasMetadata;
    /** The whole .torrent file (null without metadata). */
    byte[] torrentBytes;
    int pieceLength;
    int numPieces;
    long totalSize;
    long creationDate;
    String creator = "";
    String comment = "";
    boolean isPrivate;
    final List<FileEntry> files = new ArrayList<FileEntry>();
    final List<String> trackers = new ArrayList<String>();
    final List<String> webSeeds = new ArrayList<String>();

    /**
     * A magnet link (with a null hash when its btih is missing or malformed), a local .torrent
     * path or file:// URI, or null when source is neither or does not read as a torrent.
     */
    static MetaInfo load(String source) {
        if (source == null)
            return null;
        source = source.trim();
        if (source.regionMatches(true, 0, "magnet:", 0, 7))
            return fromMagnet(source);
        if (source.regionMatches(true, 0, "file:", 0, 5)) {
            try {
                source = new File(new URI(source)).getPath();
            } catch (Exception e) {
                return null;
            }
        }
        return read(new File(source));
    }

    /** The .torrent in file, or null when it cannot be read or is no valid torrent. */
    static MetaInfo read(File file) {
        try {
            if (!file.isFile())
                return null;
            return parse(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return null;
        }
    }

    /** A .torrent file's content, or null when it is no valid (version 1) torrent. */
    @SuppressWarnings("unchecked")
    static MetaInfo parse(byte[] data) {
        try {
            Object root = Bencode.decode(data);
            if (!(root instanceof Map))
                return null;
            Map<String, Object> top = (Map<String, Object>) root;
            if (!(top.get("info") instanceof Map))
                return null;
            Map<String, Object> info = (Map<String, Object>) top.get("info");

            MetaInfo meta = new MetaInfo();
            meta.hash = sha1Hex(Bencode.infoBytes(data));
            meta.hasMetadata = true;
            meta.torrentBytes = data;

            Object pieces = info.get("pieces");
            long pieceLength = Bencode.number(info.get("piece length"), 0);
            if (!(pieces instanceof byte[]) || ((byte[]) pieces).length % 20 != 0 || pieceLength <= 0 || pieceLength > Integer.MAX_VALUE)
                return null;
            meta.pieceLength = (int) pieceLength;
            meta.numPieces = ((byte[]) pieces).length / 20;
            meta.isPrivate = Bencode.number(info.get("private"), 0) == 1;

            String name = firstString(info.get("name.utf-8"), info.get("name"));
            meta.name = safePart(name == null ? "" : name);
            if (meta.name.isEmpty())
                meta.name = meta.hash;

            long offset = 0;
            if (info.get("files") instanceof List) {
                for (Object item : (List<Object>) info.get("files")) {
                    if (!(item instanceof Map))
                        return null;
                    Map<String, Object> file = (Map<String, Object>) item;
                    long length = Bencode.number(file.get("length"), -1);
                    Object path = file.get("path.utf-8") instanceof List ? file.get("path.utf-8") : file.get("path");
                    if (length < 0 || !(path instanceof List))
                        return null;
                    StringBuilder relative = new StringBuilder(meta.name);
                    for (Object part : (List<Object>) path) {
                        String text = Bencode.string(part);
                        String safe = safePart(text == null ? "" : text);
                        if (!safe.isEmpty())
                            relative.append('/').append(safe);
                    }
                    meta.files.add(new FileEntry(relative.toString(), length, offset));
                    offset += length;
                }
            } else {
                long length = Bencode.number(info.get("length"), -1);
                if (length < 0)
                    return null;
                meta.files.add(new FileEntry(meta.name, length, 0));
                offset = length;
            }
            meta.totalSize = offset;

            if (top.get("announce-list") instanceof List) {
                for (Object tier : (List<Object>) top.get("announce-list")) {
                    if (tier instanceof List) {
                        for (Object url : (List<Object>) tier)
                            meta.addTracker(Bencode.string(url));
                    }
                }
            }
            meta.addTracker(Bencode.string(top.get("announce")));
            Object urlList = top.get("url-list");
            if (urlList instanceof List) {
                for (Object url : (List<Object>) urlList)
                    meta.addWebSeed(Bencode.string(url));
            } else {
                meta.addWebSeed(Bencode.string(urlList));
            }

            meta.creationDate = Bencode.number(top.get("creation date"), 0);
            String comment = firstString(top.get("comment.utf-8"), top.get("comment"));
            meta.comment = comment == null ? "" : comment;
            String creator = Bencode.string(top.get("created by"));
            meta.creator = creator == null ? "" : creator;
            return meta;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A magnet link: its btih ("xt=urn:btih:", 40 hex digits or 32 base32 digits), display name
     * (dn), trackers (tr) and web seeds (ws). The name is the hash when dn is missing.
     */
    static MetaInfo fromMagnet(String uri) {
        MetaInfo meta = new MetaInfo();
        int query = uri.indexOf('?');
        if (query >= 0) {
            for (String part : uri.substring(query + 1).split("&")) {
                int eq = part.indexOf('=');
                if (eq <= 0)
                    continue;
                String key = part.substring(0, eq).toLowerCase(Locale.ENGLISH);
                String value = urlDecode(part.substring(eq + 1));
                if (key.equals("xt") || key.startsWith("xt.")) {
                    if (meta.hash == null && value.regionMatches(true, 0, "urn:btih:", 0, 9))
                        meta.hash = btihToHex(value.substring(9));
                } else if (key.equals("dn")) {
                    meta.name = value;
                } else if (key.equals("tr") || key.startsWith("tr.")) {
                    meta.addTracker(value);
                } else if (key.equals("ws")) {
                    meta.addWebSeed(value);
                }
            }
        }
        if (meta.name == null || meta.name.trim().isEmpty())
            meta.name = meta.hash;
        return meta;
    }

    /** magnet:?xt=urn:btih:HASH&dn=NAME&tr=URL... */
    String magnetLink() {
        StringBuilder link = new StringBuilder("magnet:?xt=urn:btih:").append(hash);
        if (name != null && !name.isEmpty())
            link.append("&dn=").append(urlEncode(name));
        for (String tracker : trackers)
            link.append("&tr=").append(urlEncode(tracker));
        return link.toString();
    }

    void addTracker(String url) {
        if (url != null && !url.trim().isEmpty() && !trackers.contains(url.trim()))
            trackers.add(url.trim());
    }

    void addWebSeed(String url) {
        if (url != null && !url.trim().isEmpty() && !webSeeds.contains(url.trim()))
            webSeeds.add(url.trim());
    }

    /**
     * Writes a new torrent over files (read in the given order, one after another): a single-file
     * torrent when paths is null, else a multi-file torrent whose files have these paths under
     * name. current counts the pieces hashed so far, out of total.
     */
    static byte[] create(String name, List<File> files, List<String> paths, List<String> trackers,
                         List<String> webSeeds, String comment, String createdBy, boolean priv,
                         AtomicInteger current, AtomicInteger total) throws IOException {
        long totalSize = 0;
        for (File file : files)
            totalSize += file.length();
        if (totalSize == 0)
            throw new IOException("no data to hash");
        int numPieces = (int) ((totalSize + CREATE_PIECE_LENGTH - 1) / CREATE_PIECE_LENGTH);
        current.set(0);
        total.set(numPieces);

        MessageDigest sha1 = sha1();
        ByteArrayOutputStream pieces = new ByteArrayOutputStream(numPieces * 20);
        byte[] piece = new byte[CREATE_PIECE_LENGTH];
        int filled = 0;
        for (File file : files) {
            InputStream in = new FileInputStream(file);
            try {
                int read;
                while ((read = in.read(piece, filled, piece.length - filled)) > 0) {
                    filled += read;
                    if (filled == piece.length) {
                        sha1.update(piece, 0, filled);
                        pieces.write(sha1.digest());
                        current.incrementAndGet();
                        filled = 0;
                    }
                }
            } finally {
                in.close();
            }
        }
        if (filled > 0) {
            sha1.update(piece, 0, filled);
            pieces.write(sha1.digest());
            current.incrementAndGet();
        }

        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("name", name);
        info.put("piece length", (long) CREATE_PIECE_LENGTH);
        info.put("pieces", pieces.toByteArray());
        if (priv)
            info.put("private", 1L);
        if (paths == null) {
            info.put("length", files.get(0).length());
        } else {
            List<Object> entries = new ArrayList<Object>();
            for (int i = 0; i < files.size(); i++) {
                Map<String, Object> entry = new LinkedHashMap<String, Object>();
                entry.put("length", files.get(i).length());
                List<Object> parts = new ArrayList<Object>();
                for (String part : paths.get(i).split("/"))
                    parts.add(part);
                entry.put("path", parts);
                entries.add(entry);
            }
            info.put("files", entries);
        }

        Map<String, Object> top = new LinkedHashMap<String, Object>();
        if (!trackers.isEmpty()) {
            top.put("announce", trackers.get(0));
            List<Object> tiers = new ArrayList<Object>();
            for (String tracker : trackers) {
                List<Object> tier = new ArrayList<Object>();
                tier.add(tracker);
                tiers.add(tier);
            }
            top.put("announce-list", tiers);
        }
        if (comment != null && !comment.isEmpty())
            top.put("comment", comment);
        if (createdBy != null && !createdBy.isEmpty())
            top.put("created by", createdBy);
        top.put("creation date", System.currentTimeMillis() / 1000);
        top.put("info", info);
        if (!webSeeds.isEmpty())
            top.put("url-list", new ArrayList<Object>(webSeeds));
        return Bencode.encode(top);
    }

    /** 40 hex digits as they are, or 32 base32 digits as hex; null for anything else. */
    static String btihToHex(String btih) {
        btih = btih.trim();
        if (btih.matches("[0-9a-fA-F]{40}"))
            return btih.toLowerCase(Locale.ENGLISH);
        if (!btih.matches("[a-zA-Z2-7]{32}"))
            return null;
        StringBuilder hex = new StringBuilder(40);
        long buffer = 0;
        int bits = 0;
        for (char c : btih.toUpperCase(Locale.ENGLISH).toCharArray()) {
            buffer = (buffer << 5) | (c >= 'A' ? c - 'A' : c - '2' + 26);
            bits += 5;
            while (bits >= 8) {
                bits -= 8;
                hex.append(String.format(Locale.ENGLISH, "%02x", (buffer >> bits) & 0xff));
            }
        }
        return hex.toString();
    }

    static String sha1Hex(byte[] data) {
        StringBuilder hex = new StringBuilder(40);
        for (byte b : sha1().digest(data))
            hex.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
        return hex.toString();
    }

    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String firstString(Object preferred, Object other) {
        String text = Bencode.string(preferred);
        return text != null ? text : Bencode.string(other);
    }

    /** A file name part that cannot leave its folder: no separators, no "." or "..". */
    private static String safePart(String part) {
        String safe = part.replace('/', '_').replace('\\', '_').trim();
        return safe.equals(".") || safe.equals("..") ? "" : safe;
    }

    private static String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
