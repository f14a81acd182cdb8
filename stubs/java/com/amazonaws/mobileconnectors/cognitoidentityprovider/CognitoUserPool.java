// Stand-in for Cognito's CognitoUserPool (aws-android-sdk-cognitoidentityprovider). The pool and client
// ids name an AWS pool that is not reached here: users sign in at the replacement API server (CognitoUser).
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.regions.Regions;

public class CognitoUserPool {

    public CognitoUserPool(Context context, String userPoolId, String clientId, String clientSecret,
                           ClientConfiguration clientConfiguration, Regions region) {
    }

    public CognitoUser getUser(String userId) {
        return new CognitoUser();
    }
}
