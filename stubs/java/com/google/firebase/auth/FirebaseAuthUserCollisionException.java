// Stand-in for FirebaseAuthUserCollisionException: the email already has an account.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthUserCollisionException extends FirebaseException {
    FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
