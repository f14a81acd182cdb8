/*
 * Comms is a single shared object that runs all of the app's network traffic. login authenticates
 * against a Cognito user pool and stores the username, password, ID token and "sub" in Global, and
 * every REST method later sends that token as its Authorization header. Each REST call runs on an
 * OkHttp client inside an AsyncTask, maps JSON with Gson, and reports its result to the one
 * CommsListener taken from the context in setContext, so setContext must come before any other
 * call. A 401 reply calls loginAndRetry, which logs in again with the stored credentials and hands
 * the method name and object back to the listener, which can then call retryAfterLogin to run the
 * same method again. Two timer threads post counter polls and connection tests to the UI thread
 * until they are stopped or replaced by a newer thread.
 */
package fi.solnotec.pokeloki;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.regions.Regions;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.model.Assistance;
import fi.solnotec.pokeloki.model.CloseCall;
import fi.solnotec.pokeloki.model.Counter;
import fi.solnotec.pokeloki.model.CounterClientOperation;
import fi.solnotec.pokeloki.model.Event;
import fi.solnotec.pokeloki.model.FirebaseTokenOperation;
import fi.solnotec.pokeloki.model.Incident;
import fi.solnotec.pokeloki.model.InfoMessage;
import fi.solnotec.pokeloki.model.InfoMessageSeenOperation;
import fi.solnotec.pokeloki.model.Inspection;
import fi.solnotec.pokeloki.model.InspectionClientOperation;
import fi.solnotec.pokeloki.model.ShiftClientOperation;
import fi.solnotec.pokeloki.model.Structure;
import fi.solnotec.pokeloki.model.UnsentCounterStatus;
import fi.solnotec.pokeloki.model.User;
import fi.solnotec.pokeloki.model.WorkerCallToShift;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * One instance holds one context and one listener at a time, and every asynchronous result is sent
 * to whichever listener is set when that result arrives, not to the one set when the call started.
 */
public class Comms {

    /**
     * Used as the log tag by every Logger call in this class, so all of its log lines can be
     * filtered under the simple class name.
     */
    protected static final String TAG = Comms.class.getSimpleName();

    /**
     * Sent as the Accept header, and only by getUsers; every other request leaves content
     * negotiation at the client default.
     */
    public final static String API_SERVICE_CONTENT_TYPE_V2 = "application/vnd.example.v2+json";

    /**
     * Passed to the Cognito user pool on each login and cast to MainActivity by both timer loops,
     * so polling and connection testing need a MainActivity here, or the cast fails inside the new
     * thread.
     */
    private Context context;

    /**
     * Volatile so that a false written by stopPollingCounters, or by pollCounters after a failure,
     * is seen by the polling thread at its next loop check.
     */
    private volatile boolean continueToPollCounters;
    /**
     * Volatile for the same reason as the polling flag: stopConnectionTesting writes it on one
     * thread and the testing loop reads it on another.
     */
    private volatile boolean keepTestingConnection;
    // Threads started so far; a loop ends once a newer one of its kind has started.
    private volatile int countersPollingThreads;
    /**
     * Generation counter for the connection-test loop; startConnectionTesting increments it, and a
     * loop whose captured number no longer matches it leaves at its next check.
     */
    private volatile int connectionTestingThreads;

    /**
     * Created on the first getInstance call and then kept for the life of the process, so context
     * and listener survive between callers.
     */
    private static Comms singleton;

    /**
     * Assigned only in setContext; every success and failure callback in this class goes through
     * it, so it must be set before any request finishes.
     */
    private CommsListener listener;

    /**
     * Creates the instance only on the first call; each later call returns that same object, with
     * whatever context and listener were last set on it.
     */
    public static Comms getInstance() {
        if (singleton == null) {
            singleton = new Comms();
        }

        return singleton;
    }

    /**
     * The REST callbacks are invoked from inside AsyncTask.doInBackground, so they run on a worker
     * thread, and an implementation that touches views must move that work to the UI thread
     * itself.
     */
    public interface CommsListener {

        /**
         * Called after both authentication and the user-details fetch succeed, and only for a
         * login started through the public login method.
         */
        void onLoginComplete();

        void onLoginFailed(String errorMessage);

        /**
         * Receives the same method name, object and position that loginAndRetry was given, so the
         * implementation can pass them to retryAfterLogin; every caller in this class passes 0 as
         * position.
         */
        void onLoginRetryComplete(String method, Object object, int position);

        /**
         * The retry counterpart of onLoginFailed; the message is the exception message from
         * Cognito or from setting up the pool.
         */
        void onLoginRetryFailed(String errorMessage);

        /**
         * The list is null when the 200 body could not be parsed; parsing failures do not route to
         * onEventListRetrievalFailed.
         */
        void onEventListRetrieved(List<Event> eventList);

        void onEventListRetrievalFailed(String errorMessage);

        /**
         * Fired after getEvent has already replaced the event in Global's event map, so the
         * listener can read the fresh copy from there.
         */
        void onEventUpdated();

        void onEventUpdateFailed(String errorMessage);

        /**
         * Carries the integer parsed from the counter response body, or 0 when the body is not a
         * plain integer, so a 0 does not by itself show that the counter is at zero.
         */
        void onCounterUpdated(int value);

        /**
         * Gets back the button id whose increment threw an exception, so the caller knows which
         * press was not sent; non-200 replies do not reach this callback.
         */
        void onCounterAddConnectionFailed(String buttonId);

        void onCounterSubtractConnectionFailed(String buttonId);

        /**
         * Receives the same UnsentCounterStatus object that counterSendDelta sent, unchanged by
         * this class.
         */
        void onCounterDeltaUpdated(UnsentCounterStatus updatedCounter);

        void onCounterDeltaConnectionFailed();

        /**
         * The list is whatever Gson parsed from the poll reply and is null if parsing threw.
         */
        void onCountersUpdated(List<Counter> counterList);

        /**
         * Called on HTTP 201 from the startShift request, with the event that was passed to
         * beginShift.
         */
        void onStartShift(Event event);

        /**
         * Called on HTTP 204, the reply that beginShift treats as a shift already running for that
         * event.
         */
        void onShiftAlreadyInProgress(Event event);

        void onEndShift();

        void onStartShiftFailed(String errorMessage);

        void onEndShiftFailed(String errorMessage);

        /**
         * The initialization pair is chosen by passing true to testConnection; the periodic loop
         * always passes false and so uses the plain pair.
         */
        void onInitializationConnectionTestSuccess();

        void onInitializationConnectionTestFailed();

        void onConnectionTestSuccess();

        void onConnectionTestFailed();

        /**
         * Receives the local object, with sub filled in from Global; nothing from the response
         * body is copied onto it.
         */
        void createAssistanceSuccess(Assistance createdAssistance);

        void createAssistanceFailed(String errorMessage);

        /**
         * The connection-failed variants fire when an exception is thrown, such as a network
         * error, while the plain failed variants fire on an unexpected HTTP status; both pass back
         * enough to keep the unsent data.
         */
        void createAssistanceConnectionFailed(Assistance failedAssistance);

        void updateAssistanceSuccess(Assistance updatedAssistance);

        void updateAssistanceFailed(String errorMessage);

        void updateAssistanceConnectionFailed(Assistance failedAssistance);

        void createIncidentSuccess(Incident createdIncident);

        void createIncidentFailed(String errorMessage);

        void createIncidentConnectionFailed(Incident failedIncident);

        void updateIncidentSuccess(Incident updatedIncident);

        void updateIncidentFailed(String errorMessage);

        void updateIncidentConnectionFailed(Incident failedIncident);

        void createCloseCallSuccess(CloseCall createdCloseCall);

        void createCloseCallFailed(String errorMessage);

        void createCloseCallConnectionFailed(CloseCall failedCloseCall);

        void updateCloseCallSuccess(CloseCall updatedCloseCall);

        void updateCloseCallFailed(String errorMessage);

        void updateCloseCallConnectionFailed(CloseCall failedCloseCall);

        /**
         * The structure callbacks mirror the assistance ones but are driven by the buildings
         * endpoints.
         */
        void createStructureSuccess(Structure createdStructure);

        void createStructureFailed(String errorMessage);

        void createStructureConnectionFailed(Structure failedStructure);

        void updateStructureSuccess(Structure updatedStructure);

        void updateStructureFailed(String errorMessage);

        void updateStructureConnectionFailed(Structure failedStructure);

        void callToShiftSuccess();

        void callToShiftFailed(String errorMessage);

        /**
         * Receives the local inspection after time, first name and the final flag from the server
         * reply have been copied onto it.
         */
        void onCreateInspectionSuccess(Inspection inspection);

        /**
         * Called with the inspection and the HTTP status text for any status other than 200 or
         * 401.
         */
        void createInspectionFailed(Inspection inspection, String errorMessage);

        void createInspectionConnectionFailed(Inspection inspection);
    }

    /**
     * Starts a plain login; the null method tells the private overload to report through
     * onLoginComplete or onLoginFailed instead of the retry callbacks.
     */
    public void login(String username, String password) {
        login(username, password, null, null, 0);
    }

    /**
     * Authenticates first, then fetches user attributes to read "sub", and stores credentials in
     * Global only after both steps succeed. A non-null method marks a retry, and it switches every
     * outcome to onLoginRetryComplete or onLoginRetryFailed and carries object and position
     * through unchanged.
     */
    private void login(final String username, final String password, final String method, final Object object, final int position) {
        // The username is logged, but the password is replaced by a fixed marker so it never
        // reaches the log.
        Logger.logD(TAG, "login, username: " + username + " password: [hidden]");

        try {
            // A default client configuration; no timeouts or retries are set here, so the SDK
            // defaults apply.
            ClientConfiguration configuration = new ClientConfiguration();

            // Select the Cognito user pool for the current mode
            CognitoUserPool userPool;

            // The same mode flag also picks the REST host in getApiUrl, so login and API calls
            // always go to the matching environment.
            if (Global.getInstance().isProductionMode()) {
                // production pool
                userPool = new CognitoUserPool(context,
                        "YOUR_PROD_USER_POOL_ID",
                        "YOUR_PROD_CLIENT_ID",
                        "YOUR_PROD_CLIENT_SECRET",
                        configuration,
                        Regions.EU_NORTH_1);
            }
            else {
                // development pool
                userPool = new CognitoUserPool(context,
                        "YOUR_DEV_USER_POOL_ID",
                        "YOUR_DEV_CLIENT_ID",
                        "YOUR_DEV_CLIENT_SECRET",
                        configuration,
                        Regions.EU_NORTH_1);
            }

            // The user object is tied to this pool and username, and the nested handlers below
            // capture it so the details fetch uses the same authenticated user.
            final CognitoUser cognitoUser = userPool.getUser(username);
            // The AuthenticationDetails carry no validation data. The call returns a task, and the
            // run() at the end of this statement starts it, with results arriving in the handler
            // methods below.
            cognitoUser.initiateUserAuthentication(new AuthenticationDetails(username, password, null), new AuthenticationHandler() {
                @Override
                public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice device) {
                    // The raw JWT string is what every REST call later places in the Authorization
                    // header, with no scheme prefix.
                    final String idToken = cognitoUserSession.getIdToken().getJWTToken();
                    Logger.logD(TAG, "aws ID TOKEN received");

                    // The session does not supply "sub" here, so a second request fetches the user
                    // attributes; login only counts as complete when it succeeds.
                    cognitoUser.getDetailsInBackground(new GetDetailsHandler() {
                        @Override
                        public void onSuccess(CognitoUserDetails cognitoUserDetails) {
                            // "sub" is read from the attribute map; it is later stamped onto
                            // created assistances, incidents, structures and close calls.
                            String sub = cognitoUserDetails.getAttributes().getAttributes().get("sub");
                            Logger.logD(TAG, "aws SUB: " + sub);

                            // All four values are written together and only on full success, so a
                            // failed login leaves the previous credentials and token in place for
                            // later retries.
                            Global.getInstance().setUsername(username);
                            Global.getInstance().setPassword(password);
                            Global.getInstance().setIdToken(idToken);
                            Global.getInstance().setSub(sub);

                            if (method == null) {
                                listener.onLoginComplete();
                            } else {
                                // Retry the failed method that started this whole process.
                                listener.onLoginRetryComplete(method, object, position);
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            // A failed details fetch is reported exactly like a failed
                            // authentication, even though a token was already received, because
                            // nothing was stored yet.
                            Logger.logD(TAG, "aws DETAILIT PFEIL: " + ExceptionUtils.getStackTrace(e));

                            if (method == null) {
                                listener.onLoginFailed(e.getMessage());
                            } else {
                                listener.onLoginRetryFailed(e.getMessage());
                            }
                        }
                    });
                }

                @Override
                public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId) {
                    Logger.logD(TAG, "aws getAuthenticationDetails");

                    AuthenticationDetails authenticationDetails = new AuthenticationDetails(userId, password, null);
                    authenticationContinuation.setAuthenticationDetails(authenticationDetails);
                    authenticationContinuation.continueTask();
                }

                @Override
                public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
                    Logger.logD(TAG, "aws getMFACode");
                }

                @Override
                public void authenticationChallenge(ChallengeContinuation challengeContinuation) {
                    Logger.logD(TAG, "aws authenticationChallenge");
                }

                @Override
                public void onFailure(Exception e) {
                    // Authentication failures, such as wrong credentials, end here and are routed
                    // by the same null-method test as the other failure paths.
                    Logger.logE(TAG, "aws autentikointi PFEIL: " + ExceptionUtils.getStackTrace(e));

                    if (method == null) {
                        listener.onLoginFailed(e.getMessage());
                    } else {
                        listener.onLoginRetryFailed(e.getMessage());
                    }
                }
            }, true).run();
        } catch (Exception e) {
            // Catches exceptions thrown synchronously while building the pool or starting
            // authentication, and reports them through the same login or retry failure callback.
            Logger.logE(TAG, "login: " + ExceptionUtils.getStackTrace(e));

            if (method == null) {
                listener.onLoginFailed(e.getMessage());
            } else {
                listener.onLoginRetryFailed(e.getMessage());
            }
        }
    }

    /**
     * Must be called before any request, because login needs the context and every result goes to
     * the listener. When the context does not implement CommsListener the cast fails, a warning is
     * logged, and the listener keeps its previous value.
     */
    public void setContext(Context context) {
        this.context = context;

        try {
            this.listener = (CommsListener) context;
        }
        catch (ClassCastException e) {
            Logger.logW(TAG, context.toString() + " does not implement interface " + CommsListener.class.getSimpleName());
        }
    }

    /**
     * Called from worker threads after a 401; it re-authenticates with the username and password
     * that the last successful login stored in Global, so it needs such a login to have happened.
     */
    private void loginAndRetry(String method, Object object, int position) {
        Logger.logD(TAG, "loginAndRetry - method: " + method);

        login(Global.getInstance().getUsername(), Global.getInstance().getPassword(), method, object, position);
    }

    /**
     * Runs a method again by its name as passed to loginAndRetry. Names must match exactly, for
     * example createStructure registers "createBuilding", so case "createBuilding" runs
     * createStructure again. A null or unknown name does nothing, and position is not used here.
     */
    public void retryAfterLogin(String method, Object object, int position) {
        Logger.logD(TAG, "retryAfterLogin - method: " + method);

        if (method == null) {
            return;
        }

        switch (method) {
            case "getEventList":
                getEventList();
                break;

            case "getUsers":
                getUsers();
                break;

            case "getEvent":
                getEvent();
                break;

            case "beginShift":
                // Each cast expects the object that the original call received; a mismatched
                // object would throw ClassCastException on this thread.
                beginShift((Event)object);
                break;

            case "endShift":
                // endShift reads the current event from Global again, so the event passed on its
                // 401 path is not used on retry.
                endShift();
                break;

            case "createAssistance":
                createAssistance((Assistance)object);
                break;

            case "updateAssistance":
                updateAssistance((Assistance)object);
                break;

            case "createIncident":
                createIncident((Incident)object);
                break;

            case "updateIncident":
                updateIncident((Incident)object);
                break;

            case "createBuilding":
                createStructure((Structure)object);
                break;

            case "updateBuilding":
                updateStructure((Structure)object);
                break;

            case "createCloseCall":
                createCloseCall((CloseCall)object);
                break;

            case "updateCloseCall":
                updateCloseCall((CloseCall)object);
                break;

            case "counterAdd":
                // The object here is the button id string that counterAdd received.
                counterAdd((String)object);
                break;

            case "counterSubstract":
                counterSubstract((String)object);
                break;

            case "counterSendDelta":
                // The counter status is resent as it was, with its original delta, because
                // counterSendDelta recomputes op and magnitude from it.
                counterSendDelta((UnsentCounterStatus)object);
                break;

            case "pollCounters":
                // pollCounters is private, so this dispatch is the only way to retry a poll from
                // outside the class after a 401.
                pollCounters((String)object);
                break;

            case "callToShift":
                // An unchecked cast; the list must be the worker list that callToShift was given.
                callToShift((List<String>)object);
                break;

            case "createInspection":
                createInspection((Inspection)object);
                break;

            case "getInfoMessages":
                getInfoMessages();
                break;

            case "reportInfoMessageAsSeen":
                reportInfoMessageAsSeen((String) object);
                break;
        }
    }

    /**
     * Every endpoint string is appended directly to this base, so the base must end in a slash; a
     * base ending in "api/" plus "events" gives a path ending in "api/events". The system property
     * is checked on every call, so it can be set or cleared at runtime.
     */
    public String getApiUrl() {
        // The system property, when set, replaces both hosts (e.g. a replacement server on 127.0.0.1).
        if (System.getProperty("pokeloki.api.url") != null) {
            return System.getProperty("pokeloki.api.url");
        }
        if (Global.getInstance().isProductionMode()) {
            return "https://prod.api-host.example/api/";
        }
        else {
            return "https://dev.api-host.example/api/";
        }
    }

    /**
     * Fetches the user map for the current event id and stores it in Global; there is no listener
     * callback, so callers must read Global afterwards, and a parse failure stores null over any
     * earlier map.
     */
    public void getUsers() {
        Logger.logF();

        // Only getUsers, getEventList, getEvent and beginShift check the online flag; the other
        // requests are attempted whatever it says and report failure through their catch blocks.
        if (!Global.getInstance().isOnline()) {
            Logger.logD(TAG, "Offline, cancelling call.");
            return;
        }

        // doInBackground returns true on every path and there is no onPostExecute, so the return
        // value is never used; all results go out through Global or the listener.
        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    // A new OkHttpClient is built for each request, so no connection pool or cache
                    // is shared between calls.
                    OkHttpClient client = new OkHttpClient();

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "users/" + Global.getInstance().getEventId())
                            .get()
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .addHeader("Accept", API_SERVICE_CONTENT_TYPE_V2)
                            .build();

                    Response response = client.newCall(request).execute();

                    // The body is read before the status check so it can be logged on errors;
                    // string() consumes it, so it cannot be read twice.
                    String responseBody = response.body().string();
                    if (response.code() == 200) {
                        Map<String, List<User>> userMap = null;

                        Type listType = null;
                        try {
                            // Expects a JSON object whose values are arrays of users, keyed by
                            // strings.
                            listType = new TypeToken<Map<String, List<User>>>() {}.getType();
                            userMap = new GsonBuilder().create().fromJson(responseBody, listType);
                        }
                        catch (Exception e) {
                            Logger.logE(TAG, "getUsers: " + ExceptionUtils.getStackTrace(e));
                        }

                        // Runs even when parsing failed, so a malformed 200 reply replaces the
                        // stored users with null.
                        Global.getInstance().setUsers(userMap);
                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("getUsers", null, 0);

                    } else {
                        Logger.logE(TAG, "getUsers response code: " + response.code() + " body:\n" + responseBody);
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "getUsers: " + ExceptionUtils.getStackTrace(e));
                }

                return true;
            }
        }.execute();
    }

    /**
     * Lists all events with a GET on "events". A 200 reply goes to onEventListRetrieved even if
     * parsing failed, while other statuses and exceptions go to onEventListRetrievalFailed with
     * the body or stack trace as text.
     */
    public void getEventList() {
        Logger.logF();

        if (!Global.getInstance().isOnline()) {
            Logger.logD(TAG, "Offline, cancelling call.");
            return;
        }

        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "events")
                            .get()
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    if (response.code() == 200) {
                        List<Event> eventList = null;

                        Type listType = null;
                        try {
                            listType = new TypeToken<List<Event>>() {}.getType();
                            eventList = new GsonBuilder().create().fromJson(responseBody, listType);
                        }
                        catch (Exception e) {
                            Logger.logE(TAG, "getEventList: " + ExceptionUtils.getStackTrace(e));
                        }

                        listener.onEventListRetrieved(eventList);
                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("getEventList", null, 0);

                    } else {
                        Logger.logE(TAG, "getEventList response code: " + response.code() + " body:\n" + responseBody);
                        // Unlike the other failure callbacks, this one passes the full response
                        // body inside the message.
                        listener.onEventListRetrievalFailed("getEventList response code: " + response.code() + " body:\n" + responseBody);
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "getEventList: " + ExceptionUtils.getStackTrace(e));
                    // The message passed on is the whole stack trace, not just the exception
                    // message.
                    listener.onEventListRetrievalFailed("getEventList: " + ExceptionUtils.getStackTrace(e));
                }

                return true;
            }
        }.execute();
    }

    /**
     * Reloads the event whose id is in Global.getEvent(). A null current event throws inside the
     * try and is reported through onEventUpdateFailed, and a 200 body that fails to parse ends
     * with no callback at all.
     */
    public void getEvent() {
        Logger.logF();

        if (!Global.getInstance().isOnline()) {
            Logger.logD(TAG, "Offline, cancelling call.");
            return;
        }

        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "events/" + Global.getInstance().getEvent().getId())
                            .get()
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();

                    if (response.code() == 200) {
                        Event event = null;

                        try {
                            Type type = new TypeToken<Event>() {}.getType();
                            event = new GsonBuilder().create().fromJson(responseBody, type);
                            Logger.logD(TAG, "Event: " + responseBody);
                        }
                        catch (Exception e) {
                            Logger.logE(TAG, "getEvent: " + ExceptionUtils.getStackTrace(e));
                        }

                        if (event != null) {
                            Logger.logD(TAG, "getEvent EVENT UPDATED");
                            // Keyed by the parsed event's id, so an existing entry with the same
                            // id is replaced rather than duplicated.
                            Global.getInstance().getEventMap().put(event.getId(), event);
                            listener.onEventUpdated();
                        }
                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("getEvent", null, 0);

                    } else {
                        Logger.logE(TAG, "getEvent response code: " + response.code() + " body:\n" + responseBody);
                        listener.onEventUpdateFailed("response code: " + response.code());
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "getEvent: " + ExceptionUtils.getStackTrace(e));
                    listener.onEventUpdateFailed(e.getMessage());
                }

                return true;
            }
        }.execute();
    }

    /**
     * Sends op "startShift" for the given event as a PUT to "events". 201 means a shift was
     * started and 204 that one was already running; each triggers its own callback, and on 401 the
     * event is kept for the retry.
     */
    public void beginShift(final Event event) {
        Logger.logF();

        if (!Global.getInstance().isOnline()) {
            Logger.logD(TAG, "Offline, cancelling call.");
            return;
        }

        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    // {"op": "startShift", "event": "TST"}
                    ShiftClientOperation shiftClientOperation = new ShiftClientOperation();
                    shiftClientOperation.setOp("startShift");
                    shiftClientOperation.setEvent(event.getId());

                    Gson gson = new GsonBuilder().create();
                    String json = gson.toJson(shiftClientOperation);

                    Logger.logD(TAG, "request json:\n" + json);

                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(json, JSON);

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "events")
                            .put(body)
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    // Only 201 and 204 count as success; a 200 would fall through to
                    // onStartShiftFailed.
                    if (response.code() == 201) {
                        Logger.logD(TAG, "beginShift response body:\n" + responseBody);
                        listener.onStartShift(event);
                    } else if (response.code() == 204) {
                        Logger.logD(TAG, "beginShift response body:\n" + responseBody);
                        listener.onShiftAlreadyInProgress(event);
                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("beginShift", event, 0);

                    } else {
                        Logger.logE(TAG, "beginShift response code: " + response.code() + " body:\n" + responseBody);
                        listener.onStartShiftFailed("response code: " + response.code());
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "beginShift: " + ExceptionUtils.getStackTrace(e));
                    listener.onStartShiftFailed(e.getMessage());
                }

                return true;
            }
        }.execute();
    }

    /**
     * Sends op "stopShift" for Global's current event and has no offline check. Only 201 counts as
     * success, and a null current event throws and is reported through onEndShiftFailed.
     */
    public void endShift() {
        Logger.logF();

        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    Event event = Global.getInstance().getEvent();

                    // {"op": "stopShift", "event": "TST"}
                    ShiftClientOperation shiftClientOperation = new ShiftClientOperation();
                    shiftClientOperation.setOp("stopShift");
                    shiftClientOperation.setEvent(event.getId());

                    Gson gson = new GsonBuilder().create();
                    String json = gson.toJson(shiftClientOperation);

                    Logger.logD(TAG, "request json:\n" + json);

                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(json, JSON);

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "events")
                            .put(body)
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    if (response.code() == 201) {
                        Logger.logD(TAG, "endShift response body:\n" + responseBody);
                        listener.onEndShift();
                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("endShift", event, 0);

                    } else {
                        Logger.logE(TAG, "endShift response code: " + response.code() + " body:\n" + responseBody);
                        listener.onEndShiftFailed("response code: " + response.code());
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "endShift: " + ExceptionUtils.getStackTrace(e));
                    listener.onEndShiftFailed(e.getMessage());
                }

                return true;
            }
        }.execute();
    }

    /**
     * POSTs the assistance without its id and sub fields. On 200 the local object is given
     * Global's sub and appended to the current event's assistances, if there is a current event.
     * The response body is only logged, so any id the server assigned is not copied back.
     */
    public void createAssistance(final Assistance assistance) {
        Logger.logF();

        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    // Gson applies the exclusion by field name to every class it serializes, so an
                    // "id" or "sub" field in a nested object is dropped too.
                    ExclusionStrategy strategy = new ExclusionStrategy() {
                        @Override
                        public boolean shouldSkipField(FieldAttributes f) {
                            return ("id".equals(f.getName()) || "sub".equals(f.getName()));
                        }

                        @Override
                        public boolean shouldSkipClass(Class<?> clazz) {
                            return false;
                        }
                    };

                    Gson gson = new GsonBuilder()
                            .addSerializationExclusionStrategy(strategy)
                            .create();

                    String json = gson.toJson(assistance);

                    Logger.logD(TAG, "request json:\n" + json);

                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(json, JSON);

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "assistances")
                            .post(body)
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    if (response.code() == 200) {
                        Logger.logD(TAG, "createAssistance response body:\n" + responseBody);
                        // Sub is filled in locally because the request left it out; this keeps the
                        // in-memory copy marked as the current user's.
                        assistance.setSub(Global.getInstance().getSub());
                        if (Global.getInstance().getEvent() != null) {
                            Global.getInstance().getEvent().getAssistances().add(assistance);
                        }
                        listener.createAssistanceSuccess(assistance);
                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("createAssistance", assistance, 0);

                    } else {
                        Logger.logE(TAG, "createAssistance response code: " + response.code() + " body:\n" + responseBody);
                        listener.createAssistanceFailed("response code: " + response.code());
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "createAssistance: " + ExceptionUtils.getStackTrace(e));
                    // Any exception, including one thrown by a listener call above, ends here and
                    // reports the assistance as not sent.
                    listener.createAssistanceConnectionFailed(assistance);
                }

                return true;
            }
        }.execute();
    }

    /**
     * PUTs the assistance to its own path; the id travels only in the URL because the exclusion
     * strategy removes it from the body, and the event's local list is not changed.
     */
    public void updateAssistance(final Assistance assistance) {
        Logger.logF();

        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    ExclusionStrategy strategy = new ExclusionStrategy() {
                        @Override
                        public boolean shouldSkipField(FieldAttributes f) {
                            return ("id".equals(f.getName()) || "sub".equals(f.getName()));
                        }

                        @Override
                        public boolean shouldSkipClass(Class<?> clazz) {
                            return false;
                        }
                    };

                    Gson gson = new GsonBuilder()
                            .addSerializationExclusionStrategy(strategy)
                            .create();

                    String json = gson.toJson(assistance);

                    Logger.logD(TAG, "request json:\n" + json);

                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(json, JSON);

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "assistances/" + assistance.getId())
                            .put(body)
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    if (response.code() == 200) {
                        Logger.logD(TAG, "updateAssistance response body:\n" + responseBody);
                        listener.updateAssistanceSuccess(assistance);
                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("updateAssistance", assistance, 0);

                    } else {
                        Logger.logE(TAG, "updateAssistance response code: " + response.code() + " body:\n" + responseBody);
                        listener.updateAssistanceFailed("response code: " + response.code());
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "updateAssistance: " + ExceptionUtils.getStackTrace(e));
                    listener.updateAssistanceConnectionFailed(assistance);
                }

                return true;
            }
        }.execute();
    }

    /**
     * Creates an incident the same way as createAssistance, and also leaves out "details" when it
     * is null or empty; for example, details of "" produce a body with no details key at all.
     */
    public void createIncident(final Incident incident) {
        Logger.logF();

        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    ExclusionStrategy strategy = new ExclusionStrategy() {
                        @Override
                        public boolean shouldSkipField(FieldAttributes f) {
                            // The incident's details are checked again for every field Gson
                            // visits, so the rule follows the incident's state at serialization
                            // time.
                            if (incident.getDetails() == null || incident.getDetails().isEmpty()) {
                                return ("id".equals(f.getName()) ||
                                        "sub".equals(f.getName()) ||
                                        "details".equals(f.getName()));
                            } else {
                                return ("id".equals(f.getName()) ||
                                        "sub".equals(f.getName()));
                            }
                        }

                        @Override
                        public boolean shouldSkipClass(Class<?> clazz) {
                            return false;
                        }
                    };

                    Gson gson = new GsonBuilder()
                            .addSerializationExclusionStrategy(strategy)
                            .create();

                    String json = gson.toJson(incident);

                    Logger.logD(TAG, "request json:\n" + json);

                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(json, JSON);

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "incidents")
                            .post(body)
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    if (response.code() == 200) {
                        Logger.logD(TAG, "createIncident response body:\n" + responseBody);
                        incident.setSub(Global.getInstance().getSub());
                        if (Global.getInstance().getEvent() != null) {
                            Global.getInstance().getEvent().getIncidents().add(incident);
                        }
                        listener.createIncidentSuccess(incident);
                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("createIncident", incident, 0);

                    } else {
                        Logger.logE(TAG, "createIncident response code: " + response.code() + " body:\n" + responseBody);
                        listener.createIncidentFailed("response code: " + response.code());
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "createIncident: " + ExceptionUtils.getStackTrace(e));
                    listener.createIncidentConnectionFailed(incident);
                }

                return true;
            }
        }.execute();
    }

    /**
     * Updates by PUT to the incident's own path, with the same id, sub and empty-details
     * exclusions as createIncident; the local event list is not changed.
     */
    public void updateIncident(final Incident incident) {
        Logger.logF();

        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    ExclusionStrategy strategy = new ExclusionStrategy() {
                        @Override
                        public boolean shouldSkipField(FieldAttributes f) {
                            if (incident.getDetails() == null || incident.getDetails().isEmpty()) {
                                return ("id".equals(f.getName()) ||
                                        "sub".equals(f.getName()) ||
                                        "details".equals(f.getName()));
                            } else {
                                return ("id".equals(f.getName()) ||
                                        "sub".equals(f.getName()));
                            }
                        }

                        @Override
                        public boolean shouldSkipClass(Class<?> clazz) {
                            return false;
                        }
                    };

                    Gson gson = new GsonBuilder()
                            .addSerializationExclusionStrategy(strategy)
                            .create();

                    String json = gson.toJson(incident);

                    Logger.logD(TAG, "request json:\n" + json);

                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(json, JSON);

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "incidents/" + incident.getId())
                            .put(body)
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    if (response.code() == 200) {
                        Logger.logD(TAG, "updateIncident response body:\n" + responseBody);
                        listener.updateIncidentSuccess(incident);
                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("updateIncident", incident, 0);

                    } else {
                        Logger.logE(TAG, "updateIncident response code: " + response.code() + " body:\n" + responseBody);
                        listener.updateIncidentFailed("response code: " + response.code());
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "updateIncident: " + ExceptionUtils.getStackTrace(e));
                    listener.updateIncidentConnectionFailed(incident);
                }

                return true;
            }
        }.execute();
    }

    /**
     * Sends op "increment" for Global's current event to the counter path of this button. The
     * server is expected to reply with the new value as a plain integer. Statuses other than 200
     * and 401 are only logged, and only an exception reaches onCounterAddConnectionFailed.
     */
    public void counterAdd(final String buttonId) {
        Logger.logF();

        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    // A null current event throws at getId below, and the catch reports the press
                    // as a connection failure.
                    Event event = Global.getInstance().getEvent();

                    // {"op": "increment", "event": "TST"}
                    CounterClientOperation counterClientOperation = new CounterClientOperation();
                    counterClientOperation.setOp("increment");
                    counterClientOperation.setEvent(event.getId());

                    Gson gson = new GsonBuilder().create();
                    String json = gson.toJson(counterClientOperation);

                    Logger.logD(TAG, "request json:\n" + json);

                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(json, JSON);

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "counters/" + buttonId)
                            .put(body)
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    if (response.code() == 200) {
                        Logger.logD(TAG, "counterAdd response body:\n" + responseBody);

                        int value = 0;

                        try {
                            // A body of "17" gives 17, but "17\n" makes parseInt throw, because it
                            // rejects whitespace, and the listener then gets 0.
                            value = Integer.parseInt(responseBody);
                        }
                        catch (Exception e) {
                            Logger.logE(TAG, "counterAdd: " + ExceptionUtils.getStackTrace(e));
                        }

                        listener.onCounterUpdated(value);
                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("counterAdd", buttonId, 0);

                    } else {
                        Logger.logE(TAG, "counterAdd response code: " + response.code() + " body:\n" + responseBody);
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "counterAdd: " + ExceptionUtils.getStackTrace(e));
                    listener.onCounterAddConnectionFailed(buttonId);
                }

                return true;
            }
        }.execute();
    }

    /**
     * Mirror of counterAdd with op "decrement"; the same parsing, 0 fallback and failure routing
     * apply.
     */
    public void counterSubstract(final String buttonId) {
        Logger.logF();

        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    Event event = Global.getInstance().getEvent();

                    // {"op": "decrement", "event": "TST"}
                    CounterClientOperation counterClientOperation = new CounterClientOperation();
                    counterClientOperation.setOp("decrement");
                    counterClientOperation.setEvent(event.getId());

                    Gson gson = new GsonBuilder().create();
                    String json = gson.toJson(counterClientOperation);

                    Logger.logD(TAG, "request json:\n" + json);

                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(json, JSON);

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "counters/" + buttonId)
                            .put(body)
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    if (response.code() == 200) {
                        Logger.logD(TAG, "counterSubstract response body:\n" + responseBody);

                        int value = 0;

                        try {
                            value = Integer.parseInt(responseBody);
                        }
                        catch (Exception e) {
                            Logger.logE(TAG, "counterSubstract: " + ExceptionUtils.getStackTrace(e));
                        }

                        listener.onCounterUpdated(value);
                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("counterSubstract", buttonId, 0);

                    } else {
                        Logger.logE(TAG, "counterSubstract response code: " + response.code() + " body:\n" + responseBody);
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "counterSubstract: " + ExceptionUtils.getStackTrace(e));
                    listener.onCounterSubtractConnectionFailed(buttonId);
                }

                return true;
            }
        }.execute();
    }

    /**
     * Sends a counter change collected while unsent as a single request, carrying the direction in
     * op and the size in delta. The event id comes from the status object, not from Global, so the
     * request does not depend on the currently open event.
     */
    public void counterSendDelta(final UnsentCounterStatus counterStatus) {
        Logger.logF();

        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    int delta = counterStatus.getDelta();
                    String op;
                    CounterClientOperation counterClientOperation;

                    // A delta of -3 becomes op "decrement" with delta 3, and +2 becomes
                    // "increment" with delta 2; zero sends nothing and calls no listener.
                    if (delta > 0) {
                        op = "increment";
                    }
                    else if (delta < 0) {
                        op = "decrement";
                        delta = -delta;
                    }
                    else {
                        // Nothing to update
                        return true;
                    }

                    // e.g. {"op": "decrement", "event": "TST", "delta": 2}
                    counterClientOperation = new CounterClientOperation();
                    counterClientOperation.setOp(op);
                    counterClientOperation.setEvent(counterStatus.getEventId());
                    counterClientOperation.setDelta(delta);

                    Gson gson = new GsonBuilder().create();
                    String json = gson.toJson(counterClientOperation);

                    Logger.logD(TAG, "request json:\n" + json);

                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(json, JSON);

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "counters/" + counterStatus.getId())
                            .put(body)
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    if (response.code() == 200) {
                        Logger.logD(TAG, "counterSendDelta response body:\n" + responseBody);

                        // The returned value is only validated, not used
                        try {
                            Integer.parseInt(responseBody);
                        }
                        catch (Exception e) {
                            Logger.logE(TAG, "counterSendDelta: " + ExceptionUtils.getStackTrace(e));
                        }

                        // Reports success with the same status object even when the body was not
                        // an integer, since the parsed value is thrown away.
                        listener.onCounterDeltaUpdated(counterStatus);
                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("counterSendDelta", counterStatus, 0);

                    } else {
                        Logger.logE(TAG, "counterSendDelta response code: " + response.code() + " body:\n" + responseBody);
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "counterSendDelta: " + ExceptionUtils.getStackTrace(e));
                    listener.onCounterDeltaConnectionFailed();
                }

                return true;
            }
        }.execute();
    }

    /**
     * Sets the polling flag and starts a new thread tagged with a fresh generation number. Each
     * tick reads the current event again, so polling follows whichever event is current at the
     * time.
     */
    public void startPollingCounters() {
        Logger.logF();
        continueToPollCounters = true;
        // For example, a first start captures 1 and a second start captures 2, after which the
        // thread holding 1 fails the generation check at its next loop test.
        final int pollingThread = ++countersPollingThreads;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.logD(TAG, "startPollingCounters: STARTING");

                // Each tick posts the poll to the UI thread, because AsyncTask.execute must be
                // invoked from the main thread. The flag is re-read only after the 10 second
                // sleep. A stop request is therefore seen up to 10 seconds late, and one more poll
                // can still be posted. Each call to startPollingCounters starts its own thread,
                // and an older one ends at its next check, even if the flag is set again.
                while (continueToPollCounters && pollingThread == countersPollingThreads) {
                    ((MainActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Event event = Global.getInstance().getEvent();

                            // An event with no counters skips this tick and nothing is requested.
                            if (event != null && !event.getCounters().isEmpty()) {
                                // The event id comes from the first counter's own event field
                                // rather than from the event object's id.
                                String eventId = event.getCounters().get(0).getEvent();

                                pollCounters(eventId);
                            }
                        }
                    });

                    try {
                        Thread.sleep(10000);
                    }
                    catch (InterruptedException e) {
                        Logger.logE(TAG, "startPollingCounters: " + ExceptionUtils.getStackTrace(e));
                    }
                }

                Logger.logD(TAG, "startPollingCounters: STOPPING");
            }
        }).start();
    }

    /**
     * Only clears the flag; a running loop sees it after its current sleep, and pollCounters also
     * calls this when a poll throws.
     */
    public void stopPollingCounters() {
        Logger.logF();
        continueToPollCounters = false;
    }

    /**
     * GETs all counters for one event and passes the parsed list, or null on a parse failure, to
     * onCountersUpdated. Other statuses are only logged and polling goes on, but an exception
     * stops polling until startPollingCounters is called again.
     */
    private void pollCounters(final String eventId) {
        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "counters?event=" + eventId)
                            .get()
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    if (response.code() == 200) {
                        List<Counter> counterList = null;

                        Type listType = null;
                        try {
                            listType = new TypeToken<List<Counter>>() {}.getType();
                            counterList = new GsonBuilder().create().fromJson(responseBody, listType);
                        }
                        catch (Exception e) {
                            Logger.logE(TAG, "pollCounters: " + ExceptionUtils.getStackTrace(e));
                        }

                        listener.onCountersUpdated(counterList);
                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("pollCounters", eventId, 0);

                    } else {
                        Logger.logE(TAG, "pollCounters response code: " + response.code() + " body:\n" + responseBody);
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "pollCounters: " + ExceptionUtils.getStackTrace(e));
                    // A thrown exception, such as a network error, switches polling off instead of
                    // retrying every 10 seconds.
                    stopPollingCounters();
                }

                return true;
            }
        }.execute();
    }

    /**
     * Works like startPollingCounters with its own flag and generation counter, so counter polling
     * and connection testing start and stop independently.
     */
    public void startConnectionTesting() {
        Logger.logF();
        keepTestingConnection = true;
        final int testingThread = ++connectionTestingThreads;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.logD(TAG, "startConnectionTesting: STARTING");

                // Runs one connection test every 60 seconds, posted to the UI thread for the same
                // AsyncTask reason as the counter poll. Stopping takes effect only after the
                // current sleep; an older thread then ends even if testing starts again.
                while (keepTestingConnection && testingThread == connectionTestingThreads) {
                    ((MainActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // False routes the result to the periodic success and failure
                            // callbacks, never the initialization pair.
                            testConnection(false);
                        }
                    });

                    try {
                        Thread.sleep(60000);
                    }
                    catch (InterruptedException e) {
                        Logger.logE(TAG, "startConnectionTesting: " + ExceptionUtils.getStackTrace(e));
                    }
                }

                Logger.logD(TAG, "startConnectionTesting: STOPPING");
            }
        }).start();
    }

    /**
     * Clears the flag only; the loop notices after its current 60-second sleep.
     */
    public void stopConnectionTesting() {
        Logger.logF();
        keepTestingConnection = false;
    }

    /**
     * GETs "ping/" with the current token. Only 200 counts as success; every other status,
     * including 401, is reported as a failure with no re-login, and the flag picks which pair of
     * callbacks is called.
     */
    public void testConnection(final boolean initializationTest) {
        Logger.logF();

        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "ping/")
                            .get()
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    if (response.code() == 200) {
                        Logger.logD(TAG, "testConnection response body:\n" + responseBody);
                        if (initializationTest) {
                            listener.onInitializationConnectionTestSuccess();
                        } else {
                            listener.onConnectionTestSuccess();
                        }
                    } else {
                        Logger.logE(TAG, "testConnection response code: " + response.code() + " body:\n" + responseBody);
                        if (initializationTest) {
                            listener.onInitializationConnectionTestFailed();
                        } else {
                            listener.onConnectionTestFailed();
                        }
                    }

                    response.close();
                } catch (Exception e) {
                    // Only a short message is logged here; the exception itself is dropped.
                    Logger.logE(TAG, "testConnection - connection failed");
                    if (initializationTest) {
                        listener.onInitializationConnectionTestFailed();
                    } else {
                        listener.onConnectionTestFailed();
                    }
                }

                return true;
            }
        }.execute();
    }

    /**
     * Creates a structure through the "buildings" endpoint; on 401 it registers the retry name
     * "createBuilding", which retryAfterLogin maps back to this method.
     */
    public void createStructure(final Structure structure) {
        Logger.logF();

        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    ExclusionStrategy strategy = new ExclusionStrategy() {
                        @Override
                        public boolean shouldSkipField(FieldAttributes f) {
                            return (("id").equals(f.getName()) || "sub".equals(f.getName()));
                        }

                        @Override
                        public boolean shouldSkipClass(Class<?> clazz) {
                            return false;
                        }
                    };

                    Gson gson = new GsonBuilder()
                            .addSerializationExclusionStrategy(strategy)
                            .create();

                    String json = gson.toJson(structure);

                    Logger.logD(TAG, "request json:\n" + json);

                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(json, JSON);

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "buildings")
                            .post(body)
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    if (response.code() == 200) {
                        Logger.logD(TAG, "createBuilding response body:\n" + responseBody);
                        structure.setSub(Global.getInstance().getSub());
                        if (Global.getInstance().getEvent() != null) {
                            // Added to the current event's buildings list, the same way the other
                            // create methods add to their own lists.
                            Global.getInstance().getEvent().getBuildings().add(structure);
                        }
                        listener.createStructureSuccess(structure);
                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("createBuilding", structure, 0);

                    } else {
                        Logger.logE(TAG, "createBuilding response code: " + response.code() + " body:\n" + responseBody);
                        listener.createStructureFailed("response code: " + response.code());
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "createBuilding: " + ExceptionUtils.getStackTrace(e));
                    listener.createStructureConnectionFailed(structure);
                }

                return true;
            }
        }.execute();
    }

    /**
     * PUTs the structure to its path under "buildings" with id and sub left out of the body; the
     * retry name is "updateBuilding".
     */
    public void updateStructure(final Structure structure) {
        Logger.logF();

        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    ExclusionStrategy strategy = new ExclusionStrategy() {
                        @Override
                        public boolean shouldSkipField(FieldAttributes f) {
                            return ("id".equals(f.getName()) || "sub".equals(f.getName()));
                        }

                        @Override
                        public boolean shouldSkipClass(Class<?> clazz) {
                            return false;
                        }
                    };

                    Gson gson = new GsonBuilder()
                            .addSerializationExclusionStrategy(strategy)
                            .create();

                    String json = gson.toJson(structure);

                    Logger.logD(TAG, "request json:\n" + json);

                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(json, JSON);

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "buildings/" + structure.getId())
                            .put(body)
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    if (response.code() == 200) {
                        Logger.logD(TAG, "updateBuilding response body:\n" + responseBody);
                        listener.updateStructureSuccess(structure);
                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("updateBuilding", structure, 0);

                    } else {
                        Logger.logE(TAG, "updateBuilding response code: " + response.code() + " body:\n" + responseBody);
                        listener.updateStructureFailed("response code: " + response.code());
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "updateBuilding: " + ExceptionUtils.getStackTrace(e));
                    listener.updateStructureConnectionFailed(structure);
                }

                return true;
            }
        }.execute();
    }

    /**
     * Creates a close call under "closecalls" with the same id and sub exclusions, local sub
     * stamping and event-list append as createAssistance.
     */
    public void createCloseCall(final CloseCall closeCall) {
        Logger.logF();

        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    ExclusionStrategy strategy = new ExclusionStrategy() {
                        @Override
                        public boolean shouldSkipField(FieldAttributes f) {
                            return ("id".equals(f.getName()) || "sub".equals(f.getName()));
                        }

                        @Override
                        public boolean shouldSkipClass(Class<?> clazz) {
                            return false;
                        }
                    };

                    Gson gson = new GsonBuilder()
                            .addSerializationExclusionStrategy(strategy)
                            .create();

                    String json = gson.toJson(closeCall);

                    Logger.logD(TAG, "request json:\n" + json);

                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(json, JSON);

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "closecalls")
                            .post(body)
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    if (response.code() == 200) {
                        Logger.logD(TAG, "createCloseCall response body:\n" + responseBody);
                        closeCall.setSub(Global.getInstance().getSub());
                        if (Global.getInstance().getEvent() != null) {
                            Global.getInstance().getEvent().getClosecalls().add(closeCall);
                        }
                        listener.createCloseCallSuccess(closeCall);
                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("createCloseCall", closeCall, 0);

                    } else {
                        Logger.logE(TAG, "createCloseCall response code: " + response.code() + " body:\n" + responseBody);
                        listener.createCloseCallFailed("response code: " + response.code());
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "createCloseCall: " + ExceptionUtils.getStackTrace(e));
                    listener.createCloseCallConnectionFailed(closeCall);
                }

                return true;
            }
        }.execute();
    }

    /**
     * PUTs the close call to its own path under "closecalls"; the id appears only in the URL and
     * local lists are not changed.
     */
    public void updateCloseCall(final CloseCall closeCall) {
        Logger.logF();

        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    ExclusionStrategy strategy = new ExclusionStrategy() {
                        @Override
                        public boolean shouldSkipField(FieldAttributes f) {
                            return ("id".equals(f.getName()) || "sub".equals(f.getName()));
                        }

                        @Override
                        public boolean shouldSkipClass(Class<?> clazz) {
                            return false;
                        }
                    };

                    Gson gson = new GsonBuilder()
                            .addSerializationExclusionStrategy(strategy)
                            .create();

                    String json = gson.toJson(closeCall);

                    Logger.logD(TAG, "request json:\n" + json);

                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(json, JSON);

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "closecalls/" + closeCall.getId())
                            .put(body)
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    if (response.code() == 200) {
                        Logger.logD(TAG, "updateCloseCall response body:\n" + responseBody);
                        listener.updateCloseCallSuccess(closeCall);
                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("updateCloseCall", closeCall, 0);

                    } else {
                        Logger.logE(TAG, "updateCloseCall response code: " + response.code() + " body:\n" + responseBody);
                        listener.updateCloseCallFailed("response code: " + response.code());
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "updateCloseCall: " + ExceptionUtils.getStackTrace(e));
                    listener.updateCloseCallConnectionFailed(closeCall);
                }

                return true;
            }
        }.execute();
    }

    /**
     * PUTs a body whose workers field is the given list to the current event's path. Only 200
     * counts as success, and a null current event throws and is reported through
     * callToShiftFailed.
     */
    public void callToShift(final List<String> subList) {
        Logger.logF();

        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    WorkerCallToShift workerCallToShift = new WorkerCallToShift();
                    workerCallToShift.setWorkers(subList);

                    Gson gson = new GsonBuilder().create();
                    String json = gson.toJson(workerCallToShift);

                    Logger.logD(TAG, "request json:\n" + json);

                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(json, JSON);

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "events/" + Global.getInstance().getEvent().getId())
                            .put(body)
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    if (response.code() == 200) {
                        Logger.logD(TAG, "callToShift response body:\n" + responseBody);
                        listener.callToShiftSuccess();
                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("callToShift", subList, 0);

                    } else {
                        Logger.logE(TAG, "callToShift response code: " + response.code() + " body:\n" + responseBody);
                        listener.callToShiftFailed("response code: " + response.code());
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "callToShift: " + ExceptionUtils.getStackTrace(e));
                    listener.callToShiftFailed(e.getMessage());
                }

                return true;
            }
        }.execute();
    }

    /**
     * Sends event, final flag and time as a PUT to the inspection's own path. On 200 it parses the
     * reply, returning with no callback if parsing throws, then calls Global.checkUnsent with the
     * local object and copies time, first name and the final flag from the reply onto it.
     */
    public void createInspection(final Inspection inspection) {
        Logger.logF();

        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    InspectionClientOperation clientOperation = new InspectionClientOperation();
                    clientOperation.setEvent(inspection.getEvent());
                    clientOperation.setFinalInspection(inspection.isFinalInspection());
                    clientOperation.setTime(inspection.getTime());

                    Gson gson = new GsonBuilder()
                            .create();

                    String json = gson.toJson(clientOperation);

                    Logger.logD(TAG, "request json:\n" + json);

                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(json, JSON);

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "inspections/" + inspection.getId())
                            .put(body)
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    if (response.code() == 200) {
                        Logger.logD(TAG, "createInspection response body:\n" + responseBody);
                        Inspection responseInspection = null;

                        try {
                            Type type = new TypeToken<Inspection>() {}.getType();
                            // Reuses the request's Gson, which has no exclusions, so every field
                            // present in the reply is read.
                            responseInspection = gson.fromJson(responseBody, type);
                        }
                        catch (Exception e) {
                            Logger.logE(TAG, "createInspection: " + ExceptionUtils.getStackTrace(e));
                            return true;
                        }

                        Global.getInstance().checkUnsent(inspection);

                        // An empty 200 body makes Gson return null without throwing, and the local
                        // inspection then keeps its own values but is still reported as created.
                        if (responseInspection != null) {
                            inspection.setTime(responseInspection.getTime());
                            inspection.setFirstName(responseInspection.getFirstName());
                            inspection.setFinalInspection(responseInspection.isFinalInspection());
                        }

                        listener.onCreateInspectionSuccess(inspection);
                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("createInspection", inspection, 0);

                    } else {
                        Logger.logE(TAG, "createInspection response code: " + response.code() + " body:\n" + responseBody);
                        listener.createInspectionFailed(inspection, "response code: " + response.code());
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "createInspection: " + ExceptionUtils.getStackTrace(e));
                    listener.createInspectionConnectionFailed(inspection);
                }

                return true;
            }
        }.execute();
    }

    /**
     * POSTs the registration token to the "firebase" endpoint. There is no 401 handling and no
     * listener call, so the outcome only shows in the log.
     */
    public void sendFirebaseToken(final String registrationToken) {
        Logger.logF();

        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    // Pretty printing changes only whitespace in the JSON body, not its content.
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();

                    FirebaseTokenOperation operation = new FirebaseTokenOperation();
                    operation.setToken(registrationToken);

                    String json = gson.toJson(operation);

                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(json, JSON);

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "firebase")
                            .post(body)
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    if (response.code() == 200) {
                        Logger.logD(TAG, "sendFirebaseToken response body:\n" + responseBody);
                    } else {
                        Logger.logE(TAG, "sendFirebaseToken response code: " + response.code() + " body:\n" + responseBody);
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "sendFirebaseToken: " + ExceptionUtils.getStackTrace(e));
                }

                return true;
            }
        }.execute();
    }

    /**
     * Loads info messages and stores them in Global, null if parsing fails. There is no offline
     * check and no listener callback, so callers read Global afterwards.
     */
    public void getInfoMessages() {
        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "infomessages")
                            .get()
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    if (response.code() == 200) {
                        List<InfoMessage> infoMessageList = null;

                        Type listType = null;
                        try {
                            listType = new TypeToken<List<InfoMessage>>() {}.getType();
                            infoMessageList = new GsonBuilder().create().fromJson(responseBody, listType);
                        }
                        catch (Exception e) {
                            Logger.logE(TAG, "getInfoMessages: " + ExceptionUtils.getStackTrace(e));
                        }

                        Global.getInstance().setInfoMessages(infoMessageList);

                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("getInfoMessages", null, 0);

                    } else {
                        Logger.logE(TAG, "getInfoMessages response code: " + response.code() + " body:\n" + responseBody);
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "getInfoMessages: " + ExceptionUtils.getStackTrace(e));
                }

                return true;
            }
        }.execute();
    }

    /**
     * POSTs the message id to the same "infomessages" path that getInfoMessages reads with GET.
     * Results are only logged, and a 401 re-logs in and reports the message again through
     * retryAfterLogin.
     */
    public void reportInfoMessageAsSeen(final String infoMessageId) {
        Logger.logF();

        new AsyncTask<Void, Integer, Boolean>(){
            protected Boolean doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    Gson gson = new GsonBuilder().setPrettyPrinting().create();

                    InfoMessageSeenOperation operation = new InfoMessageSeenOperation();
                    operation.setInfoMessage(infoMessageId);

                    String json = gson.toJson(operation);

                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(json, JSON);

                    Request request = new Request.Builder()
                            .url(Comms.this.getApiUrl() + "infomessages")
                            .post(body)
                            .addHeader("Authorization", Global.getInstance().getIdToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseBody = response.body().string();
                    if (response.code() == 200) {
                        Logger.logD(TAG, "reportInfoMessageAsSeen response body:\n" + responseBody);
                    } else if (response.code() == 401) {
                        // This is not successful but we need to repeat the call - 1st get credentials, then retry.
                        loginAndRetry("reportInfoMessageAsSeen", infoMessageId, 0);

                    } else {
                        Logger.logE(TAG, "reportInfoMessageAsSeen response code: " + response.code() + " body:\n" + responseBody);
                    }

                    response.close();
                } catch (Exception e) {
                    Logger.logE(TAG, "reportInfoMessageAsSeen: " + ExceptionUtils.getStackTrace(e));
                }

                return true;
            }
        }.execute();
    }
}
