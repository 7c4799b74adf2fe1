/*
 * Watches up to three incoming directories named in settings and adds torrent files that appear
 * there. Each start command reads the watch settings and replaces the observers. An observer
 * reacts when a file is closed after writing or moved into its directory, and it hands the work to
 * the main thread. There the file is parsed and checked for a usable hash, the torrent engine is
 * started if needed, and the torrent is added, announced in a toast and optionally deleted.
 * Destruction stops every observer.
 */
package com.priroren.zdownload.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.priroren.zdownload.R;

import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.scheduling.TorrentScheduler;
import com.priroren.zdownload.setting.AppSettings;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FileWatcherService extends Service {

    /**
     * One slot per configured watch path; a slot is null when its path is unusable or repeats an
     * earlier one.
     */
    FileObserver[] observers = new FileObserver[3];

    public FileWatcherService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void initObservers() {
        try {
            // Paths already watched during this pass, so two settings naming the same directory
            // yield a single observer.
            Set<String> pathSet = new HashSet<>();

            boolean autoWatch = AppSettings.getBooleanPref("torrent_directories_enable_watch_incoming_path", false);
            // When watching is disabled, the loop is skipped and the array is left as it was.
            if (autoWatch) {
                for (int i = 0; i < this.observers.length; i++) {
                    // Stop the slot's previous observer before it is replaced or cleared, so a
                    // repeated start command does not leave old watchers running.
                    if (this.observers[i] != null) {
                        this.observers[i].stopWatching();
                    }
                    String key = "torrent_directories_watch_incoming_path";
                    // Slot 0 uses the base key and later slots append their index, so slots 1 and
                    // 2 read the keys ending in path1 and path2.
                    if (i > 0) {
                        key = key + i;
                    }

                    final String path = AppSettings.getStringPref(key, "");
                    if (path != null && new File(path).exists()
                            && new File(path).isDirectory()
                            && !pathSet.contains(path)) {

                        // CLOSE_WRITE catches files written in place once they are closed;
                        // MOVED_TO catches files moved or renamed into the directory.
                        this.observers[i] = new FileObserver(path, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
                            @Override
                            public void onEvent(int i, String s1) {
                                // onEvent runs on the observer's own thread, so torrent handling
                                // is posted to the main looper.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // When scheduling currently disallows torrents, the
                                            // event is dropped rather than queued.
                                            if (!TorrentScheduler.isScheduleAllowed()) {
                                                return;
                                            }

                                            // The event name is relative to the watched directory,
                                            // so the full path joins it to the captured path.
                                            String filePath = path + "/" + s1;
                                            Map<String, Object> torrent = Torrent.getInstance().readTorrentFile(filePath);
                                            boolean torrentValid = torrent != null;
                                            if (torrentValid) {
                                                String ss = (String) torrent.get("hash");
                                                // A parsed file counts only if its hash is non-empty
                                                // and is not DUP, compared ignoring case.
                                                torrentValid = ss != null && ss.length() != 0 && !ss.equalsIgnoreCase("DUP");
                                            }

                                            if (torrentValid) {
                                                String ss = (String) torrent.get("name");

                                                // add torrent
                                                if (!Torrent.getInstance().isStarted()) {
                                                    // If the engine is not running, it is started and
                                                    // the IP filter is refreshed before the add.
                                                    Torrent.getInstance().start2();

                                                    AppSettings.getInstance().updateIpFilter(true);
                                                }

                                                String caller = null;
                                                // The toast and the optional deletion happen only
                                                // when the add reports success; a failed add leaves
                                                // the file in place.
                                                if (Torrent.getInstance().addTorrentSimple(filePath, caller)) {
                                                    String message = AppUtils.getAppContext().getString(R.string.app_name)
                                                            + " - " + AppUtils.getAppContext().getString(R.string.app_torrent_added)
                                                            + "\r\n\r\n"
                                                            + ss;
                                                    AppUtils.showToast(AppUtils.getAppContext(), message, Toast.LENGTH_LONG);

                                                    boolean b2 = AppSettings.getBooleanPref("torrent_directories_watch_auto_delete_seed", false);
                                                    if (b2) {
                                                        try {
                                                            // The boolean result of delete is not checked.
                                                            new File(filePath).delete();
                                                        } catch (Exception ignored) {
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        };

                        pathSet.add(path);

                        this.observers[i].startWatching();
                    } else {
                        // Missing, non-directory or duplicate paths leave the slot empty.
                        this.observers[i] = null;
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Starting an already running service calls onStartCommand again, which re-reads the settings,
     * so this also applies changed watch paths.
     */
    public static void start(Context context) {
        try {
            Intent intent = new Intent(context, FileWatcherService.class);
            context.startService(intent);
            AppUtils.log("FileWatcherService START");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stop(Context context) {
        try {
            Intent intent = new Intent(context, FileWatcherService.class);
            context.stopService(intent);
            AppUtils.log("FileWatcherService STOP");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Each observer is stopped in its own try so one failure does not keep the rest
            // watching, and every slot is nulled regardless.
            for (int i = 0; i < this.observers.length; i++) {
                try {
                    if (this.observers[i] != null) {
                        this.observers[i].stopWatching();
                    }
                } catch (Exception ignore) {
                }
                this.observers[i] = null;
            }
        } catch (Exception ignore) {
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Observers are built per start command rather than in onCreate, so every start re-reads
        // the settings.
        initObservers();

        return START_STICKY;
    }
}
