// Stand-in for com.amazonaws.ClientConfiguration (AWS SDK for Android): the client settings given to
// CognitoUserPool. The sign-in stand-in uses the replacement API server's defaults, so it holds none.
package com.amazonaws;

public class ClientConfiguration {
}
