// Stand-in for Google Play licensing (LVL): the licence checker. No licensing service is reachable
// here, so every check ends as the service's NOT_LICENSED answer: the policy is told, and the
// listener gets dontAllow(Policy.NOT_LICENSED) later, on the main thread.
package com.priroren.zdownload.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.vending.licensing.Policy;

public class LicenseChecker {

    private final Context context;
    private final Policy policy;
    private final String publicKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    public LicenseChecker(Context context, Policy policy, String publicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = publicKey;
    }

    public synchronized void checkAccess(final LicenseResultListener listener) {
        if (destroyed) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                policy.processServerResponse(Policy.NOT_LICENSED);
                listener.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    /** Drops the checks still pending; their listeners are not called. */
    public synchronized void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
