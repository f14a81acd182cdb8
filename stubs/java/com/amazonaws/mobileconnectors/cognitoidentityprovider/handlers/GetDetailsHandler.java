// Stand-in for Cognito's handlers.GetDetailsHandler (aws-android-sdk-cognitoidentityprovider): the
// callbacks of CognitoUser.getDetailsInBackground.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;

public interface GetDetailsHandler {

    void onSuccess(CognitoUserDetails cognitoUserDetails);

    void onFailure(Exception exception);
}
