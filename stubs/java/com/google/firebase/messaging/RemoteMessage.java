// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging): one push message. The app
// reads no payload from it, so it carries none.
package com.google.firebase.messaging;

public class RemoteMessage {
}
