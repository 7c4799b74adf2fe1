// Stand-in for the torrent engine: the native library "torrent" behind com.priroren.zdownload.Torrent,
// which cannot be had here. A Robolectric shadow of Torrent's native methods that keeps torrents in
// memory: it reads a .torrent's name, files, sizes and info hash (MetaInfo, Bencode), takes magnet
// links (btih, dn, tr), keeps pause, queue order, priorities, limits, save paths, trackers and
// settings, and answers the status and info maps the screens read from that state. There are no
// peers and no transfer: rates stay 0 and a torrent is complete only when its files already lie
// complete on disk. Its web server hands on to share/ShareHttpServer. It never calls the kill-switch
// callback. Joined through robolectric.properties:
//   instrumentedPackages=com.priroren.zdownload.Torrent
//   shadows=com.priroren.zdownload.ShadowTorrent
package com.priroren.zdownload;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Torrents live in one in-memory queue list, whose order is the queue position, and most calls
 * find their torrent through find, which matches the string passed against each info hash ignoring
 * case. File completeness is read from disk only by check, which runs on adding, forceRecheck,
 * setTorrentInfo, a save path change and a file priority change. The status, count, filter and
 * sort answers derive progress from those stored flags each time they are asked. Added, removed
 * and finished events are queued only while a session is started, and reach Torrent only when
 * checkAlert drains them on the caller's thread.
 */
@Implements(className = "com.priroren.zdownload.Torrent", isInAndroidSdk = false)
public class ShadowTorrent {

    // States, as Torrent.STATUS_LABEL_IDS names them.
    static final int STATE_DOWNLOADING_METADATA = 2;
    static final int STATE_DOWNLOADING = 3;
    static final int STATE_FINISHED = 4;
    static final int STATE_SEEDING = 5;

    // Filters of getCount, getCountByFilter and getTorrentsByFilter: the four tabs of the
    // downloads screen, and from Torrent.FILTER_ACTIVE_LIMIT on every torrent that is not paused.
    static final int FILTER_ALL = 0;
    static final int FILTER_DOWNLOADING = 1;
    static final int FILTER_SEEDING = 2;
    static final int FILTER_PAUSED = 3;
    static final int FILTER_ACTIVE_LIMIT = 100;

    // Events of Torrent.BJGIASFDEOASDTGI(hash, msg), handed over in checkAlert as the engine does.
    static final int EVENT_ADDED = 2;
    static final int EVENT_REMOVED = 3;
    static final int EVENT_FINISHED = 4;

    @RealObject
    Object realTorrent;

    /** One torrent of the session. */
    static final class Item {
        MetaInfo meta;
        String savePath;
        String name;
        boolean paused;
        boolean autoManaged = true;
        boolean sequential;
        int priority;
        int downloadLimit;
        int uploadLimit;
        int storageMode;
        long addedTime;
        long completedTime;
        int[] filePriorities;
        boolean[] fileDone;
        final List<String> trackers = new ArrayList<String>();
        final List<String> webSeeds = new ArrayList<String>();
    }

    /** What a torrent holds of its wanted files, from the last check. */
    static final class Progress {
        long wanted;
        long wantedDone;
        long done;
        boolean finished;
        boolean seed;
        float progress;
    }

    /** Torrents in queue order. */
    private final List<Item> queue = new ArrayList<Item>();
    private final List<Object[]> events = new ArrayList<Object[]>();
    private final Map<String, Object> settings = new HashMap<String, Object>();
    private final Map<String, Boolean> enabled = new HashMap<String, Boolean>();
    /** Where the content of each .torrent createTorrent wrote lies, for uploadTorrentFile. */
    private final Map<String, String> createdContent = new HashMap<String, String>();
    private final AtomicInteger createCurrent = new AtomicInteger();
    private final AtomicInteger createTotal = new AtomicInteger();

    private Context context;
    private boolean sessionStarted;
    private boolean sessionPaused;
    private boolean extensionRunning;
    private String defaultSavePath;
    private int storageMode = 1;
    private boolean sequentialDefault;
    private List<String> defaultTrackers = new ArrayList<String>();
    private int ipFilterCount;
    private Object webServer;
    private String webServerAuth;

    /** A setting a setter without a getter kept, by the setter's name without "set" (tests read it). */
    public synchronized Object setting(String name) {
        return settings.get(name);
    }

    // ---- session -------------------------------------------------------------------------------

    @Implementation
    protected synchronized boolean initSession(int preset, Context context, Object instance, String fingerPrint) {
        this.context = context;
        settings.put("Preset", preset);
        settings.put("FingerPrint", fingerPrint);
        sessionStarted = true;
        return true;
    }

    @Implementation
    protected synchronized void closeSession() {
        sessionStarted = false;
        events.clear();
    }

    /** Hands the events gathered since the last call to Torrent, on the caller's (main) thread. */
    @Implementation
    protected void checkAlert(Context context) {
        List<Object[]> pending;
        synchronized (this) {
            pending = new ArrayList<Object[]>(events);
            events.clear();
        }
        for (Object[] event : pending) {
            try {
                realTorrent.getClass().getMethod("BJGIASFDEOASDTGI", String.class, int.class)
                        .invoke(null, event[0], event[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Implementation
    protected synchronized void resumeSession() {
        sessionPaused = false;
    }

    @Implementation
    protected synchronized void pauseSession() {
        sessionPaused = true;
    }

    @Implementation
    protected synchronized boolean isSessionPaused() {
        return sessionPaused;
    }

    @Implementation
    protected synchronized void startExtension() {
        extensionRunning = true;
    }

    @Implementation
    protected synchronized void stopExtension() {
        extensionRunning = false;
    }

    // ---- adding --------------------------------------------------------------------------------

    /**
     * Adds each line of path: a magnet link or a local .torrent (Torrent.addTorrentWithOptions
     * passes its paused flag third). False when nothing was added.
     */
    @Implementation
    protected synchronized boolean addTorrent(String path, String savePath, boolean paused) {
        if (path == null)
            return false;
        boolean added = false;
        for (String line : path.split("[\r\n]+")) {
            MetaInfo meta = MetaInfo.load(line);
            if (meta != null && meta.hash != null && add(meta, savePath, null, paused, sequentialDefault, null) != null)
                added = true;
        }
        return added;
    }

    /** The info hash of the torrent the magnet link adds; "INVALID_HASH", "DUP" or null (no magnet link). */
    @Implementation
    protected synchronized String openMagnet(String magnet, String savePath, boolean banDHT) {
        if (magnet == null || !magnet.trim().regionMatches(true, 0, "magnet:", 0, 7))
            return null;
        MetaInfo meta = MetaInfo.fromMagnet(magnet.trim());
        if (meta.hash == null)
            return "INVALID_HASH";
        if (find(meta.hash) != null)
            return "DUP";
        add(meta, savePath, null, false, sequentialDefault, null);
        return meta.hash;
    }

    @Implementation
    protected synchronized void addTorrentFile(String path, String savePath, String name, boolean sequential, int[] indexes, boolean paused) {
        MetaInfo meta = MetaInfo.load(path);
        if (meta != null && meta.hash != null)
            add(meta, savePath, name, paused, sequential, indexes);
    }

    /** Sets again what addTorrentFile set, on the torrent the .torrent at path (or the hash path) names. */
    @Implementation
    protected synchronized void setTorrentInfo(String path, String savePath, String name, boolean sequential, int[] indexes) {
        Item item = find(path);
        if (item == null) {
            MetaInfo meta = MetaInfo.load(path);
            item = meta == null ? null : find(meta.hash);
        }
        if (item == null)
            return;
        if (savePath != null && !savePath.isEmpty())
            moveStorage(item, savePath);
        if (name != null && !name.isEmpty())
            item.name = name;
        item.sequential = sequential;
        setWanted(item, indexes);
        check(item);
    }

    /** Seeds a .torrent: its content lies where createTorrent read it, else under savePath. */
    @Implementation
    protected synchronized boolean uploadTorrentFile(String path, String savePath) {
        MetaInfo meta = MetaInfo.load(path);
        if (meta == null || meta.hash == null)
            return false;
        String content = createdContent.get(new File(path).getAbsolutePath());
        return add(meta, content != null ? content : savePath, null, false, sequentialDefault, null) != null;
    }

    /** The info map of a .torrent file as the add dialog reads it; hash "DUP" when it is in the session. */
    @Implementation
    protected synchronized Map<String, Object> openTorrentFile(String filename) {
        MetaInfo meta = MetaInfo.load(filename);
        if (meta == null || meta.hash == null)
            return null;
        Map<String, Object> info = fileInfo(meta, null);
        if (find(meta.hash) != null)
            info.put("hash", "DUP");
        return info;
    }

    /** openTorrentFile's map for a torrent of the session (by hash or magnet link), else for the file path. */
    @Implementation
    protected synchronized Map<String, Object> getFileList(String path) {
        Item item = find(path);
        if (item == null) {
            MetaInfo meta = MetaInfo.load(path);
            if (meta == null || meta.hash == null)
                return null;
            item = find(meta.hash);
            if (item == null)
                return meta.hasMetadata ? fileInfo(meta, null) : null;
        }
        return fileInfo(item.meta, item);
    }

    private Item add(MetaInfo meta, String savePath, String name, boolean paused, boolean sequential, int[] indexes) {
        if (find(meta.hash) != null)
            return null;
        Item item = new Item();
        item.meta = meta;
        item.savePath = savePath != null && !savePath.isEmpty() ? savePath : defaultSavePath();
        item.name = name != null && !name.isEmpty() ? name : null;
        item.paused = paused;
        item.autoManaged = !paused;
        item.sequential = sequential;
        item.storageMode = storageMode;
        item.addedTime = System.currentTimeMillis() / 1000;
        item.trackers.addAll(meta.trackers);
        for (String tracker : defaultTrackers) {
            if (!item.trackers.contains(tracker))
                item.trackers.add(tracker);
        }
        item.webSeeds.addAll(meta.webSeeds);
        item.filePriorities = new int[meta.files.size()];
        item.fileDone = new boolean[meta.files.size()];
        setWanted(item, indexes);
        queue.add(item);
        announce(meta.hash, EVENT_ADDED);
        check(item);
        return item;
    }

    private String defaultSavePath() {
        if (defaultSavePath != null && !defaultSavePath.isEmpty())
            return defaultSavePath;
        if (context != null)
            return new File(context.getFilesDir(), "Download").getAbsolutePath();
        return System.getProperty("java.io.tmpdir");
    }

    // ---- removing ------------------------------------------------------------------------------

    @Implementation
    protected synchronized boolean removeTorrent(String hash, boolean removeFile, boolean removePartFile) {
        Item item = find(hash);
        if (item == null)
            return false;
        queue.remove(item);
        if (removeFile)
            deleteFiles(item);
        announce(item.meta.hash, EVENT_REMOVED);
        return true;
    }

    @Implementation
    protected synchronized boolean removeTorrentSync(String hash, boolean removeFiles, boolean removePartFiles) {
        return removeTorrent(hash, removeFiles, removePartFiles);
    }

    private void deleteFiles(Item item) {
        File base = new File(item.savePath);
        for (MetaInfo.FileEntry entry : item.meta.files) {
            File file = new File(base, entry.path);
            if (file.isFile())
                file.delete();
            pruneEmptyFolders(file.getParentFile(), base);
        }
    }

    /** Deletes folder and its parents while they are empty, up to (not including) base. */
    private static void pruneEmptyFolders(File folder, File base) {
        File stop = base.getAbsoluteFile();
        for (File dir = folder == null ? null : folder.getAbsoluteFile(); dir != null && !dir.equals(stop); dir = dir.getParentFile()) {
            String[] children = dir.list();
            if (children == null || children.length > 0 || !dir.delete())
                return;
        }
    }

    // ---- pause, queue, priorities, limits --------------------------------------------------------

    @Implementation
    protected synchronized void setPause(String hash, boolean flag) {
        Item item = find(hash);
        if (item != null) {
            item.paused = flag;
            item.autoManaged = !flag;
        }
    }

    @Implementation
    protected synchronized void pauseAll() {
        for (Item item : queue) {
            item.paused = true;
            item.autoManaged = false;
        }
    }

    @Implementation
    protected synchronized void resumeAll(boolean resumeAll) {
        for (Item item : queue) {
            item.paused = false;
            item.autoManaged = true;
        }
    }

    /** Starts the torrent outside the queue's management. */
    @Implementation
    protected synchronized void forceStart(String hash) {
        Item item = find(hash);
        if (item != null) {
            item.paused = false;
            item.autoManaged = false;
        }
    }

    @Implementation
    protected synchronized void forceResume(String hash) {
        Item item = find(hash);
        if (item != null) {
            item.paused = false;
            item.autoManaged = true;
        }
    }

    @Implementation
    protected synchronized void forceRecheck(String hash) {
        Item item = find(hash);
        if (item != null)
            check(item);
    }

    /**
     * Up raises the torrent's queue position number (one place toward the end of the queue), down
     * lowers it, as the downloads screen's move buttons use them (DownloadStatusFragment.moveUpSelected).
     */
    @Implementation
    protected synchronized void queuePositionUp(String path) {
        Item item = find(path);
        int index = queue.indexOf(item);
        if (index >= 0 && index < queue.size() - 1)
            Collections.swap(queue, index, index + 1);
    }

    @Implementation
    protected synchronized void queuePositionDown(String path) {
        Item item = find(path);
        int index = queue.indexOf(item);
        if (index > 0)
            Collections.swap(queue, index, index - 1);
    }

    @Implementation
    protected synchronized int getTorrentPriority(String hash) {
        Item item = find(hash);
        return item == null ? 0 : item.priority;
    }

    @Implementation
    protected synchronized void setTorrentPriority(String hash, int priority) {
        Item item = find(hash);
        if (item != null)
            item.priority = Math.max(0, Math.min(255, priority));
    }

    /** False when the torrent or the file index is unknown. */
    @Implementation
    protected synchronized boolean setTorrentFilePriority(String hash, int fid, int priority) {
        Item item = find(hash);
        if (item == null || fid < 0 || fid >= item.filePriorities.length)
            return false;
        item.filePriorities[fid] = Math.max(0, priority);
        check(item);
        return true;
    }

    @Implementation
    protected synchronized int getTorrentDownloadLimit(String hash) {
        Item item = find(hash);
        return item == null ? 0 : item.downloadLimit;
    }

    @Implementation
    protected synchronized int getTorrentUploadLimit(String hash) {
        Item item = find(hash);
        return item == null ? 0 : item.uploadLimit;
    }

    @Implementation
    protected synchronized void setTorrentDownloadLimit(String hash, int limit) {
        Item item = find(hash);
        if (item != null)
            item.downloadLimit = limit;
    }

    @Implementation
    protected synchronized void setTorrentUploadLimit(String hash, int limit) {
        Item item = find(hash);
        if (item != null)
            item.uploadLimit = limit;
    }

    @Implementation
    protected synchronized void setSeqDownload(String hash, boolean flag) {
        Item item = find(hash);
        if (item != null)
            item.sequential = flag;
    }

    @Implementation
    protected synchronized void toggleSeqDownload(String hash) {
        Item item = find(hash);
        if (item != null)
            item.sequential = !item.sequential;
    }

    @Implementation
    protected synchronized boolean isSeqDownload(String hash) {
        Item item = find(hash);
        return item != null && item.sequential;
    }

    /** Sequential download for torrents added from now on. */
    @Implementation
    protected synchronized void setSeqDownloadGlobalSet(boolean enable) {
        sequentialDefault = enable;
    }

    // ---- save paths ----------------------------------------------------------------------------

    @Implementation
    protected synchronized String getSavePathWithHash(String hash) {
        Item item = find(hash);
        return item == null ? null : item.savePath;
    }

    /** Points the torrent at newPath, moving its files there if they exist. */
    @Implementation
    protected synchronized void setSavePathWithHash(String hash, String newPath) {
        Item item = find(hash);
        if (item != null && newPath != null && !newPath.isEmpty()) {
            moveStorage(item, newPath);
            check(item);
        }
    }

    private void moveStorage(Item item, String newPath) {
        File from = new File(item.savePath);
        File to = new File(newPath);
        if (from.getAbsoluteFile().equals(to.getAbsoluteFile()))
            return;
        for (MetaInfo.FileEntry entry : item.meta.files) {
            File source = new File(from, entry.path);
            if (!source.isFile())
                continue;
            File target = new File(to, entry.path);
            try {
                target.getParentFile().mkdirs();
                Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                e.printStackTrace();
            }
            pruneEmptyFolders(source.getParentFile(), from);
        }
        item.savePath = newPath;
    }

    // ---- trackers ------------------------------------------------------------------------------

    /** Each line of trackers becomes one tracker, in place of the torrent's trackers. */
    @Implementation
    protected synchronized void replaceTorrentTrackers(String path, String trackers) {
        Item item = find(path);
        if (item == null)
            return;
        item.trackers.clear();
        if (trackers != null) {
            for (String line : trackers.split("[\r\n]+")) {
                if (!line.trim().isEmpty() && !item.trackers.contains(line.trim()))
                    item.trackers.add(line.trim());
            }
        }
    }

    @Implementation
    protected synchronized void addTorrentTracker(String path, String tracker) {
        Item item = find(path);
        if (item != null && tracker != null && !tracker.trim().isEmpty() && !item.trackers.contains(tracker.trim()))
            item.trackers.add(tracker.trim());
    }

    /** Adds the trackers of a .torrent file or magnet link to the session's torrent of the same hash. */
    @Implementation
    protected synchronized void addTorrentTrackersFromFile(String path) {
        MetaInfo meta = MetaInfo.load(path);
        Item item = meta == null ? null : find(meta.hash);
        if (item == null)
            return;
        for (String tracker : meta.trackers) {
            if (!item.trackers.contains(tracker))
                item.trackers.add(tracker);
        }
    }

    @Implementation
    protected synchronized void addTorrentWebSeed(String path, String webseed) {
        Item item = find(path);
        if (item != null && webseed != null && !webseed.trim().isEmpty() && !item.webSeeds.contains(webseed.trim()))
            item.webSeeds.add(webseed.trim());
    }

    /** Trackers every torrent added from now on gets besides its own. */
    @Implementation
    protected synchronized void setDefaultTrackers(String[] trackers) {
        defaultTrackers = new ArrayList<String>();
        if (trackers != null) {
            for (String tracker : trackers) {
                if (tracker != null && !tracker.trim().isEmpty())
                    defaultTrackers.add(tracker.trim());
            }
        }
    }

    // ---- lists and counts ----------------------------------------------------------------------

    @Implementation
    protected synchronized ArrayList<String> getTorrents() {
        return hashes(queue);
    }

    /** Counts for the four tabs: all, downloading, seeding, paused. */
    @Implementation
    protected synchronized int[] getCount() {
        return new int[] { countByFilter(FILTER_ALL), countByFilter(FILTER_DOWNLOADING),
                countByFilter(FILTER_SEEDING), countByFilter(FILTER_PAUSED) };
    }

    @Implementation
    protected synchronized int count() {
        return queue.size();
    }

    @Implementation
    protected synchronized int getCountByFilter(int filter) {
        return countByFilter(filter);
    }

    @Implementation
    protected synchronized ArrayList<String> getTorrentsByFilter(int filter) {
        return hashes(byFilter(filter));
    }

    @Implementation
    protected synchronized ArrayList<String> getTorrentsWithSort(int type, boolean ascending) {
        return hashes(sorted(new ArrayList<Item>(queue), type, ascending));
    }

    @Implementation
    protected synchronized ArrayList<String> getTorrentsByFilterWithSortOption(int type, int option, boolean ascending) {
        return hashes(sorted(byFilter(type), option, ascending));
    }

    /** Torrents that are not paused. */
    @Implementation
    protected synchronized int getActiveCount() {
        return countByFilter(FILTER_ACTIVE_LIMIT);
    }

    @Implementation
    protected synchronized int getTotalDownloadCount() {
        return countByFilter(FILTER_DOWNLOADING);
    }

    @Implementation
    protected synchronized int getTotalUploadCount() {
        return countByFilter(FILTER_SEEDING);
    }

    private int countByFilter(int filter) {
        return byFilter(filter).size();
    }

    private List<Item> byFilter(int filter) {
        List<Item> result = new ArrayList<Item>();
        for (Item item : queue) {
            boolean finished = progress(item).finished;
            boolean match;
            if (filter == FILTER_ALL)
                match = true;
            else if (filter == FILTER_DOWNLOADING)
                match = !item.paused && !finished;
            else if (filter == FILTER_SEEDING)
                match = !item.paused && finished;
            else if (filter == FILTER_PAUSED)
                match = item.paused;
            else
                match = filter >= FILTER_ACTIVE_LIMIT && !item.paused;
            if (match)
                result.add(item);
        }
        return result;
    }

    /**
     * Sorts by Torrent.SORT_LABEL_*: queue, added time, priority, title, total size, received
     * size, download rate, upload rate, ETA, progress. Rates and ETAs are all alike here; ties keep
     * the queue order.
     */
    private List<Item> sorted(List<Item> items, final int type, final boolean ascending) {
        final Map<Item, Progress> progress = new HashMap<Item, Progress>();
        for (Item item : items)
            progress.put(item, progress(item));
        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                int result;
                switch (type) {
                    case 1: result = compareLong(a.addedTime, b.addedTime); break;
                    case 2: result = compareLong(a.priority, b.priority); break;
                    case 3: result = name(a).compareToIgnoreCase(name(b)); break;
                    case 4: result = compareLong(progress.get(a).wanted, progress.get(b).wanted); break;
                    case 5: result = compareLong(progress.get(a).wantedDone, progress.get(b).wantedDone); break;
                    case 9: result = Float.compare(progress.get(a).progress, progress.get(b).progress); break;
                    default: result = 0; break;
                }
                if (result == 0)
                    return compareLong(queue.indexOf(a), queue.indexOf(b)) * (type == 0 && !ascending ? -1 : 1);
                return ascending ? result : -result;
            }
        });
        return items;
    }

    private static int compareLong(long a, long b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    private static ArrayList<String> hashes(List<Item> items) {
        ArrayList<String> result = new ArrayList<String>();
        for (Item item : items)
            result.add(item.meta.hash);
        return result;
    }

    // ---- status and info maps ------------------------------------------------------------------

    /** The status map of the list, details and notification screens; empty for an unknown hash. */
    @Implementation
    protected synchronized Map<String, Object> getTorrentStatusWithHash(String hash) {
        Item item = find(hash);
        return item == null ? new HashMap<String, Object>() : status(item);
    }

    @Implementation
    protected synchronized Map<String, Object> getTorrentStatusWithHashLite(String hash) {
        return getTorrentStatusWithHash(hash);
    }

    private Map<String, Object> status(Item item) {
        Progress progress = progress(item);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("hash", item.meta.hash);
        map.put("name", name(item));
        map.put("save_path", item.savePath);
        map.put("state", state(item, progress));
        map.put("is_paused", item.paused);
        map.put("auto_managed", item.autoManaged);
        map.put("is_finished", progress.finished);
        map.put("is_seeding", progress.seed && !item.paused);
        map.put("has_metadata", item.meta.hasMetadata);
        map.put("upload_mode", false);
        map.put("moving_storage", false);
        map.put("sequential_download", item.sequential);
        map.put("error", "");
        map.put("added_time", item.addedTime);
        map.put("completed_time", item.completedTime);
        map.put("total_size", item.meta.totalSize);
        map.put("total_wanted", progress.wanted);
        map.put("total_wanted_done", progress.wantedDone);
        map.put("total_done", progress.done);
        map.put("all_time_upload", 0L);
        map.put("all_time_download", 0L);
        map.put("progress", progress.progress);
        map.put("priority", item.priority);
        map.put("download_rate", 0);
        map.put("upload_rate", 0);
        map.put("download_payload_rate", 0);
        map.put("upload_payload_rate", 0);
        map.put("num_seeds", 0);
        map.put("num_peers", 0);
        map.put("num_connections", 0);
        map.put("connect_candidates", 0);
        map.put("num_complete", 0);
        map.put("num_incomplete", 0);
        map.put("num_tracker", item.trackers.size());
        map.put("download_limit", item.downloadLimit);
        map.put("upload_limit", item.uploadLimit);
        return map;
    }

    /** The Info tab's map. */
    @Implementation
    protected synchronized Map<String, Object> getTorrentInfo(String magnet) {
        Item item = find(magnet);
        if (item == null)
            return new HashMap<String, Object>();
        Progress progress = progress(item);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("hash", item.meta.hash);
        map.put("name", name(item));
        map.put("save_path", item.savePath);
        map.put("total_size", item.meta.totalSize);
        map.put("total_wanted", progress.wanted);
        map.put("total_wanted_done", progress.wantedDone);
        map.put("sequential_download", item.sequential);
        map.put("total_pieces", item.meta.numPieces);
        map.put("piece_length", item.meta.pieceLength);
        map.put("creation_date", item.meta.creationDate);
        map.put("creator", item.meta.creator);
        map.put("comment", item.meta.comment);
        map.put("is_private", item.meta.isPrivate);
        map.put("has_metadata", item.meta.hasMetadata);
        map.put("moving_storage", false);
        return map;
    }

    /** The Files tab's map: "files" in file index order, "save_path", "is_finished". */
    @Implementation
    protected synchronized Map<String, Object> getTorrentFiles(String magnet) {
        Item item = find(magnet);
        if (item == null)
            return new HashMap<String, Object>();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("files", files(item.meta, item));
        map.put("save_path", item.savePath);
        map.put("is_finished", progress(item).finished);
        return map;
    }

    /** One file: "progress" in percent, with its name, path, size and priority. */
    @Implementation
    protected synchronized Map<String, Object> getTorrentFileInfo(String magnet, int fileIndex) {
        Item item = find(magnet);
        if (item == null || fileIndex < 0 || fileIndex >= item.meta.files.size())
            return new HashMap<String, Object>();
        Map<String, Object> map = files(item.meta, item).get(fileIndex);
        map.put("progress", filePercent(item, fileIndex));
        return map;
    }

    @Implementation
    protected synchronized int getTorrentFileProgress(String magnet, int index) {
        Item item = find(magnet);
        return item == null || index < 0 || index >= item.meta.files.size() ? 0 : filePercent(item, index);
    }

    private static int filePercent(Item item, int index) {
        return item.fileDone[index] ? 100 : 0;
    }

    /** No peers: an empty "peers" list and the piece count. */
    @Implementation
    protected synchronized Map<String, Object> getTorrentPeers(String magnet) {
        Item item = find(magnet);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("peers", new ArrayList<Map<String, Object>>());
        map.put("num_pieces", item == null ? 0 : item.meta.numPieces);
        return map;
    }

    /** The torrent's trackers, none of them contacted, and the DHT/LSD/PEX rows. */
    @Implementation
    protected synchronized Map<String, Object> getTorrentTrackers(String magnet) {
        Item item = find(magnet);
        ArrayList<Map<String, Object>> trackers = new ArrayList<Map<String, Object>>();
        if (item != null) {
            for (int i = 0; i < item.trackers.size(); i++) {
                Map<String, Object> tracker = new HashMap<String, Object>();
                tracker.put("url", item.trackers.get(i));
                tracker.put("tier", i);
                tracker.put("message", "");
                tracker.put("is_working", false);
                tracker.put("updating", false);
                tracker.put("verified", false);
                tracker.put("next_announce_in", 0);
                tracker.put("scrape_complete", 0);
                tracker.put("scrape_incomplete", 0);
                tracker.put("scrape_downloaded", 0);
                trackers.add(tracker);
            }
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("trackers", trackers);
        map.put("dht_enable", extensionRunning || isEnabledKey("torrent_torrent_enable_dht"));
        map.put("dht_count", 0);
        map.put("lsd_count", 0);
        map.put("pex_count", 0);
        return map;
    }

    /** One flag per piece: true where every file the piece touches is complete on disk. */
    @Implementation
    protected synchronized boolean[] getTorrentPieces(String savePath) {
        Item item = find(savePath);
        if (item == null)
            return null;
        MetaInfo meta = item.meta;
        boolean[] pieces = new boolean[meta.numPieces];
        Arrays.fill(pieces, true);
        for (int i = 0; i < meta.files.size(); i++) {
            MetaInfo.FileEntry entry = meta.files.get(i);
            if (item.fileDone[i] || entry.size == 0)
                continue;
            int first = (int) (entry.offset / meta.pieceLength);
            int last = (int) Math.min(meta.numPieces - 1, (entry.offset + entry.size - 1) / meta.pieceLength);
            for (int p = first; p <= last; p++)
                pieces[p] = false;
        }
        return pieces;
    }

    @Implementation
    protected synchronized boolean hasMetadata(String hash) {
        Item item = find(hash);
        return item != null && item.meta.hasMetadata;
    }

    @Implementation
    protected synchronized int getStorageModeWithHash(String magnet) {
        Item item = find(magnet);
        return item == null ? storageMode : item.storageMode;
    }

    @Implementation
    protected synchronized String getMagnetLink(String hash) {
        Item item = find(hash);
        if (item == null)
            return null;
        MetaInfo link = new MetaInfo();
        link.hash = item.meta.hash;
        link.name = name(item);
        link.trackers.addAll(item.trackers);
        return link.magnetLink();
    }

    @Implementation
    protected synchronized String getMagnetLinkFromFile(String filename) {
        MetaInfo meta = MetaInfo.load(filename);
        return meta == null || meta.hash == null ? null : meta.magnetLink();
    }

    /** Writes the torrent's .torrent to savePath; false without metadata. */
    @Implementation
    protected synchronized boolean saveTorrentFile(String path, String savePath) {
        Item item = find(path);
        if (item == null || !item.meta.hasMetadata || savePath == null)
            return false;
        File file = new File(savePath);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(item.meta.torrentBytes);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private Map<String, Object> fileInfo(MetaInfo meta, Item item) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("hash", meta.hash);
        info.put("name", item == null ? meta.name : name(item));
        info.put("files", files(meta, item));
        info.put("total_size", meta.totalSize);
        info.put("total_pieces", meta.numPieces);
        info.put("piece_length", meta.pieceLength);
        info.put("creation_date", meta.creationDate);
        info.put("creator", meta.creator);
        info.put("comment", meta.comment);
        info.put("is_private", meta.isPrivate);
        info.put("trackers", new ArrayList<String>(meta.trackers));
        return info;
    }

    /** One map per file, in index order: index, name, path, size, progress (bytes), priority. */
    private static ArrayList<Map<String, Object>> files(MetaInfo meta, Item item) {
        ArrayList<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < meta.files.size(); i++) {
            MetaInfo.FileEntry entry = meta.files.get(i);
            Map<String, Object> file = new HashMap<String, Object>();
            file.put("index", i);
            file.put("name", entry.name);
            file.put("path", entry.path);
            file.put("size", entry.size);
            file.put("offset", entry.offset);
            file.put("progress", item != null && item.fileDone[i] ? entry.size : 0L);
            file.put("priority", item != null ? item.filePriorities[i] : 1);
            files.add(file);
        }
        return files;
    }

    private static String name(Item item) {
        return item.name != null ? item.name : item.meta.name;
    }

    private static int state(Item item, Progress progress) {
        if (!item.meta.hasMetadata)
            return STATE_DOWNLOADING_METADATA;
        if (progress.seed)
            return STATE_SEEDING;
        return progress.finished ? STATE_FINISHED : STATE_DOWNLOADING;
    }

    private static Progress progress(Item item) {
        Progress progress = new Progress();
        List<MetaInfo.FileEntry> files = item.meta.files;
        boolean all = true;
        for (int i = 0; i < files.size(); i++) {
            long size = files.get(i).size;
            boolean wanted = item.filePriorities[i] > 0;
            if (wanted)
                progress.wanted += size;
            if (item.fileDone[i]) {
                progress.done += size;
                if (wanted)
                    progress.wantedDone += size;
            } else {
                all = false;
            }
        }
        boolean metadata = item.meta.hasMetadata;
        progress.finished = metadata && progress.wantedDone == progress.wanted;
        progress.seed = metadata && all;
        if (progress.wanted > 0)
            progress.progress = (float) ((double) progress.wantedDone / (double) progress.wanted);
        else
            progress.progress = metadata ? 1f : 0f;
        return progress;
    }

    /** File priority 1 for the files of indexes (all when null), 0 for the rest. */
    private static void setWanted(Item item, int[] indexes) {
        Arrays.fill(item.filePriorities, indexes == null ? 1 : 0);
        if (indexes != null) {
            for (int index : indexes) {
                if (index >= 0 && index < item.filePriorities.length)
                    item.filePriorities[index] = 1;
            }
        }
    }

    /**
     * Looks at the disk: a file is complete when it exists with its full size. A torrent whose
     * wanted files all became complete gets its completion time and a finished event.
     */
    private void check(Item item) {
        File base = new File(item.savePath);
        for (int i = 0; i < item.meta.files.size(); i++) {
            MetaInfo.FileEntry entry = item.meta.files.get(i);
            File file = new File(base, entry.path);
            item.fileDone[i] = entry.size == 0 || (file.isFile() && file.length() == entry.size);
        }
        Progress progress = progress(item);
        if (progress.finished && progress.wanted > 0) {
            if (item.completedTime == 0) {
                item.completedTime = System.currentTimeMillis() / 1000;
                announce(item.meta.hash, EVENT_FINISHED);
            }
        } else {
            item.completedTime = 0;
        }
    }

    private Item find(String hash) {
        if (hash == null)
            return null;
        for (Item item : queue) {
            if (item.meta.hash.equalsIgnoreCase(hash))
                return item;
        }
        return null;
    }

    private void announce(String hash, int msg) {
        if (sessionStarted)
            events.add(new Object[] { hash, msg });
    }

    // ---- settings ------------------------------------------------------------------------------

    @Implementation
    protected synchronized void setEnable(String hash, boolean flag) {
        enabled.put(hash, flag);
    }

    /** The flag setEnable last set under this key; false before. */
    @Implementation
    protected synchronized boolean isEnabled(String hash) {
        return isEnabledKey(hash);
    }

    private boolean isEnabledKey(String key) {
        Boolean flag = enabled.get(key);
        return flag != null && flag;
    }

    /** Save path of torrents added without one. */
    @Implementation
    protected synchronized void setSavePath(String path) {
        defaultSavePath = path;
    }

    @Implementation
    protected synchronized int getStorageMode() {
        return storageMode;
    }

    @Implementation
    protected synchronized void setStorageMode(int mode) {
        storageMode = mode;
    }

    @Implementation
    protected synchronized boolean isWritableDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() && dir.canWrite();
    }

    /** The number of valid address ranges in the filter file at filter (0 and no filter for null). */
    @Implementation
    protected synchronized int setIPFilter(String filter) {
        ipFilterCount = filter == null ? 0 : IpFilterFile.countRanges(new File(filter));
        return ipFilterCount;
    }

    @Implementation
    protected synchronized int getIPFilterCount() {
        return ipFilterCount;
    }

    /** No router here to map a port on. */
    @Implementation
    protected int addPortMapping(int interfaceType) {
        return -1;
    }

    @Implementation
    protected synchronized void setSetting(int mode) {
        settings.put("Setting", mode);
    }

    @Implementation
    protected synchronized void setUseFileIoLegacy(boolean enable) {
        settings.put("UseFileIoLegacy", enable);
    }

    @Implementation
    protected synchronized void setSavePathTorrents(String path) {
        settings.put("SavePathTorrents", path);
    }

    @Implementation
    protected synchronized void setDir(String path, String setPath) {
        settings.put("Dir", path);
    }

    @Implementation
    protected synchronized void setSessionStateDir(String path) {
        settings.put("SessionStateDir", path);
    }

    @Implementation
    protected synchronized void setActiveDownloads(int maxDownloads) {
        settings.put("ActiveDownloads", maxDownloads);
    }

    @Implementation
    protected synchronized void setActiveSeeds(int maxSeeds) {
        settings.put("ActiveSeeds", maxSeeds);
    }

    @Implementation
    protected synchronized void setDontCountSlowTorrents(boolean dontCount) {
        settings.put("DontCountSlowTorrents", dontCount);
    }

    @Implementation
    protected synchronized void setAutoManageInterval(int interval) {
        settings.put("AutoManageInterval", interval);
    }

    @Implementation
    protected synchronized void setProtocolEnc(int encLevel, int encPolicy) {
        settings.put("ProtocolEnc", new int[] { encLevel, encPolicy });
    }

    @Implementation
    protected synchronized void setPriorityExts(String[] exts) {
        settings.put("PriorityExts", exts);
    }

    @Implementation
    protected synchronized void setMaxConnection(int val) {
        settings.put("MaxConnection", val);
    }

    @Implementation
    protected synchronized void setMaxConnectionPerTorrent(int val) {
        settings.put("MaxConnectionPerTorrent", val);
    }

    @Implementation
    protected synchronized void setDownloadLimit(int downloadLimit) {
        settings.put("DownloadLimit", downloadLimit);
    }

    @Implementation
    protected synchronized void setUploadLimit(int uploadLimit) {
        settings.put("UploadLimit", uploadLimit);
    }

    @Implementation
    protected synchronized void setProxy(int proxyType, String hostPort, int authPort, String username, String passwd, boolean p2p) {
        settings.put("Proxy", new Object[] { proxyType, hostPort, authPort, username, passwd, p2p });
    }

    @Implementation
    protected synchronized void setInterface(String iface) {
        settings.put("Interface", iface);
    }

    @Implementation
    protected synchronized void setPort(int nPort) {
        settings.put("Port", nPort);
    }

    @Implementation
    protected synchronized void setPeerId(String peerId) {
        settings.put("PeerId", peerId);
    }

    @Implementation
    protected synchronized void setUserAgent(String userAgent) {
        settings.put("UserAgent", userAgent);
    }

    @Implementation
    protected synchronized void setEnableMerkleTorrents(boolean enable) {
        settings.put("EnableMerkleTorrents", enable);
    }

    @Implementation
    protected synchronized void setShareRatioLimit(float limit) {
        settings.put("ShareRatioLimit", limit);
    }

    @Implementation
    protected synchronized void setRecheckWhenFinished(boolean enable) {
        settings.put("RecheckWhenFinished", enable);
    }

    @Implementation
    protected synchronized void setI2PProxy(String hostname, int port) {
        settings.put("I2PProxy", hostname + ":" + port);
    }

    // ---- creating a torrent --------------------------------------------------------------------

    @Implementation
    protected int getCurrentHashCountForCreateTorrent() {
        return createCurrent.get();
    }

    @Implementation
    protected int getTotalHashCountForCreateTorrent() {
        return createTotal.get();
    }

    /**
     * Writes filename, a torrent of files (one file, one folder, or several items of one folder,
     * then named after that folder) with 256 KiB pieces. Returns filename, or "" on failure.
     */
    @Implementation
    protected String createTorrent(String filename, String[] files, String[] trackers, String[] webseeds, String comment, String createdBy, boolean priv) {
        try {
            if (filename == null || files == null || files.length == 0)
                return "";
            List<File> items = new ArrayList<File>();
            for (String path : files)
                items.add(new File(path).getAbsoluteFile());
            File base = items.get(0).getParentFile();
            for (File item : items) {
                if (!item.exists() || base == null || !base.equals(item.getParentFile()))
                    return "";
            }

            String name;
            File content;
            List<File> sources = new ArrayList<File>();
            List<String> paths = new ArrayList<String>();
            if (items.size() == 1 && items.get(0).isFile()) {
                name = items.get(0).getName();
                content = base;
                sources.add(items.get(0));
                paths = null;
            } else if (items.size() == 1) {
                name = items.get(0).getName();
                content = base;
                collect(items.get(0), "", sources, paths);
            } else {
                name = base.getName();
                content = base.getParentFile();
                for (File item : items)
                    collect(item, item.getName(), sources, paths);
            }
            if (sources.isEmpty() || content == null)
                return "";
            if (paths != null) {
                // files in path order, each path with its file
                final List<String> order = new ArrayList<String>(paths);
                List<Integer> index = new ArrayList<Integer>();
                for (int i = 0; i < order.size(); i++)
                    index.add(i);
                Collections.sort(index, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer a, Integer b) {
                        return order.get(a).compareTo(order.get(b));
                    }
                });
                List<File> sortedSources = new ArrayList<File>();
                paths = new ArrayList<String>();
                for (int i : index) {
                    sortedSources.add(sources.get(i));
                    paths.add(order.get(i));
                }
                sources = sortedSources;
            }

            byte[] torrent = MetaInfo.create(name, sources, paths, list(trackers), list(webseeds), comment, createdBy, priv,
                    createCurrent, createTotal);
            File out = new File(filename);
            if (out.getParentFile() != null)
                out.getParentFile().mkdirs();
            OutputStream stream = new FileOutputStream(out);
            try {
                stream.write(torrent);
            } finally {
                stream.close();
            }
            synchronized (this) {
                createdContent.put(out.getAbsolutePath(), content.getAbsolutePath());
            }
            return filename;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The files under item (item itself when it is a file), with their paths under prefix. */
    private static void collect(File item, String prefix, List<File> sources, List<String> paths) {
        if (item.isFile()) {
            sources.add(item);
            paths.add(prefix);
            return;
        }
        File[] children = item.listFiles();
        if (children == null)
            return;
        for (File child : children)
            collect(child, prefix.isEmpty() ? child.getName() : prefix + "/" + child.getName(), sources, paths);
    }

    private static List<String> list(String[] values) {
        List<String> list = new ArrayList<String>();
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.trim().isEmpty())
                    list.add(value.trim());
            }
        }
        return list;
    }

    // ---- web server ----------------------------------------------------------------------------

    /**
     * Starts share/ShareHttpServer on port: the web UI from root, the shared folder from the fourth
     * and fifth places (ShareHTTPService passes it in both), HTTPS when a certificate file is given.
     * 0 when started, -2 when the port cannot be bound, -1 on any other failure.
     */
    @Implementation
    protected synchronized int startWebserver(int port, String root, String sslCertFile, String sslPasswordFile, String authDomain, boolean https, String authPlainFile) {
        stopServer();
        String shareRoot = sslPasswordFile != null ? sslPasswordFile : authDomain;
        try {
            Class<?> type = Class.forName("com.priroren.zdownload.share.ShareHttpServer", true, realTorrent.getClass().getClassLoader());
            Object server = type.getConstructor(File.class, File.class, int.class, String.class, String.class, boolean.class)
                    .newInstance(new File(root), new File(shareRoot == null ? root : shareRoot), port, null, null,
                            sslCertFile != null && !sslCertFile.isEmpty());
            type.getMethod("start").invoke(server);
            webServer = server;
            applyAuth();
            return 0;
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
            return e.getCause() instanceof BindException ? -2 : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Implementation
    protected synchronized void stopWebServer() {
        stopServer();
    }

    @Implementation
    protected synchronized boolean isRunningWebServer() {
        try {
            return webServer != null && (Boolean) webServer.getClass().getMethod("isAlive").invoke(webServer);
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected synchronized int getWebServerPort() {
        try {
            return isRunningWebServer() ? (Integer) webServer.getClass().getMethod("getListeningPort").invoke(webServer) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** auth is a Basic authorization header value ("Basic " + base64 of user:password) or null for none. */
    @Implementation
    protected synchronized void setWebServerAuth(String auth) {
        webServerAuth = auth;
        applyAuth();
    }

    private void applyAuth() {
        if (webServer == null)
            return;
        String user = null;
        String password = null;
        if (webServerAuth != null && webServerAuth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(webServerAuth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            if (colon >= 0) {
                user = pair.substring(0, colon);
                password = pair.substring(colon + 1);
            }
        }
        try {
            webServer.getClass().getMethod("setCredentials", String.class, String.class).invoke(webServer, user, password);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopServer() {
        if (webServer == null)
            return;
        try {
            webServer.getClass().getMethod("stop").invoke(webServer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        webServer = null;
    }

    /** Reads IP filter files: eMule .dat lines and PeerGuardian text lines. */
    static final class IpFilterFile {

        /** Lines holding a valid address range; 0 when the file cannot be read. */
        static int countRanges(File file) {
            List<String> lines;
            try {
                lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
            } catch (IOException e) {
                return 0;
            }
            int count = 0;
            for (String line : lines) {
                if (isRange(line))
                    count++;
            }
            return count;
        }

        /**
         * "first - last , level , description" (eMule; level above 127 allows, so it is no rule) or
         * "description:first-last" (PeerGuardian).
         */
        static boolean isRange(String line) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("//"))
                return false;
            String range;
            String[] fields = line.split(",");
            if (fields.length >= 2 && fields[0].contains("-") && !fields[0].contains(":")) {
                try {
                    if (Integer.parseInt(fields[1].trim()) > 127)
                        return false;
                } catch (NumberFormatException e) {
                    return false;
                }
                range = fields[0];
            } else if (fields.length == 1 && line.contains("-") && !line.contains(":")) {
                range = line;
            } else {
                int colon = line.lastIndexOf(':');
                if (colon < 0)
                    return false;
                range = line.substring(colon + 1);
            }
            int dash = range.indexOf('-');
            if (dash < 0)
                return false;
            long first = ipv4(range.substring(0, dash));
            long last = ipv4(range.substring(dash + 1));
            return first >= 0 && last >= first;
        }

        /** A dotted IPv4 address (leading zeros allowed) as a number, or -1. */
        static long ipv4(String text) {
            String[] parts = text.trim().split("\\.");
            if (parts.length != 4)
                return -1;
            long value = 0;
            for (String part : parts) {
                if (!part.matches("\\d{1,3}"))
                    return -1;
                int octet = Integer.parseInt(part);
                if (octet > 255)
                    return -1;
                value = (value << 8) | octet;
            }
            return value;
        }
    }
}
