/*
 * Fills each home-screen widget with the current date and time and makes its main layout open
 * MainActivity when tapped. The text is stamped only when an update arrives, so it shows when the
 * widget was last refreshed, not a live clock.
 */
package com.priroren.zdownload.widget2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.priroren.zdownload.R;

import com.priroren.zdownload.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Home-screen widget provider. onUpdate builds each widget through updateWidget; the other
 * lifecycle callbacks only defer to the base class.
 */
public class TorrentWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "TorrentWidget" ;

    public TorrentWidgetProvider() {
        super();
    }
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Calendar cal = Calendar.getInstance();
        // A fixed locale keeps the text from depending on the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA);

        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.main_widget_layout);
        view.setTextViewText(R.id.textTest, sdf.format(cal.getTime()));

        // Hook up click listener
        Intent launchIntent = new Intent(context, MainActivity.class);
        // Every widget uses request code 0 with the same intent, so they all share a single
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
        view.setOnClickPendingIntent(R.id.layoutMain, pendingIntent);
        // Replaces that widget's whole view with this RemoteViews.
        appWidgetManager.updateAppWidget(appWidgetId, view);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // An empty id array updates nothing; otherwise each id gets its own RemoteViews and its
        // own timestamp.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
