/*
 * Finishes one step of the RSS torrent download queue after a file has been fetched. When the
 * callback was made for adding, it starts the torrent engine if needed, adds the file, and shows a
 * toast with the item title. In both modes it then asks the list activity for the next queued
 * torrent, so each run moves the queue forward by one.
 */
package com.priroren.zdownload.rss;

import android.widget.Toast;

import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.util.AppUtils;

import com.priroren.zdownload.R;

import java.io.File;

class CacheCompleteTask implements Runnable
{
    final File file;
    final TorrentCacheCallback callback;

    CacheCompleteTask(TorrentCacheCallback cb, File file)
    {
        this.callback = cb;
        this.file = file;
    }

    @Override
    public void run()
    {
        if (callback.addTorrent)
        {
            if (!Torrent.getInstance().isStarted())
            {
                Torrent.getInstance().start2();
                AppSettings.getInstance().updateIpFilter(true);
            }

            // Any exception from adding, such as a missing file, ends this branch without a toast.
            boolean added = false;
            try
            {
                added = Torrent.getInstance().addTorrentSimple(file.getAbsolutePath(), (String) null);

                if (added)
                {
                    String toastText = AppUtils.getAppContext().getString(R.string.app_name) + " - " + AppUtils.getAppContext().getString(R.string.app_torrent_added) + "\r\n\r\n" + callback.title;

                    AppUtils.showToast(callback.activity, toastText, Toast.LENGTH_SHORT);
                }
            }
            catch (Exception e)
            {

            }
        }
        // Runs after a failed add too, so one bad file does not stop the queue.
        callback.activity.cacheNextTorrent(callback.addTorrent);
    }
}
