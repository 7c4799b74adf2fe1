// Stand-in for the AppRater rating prompt (rating.prompt.core): counts launches and the days since
// the first one in SharedPreferences, and once both minimums are reached asks the user to rate the
// app (rate / later / never). Rating opens the app's market:// page; later starts the count anew;
// rate and never stop the prompt for good. In debug mode the prompt shows on every launch.
package rating.prompt.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {

    private static final String PREFS_NAME = "app_rater";
    private static final String KEY_LAUNCHES = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_DONT_SHOW = "dont_show_again";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Context context;
    private boolean debug;
    private long minDays = 3;
    private long minLaunches = 7;

    public AppRater(Context context) {
        this.context = context;
    }

    public AppRater setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public AppRater setMinDays(long minDays) {
        this.minDays = minDays;
        return this;
    }

    public AppRater setMinLaunches(long minLaunches) {
        this.minLaunches = minLaunches;
        return this;
    }

    /** Counts this launch; shows the prompt when it is due. Returns whether it was shown. */
    public boolean showIfNeeded() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_SHOW, false) && !debug) {
            return false;
        }
        long now = System.currentTimeMillis();
        long launches = prefs.getLong(KEY_LAUNCHES, 0) + 1;
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = now;
        }
        prefs.edit().putLong(KEY_LAUNCHES, launches).putLong(KEY_FIRST_LAUNCH, firstLaunch).apply();

        boolean due = launches >= minLaunches && now - firstLaunch >= minDays * DAY_MILLIS;
        if (!(debug || due) || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return false;
        }
        showDialog(prefs);
        return true;
    }

    private void showDialog(final SharedPreferences prefs) {
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        new AlertDialog.Builder(context)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy using " + appName
                        + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(KEY_LAUNCHES, 0)
                                .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply();
                    }
                })
                .show();
    }
}
