// Stand-in part of the torrent engine (the native library "torrent" behind Torrent.java, see
// ShadowTorrent): reads and writes bencoding, the encoding of .torrent files.
package com.priroren.zdownload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decoded values are Long (integers), byte[] (strings), List and Map (keys read as UTF-8). The
 * reader also keeps where the top-level "info" value lies, whose SHA-1 is the info hash.
 */
final class Bencode {

    private static final int MAX_DEPTH = 512;

    private final byte[] data;
    private int pos;
    private int infoStart = -1;
    private int infoEnd = -1;

    private Bencode(byte[] data) {
        this.data = data;
    }

    /** The top-level value of data; IOException when data is not one whole bencoded value. */
    static Object decode(byte[] data) throws IOException {
        Bencode reader = new Bencode(data);
        Object value = reader.read(0);
        if (reader.pos != data.length)
            throw new IOException("trailing data at " + reader.pos);
        return value;
    }

    /** The raw bytes of the top-level dictionary's "info" value, or null when it has none. */
    static byte[] infoBytes(byte[] data) throws IOException {
        Bencode reader = new Bencode(data);
        reader.read(0);
        if (reader.infoStart < 0)
            return null;
        return Arrays.copyOfRange(data, reader.infoStart, reader.infoEnd);
    }

    private Object read(int depth) throws IOException {
        if (depth > MAX_DEPTH)
            throw new IOException("nested too deep");
        if (pos >= data.length)
            throw new IOException("unexpected end");
        byte b = data[pos];
        if (b == 'i') {
            pos++;
            int end = indexOf('e');
            String text = new String(data, pos, end - pos, StandardCharsets.US_ASCII);
            pos = end + 1;
            try {
                // Long.valueOf also accepts a leading plus sign, leading zeros and "-0", which
                // bencoding forbids, and throws for values past the long range, though bencoding
                // sets integers no size limit.
                return Long.valueOf(text);
            } catch (NumberFormatException e) {
                throw new IOException("bad integer " + text);
            }
        } else if (b == 'l') {
            pos++;
            List<Object> list = new ArrayList<Object>();
            while (peek() != 'e')
                list.add(read(depth + 1));
            pos++;
            return list;
        } else if (b == 'd') {
            pos++;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            // Keys are not checked to be unique or sorted as raw bytes, as bencoding requires: a
            // repeated key keeps its last value, and a repeated top-level "info" moves the
            // recorded span to its last copy.
            while (peek() != 'e') {
                if (data[pos] < '0' || data[pos] > '9')
                    throw new IOException("dictionary key is no string at " + pos);
                // Keys are decoded as UTF-8, so a key that is not valid UTF-8 gets replacement
                // characters and loses its raw bytes, though bencoding keys are byte strings.
                String key = new String((byte[]) read(depth + 1), StandardCharsets.UTF_8);
                int start = pos;
                Object value = read(depth + 1);
                if (depth == 0 && key.equals("info")) {
                    infoStart = start;
                    infoEnd = pos;
                }
                map.put(key, value);
            }
            pos++;
            return map;
        } else if (b >= '0' && b <= '9') {
            int colon = indexOf(':');
            long length;
            try {
                length = Long.parseLong(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
            } catch (NumberFormatException e) {
                throw new IOException("bad string length at " + pos);
            }
            if (length < 0 || colon + 1 + length > data.length)
                throw new IOException("string runs past the end at " + pos);
            byte[] value = Arrays.copyOfRange(data, colon + 1, colon + 1 + (int) length);
            pos = colon + 1 + (int) length;
            return value;
        }
        throw new IOException("unexpected byte " + b + " at " + pos);
    }

    private byte peek() throws IOException {
        if (pos >= data.length)
            throw new IOException("unexpected end");
        return data[pos];
    }

    private int indexOf(char c) throws IOException {
        for (int i = pos; i < data.length; i++) {
            if (data[i] == c)
                return i;
        }
        throw new IOException("missing '" + c + "'");
    }

    /**
     * Encodes Long/Integer, byte[], String (as UTF-8), List and Map; dictionary keys are written in
     * the sorted order bencoding asks for.
     */
    static byte[] encode(Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, value);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, Object value) {
        if (value instanceof Long || value instanceof Integer) {
            writeAscii(out, "i" + value + "e");
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            writeAscii(out, bytes.length + ":");
            out.write(bytes, 0, bytes.length);
        } else if (value instanceof String) {
            write(out, ((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof List) {
            out.write('l');
            for (Object item : (List<?>) value)
                write(out, item);
            out.write('e');
        } else if (value instanceof Map) {
            List<byte[]> keys = new ArrayList<byte[]>();
            Map<byte[], Object> values = new IdentityHashMap<byte[], Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                byte[] key = entry.getKey().toString().getBytes(StandardCharsets.UTF_8);
                keys.add(key);
                values.put(key, entry.getValue());
            }
            Collections.sort(keys, new Comparator<byte[]>() {
                @Override
                public int compare(byte[] a, byte[] b) {
                    for (int i = 0; i < Math.min(a.length, b.length); i++) {
                        int d = (a[i] & 0xff) - (b[i] & 0xff);
                        if (d != 0)
                            return d;
                    }
                    return a.length - b.length;
                }
            });
            out.write('d');
            for (byte[] key : keys) {
                write(out, key);
                write(out, values.get(key));
            }
            out.write('e');
        } else {
            throw new IllegalArgumentException("cannot bencode " + value);
        }
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }

    /** A decoded string as UTF-8 text, or null when value is no string. */
    static String string(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : null;
    }

    /** A decoded integer, or def when value is no integer. */
    static long number(Object value, long def) {
        return value instanceof Long ? (Long) value : def;
    }
}
