// Stand-in for Cognito's tokens.CognitoIdToken (aws-android-sdk-cognitoidentityprovider): the ID token
// sent as the Authorization header. Here it is the replacement API server's opaque token, not a JWT.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens;

public class CognitoIdToken {

    private final String token;

    public CognitoIdToken(String token) {
        this.token = token;
    }

    public String getJWTToken() {
        return token;
    }
}
