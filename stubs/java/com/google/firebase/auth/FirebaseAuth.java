// Stand-in for Firebase Authentication: in-memory email accounts and sign-in, no account built in.
// Custom token: "stub-token:<uid>". Email link: any link with "oobCode"; it signs in uid = md5 hex of the lower-cased email. ID token: "stub-id-token:<uid>".
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {
    static final String CUSTOM_TOKEN_PREFIX = "stub-token:";

    private static FirebaseAuth instance;
    private static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, String> emails = new HashMap<>();
    private static final Map<String, Map<String, Object>> claims = new HashMap<>();

    private FirebaseUser signedInUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** Custom claims of an account, as the backend stand-in sets them. */
    public static synchronized void setClaims(String uid, Map<String, Object> customClaims) {
        claims.put(uid, new HashMap<>(customClaims));
    }

    static synchronized Map<String, Object> claimsOf(String uid) {
        Map<String, Object> c = claims.get(uid);
        return c == null ? new HashMap<>() : new HashMap<>(c);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return signedInUser;
    }

    public synchronized void signOut() {
        signedInUser = null;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        synchronized (FirebaseAuth.class) {
            String key = email.trim().toLowerCase(Locale.ROOT);
            // Neither email format nor password length is checked; Firebase rejects a password
            // under six characters with FirebaseAuthWeakPasswordException.
            if (passwords.containsKey(key))
                return failed(new FirebaseAuthUserCollisionException("The email address is already in use by another account."));
            passwords.put(key, password);
            return signIn(uidOf(key), key);
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        synchronized (FirebaseAuth.class) {
            String key = email.trim().toLowerCase(Locale.ROOT);
            // Both failures here are plain FirebaseException; Firebase uses
            // FirebaseAuthInvalidUserException for an unknown email and
            // FirebaseAuthInvalidCredentialsException for a wrong password.
            if (!passwords.containsKey(key)) return failed(new FirebaseException("There is no user record corresponding to this identifier."));
            if (!passwords.get(key).equals(password)) return failed(new FirebaseException("The password is invalid or the user does not have a password."));
            return signIn(uidOf(key), key);
        }
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || !token.startsWith(CUSTOM_TOKEN_PREFIX) || token.length() == CUSTOM_TOKEN_PREFIX.length())
            return failed(new FirebaseException("The custom token format is incorrect."));
        // No signature is verified, so any uid after the prefix signs in; Firebase accepts only a
        // token signed with the project's service account key.
        String uid = token.substring(CUSTOM_TOKEN_PREFIX.length());
        synchronized (FirebaseAuth.class) {
            return signIn(uid, emails.get(uid));
        }
    }

    public boolean isSignInWithEmailLink(String link) {
        return link != null && link.contains("oobCode");
    }

    public Task<AuthResult> signInWithEmailLink(String email, String link) {
        if (!isSignInWithEmailLink(link)) return failed(new FirebaseException("The sign-in link is invalid."));
        String key = email.trim().toLowerCase(Locale.ROOT);
        synchronized (FirebaseAuth.class) {
            return signIn(uidOf(key), key);
        }
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        // Succeeds without sending any mail; Firebase emails a reset link.
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    private Task<AuthResult> signIn(String uid, String email) {
        if (email != null) emails.put(uid, email);
        FirebaseUser user = new FirebaseUser(uid, email);
        synchronized (this) {
            signedInUser = user;
        }
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult(user));
        return source.getTask();
    }

    private static <T> Task<T> failed(Exception e) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(e);
        return source.getTask();
    }

    private static String uidOf(String email) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(email.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
