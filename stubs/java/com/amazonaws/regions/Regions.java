// Stand-in for com.amazonaws.regions.Regions (AWS SDK for Android): the AWS region of a Cognito user pool.
package com.amazonaws.regions;

public enum Regions {
    EU_NORTH_1
}
