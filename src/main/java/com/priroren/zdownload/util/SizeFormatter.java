package com.priroren.zdownload.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.webkit.MimeTypeMap;

import com.priroren.zdownload.R;

import java.util.Locale;

/**
 * Texts for sizes, rates and times, and what a file name tells about its type.
 */
public class SizeFormatter {

    private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

    /**
     * Bytes in 1024 steps: "512 B", "1.5 KB", "2.25 MB". Rates use it too, with the caller
     * adding the per-second unit.
     */
    public static String formatSize(double bytes) {
        if (bytes < 1024)
            return String.format(Locale.ENGLISH, "%d %s", (long) Math.max(bytes, 0), SIZE_UNITS[0]);
        int unit = 0;
        while (bytes >= 1024 && unit < SIZE_UNITS.length - 1) {
            bytes /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, unit == 1 ? "%.1f %s" : "%.2f %s", bytes, SIZE_UNITS[unit]);
    }

    /**
     * Time to move bytes at rate bytes per second, with the given unit postfixes in the order day,
     * hour, minute, second. "\u221e" when the rate is 0 or less.
     */
    public static String formatEta(long bytes, int rate, String day, String hour, String minute, String second) {
        if (rate <= 0)
            return "\u221e";
        return formatDuration(Math.max(bytes, 0) / rate, day, hour, minute, second);
    }

    /**
     * formatEta with the unit postfixes of AppUtils.
     */
    public static String formatEta(long bytes, int rate) {
        return formatEta(bytes, rate, AppUtils.etaUnitDay, AppUtils.etaUnitHour, AppUtils.etaUnitMinute,
                AppUtils.etaUnitSecond);
    }

    /**
     * Seconds as the two largest units: "2d 5h", "3h 4m", "5m 6s", "7s".
     */
    public static String formatDuration(long seconds, String day, String hour, String minute, String second) {
        if (seconds < 0)
            seconds = 0;
        long d = seconds / 86400;
        long h = (seconds % 86400) / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (d > 0)
            return d + day + " " + h + hour;
        if (h > 0)
            return h + hour + " " + m + minute;
        if (m > 0)
            return m + minute + " " + s + second;
        return s + second;
    }

    /**
     * Seconds of a media file as a clock: "3:05", "1:02:03".
     */
    public static String formatDuration(long seconds) {
        if (seconds < 0)
            seconds = 0;
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (h > 0)
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.ENGLISH, "%d:%02d", m, s);
    }

    /**
     * The mime type of a file name by its extension, "application/x-bittorrent" for .torrent, and
     * "" when the extension is unknown.
     */
    public static String getMimeType(String fileName) {
        String ext = getExtension(fileName);
        if (ext.isEmpty())
            return "";
        if (ext.equals("torrent"))
            return "application/x-bittorrent";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime != null ? mime : "";
    }

    /**
     * The drawable that stands for a file of that name in file lists.
     */
    public static int getFileIconRes(String fileName) {
        String mime = getMimeType(fileName);
        if (mime.equals("application/x-bittorrent"))
            return R.drawable.app_icon;
        if (mime.startsWith("video"))
            return R.drawable.app_icon_file_video;
        if (mime.startsWith("audio"))
            return R.drawable.app_icon_file_audio;
        if (mime.startsWith("image"))
            return R.drawable.app_icon_file_image;
        if (mime.startsWith("text"))
            return R.drawable.app_icon_file_text;
        String ext = getExtension(fileName);
        if (ext.equals("zip") || ext.equals("rar") || ext.equals("7z") || ext.equals("gz") || ext.equals("tar")
                || ext.equals("bz2") || ext.equals("xz"))
            return R.drawable.app_icon_file_archive;
        return R.drawable.app_icon_file;
    }

    /**
     * text with each character replaced by mask: ("abc", "*") gives "***". null gives "".
     */
    public static String mask(String text, String mask) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
            sb.append(mask);
        return sb.toString();
    }

    /**
     * Starts a service that goes to the foreground: startForegroundService from Android 8 on.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }

    private static String getExtension(String fileName) {
        if (fileName == null)
            return "";
        int slash = fileName.lastIndexOf('/');
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot < slash)
            return "";
        return fileName.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }
}
