/*
 * Stand-in for the Facebook SDK's AccessToken (its sign-in needs Facebook's servers): the token a
 * Facebook login leaves current.
 */
package com.facebook;

public class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;

    public AccessToken(String token, String applicationId, String userId) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "{AccessToken app:" + applicationId + " user:" + userId + "}";
    }
}
