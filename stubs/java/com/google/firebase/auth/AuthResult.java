// Stand-in for Firebase AuthResult: the user a sign-in produced.
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser signedIn;

    AuthResult(FirebaseUser signedIn) {
        this.signedIn = signedIn;
    }

    public FirebaseUser getUser() {
        return signedIn;
    }
}
