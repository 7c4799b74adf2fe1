/*
 * Drives the passcode lock through the real settings screen and fresh MainActivity starts, both
 * opened by the SettingsScreen helper. Digits are typed by clicking the keypad buttons that show
 * them. The stored code is read from the security_password preference. The lock is checked by
 * whether the started activity is finishing and by the latest toast. The last test moves
 * security_error_time back in time so the lock has run out.
 */
package com.priroren.zdownload.passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.CheckBoxPreference;

import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.R;
import com.priroren.zdownload.setting.SettingsScreen;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The passcode lock: set in the settings, asked for at every start, cleared; five misses lock the app. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    /**
     * Each digit's button is found by its text in the dialog's window and clicked. The main looper
     * then runs 300 ms of virtual time, so whatever the dialog schedules after a key press happens
     * before the next one.
     */
    private static void type(Dialog dialog, String digits) {
        for (char digit : digits.toCharArray()) {
            SettingsScreen.withText(dialog.getWindow().getDecorView(), String.valueOf(digit)).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    private static String passcode() {
        return PreferenceStore.getString(RuntimeEnvironment.getApplication(), "security_password", "");
    }

    private static String text(int resId, Object... args) {
        return RuntimeEnvironment.getApplication().getString(resId, args);
    }

    @Test
    public void passcodeIsSetAskedForAtStartAndCleared() {
        SettingsScreen screen = SettingsScreen.open();
        screen.click("security_enable_passcode");
        Dialog dialog = screen.lastDialog();
        // A code is four digits: after the fourth, the dialog asks for the same four again.
        type(dialog, "2468");
        assertTrue(SettingsScreen.texts(dialog).contains(text(R.string.app_passcode_verify)));
        type(dialog, "2468");
        assertFalse(dialog.isShowing());
        assertFalse(passcode().isEmpty());
        assertTrue(((CheckBoxPreference) screen.pref("security_enable_passcode")).isChecked());

        // start(null) launches MainActivity afresh; its last dialog is the passcode prompt.
        MainActivity started = SettingsScreen.start(null);
        Dialog ask = new SettingsScreen(started, null).lastDialog();
        assertTrue(SettingsScreen.texts(ask).contains(text(R.string.app_passcode_input)));
        type(ask, "1357");
        // One wrong code shows the mistyped message with a count of 1, and the prompt stays up.
        assertTrue(SettingsScreen.texts(ask).contains(text(R.string.app_passcode_mistyped, 1)));
        type(ask, "2468");
        assertFalse(ask.isShowing());
        assertFalse(started.isFinishing());

        // Clicking the checked preference again and typing the current code clears the stored
        // code.
        screen.click("security_enable_passcode");
        type(screen.lastDialog(), "2468");
        assertEquals("", passcode());
        assertFalse(((CheckBoxPreference) screen.pref("security_enable_passcode")).isChecked());
    }

    @Test
    public void aConfirmationThatDiffersStartsOver() {
        SettingsScreen screen = SettingsScreen.open();
        screen.click("security_enable_passcode");
        Dialog dialog = screen.lastDialog();
        // "11112222" is the code 1111 followed by a confirmation of 2222 that differs: nothing is
        // stored, and the dialog starts over.
        type(dialog, "11112222");
        assertTrue(SettingsScreen.texts(dialog).contains(text(R.string.app_passcode_not_verified_prev)));
        assertEquals("", passcode());
        type(dialog, "33333333");
        assertFalse(dialog.isShowing());
        assertFalse(passcode().isEmpty());
    }

    @Test
    public void fiveMissesLockTheAppForThreeMinutes() {
        SettingsScreen screen = SettingsScreen.open();
        screen.click("security_enable_passcode");
        // 2468 typed twice: once to set it and once to confirm it.
        type(screen.lastDialog(), "24682468");

        MainActivity started = SettingsScreen.start(null);
        Dialog ask = new SettingsScreen(started, null).lastDialog();
        // Sixteen zeros make four wrong codes; the app keeps running.
        type(ask, "0000000000000000");
        assertFalse(started.isFinishing());
        // The fifth wrong code finishes the activity, with a toast naming 5 misses and 3 minutes.
        type(ask, "0000");
        assertTrue(started.isFinishing());
        assertEquals(text(R.string.app_passcode_mistyped_desc, 5, 3), ShadowToast.getTextOfLatestToast());

        // While the lock lasts, a new start finishes at once.
        MainActivity locked = SettingsScreen.start(null);
        assertTrue(locked.isFinishing());
        assertEquals(text(R.string.app_passcode_input_limit_format, 5, 3), ShadowToast.getTextOfLatestToast());

        // Moved back three minutes and one second, just past the lock's length.
        PreferenceStore.putLong(RuntimeEnvironment.getApplication(), "security_error_time",
                System.currentTimeMillis() - 3 * 60 * 1000 - 1000);
        assertFalse("unlocked after three minutes", SettingsScreen.start(null).isFinishing());
    }
}
