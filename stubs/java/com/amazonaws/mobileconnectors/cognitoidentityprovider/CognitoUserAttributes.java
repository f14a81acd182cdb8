// Stand-in for Cognito's CognitoUserAttributes (aws-android-sdk-cognitoidentityprovider): a user's
// attributes by name; the sign-in stand-in knows only "sub".
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import java.util.HashMap;
import java.util.Map;

public class CognitoUserAttributes {

    private final Map<String, String> attributes = new HashMap<>();

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
