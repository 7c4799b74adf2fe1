// Stand-in for Google Play services auth (play-services-auth-base): OAuth2 tokens for a Google
// account. No network: the token is made from the account name, so a stand-in server can tell
// the accounts apart; clearing a token forgets nothing, as the same token comes again.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final String TOKEN_PREFIX = "local-token-";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // Account refuses an empty name, as the real call does.
        Account account = new Account(accountName, GOOGLE_ACCOUNT_TYPE);
        return TOKEN_PREFIX + account.name;
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}
