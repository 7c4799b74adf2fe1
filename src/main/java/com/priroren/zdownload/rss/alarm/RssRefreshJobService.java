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
        // True tells the system the work continues past this call. The job is held until
        // jobFinished is called or the job is stopped.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AppUtils.log("RssRefreshJobService: onStopJob");
        // False means this run is not retried. The periodic job still fires on its next interval.
        return false;
    }
}
