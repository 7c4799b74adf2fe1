// Stand-in for the device's app-compatibility switches (android.compat.Compatibility), which answer a
// behaviour change by the app's target SDK. Robolectric answers a change it does not list as on for every
// app. This answers SharedPreferences' call of its listeners with a null key after clear(), a change from
// Android 11 (R) on, by the target SDK the manifest names, as a device does; every other change as
// Robolectric does. Joined through robolectric.properties:
//   shadows=com.priroren.zdownload.ShadowCompatChanges
package com.priroren.zdownload;

import android.compat.Compatibility;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;

@Implements(value = Compatibility.class, isInAndroidSdk = false)
public class ShadowCompatChanges extends ShadowCompatibility {

    /** SharedPreferencesImpl.CALLBACK_ON_CLEAR_CHANGE. */
    private static final long CALLBACK_ON_CLEAR_CHANGE = 119147584L;

    @Implementation
    protected static boolean isChangeEnabled(long changeId) {
        if (changeId == CALLBACK_ON_CLEAR_CHANGE)
            return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R;
        return ShadowCompatibility.isChangeEnabled(changeId);
    }
}
