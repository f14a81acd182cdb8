// Stand-in for Cognito's continuations.AuthenticationContinuation (aws-android-sdk-cognitoidentityprovider):
// the step that asks for the sign-in details. The sign-in stand-in is given them up front, so nothing makes one.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public class AuthenticationContinuation {

    public void setAuthenticationDetails(AuthenticationDetails details) {
    }

    public void continueTask() {
    }
}
