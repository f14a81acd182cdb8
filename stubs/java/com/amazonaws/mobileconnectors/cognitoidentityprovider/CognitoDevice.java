// Stand-in for Cognito's CognitoDevice (aws-android-sdk-cognitoidentityprovider): a remembered device.
// The sign-in stand-in remembers no devices and hands null where Cognito hands one.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

public class CognitoDevice {
}
