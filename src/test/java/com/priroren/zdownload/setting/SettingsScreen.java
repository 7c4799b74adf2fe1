/*
 * Sets up the app past its first run, finds the settings fragment in it, and performs real row
 * taps, dialog button presses, seek bar moves and list choices so that the app's own listeners
 * react. Each action ends with idle(), which drains the main looper, so callers can assert right
 * after a call; waitUntil covers results that come back from other threads. The static helpers
 * connect, find, withText, texts and screenOf work on shadow system services and view trees. The
 * instance methods act on the activity and fragment an instance holds.
 */
package com.priroren.zdownload.setting;

import com.priroren.zdownload.download.TestTorrents;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app started as after its first launch (storage granted, first-run dialog seen) and the settings tab
 * it opens for the menu key "setting", with the taps the tests make on its rows and dialogs. Robolectric
 * keeps static singletons from test to test; AppSettings is made anew for each start, as a new process
 * would, so it listens to this test's preferences.
 */
public final class SettingsScreen {
    /**
     * Both are fixed at construction. Every row lookup and tap goes through this fragment, and
     * dialogs() keeps only the dialogs that lead back to this activity.
     */
    public final MainActivity activity;
    public final PermissionPreferenceFragment fragment;

    /**
     * Accepts any PermissionPreferenceFragment, as DownloadPolicyTest does with the quick settings
     * fragment inside the download list.
     */
    public SettingsScreen(MainActivity activity, PermissionPreferenceFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Grants storage, marks init_app as set, and clears AppSettings' static instance before the
     * activity is built. The reset has to come before setup so that the new activity creates a
     * fresh AppSettings bound to this test's preferences. A non-null menuKey travels as the
     * menu_key extra that picks the opening tab.
     */
    public static MainActivity start(String menuKey) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceStore.putLong(app, "init_app", 1L);
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (menuKey != null)
            intent.putExtra("menu_key", menuKey);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static SettingsScreen open() {
        MainActivity activity = start("setting");
        // Looks for the SettingsFragment only after start has idled, so the fragment has been
        // added by then.
        return new SettingsScreen(activity, TestTorrents.find(activity, SettingsFragment.class));
    }

    /**
     * findPreference also searches nested groups and screens, so keys inside sub-screens resolve
     * here even though their rows are not in the root list.
     */
    public Preference pref(String key) {
        return fragment.findPreference(key);
    }

    /** Taps the row of key, in the root list or, through its sub-screen's row, in that screen's list. */
    public void click(String key) {
        Preference preference = pref(key);
        // A false result means the row is not in the root list. The key must then belong to a
        // sub-screen, or the assertion fails with the key's name.
        if (!clickRow(fragment.getListView(), preference)) {
            PreferenceScreen screen = screenOf(fragment.getPreferenceScreen(), key);
            assertNotNull("no row " + key, screen);
            clickRow(fragment.getListView(), screen);
            // The sub-screen's list exists only once the tap above has shown the sub-screen's
            // dialog, so the two taps must come in this order.
            clickRow((ListView) screen.getDialog().findViewById(android.R.id.list), preference);
        }
    }

    /**
     * Matches rows by identity against the adapter items, builds that row's view, and fires
     * performItemClick with its position and id, so the preference's own click handling runs. It
     * returns false when the preference is not an item of this list, for example when it sits in a
     * sub-screen.
     */
    private static boolean clickRow(ListView list, Preference preference) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first: returns the first child PreferenceScreen whose tree holds key, descending
     * through plain groups such as categories. It returns null when no screen holds the key,
     * including when the key sits in a category directly under the root.
     */
    private static PreferenceScreen screenOf(PreferenceGroup group, String key) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference child = group.getPreference(i);
            if (child instanceof PreferenceScreen && ((PreferenceScreen) child).findPreference(key) != null)
                return (PreferenceScreen) child;
            if (child instanceof PreferenceGroup && screenOf((PreferenceGroup) child, key) != null)
                return screenOf((PreferenceGroup) child, key);
        }
        return null;
    }

    /**
     * Only valid for DialogPreference keys, and the dialog exists only after the row has been
     * clicked.
     */
    Dialog dialogOf(String key) {
        return ((DialogPreference) pref(key)).getDialog();
    }

    /** Types text into the edit row of key and confirms. */
    void enter(String key, String text) {
        // The click shows the dialog and its EditText, the text is set next, and the positive
        // button then confirms so the preference stores the new value.
        click(key);
        ((EditTextPreference) pref(key)).getEditText().setText(text);
        press(dialogOf(key), DialogInterface.BUTTON_POSITIVE);
    }

    /** Moves the seek bar of key to progress and confirms. */
    void seek(String key, int progress) {
        click(key);
        ((SeekBar) find(dialogOf(key).getWindow().getDecorView(), SeekBar.class)).setProgress(progress);
        press(dialogOf(key), DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks entry index of the list row of key. */
    void choose(String key, int index) {
        click(key);
        // Needs no button press, because tapping a list item in a ListPreference dialog stores the
        // choice and closes the dialog. index is the position in the entry list.
        chooseItem(((AlertDialog) dialogOf(key)).getListView(), index);
    }

    static void chooseItem(ListView list, int index) {
        // Uses index as the item id as well as the position.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        idle();
    }

    public static void press(Dialog dialog, int which) {
        // Framework and support AlertDialogs both have getButton but share no type, hence the two
        // casts. Any other kind of dialog fails the second cast.
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    /** The dialogs this screen's activity showed (other tests' screens may still answer notifications). */
    public List<Dialog> dialogs() {
        // The shadow's list of shown dialogs also holds dialogs from earlier activities. Each
        // dialog's context is unwrapped through ContextWrapper base contexts until it equals this
        // activity or is no longer a wrapper.
        List<Dialog> mine = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context != activity && context instanceof ContextWrapper)
                context = ((ContextWrapper) context).getBaseContext();
            if (context == activity)
                mine.add(dialog);
        }
        return mine;
    }

    public Dialog lastDialog() {
        List<Dialog> mine = dialogs();
        // Returns null when this activity has shown no dialog, and texts(null) then gives an empty
        // string.
        return mine.isEmpty() ? null : mine.get(mine.size() - 1);
    }

    /**
     * Joins the text of every TextView in the dialog's tree, depth-first, with '|' after each, so
     * that contains() checks can find text in any of its views.
     */
    public static String texts(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        if (dialog != null)
            texts(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (view instanceof TextView)
            text.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), text);
    }

    /**
     * Returns the first view of the given type in depth-first order, counting the view itself, or
     * null when there is none.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Matches the exact text with contentEquals, so a longer label that merely contains text does
     * not match. It returns the first match depth-first, or null.
     */
    public static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Leaves one network of type connected (and a VPN beside it if asked), as the system would tell the app. */
    static void connect(int type, String ssid, boolean vpn) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // Clearing first means that networks from an earlier call do not linger beside the new
        // ones.
        connectivity.clearAllNetworks();
        connectivity.addNetwork(ShadowNetwork.newInstance(1), network);
        if (vpn)
            connectivity.addNetwork(ShadowNetwork.newInstance(2), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        connectivity.setActiveNetworkInfo(network);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    public static void idle() {
        // Runs the tasks queued on the main looper, such as broadcast receivers and posted
        // messages. Work on other threads is not waited for here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for work that comes back from another thread (at most 5 s). */
    static void waitUntil(Callable<Boolean> done) throws Exception {
        // 250 rounds, each a 20 ms sleep followed by idle, bound the wait to about 5 s. The method
        // returns without failing when done never holds, so callers assert the condition
        // afterwards.
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            idle();
        }
    }
}
