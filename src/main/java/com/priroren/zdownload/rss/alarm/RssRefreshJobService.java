package com.priroren.zdownload.rss.alarm;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.priroren.zdownload.util.AppUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RssRefreshJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        AppUtils.log("RssRefreshJobService: onStartJob");
        SchedulingService.startScheduling(getApplicationContext(), true);
        // False tells the system the work is handed off and the job is done, so the job
        // is released when this call returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AppUtils.log("RssRefreshJobService: onStopJob");
        // False means this run is not retried. The periodic job still fires on its next interval.
        return false;
    }
}
