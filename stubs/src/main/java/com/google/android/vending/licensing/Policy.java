// Stand-in for Google Play licensing (LVL): the policy that turns the licensing service's answers
// into a decision. The response codes are the service's own.
package com.google.android.vending.licensing;

public interface Policy {

    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    /** Takes in the service's answer to one licence check. */
    void processServerResponse(int response);

    /** Whether the answers taken in so far let the app be used. */
    boolean allowAccess();
}
