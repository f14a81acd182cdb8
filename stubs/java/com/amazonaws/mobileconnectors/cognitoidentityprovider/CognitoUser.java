// Stand-in for Cognito's CognitoUser (aws-android-sdk-cognitoidentityprovider): signs in by posting the user
// name and password to the replacement API server's "login" call, at the base URL in the system property
// "pokeloki.api.url" (the one Comms.getApiUrl reads). The server's token becomes the ID token and its
// "sub" the user's sub attribute. As in Cognito, results of background work arrive on the main thread.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.os.Handler;
import android.os.Looper;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoIdToken;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CognitoUser {

    private static final String API_URL_PROPERTY = "pokeloki.api.url";

    private volatile String sub;

    /**
     * The returned Runnable signs in when run: on a new thread, with the result posted to the main
     * thread (the app always asks for the background run).
     */
    public Runnable initiateUserAuthentication(final AuthenticationDetails details, final AuthenticationHandler handler,
                                               final boolean runInBackground) {
        return () -> new Thread(() -> new Handler(Looper.getMainLooper()).post(authenticate(details, handler))).start();
    }

    /**
     * Hands back the sub that the sign-in got, on the main thread.
     */
    public void getDetailsInBackground(final GetDetailsHandler handler) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sub == null) {
                handler.onFailure(new IllegalStateException("User is not signed in."));
                return;
            }
            CognitoUserAttributes attributes = new CognitoUserAttributes();
            attributes.addAttribute("sub", sub);
            handler.onSuccess(new CognitoUserDetails(attributes));
        });
    }

    /**
     * Makes the login call and returns the callback that delivers its result.
     */
    private Runnable authenticate(AuthenticationDetails details, final AuthenticationHandler handler) {
        try {
            String apiUrl = System.getProperty(API_URL_PROPERTY);
            if (apiUrl == null) {
                throw new IllegalStateException("No sign-in server: system property " + API_URL_PROPERTY + " is not set.");
            }

            JsonObject credentials = new JsonObject();
            credentials.addProperty("username", details.getUserId());
            credentials.addProperty("password", details.getPassword());
            Request request = new Request.Builder()
                    .url(apiUrl + "login")
                    .post(RequestBody.create(credentials.toString(), MediaType.parse("application/json")))
                    .build();

            try (Response response = new OkHttpClient().newCall(request).execute()) {
                String body = response.body().string();
                if (response.code() != 200) {
                    throw new SecurityException("Incorrect username or password. (HTTP " + response.code() + ")");
                }
                JsonObject reply = JsonParser.parseString(body).getAsJsonObject();
                sub = reply.get("sub").getAsString();
                final CognitoUserSession session = new CognitoUserSession(new CognitoIdToken(reply.get("token").getAsString()));
                return () -> handler.onSuccess(session, null);
            }
        } catch (final Exception e) {
            return () -> handler.onFailure(e);
        }
    }
}
