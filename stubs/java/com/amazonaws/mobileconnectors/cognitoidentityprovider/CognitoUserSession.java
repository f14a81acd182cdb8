// Stand-in for Cognito's CognitoUserSession (aws-android-sdk-cognitoidentityprovider): the tokens of a
// signed-in user. Its ID token is the token the replacement API server's login handed out.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoIdToken;

public class CognitoUserSession {

    private final CognitoIdToken idToken;

    public CognitoUserSession(CognitoIdToken idToken) {
        this.idToken = idToken;
    }

    public CognitoIdToken getIdToken() {
        return idToken;
    }
}
