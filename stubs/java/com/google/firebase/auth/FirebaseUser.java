// Stand-in for FirebaseUser: the signed-in account and its ID token.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;

public class FirebaseUser {
    private final String userId;
    private final String userEmail;

    FirebaseUser(String userId, String userEmail) {
        this.userId = userId;
        this.userEmail = userEmail;
    }

    public String getUid() {
        return userId;
    }

    public String getEmail() {
        return userEmail;
    }

    /** The token names the uid; its claims are the account's custom claims plus user_id and email. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        Map<String, Object> claims = FirebaseAuth.claimsOf(userId);
        claims.put("user_id", userId);
        if (userEmail != null) claims.put("email", userEmail);
        TaskCompletionSource<GetTokenResult> source = new TaskCompletionSource<>();
        source.setResult(new GetTokenResult("stub-id-token:" + userId, claims));
        return source.getTask();
    }
}
