// Stand-in for Cognito's continuations.ChallengeContinuation (aws-android-sdk-cognitoidentityprovider):
// a custom sign-in challenge. The replacement API server sets none, so nothing makes one.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public class ChallengeContinuation {
}
