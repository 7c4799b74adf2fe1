// Stand-in for Google Play services auth (play-services-auth-base): a failed token request.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException() {
    }

    public GoogleAuthException(String message) {
        super(message);
    }
}
