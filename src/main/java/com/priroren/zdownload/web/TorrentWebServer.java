/*
 * Runs an embedded NanoHTTPD server that exposes torrent state and control over HTTP, serves a
 * bundled web UI, and handles login. Each request enters through serve, which parses any POST or
 * PUT body and hands off to route. Inside a lock on the server, route checks the cookie session or
 * Basic credentials, then dispatches to the API handlers, the JSON builders or asset files.
 * Control commands are posted to the Android main looper and answered at once with "Ok.". Torrent
 * data comes from the Torrent singleton and is shaped into JSON by buildTorrentJson, which every
 * list and map builder reuses.
 */
package com.priroren.zdownload.web;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.setting.AppSettings;

import com.priroren.zdownload.R;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles every HTTP request on the given port, optionally over TLS. The session map, the
 * credentials and the list of hashes from the last maindata poll are shared by all clients, and
 * route guards them by synchronizing on the instance.
 */
public class TorrentWebServer extends NanoHTTPD {
    /**
     * Maps a session id to whether it is logged in; logout stores false for the id rather than
     * removing it, so isSessionActive reports it as inactive.
     */
    HashMap<String, Boolean> sessions;
    String username;
    String password;
    /**
     * The exact Authorization header value a client must send; null means no credentials are
     * configured, and then route lets every request through.
     */
    String authHeader;
    /**
     * Display name sent for a torrent whose state is 2, replacing its real name; it starts as an
     * English default and is replaced by the localized string when the app context is available.
     */
    String metadataStatusText;
    /**
     * Hashes returned by the previous buildMainData call, used to report torrents that have
     * disappeared since then; it is shared by all clients and cleared whenever the credentials
     * change.
     */
    private ArrayList<String> knownHashes;

    /**
     * Fields must be initialised before setCredentials runs, because setCredentials clears
     * knownHashes; setSecure then switches the socket factory before the server is started.
     */
    public TorrentWebServer(int port, String user, String pass, boolean ssl) {
        super(port);
        this.sessions = new HashMap<String, Boolean>();
        this.metadataStatusText = "Metadata downloading";
        // Created before setCredentials below, which calls knownHashes.clear() and would throw on
        // a null list.
        this.knownHashes = new ArrayList<String>();
        AppSettings.getInstance();
        this.setCredentials(user, pass);
        this.setSecure(ssl);
        try {
            final Context ctx2 = AppUtils.getAppContext();
            // If the context or string lookup fails, the exception is swallowed and the English
            // default above stays in use.
            this.metadataStatusText = ctx2.getString(R.string.app_torrent_status_downloading_metadata);
        }
        catch (Exception ex) {}
    }

    /**
     * Answers read-only "query/..." paths: paths[1] picks the resource, and paths[2] is the
     * torrent hash for the properties views. It returns null for an unknown resource, so route
     * goes on to the JSON and asset fallbacks. Any exception, such as a missing hash segment or a
     * failed cast, yields 404.
     */
    private NanoHTTPD.Response handleQuery(final String[] paths, final Map<String, String> params) {
        try {
            // Uses the list ordered by getTorrentsWithSort(0, true); the filter and limit
            // parameters do not change the output.
            if (paths[1].equals("torrents")) {
                final String filter = params.get("filter");
                final String limit = params.get("limit");
                if (filter != null) {
                    filter.isEmpty();
                }
                final JSONArray json = this.buildTorrentList(false);
                return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/javascript", json.toString());
            }
            if (paths[1].equals("propertiesFiles")) {
                final String hash = paths[2];
                // getTorrentFiles returns a map whose "files" entry is a list of per-file maps
                // with name, size, progress and priority keys; the casts below assume those value
                // types.
                final List<Map<String, Object>> fileInfoList = (List<Map<String, Object>>)Torrent.getInstance().getTorrentFiles(hash).get("files");
                final JSONArray json2 = new JSONArray();
                for (int i = 0; i < fileInfoList.size(); ++i) {
                    final Map<String, Object> fi = fileInfoList.get(i);
                    final JSONObject j = new JSONObject();
                    j.put("name", fi.get("name"));
                    final long fileSize = (long)fi.get("size");
                    final long progress = (long)fi.get("progress");
                    j.put("size", fileSize);
                    // Progress is sent as a fraction, and it stays 0 for empty files so there is
                    // no division by zero; for example, 512 bytes done of 2048 gives 0.25.
                    double dprogress = 0.0;
                    if (fileSize > 0L) {
                        dprogress = (double) progress / (double) fileSize;
                    }
                    j.put("progress", dprogress);
                    j.put("priority", fi.get("priority"));
                    j.put("is_seed", false);
                    json2.put((Object)j);
                }
                return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/javascript", json2.toString());
            }
            // Builds one JSON object per tracker with its url, message, a peer count and a
            // localized status text.
            if (paths[1].equals("propertiesTrackers")) {
                final String hash = paths[2];
                final Map<String, Object> info = Torrent.getInstance().getTorrentTrackers(hash);
                final List<Map<String, Object>> trackerInfoList = (List<Map<String, Object>>)info.get("trackers");
                JSONArray json = new JSONArray();
                for (int j = 0; j < trackerInfoList.size(); ++j) {
                    final Map<String, Object> ti = trackerInfoList.get(j);
                    final JSONObject tkr = new JSONObject();
                    tkr.put("url", ti.get("url"));
                    tkr.put("msg", ti.get("message"));
                    final boolean working = (boolean)ti.get("is_working");
                    final boolean isUpdating = (boolean)ti.get("updating");
                    final boolean isVerified = (boolean)ti.get("verified");
                    final int scrapeIncomplete = (int)ti.get("scrape_incomplete");
                    final int scrapeComplete = (int)ti.get("scrape_complete");
                    final int scrapeDownloaded = (int)ti.get("scrape_downloaded");
                    // The peer count sent to the UI is the tracker's scrape_complete value.
                    tkr.put("num_peers", scrapeComplete);
                    String status = "";
                    // Status precedence is updating, then working, then verified, otherwise not
                    // contacted; a tracker that is both updating and working shows as updating.
                    if (isUpdating) {
                        status = AppUtils.getAppContext().getString(R.string.app_torrent_tracker_state_updating);
                    }
                    else if (working) {
                        status = AppUtils.getAppContext().getString(R.string.app_torrent_tracker_state_working);
                    }
                    else if (isVerified) {
                        status = AppUtils.getAppContext().getString(R.string.app_torrent_tracker_state_verified);
                    }
                    else {
                        status = AppUtils.getAppContext().getString(R.string.app_torrent_tracker_state_not_contacted);
                    }
                    tkr.put("status", status);
                    json.put((Object)tkr);
                }
                return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/javascript", json.toString());
            }
        }
        catch (Exception ex) {
            // Any failure, including an index past the end of paths, is reported as 404 rather
            // than 500.
            return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "Not Found");
        }
        // Reached only for an unrecognised query name; null lets the caller try other handlers.
        return null;
    }

    /**
     * Dispatches on paths[0]: "query" goes to handleQuery, "command" runs a control action, and
     * "sync/maindata" returns the incremental-style torrent map. Any other prefix returns null so
     * route can fall back to the JSON endpoints and static assets.
     */
    private NanoHTTPD.Response handleApiRequest(final String[] paths, final Map<String, String> parms, final Map<String, String> files) {
        try {
            if (paths[0].equals("query")) {
                return this.handleQuery(paths, parms);
            }
            // Command responses are always "Ok." once the runnable is posted, so the HTTP reply
            // does not reflect whether the action succeeded. Errors inside the runnable are
            // swallowed.
            if (paths[0].equals("command")) {
                final String command = paths[1];
                // Uploaded files are moved aside with a "temp" suffix and added on the main thread
                if (command.equals("upload_files")) {
                    String filePath = files.get("files[]");
                    if (filePath != null && filePath.length() > 0) {
                        long flen = new File(filePath).length();
                        if (flen > 0L) {
                            final File f_src = new File(filePath);
                            // Uploads of zero length are not moved, so the later step finds no
                            // temp file and adds nothing.
                            final File f_dest = new File(filePath + "temp");
                            FileUtils.moveFile(f_src, f_dest);
                        }
                    }
                }
                else if (command.equals("upload")) {
                    String filePath = files.get("torrentfile");
                    if (filePath == null) {
                        filePath = files.get("torrents");
                    }
                    if (filePath != null && filePath.length() > 0) {
                        long flen = new File(filePath).length();
                        if (flen > 0L) {
                            final File f_src = new File(filePath);
                            final File f_dest = new File(filePath + "temp");
                            FileUtils.moveFile(f_src, f_dest);
                        }
                    }
                }
                // The Torrent operations run on the Android main thread, outside the server lock,
                // and after this response has been sent; callers cannot assume the change is
                // visible on their next poll.
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                final Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Torrent t = Torrent.getInstance();
                            if (command.equals("resume")) {
                                final String hash = parms.get("hash");
                                if (hash != null && hash.length() > 0) {
                                    t.resumeTorrent(hash);
                                }
                            } else if (command.equals("pause")) {
                                final String hash = parms.get("hash");
                                if (hash != null && hash.length() > 0) {
                                    t.pauseTorrent(hash);
                                }
                            } else if (command.equals("resumeAll")) {
                                t.resumeAll(true);
                            } else if (command.equals("pauseAll")) {
                                t.pauseAll();
                            } else if (command.equals("delete") || command.equals("deletePerm")) {
                                final String hashes = parms.get("hashes");
                                if (hashes != null && hashes.length() > 0) {
                                    // Hashes arrive as one parameter joined by "|"; for example,
                                    // "a|b" removes a and then b.
                                    final String[] hash_tokens = hashes.split("\\|");
                                    if (hash_tokens != null) {
                                        for (final String hash2 : hash_tokens) {
                                            // The third argument is true only for "deletePerm",
                                            // which distinguishes the two delete commands; the
                                            // second is always false.
                                            t.removeTorrentWithStorageCheck(hash2, false, command.equals("deletePerm"));
                                        }
                                        // Called once after all removals rather than once per
                                        // hash.
                                        t.resetDownloads();
                                    }
                                }
                            } else if (command.equals("download")) {
                                final String urls = parms.get("urls");
                                if (urls != null && urls.length() > 0) {
                                    t.addTorrentSimple(urls, (String)null);
                                }
                            } else if (command.equals("upload")) {
                                String fp = files.get("torrentfile");
                                if (fp == null) {
                                    fp = files.get("torrents");
                                }
                                if (fp != null && fp.length() > 0) {
                                    // Reads the copy made in handleApiRequest before posting; the
                                    // original NanoHTTPD upload path has already been moved away.
                                    // The copy is deleted right after the add call, whether or not
                                    // the add used it.
                                    t.addTorrentSimple(fp + "temp", (String)null);
                                    final File f = new File(fp + "temp");
                                    f.delete();
                                }
                            } else if (command.equals("upload_files")) {
                                String fp = files.get("files[]");
                                if (fp != null && fp.length() > 0) {
                                    long flen = new File(fp + "temp").length();
                                    if (flen > 0L) {
                                        // Unlike "upload", an empty or missing temp file is
                                        // skipped, but the delete below is still attempted.
                                        t.addTorrentFileWithOptions(fp + "temp", null, null, false, null, false);
                                    }
                                    final File f = new File(fp + "temp");
                                    f.delete();
                                }
                            } else if (command.equals("sequential_download")) {
                                final String hash = parms.get("hash");
                                String v = parms.get("enable");
                                // The enable parameter must be present, and both "true" and "1"
                                // are accepted, ignoring case; a missing parameter throws and the
                                // exception is swallowed, so nothing changes.
                                final boolean enabled = v.equalsIgnoreCase("true") || v.equalsIgnoreCase("1");
                                t.setSeqDownload(hash, enabled);
                            } else if (command.equals("toggleSequentialDownload")) {
                                final String hashes = parms.get("hashes");
                                if (hashes != null && hashes.length() > 0) {
                                    final String[] hash_tokens = hashes.split("\\|");
                                    if (hash_tokens != null) {
                                        for (final String hash2 : hash_tokens) {
                                            t.toggleSeqDownload(hash2);
                                        }
                                    }
                                }
                            } else if (command.equals("recheck")) {
                                final String hash = parms.get("hash");
                                t.forceRecheck(hash);
                            }
                            else if (command.equals("increasePrio")) {
                                final String hashes = parms.get("hashes");
                                if (hashes != null && hashes.length() > 0) {
                                    final String[] hash_tokens = hashes.split("\\|");
                                    if (hash_tokens != null) {
                                        for (final String hash3 : hash_tokens) {
                                            int priority = t.getTorrentPriority(hash3);
                                            // Priority is held in the range 0 to 255: a torrent at
                                            // 255 is left alone, and one at 254 becomes 255.
                                            if (priority < 255) {
                                                ++priority;
                                                t.setTorrentPriority(hash3, priority);
                                            }
                                        }
                                    }
                                }
                            } else if (command.equals("decreasePrio")) {
                                final String hashes = parms.get("hashes");
                                if (hashes != null && hashes.length() > 0) {
                                    final String[] hash_tokens = hashes.split("\\|");
                                    if (hash_tokens != null) {
                                        for (final String hash3 : hash_tokens) {
                                            int priority = t.getTorrentPriority(hash3);
                                            // Lowers by one down to a floor of 0; a torrent
                                            // already at 0 is not written.
                                            if (priority > 0) {
                                                --priority;
                                                t.setTorrentPriority(hash3, priority);
                                            }
                                        }
                                    }
                                }
                            } else if (command.equals("topPrio")) {
                                final String hashes = parms.get("hashes");
                                if (hashes != null && hashes.length() > 0) {
                                    final String[] hash_tokens = hashes.split("\\|");
                                    if (hash_tokens != null) {
                                        for (final String hash3 : hash_tokens) {
                                            t.setTorrentPriority(hash3, 255);
                                        }
                                    }
                                }
                            } else if (command.equals("bottomPrio")) {
                                final String hashes = parms.get("hashes");
                                if (hashes != null && hashes.length() > 0) {
                                    final String[] hash_tokens = hashes.split("\\|");
                                    if (hash_tokens != null) {
                                        for (final String hash3 : hash_tokens) {
                                            t.setTorrentPriority(hash3, 0);
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception ex) {}
                    }

                };
                // Posting needs no Looper on the server thread, because the Handler is bound to
                // the main looper explicitly.
                mainHandler.post(myRunnable);
                return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", "Ok.");
            }
            else {
                // Only "sync/maindata" is served here; a bare "sync" or any other path returns
                // null for the caller's fallbacks.
                if (!paths[0].equals("sync") || paths.length <= 1 || !paths[1].equals("maindata")) {
                    return null;
                }
                return this.buildMainData(parms);
            }
        }
        catch (Exception ex) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "Not Found");
        }
    }

    /**
     * Ignores null or empty ids, so a logout without a cookie leaves the map unchanged.
     */
    private void putSession(final String sid, final boolean logined) {
        try {
            if (sid == null || sid.isEmpty()) {
                return;
            }
            this.sessions.put(sid, logined);
        }
        catch (Exception ex) {}
    }

    /**
     * Returns every torrent keyed by hash with full_update always true, and adds the hashes
     * present in the previous call but absent now under torrents_removed. The response rid is the
     * request's rid plus one.
     */
    private Response buildMainData(final Map<String, String> params) {
        // A missing or non-numeric rid falls back to 0, so the reply carries rid 1; a request with
        // rid 5 gets rid 6.
        int rid = 0;
        try {
            rid = Integer.valueOf(params.get("rid"));
        }
        catch (Exception ex2) {}
        try {
            final Torrent t = Torrent.getInstance();
            final ArrayList<String> sortedHashes = t.getTorrentsWithSort(0, true);
            final JSONObject json_torrents = new JSONObject();
            for (final String hash : sortedHashes) {
                json_torrents.put(hash, this.buildTorrentJson(hash));
            }
            final JSONObject json_data = new JSONObject();
            json_data.put("rid", rid + 1);
            json_data.put("full_update", true);
            json_data.put("torrents", (Object)json_torrents);
            try {
                // On the first poll after start or after a credential change, knownHashes is
                // empty, so torrents_removed is omitted entirely rather than sent as an empty
                // array.
                if (!this.knownHashes.isEmpty()) {
                    final JSONArray arr = new JSONArray();
                    for (final String hash2 : this.knownHashes) {
                        if (!sortedHashes.contains(hash2)) {
                            arr.put((Object)hash2);
                        }
                    }
                    json_data.put("torrents_removed", (Object)arr);
                }
            }
            catch (Exception ex) {}
            // The list is replaced even for clients that did not see the previous reply, because
            // knownHashes is shared by all callers.
            this.knownHashes = sortedHashes;
            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/javascript", json_data.toString());
        }
        catch (Exception ex3) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "Not Found");
        }
    }

    /**
     * With sortByState true it uses getSortedTorrents, otherwise getTorrentsWithSort(0, true); any
     * failure, including one torrent whose status cannot be read, yields an empty array instead of
     * a partial list.
     */
    private JSONArray buildTorrentList(final boolean sortByState) {
        try {
            final Torrent t = Torrent.getInstance();
            final ArrayList<String> sortedHashes = sortByState ? t.getSortedTorrents() : t.getTorrentsWithSort(0, true);
            final JSONArray json = new JSONArray();
            for (final String hash : sortedHashes) {
                json.put((Object)this.buildTorrentJson(hash));
            }
            return json;
        }
        catch (Exception ex) {
            final JSONArray json2 = new JSONArray();
            return json2;
        }
    }

    /**
     * Converts the status map from getTorrentStatusWithHash into the UI's JSON fields, deriving a
     * state string and an ETA. The casts unbox Integer, Long and Boolean values, so a missing key
     * throws a NullPointerException that the calling builders catch.
     */
    private JSONObject buildTorrentJson(final String hash) throws JSONException {
        final Torrent t = Torrent.getInstance();
        final Map<String, Object> torrContent = t.getTorrentStatusWithHash(hash);
        final JSONObject j = new JSONObject();
        j.put("hash", (Object)hash);
        j.put("size", torrContent.get("total_wanted"));
        j.put("progress", torrContent.get("progress"));
        j.put("dlspeed", torrContent.get("download_rate"));
        j.put("upspeed", torrContent.get("upload_rate"));
        j.put("priority", torrContent.get("priority"));
        j.put("sequential_download", torrContent.get("sequential_download"));
        j.put("seq_dl", torrContent.get("sequential_download"));
        j.put("priority", torrContent.get("priority"));
        // num_peers is taken as the total connected peers, and num_leechs is derived by
        // subtracting seeds; for example, 10 peers with 4 seeds give 6 leechers.
        final Integer seeds = (Integer)torrContent.get("num_seeds");
        final Integer leechs = (Integer)torrContent.get("num_peers");
        final Integer dlspeed = (Integer)torrContent.get("download_rate");
        final Integer upspeed = (Integer)torrContent.get("upload_rate");
        j.put("num_peers", leechs);
        j.put("num_seeds", seeds);
        j.put("num_leechs", leechs - seeds);
        j.put("num_complete", torrContent.get("num_complete"));
        j.put("num_incomplete", torrContent.get("num_incomplete"));
        j.put("connect_candidates", torrContent.get("connect_candidates"));
        final Integer state = (Integer)torrContent.get("state");
        final Boolean paused = (Boolean)torrContent.get("is_paused");
        final Boolean auto_managed = (Boolean)torrContent.get("auto_managed");
        final Long completed_time = (Long)torrContent.get("completed_time");
        // A torrent counts as finished when its state is 5 or it has a positive completed time, so
        // a finished torrent that is downloading again still reports as finished.
        final boolean isFinished = state == 5 || completed_time > 0L;
        // Paused and not auto-managed maps to a "paused" state; paused and auto-managed maps to
        // "queued"; only unpaused torrents reach the switch on state.
        final boolean isQueued = paused && !auto_managed;
        // While the state is 2 the name field holds the localized metadata text rather than the
        // torrent's name.
        j.put("name", (state == 2) ? this.metadataStatusText : torrContent.get("name"));
        String stateStr = "Unrecognized torrent status";
        // Finished torrents get the UP suffix and unfinished ones the DL suffix, in both the
        // paused and queued branches.
        if (isQueued) {
            if (isFinished) {
                stateStr = "pausedUP";
            }
            else {
                stateStr = "pausedDL";
            }
        }
        else if (paused && auto_managed) {
            if (isFinished) {
                stateStr = "queuedUP";
            }
            else {
                stateStr = "queuedDL";
            }
        }
        else {
            // States 0, 1, 3, 6 and 7 are download-side, 2 is the metadata fetch, and 4 and 5 are
            // upload-side; any other value keeps the "Unrecognized torrent status" text. Active
            // versus stalled depends only on whether the current rate is above zero.
            switch (state) {
                case 0:
                case 1:
                case 3:
                case 6:
                case 7: {
                    if (dlspeed > 0) {
                        stateStr = "downloading";
                        break;
                    }
                    else {
                        stateStr = "stalledDL";
                        break;
                    }
                }
                case 2: {
                    stateStr = "metaDL";
                    break;
                }
                case 4:
                case 5: {
                    if (upspeed > 0) {
                        stateStr = "uploading";
                        break;
                    }
                    else {
                        stateStr = "stalledUP";
                        break;
                    }
                }
            }
        }
        final Long completed_bytes = (Long)torrContent.get("total_wanted_done");
        final Long all_bytes = (Long)torrContent.get("total_wanted");
        // ETA is in the time unit of the byte rate, using integer division; for example, 1,000,000
        // wanted minus 400,000 done at 20,000 per unit gives 30. It stays -1 when the rate is 0.
        long eta = -1L;
        if (dlspeed > 0) {
            eta = (all_bytes - completed_bytes) / dlspeed;
        }
        // Paused or finished torrents always report -1 and the infinity sign, whatever their rate.
        j.put("eta", (paused || isFinished) ? -1L : eta);
        final String eta_h = (paused || isFinished) ? "\u221e" : SizeFormatter.formatEta(all_bytes - completed_bytes, dlspeed.intValue());
        j.put("eta_str", (Object)eta_h);
        // The ratio is narrowed to float before it is put into the JSON.
        final float ratio = (float)t.getTorrentRatio(hash);
        j.put("ratio", ratio);
        j.put("state", (Object)stateStr);
        return j;
    }

    /**
     * Builds a 64-character lowercase hex id from 32 SecureRandom bytes, each formatted as two
     * digits with a fixed locale so the output does not depend on the device language.
     */
    private static String newSessionId() {
        final byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            sb.append(String.format(Locale.ENGLISH, "%02x", b));
        }
        return sb.toString();
    }

    /**
     * An id that was never stored makes the map lookup return null, and unboxing it throws; the
     * catch turns that into false, as it does for null or empty ids.
     */
    private boolean isSessionActive(final String sid) {
        try {
            if (sid == null || sid.isEmpty()) {
                return false;
            }
            return this.sessions.get(sid);
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Loads a keystore from the app's raw resources and uses it both as key material for the
     * server certificate and as trust material. Any checked or runtime failure is wrapped in an
     * IOException.
     */
    public static SSLServerSocketFactory createSslSocketFactory() throws IOException {
        try {
            final char[] keyPass = "ztorrent".toCharArray();
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            final InputStream ksIn = AppUtils.getAppContext().getResources().openRawResource(R.raw.truststore);
            try {
                keyStore.load(ksIn, keyPass);
            }
            finally {
                ksIn.close();
            }
            // The same keystore and password are passed to both factories, so the keystore must
            // hold the private key entry as well as the certificates.
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            keyManagerFactory.init(keyStore, keyPass);
            String PROTOCOL;
            // API level 20 and above request TLSv1.2 by name; older levels ask for the generic TLS
            // context.
            if (Build.VERSION.SDK_INT >= 20) {
                PROTOCOL = "TLSv1.2";
            } else {
                PROTOCOL = "TLS";
            }
            final SSLContext sslContext = SSLContext.getInstance(PROTOCOL);
            sslContext.init(keyManagerFactory.getKeyManagers(), tmf.getTrustManagers(), null);
            return sslContext.getServerSocketFactory();
        }
        catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Refreshes disk space and rate text before reading them, so each call reflects current
     * values. The single status object is wrapped in a one-element JSON array, and any failure
     * returns an empty string.
     */
    private String buildGlobalStatus() {
        try {
            JSONObject sg = new JSONObject();
            sg.put("battery_level", (Object)String.format(Locale.ENGLISH, "%.0f%%", Float.valueOf(AppSettings.getInstance().getBatteryLevel())));
            sg.put("is_cahrging", (Object)AppSettings.getInstance().isCharging());
            Torrent t = Torrent.getInstance();
            t.refreshDiskSpace();
            t.updateRateText();
            sg.put("status_storage", String.format(Locale.ENGLISH, "%s, %s", t.getRateText(), t.getDiskSpaceText()));
            // The array wrapper matches the json/policy_error endpoint's format of a one-element
            // array.
            return "[" + sg.toString() + "]";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Serves the json/torrents and json/events endpoints with the state-sorted order; because
     * buildTorrentList already catches its own errors, a failure here usually yields "[]" rather
     * than an empty string.
     */
    private String buildTorrentListJson() {
        try {
            final JSONArray json = buildTorrentList(true);
            return json.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Produces the same per-hash map as buildMainData, without the rid, the removal tracking or
     * the knownHashes update; on failure it returns an empty object.
     */
    private JSONObject buildTorrentMap() {
        try {
            final Torrent t = Torrent.getInstance();
            final ArrayList<String> sortedHashes = t.getTorrentsWithSort(0, true);
            final JSONObject json = new JSONObject();
            for (final String hash : sortedHashes) {
                json.put(hash, (Object)this.buildTorrentJson(hash));
            }
            return json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Parses form bodies only for PUT and POST; parseBody fills files with upload field names
     * mapped to temporary file paths. Parse errors are answered here, before routing.
     */
    @Override
    public Response serve(final NanoHTTPD.IHTTPSession session) {
        final Map<String, String> files = new HashMap<String, String>();
        final NanoHTTPD.Method method = session.getMethod();
        if (NanoHTTPD.Method.PUT.equals(method) || NanoHTTPD.Method.POST.equals(method)) {
            try {
                session.parseBody(files);
            }
            catch (IOException ioe) {
                return NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            }
            catch (ResponseException re) {
                return NanoHTTPD.newFixedLengthResponse(re.getStatus(), "text/plain", re.getMessage());
            }
        }
        final Map<String, String> parms = session.getParms();
        // The raw query string is stored in the same map as the form parameters under a reserved
        // key, so a request parameter with that name would be overwritten.
        parms.put("NanoHttpd.QUERY_STRING", session.getQueryParameterString());
        return this.route(session, session.getUri(), method, session.getHeaders(), parms, files);
    }

    public Response route(final NanoHTTPD.IHTTPSession session, final String uri, final NanoHTTPD.Method method, final Map<String, String> headers, final Map<String, String> parms, final Map<String, String> files) {
        Response response = null;
        Context context = AppUtils.getAppContext();
        // All requests are serialized, which keeps the sessions map and knownHashes consistent
        // across NanoHTTPD's per-connection threads; a slow Torrent call therefore delays every
        // other client.
        synchronized (this) {
            try {
                String sid = null;
                try {
                    final CookieHandler ck = session.getCookies();
                    // A missing or unreadable cookie leaves sid null, which later counts as no
                    // session.
                    sid = ck.read("SID");
                }
                catch (Exception ex) {}
                // Leading slashes are removed before splitting, so "/query/torrents" becomes the
                // segments "query" and "torrents"; an empty path gives a single empty segment.
                final String rpath = StringUtils2.trimLeadingRepeats(uri, "/");
                final String[] paths = rpath.split("/");
                // The version endpoints answer before the authentication check, so clients can
                // probe them without logging in. "api" and "api_min" both return "2", and an
                // unknown version name falls through to the normal checks.
                if (paths[0].equals("version")) {
                    if (!paths[1].equals("api") && !paths[1].equals("api_min")) {
                        if (paths[1].equals("qbittorrent")) {
                            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", "v3.2.0");
                        }
                    }
                    else {
                        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", "2");
                    }
                }
                final boolean is_login = paths.length >= 0 && paths[0].equals("login");
                // A valid session cookie skips the header check; without one, the Authorization
                // header must equal authHeader exactly, including its "Basic " prefix and case.
                if (!is_login && this.authHeader != null && !this.isSessionActive(sid)) {
                    String authorization = null;
                    if (headers.containsKey("authorization")) {
                        authorization = headers.get("authorization");
                    }
                    if (authorization == null || !authorization.equals(this.authHeader)) {
                        response = NanoHTTPD.newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", Response.Status.UNAUTHORIZED.getDescription());
                        response.addHeader("WWW-Authenticate", "Basic realm=\"Checkout\"");
                        return response;
                    }
                }
                // The empty path serves the bundled index page; this runs after the authentication
                // check, so with credentials set the page itself requires login.
                if (paths == null || paths.length == 0 || rpath.length() == 0) {
                    final String content = CommonUtils.readAssetToString(context, "torrent_web/index.html");
                    response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", content);
                }
                else {
                    // Marks the cookie's session as logged out but leaves the cookie on the
                    // client.
                    if (paths.length >= 0 && paths[0].equals("logout")) {
                        this.putSession(sid, false);
                        response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", "Ok.");
                    }
                    else if (is_login) {
                        final String n = parms.get("username");
                        final String p = parms.get("password");
                        // When credentials are configured, the form values must match exactly; the
                        // literal text "undefined" is rejected before comparing. When no
                        // credentials are set, any login succeeds and reuses the client's existing
                        // session id if it has one.
                        if (this.username != null && this.password != null && !this.username.isEmpty() && !this.password.isEmpty()) {
                            if (n == null || p == null || n.equalsIgnoreCase("undefined") || p.equalsIgnoreCase("undefined")) {
                                response = NanoHTTPD.newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/html", Response.Status.UNAUTHORIZED.getDescription());
                                return response;
                            }
                            if (this.username.equals(n) && this.password.equals(p)) {
                                sid = newSessionId();
                            }
                            else {
                                response = NanoHTTPD.newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/html", Response.Status.UNAUTHORIZED.getDescription());
                                return response;
                            }
                        }
                        // Without configured credentials an existing cookie id is reused, and a
                        // new id is created only when the client sent none.
                        if (sid == null || sid.isEmpty()) {
                            sid = newSessionId();
                        }
                        this.putSession(sid, true);
                        final CookieHandler ck2 = session.getCookies();
                        // The third argument sets the cookie lifetime in NanoHTTPD's cookie API;
                        // the same id is stored as logged in just above.
                        ck2.set("SID", sid, 10950);
                        response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", "Ok.");
                    }
                    else {
                        response = this.handleApiRequest(paths, parms, files);
                        if (response == null) {
                            if (paths.length >= 2 && paths[0].equals("json")) {
                                final String jtype = paths[1];
                                String json = "";
                                if (jtype.equals("torrents") || jtype.equals("events")) {
                                    json = this.buildTorrentListJson();
                                }
                                else if (jtype.equals("global_status")) {
                                    json = this.buildGlobalStatus();
                                }
                                else {
                                    if (!jtype.equals("policy_error")) {
                                        response = NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "Not Found");
                                        return response;
                                    }
                                    // If reading the block reason fails, json stays an empty
                                    // string, and the response is still 200 with an empty body.
                                    try {
                                        final AppSettings settings = AppSettings.getInstance();
                                        final String err = settings.getDownloadBlockReason();
                                        final JSONObject json2 = new JSONObject();
                                        json2.put("policy_error", (err == null) ? "" : err);
                                        json = "[" + json2.toString() + "]";
                                    }
                                    catch (Exception ex2) {}
                                }
                                response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/javascript", json);
                            }
                        }
                    }
                }
            }
            catch (Exception ex3) {
                response = NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html", ex3.getLocalizedMessage());
            }
            // Only a null response from every handler reaches the asset lookup below, which still
            // runs under the lock.
            if (response != null) {
                return response;
            }
            // Anything else is served from the bundled web UI assets
            final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri));
            // Images are streamed from the asset input stream with an unknown length of -1, while
            // other types are read fully into a string first.
            if (mime != null && mime.startsWith("image")) {
                InputStream rs = CommonUtils.openAsset(context, "torrent_web" + uri);
                return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, mime, rs, -1L);
            }
            // The raw request uri, with its leading slash, is appended to the asset folder name;
            // an unknown extension defaults the content type to text/html.
            final String content = CommonUtils.readAssetToString(context, "torrent_web" + uri);
            if (content != null && content.length() > 0) {
                String type = mime;
                if (type == null || type.length() == 0) {
                    type = "text/html";
                }
                return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, type, content);
            }
            // A missing or empty asset is answered with 501 rather than 404.
            return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_IMPLEMENTED, "text/html", Response.Status.NOT_IMPLEMENTED.getDescription());
        }
    }

    /**
     * An empty or null user or password turns authentication off by clearing all three fields;
     * otherwise the expected header is precomputed. Existing sessions are kept either way.
     */
    public void setCredentials(final String user, final String pass) {
        if (user == null || user.length() == 0 || pass == null || pass.length() == 0) {
            this.authHeader = null;
            this.username = null;
            this.password = null;
        }
        else {
            this.username = user;
            this.password = pass;
            final String up = this.username + ":" + pass;
            // Flag value 2 is Base64.NO_WRAP, so the encoded text has no trailing newline and can
            // equal the header value exactly; getBytes uses the platform default charset.
            this.authHeader = "Basic " + Base64.encodeToString(up.getBytes(), 2);
        }
        // Resets removal tracking, so the next maindata reply omits torrents_removed.
        this.knownHashes.clear();
    }

    /**
     * Passing false leaves any earlier socket factory unchanged instead of reverting to plain
     * HTTP.
     */
    public void setSecure(final boolean ssl) {
        if (ssl) {
            try {
                this.makeSecure(createSslSocketFactory(), null);
            }
            catch (Exception e) {
                // On failure makeSecure is never called, so the server stays on plain HTTP and
                // only a stack trace is logged.
                e.printStackTrace();
            }
        }
    }
}
