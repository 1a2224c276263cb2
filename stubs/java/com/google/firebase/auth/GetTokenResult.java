// Stand-in for Firebase GetTokenResult: an ID token and its claims.
package com.google.firebase.auth;

import java.util.Map;

public class GetTokenResult {
    private final String idToken;
    private final Map<String, Object> tokenClaims;

    GetTokenResult(String idToken, Map<String, Object> tokenClaims) {
        this.idToken = idToken;
        this.tokenClaims = tokenClaims;
    }

    public String getToken() {
        return idToken;
    }

    public Map<String, Object> getClaims() {
        return tokenClaims;
    }
}
