// Stand-in for Google Play licensing (LVL): the policy that follows the service's last answer.
// It keeps that answer in memory; access is allowed only after a LICENSED answer.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    private final Context context;
    private final Obfuscator obfuscator;
    private int lastResponse = RETRY;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }

    @Override
    public synchronized void processServerResponse(int response) {
        lastResponse = response;
    }

    @Override
    public synchronized boolean allowAccess() {
        return lastResponse == LICENSED;
    }
}
