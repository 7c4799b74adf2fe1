/*
 * Creates a home-screen widget under Robolectric, then checks the time stamp its update writes and
 * that tapping its main layout starts MainActivity.
 */
package com.priroren.zdownload.widget2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class TorrentWidgetProviderTest {

    @Test
    public void updateShowsTheTimeAndATapOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget binds a new widget id to main_widget_layout and runs the provider's update
        // for it, so getViewFor returns views that update has filled.
        View widget = widgets.getViewFor(widgets.createWidget(TorrentWidgetProvider.class, R.layout.main_widget_layout));

        String time = ((TextView) widget.findViewById(R.id.textTest)).getText().toString();
        assertTrue(time, time.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
        widget.findViewById(R.id.layoutMain).performClick();
        // getNextStartedActivity returns null when the click started nothing, and the test then
        // fails with a NullPointerException.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
