// Stand-in for Cognito's continuations.MultiFactorAuthenticationContinuation
// (aws-android-sdk-cognitoidentityprovider): an MFA step. The replacement API server has no MFA, so
// nothing makes one.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public class MultiFactorAuthenticationContinuation {
}
