package fi.solnotec.pokeloki;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.model.Assistance;
import fi.solnotec.pokeloki.model.CloseCall;
import fi.solnotec.pokeloki.model.Counter;
import fi.solnotec.pokeloki.model.Event;
import fi.solnotec.pokeloki.model.Incident;
import fi.solnotec.pokeloki.model.InfoMessage;
import fi.solnotec.pokeloki.model.Inspection;
import fi.solnotec.pokeloki.model.Structure;
import fi.solnotec.pokeloki.model.UnsentCounterStatus;
import fi.solnotec.pokeloki.model.UnsentEntries;
import fi.solnotec.pokeloki.model.UnsentEntry;
import fi.solnotec.pokeloki.model.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * This singleton class contains some central data and utility methods.
 */
public class Global {

    protected static final String TAG = Global.class.getSimpleName();

    private static Global singleton;

    public static final String MODE_DEVELOPMENT = "development";
    public static final String MODE_PRODUCTION = "production";

    public static final String ENTRY_TYPE_ASSISTANCE = "assistance";
    public static final String ENTRY_TYPE_INCIDENT = "incident";
    public static final String ENTRY_TYPE_STRUCTURE = "building";
    public static final String ENTRY_TYPE_CLOSE_CALL = "close_call";
    public static final String ENTRY_TYPE_INSPECTION = "inspection";

    public static String MODE = System.getProperty("pokeloki.mode", MODE_PRODUCTION);

    private MainActivity mainActivity;

    private String username;
    private String password;

    private String idToken;
    private String sub;
    private Map<String, Event> eventMap;
    private String eventId;
    private Map<String, User> eventUserMap;
    private Map<String, User> callToShiftUserMap;
    private Counter counter;
    private Inspection inspection;
    private Assistance assistance;
    private Incident incident;
    private Structure structure;
    private CloseCall closeCall;
    private Map<String, UnsentEntries> unsentEntries;

    private boolean isEditing;

    /**
     * SimpleDateFormat instances are not thread-safe and these are shared through the singleton,
     * so use them from one thread at a time.
     */
    private DateFormat iso8601Sdf;
    private DateFormat oldDateFormat;
    private DateFormat humanReadableDateTimeSdf;
    private DateFormat humanReadableDateSdf;
    private DateFormat humanReadableTimeSdf;

    private FusedLocationProviderClient locationClient;

    private List<InfoMessage> infoMessages;

    /**
     * Volatile because these flags are written on one thread and read by the sender thread.
     */
    private volatile boolean isOnline;
    private volatile boolean keepSendingUnsentEntries;
    private boolean haveBeenOnlineBefore;
    private Thread unsentEntriesSender;

    /**
     * Get the singleton of this class (creates the singleton object if needed).
     */
    public static Global getInstance() {
        // Created lazily on first call; getSingleton returns null until then.
        if (singleton == null) {
            singleton = new Global();
        }
        return singleton;
    }


    /**
     * Get the singleton of this class (returns null if singleton not created yet).
     */
    public static Global getSingleton() {
        return singleton;
    }


    // Private constructor for singleton pattern.
    private Global() {
        // The SimpleDateFormat constructor is best to be called in the constructor
        // since its initialization is expensive process.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // SimpleDateFormat only accepts the X pattern letter from API 24 (N) on, so older
            // devices fall back to ZZZ; the two branches give different UTC suffixes, which
            // formatToIso8601 then evens out.
            this.iso8601Sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        } else {
            this.iso8601Sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
        }
        this.oldDateFormat = new SimpleDateFormat("dd.MM.yyyy");

        // Only the ISO and old-format parsers use UTC; the three human-readable formatters below
        // keep the device's default time zone, so they show local time for the same Date.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        this.iso8601Sdf.setTimeZone(tz);
        this.oldDateFormat.setTimeZone(tz);

        this.humanReadableDateTimeSdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        this.humanReadableDateSdf = new SimpleDateFormat("yyyy.MM.dd");
        this.humanReadableTimeSdf = new SimpleDateFormat("HH:mm");
    }


    /**
     * Call returns whether the application is in edit mode (or run mode).
     */
    public boolean isEditing() {
        return isEditing;
    }


    /**
     * Set if the application is in edit mode or not.
     */
    public void setEditing(boolean value) {
        this.isEditing = value;
    }


    /**
     * Call to format a date to ISO-8601 format.
     */
    public String formatToIso8601(Date date) {
        String result = iso8601Sdf.format(date);

        // Write the UTC offset as "+00:00".
        result = result.replace("Z", "+00:00");
        // With XXX a UTC time prints as a trailing "Z", and with ZZZ as "+0000"; both replacements
        // always run and only the one matching the pattern in use changes anything, e.g.
        // "...T12:00:00Z" becomes "...T12:00:00+00:00". The pattern has no other letter Z, so the
        // first replace cannot touch anything else.
        result = result.replace("+0000", "+00:00");

        return result;
    }


    /**
     * Call to parse date from ISO-8601 format.
     *
     * @param isoDateTime date in ISO-8601 format or null.
     */
    public Date parseFromIso8601(String isoDateTime) {
        // A null argument makes parse throw, which lands here and returns null without logging.
        // Text that neither format accepts also returns null; "dd.MM.yyyy" text parses to midnight
        // UTC.
        try {
            return iso8601Sdf.parse(isoDateTime);
        } catch(Exception e) {
            if(isoDateTime != null) {
                Logger.logW(TAG, "Parsing timestamp " + isoDateTime + " failed, fallback to old format...");
                try {
                    // Try old  format before returning null.
                    return oldDateFormat.parse(isoDateTime);
                } catch (ParseException ee) {
                    Logger.logE(TAG, ExceptionUtils.getStackTrace(e));
                }
            }
            return null;
        }
    }


    /**
     * Get pre-initialized human-readable date-time formatter.
     */
    public DateFormat getHumanReadableDateTimeSdf() {
        return humanReadableDateTimeSdf;
    }


    /**
     * Get pre-initialized human-readable date formatter.
     */
    public DateFormat getHumanReadableDateSdf() {
        return humanReadableDateSdf;
    }


    /**
     * Get pre-initialized human-readable time formatter.
     */
    public DateFormat getHumanReadableTimeSdf() {
        return humanReadableTimeSdf;
    }


    /**
     * Get username.
     */
    public String getUsername() {
        return username;
    }


    /**
     * Set username.
     */
    public void setUsername(String username) {
        this.username = username;
    }


    /**
     * Get password.
     */
    public String getPassword() {
        return password;
    }


    /**
     * Set password.
     */
    public void setPassword(String password) {
        this.password = password;
    }


    /**
     * Get ID Token.
     */
    public String getIdToken() {
        return idToken;
    }


    /**
     * Set ID Token.
     */
    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }


    /**
     * Get unique idenfitier used in the server.
     */
    public String getSub() {
        return sub;
    }


    /**
     * Set unique idenfitier used in the server.
     */
    public void setSub(String sub) {
        this.sub = sub;
    }


    /**
     * Set all events available for this user.
     */
    public void setEvents(List<Event> eventList) {
        // The map is rebuilt, not cleared, so a map returned earlier by getEventMap keeps the old
        // events. With duplicate ids the later event wins.
        this.eventMap = new HashMap<>();
        for(Event event : eventList) {
            this.eventMap.put(event.getId(), event);
        }
    }


    /**
     * Get map containing all events.
     */
    public Map<String, Event> getEventMap() {
        return this.eventMap;
    }


    /**
     * Get ID of the current event.
     */
    public String getEventId() {
        return eventId;
    }


    /**
     * Set the ID of the current event.
     */
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }


    /**
     * Restart the application if login info is lost.
     */
    public void restartAppIfNoSub(Context context) {
        // A null or empty sub both count as lost login info.
        if(this.sub == null || this.sub.isEmpty()) {
            Logger.logW(TAG, "Login info lost, restarting app...");
            restartApp(context);
        }
    }


    /**
     * Restart the application if event info is lost.
     */
    public void restartAppIfNoEvent(Context context) {
        if(getEvent() == null) {
            Logger.logW(TAG, "Event info lost, restarting app...");
            restartApp(context);
        }
    }


    private void restartApp(Context context) {
        // If the package has no launch intent, nothing happens. The two clear flags drop the
        // existing activities so the app starts again from its launch screen.
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        if(intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }


    /**
     * Get current event.
     */
    public Event getEvent() {
        // Created lazily so getEvent never throws; a null or unknown eventId returns null.
        if(eventMap == null) {
            eventMap = new HashMap<>();
        }
        return eventMap.get(eventId);
    }


    /**
     * Get users map for current event.
     */
    public Map<String, User> getEventUserMap() {
        if(this.eventUserMap == null) {
            this.eventUserMap = new HashMap<>();
        }
        return this.eventUserMap;
    }


    /**
     * Get users called to shift.
     */
    public Map<String, User> getCallToShiftUserMap() {
        if(this.callToShiftUserMap == null) {
            this.callToShiftUserMap = new HashMap<>();
        }
        return this.callToShiftUserMap;
    }


    /**
     * Set all users available for this event.
     */
    public void setUsers(Map<String, List<User>> userListMap) {
        // "eventUsers" must be present, or the loop throws NullPointerException; "callToShift" is
        // optional and leaves an empty map. Users are keyed by sub, a later duplicate replacing an
        // earlier one.
        this.eventUserMap = new HashMap<>();
        List<User> userList = userListMap.get("eventUsers");
        for(User user : userList) {
            this.eventUserMap.put(user.getSub(), user);
        }
        this.callToShiftUserMap = new HashMap<>();
        if (userListMap.containsKey("callToShift")) {
            userList = userListMap.get("callToShift");
            for (User user : userList) {
                this.callToShiftUserMap.put(user.getSub(), user);
            }
        }
    }


    /**
     * Get counter.
     */
    public Counter getCounter() {
        return counter;
    }


    /**
     * Set counter.
     */
    public void setCounter(Counter counter) {
        this.counter = counter;
    }


    /**
     * Get inspection.
     */
    public Inspection getInspection() {
        return inspection;
    }


    /**
     * Set inspection.
     */
    public void setInspection(Inspection inspection) {
        this.inspection = inspection;
    }


    /**
     * Get assistance.
     */
    public Assistance getAssistance() {
        return assistance;
    }


    /**
     * Set assistance.
     */
    public void setAssistance(Assistance assistance) {
        this.assistance = assistance;
    }


    /**
     * Get incident.
     */
    public Incident getIncident() {
        return incident;
    }


    /**
     * Set incident.
     */
    public void setIncident(Incident incident) {
        this.incident = incident;
    }


    /**
     * Get structure.
     */
    public Structure getStructure() {
        return structure;
    }


    /**
     * Set structure.
     */
    public void setStructure(Structure structure) {
        this.structure = structure;
    }


    /**
     * Get close call.
     */
    public CloseCall getCloseCall() {
        return closeCall;
    }


    /**
     * Set close call.
     */
    public void setCloseCall(CloseCall closeCall) {
        this.closeCall = closeCall;
    }


    /**
     * Get client which can provide location information.
     */
    public FusedLocationProviderClient getLocationClient() {
        return locationClient;
    }


    /**
     * Set client which can provide location information.
     */
    public void setLocationClient(FusedLocationProviderClient locationClient) {
        this.locationClient = locationClient;
    }


    /**
     * Get info if we are online or offline.
     */
    public boolean isOnline() {
        return isOnline;
    }

    /**
     * Call to set internal flag if device has Internet connection or not.
     */
    public void setOnline(boolean online) {
        this.isOnline = online;
        // The order matters: the offline warning is hidden only if the device was online before,
        // and haveBeenOnlineBefore is set after that check. Unsent entries are reloaded from the
        // file before the sender thread is started on them. mainActivity must be set before this
        // is called.
        if(this.isOnline) {
            Logger.logD(TAG, "We are online.");
            Comms.getInstance().stopConnectionTesting();
            if(this.haveBeenOnlineBefore) {
                mainActivity.hideOfflineWarning();
            }
            // This replaces the in-memory map with the file contents, so changes not yet written
            // by writeUnsentEntries are dropped.
            readUnsentEntries();
            if(!getUnsentEntries().isEmpty()) {
                startSendingUnsentEntries();
            }
            this.haveBeenOnlineBefore = true;
            if(getEvent() != null) {
                Comms.getInstance().getEvent();
            }
        } else {
            Logger.logD(TAG, "We are offline.");
            // Stops the sender loop at its next check; the queued items stay in the map and the
            // file.
            this.keepSendingUnsentEntries = false;
            Comms.getInstance().stopPollingCounters();
            Comms.getInstance().startConnectionTesting();
            mainActivity.showOfflineWarning();
        }
    }


    /**
     * Set whether the device has been online before.
     */
    public void setHaveBeenOnlineBefore(boolean haveBeenOnlineBefore) {
        this.haveBeenOnlineBefore = haveBeenOnlineBefore;
    }


    /**
     * Call to keep sending unsent entries.
     */
    public void startSendingUnsentEntries() {
        Logger.logF();
        // Set before the thread starts so the loop's first check passes; setOnline(false) clears
        // it to stop the loop at its next check. A sender thread that still runs (online again
        // within its sleep) sees it set again and goes on, and no second one sends the same items.
        this.keepSendingUnsentEntries = true;
        if(unsentEntriesSender != null && unsentEntriesSender.isAlive()) {
            return;
        }

        unsentEntriesSender = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.logD(TAG, "startSendingUnsentEntries: STARTING");
                // Each pass sends at most one item, then sleeps 2000 ms. Nothing in this loop
                // removes the item it sends, so it stays first and is sent again on the next pass
                // until other code removes it (checkUnsent for entries) or brings its delta to
                // zero.
                while(keepSendingUnsentEntries) {
                    // One map for the whole pass: readUnsentEntries may put a new one in its place
                    // meanwhile, which need not hold the keys read from this one.
                    Map<String, UnsentEntries> unsentEntryMap = getUnsentEntries();
                    // Remove empty entries (if any).
                    List<String> keysToRemove = new ArrayList<>();
                    // Events left with no counters and no entries are dropped first, so an empty
                    // map below means the whole queue is drained and the thread can end.
                    for(String eventKey : unsentEntryMap.keySet()) {
                        UnsentEntries unsentEntries = unsentEntryMap.get(eventKey);
                        if(unsentEntries.getCounters().size() == 0 &&
                                unsentEntries.getEntries().size() == 0) {
                            keysToRemove.add(eventKey);
                        }
                    }
                    for(String eventKey : keysToRemove) {
                        unsentEntryMap.remove(eventKey);
                    }

                    Logger.logD(TAG, "events with unsent entries/counters: " + unsentEntryMap.size());
                    if(unsentEntryMap.size() == 0) {
                        // Nothing to process so lets end this thread!
                        keepSendingUnsentEntries = false;
                        break;
                    }

                    String eventId = null;
                    // HashMap iteration order is unspecified, so which event is served first is
                    // arbitrary; only one event is handled per pass.
                    Iterator iter = unsentEntryMap.keySet().iterator();
                    if(iter.hasNext()) {
                        eventId = (String) iter.next();
                    }
                    UnsentEntries unsentEntries = unsentEntryMap.get(eventId);

                    boolean counterSent = false;
                    if(unsentEntries.getCounters().size() > 0) {
                        // Start with counters.

                        Logger.logD(TAG, "unsent counters for event: " + unsentEntries.getCounters().size());

                        // Remove empty counters (if any).
                        List<String> doneCounterIds = new ArrayList<>();
                        // Counters whose delta is zero have nothing left to send and are dropped
                        // before a counter is picked.
                        for(UnsentCounterStatus status : unsentEntries.getCounters().values()) {
                            if(status.getDelta() == 0) {
                                doneCounterIds.add(status.getId());
                            }
                        }
                        for(String counterId : doneCounterIds) {
                            unsentEntries.getCounters().remove(counterId);
                        }

                        if(unsentEntries.getCounters().size() > 0) {
                            // Send delta of next un-sent counter status to the server.

                            UnsentCounterStatus tempCounter = null;
                            iter = unsentEntries.getCounters().values().iterator();
                            if(iter.hasNext()) {
                                tempCounter = (UnsentCounterStatus) iter.next();
                            }
                            final UnsentCounterStatus counterToProcess = tempCounter;

                            // The Comms call runs on the UI thread; this background thread only
                            // schedules it and does not wait for the result.
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Comms.getInstance().counterSendDelta(counterToProcess);
                                }
                            });
                            counterSent = true;
                        }
                    }
                    // Counters go before entries: an entry is sent only on a pass where no counter
                    // delta was sent.
                    if(!counterSent && unsentEntries.getEntries().size() > 0) {
                        // Handle the unsent entries since we do not have any more counters to process.

                        final UnsentEntry entry = unsentEntries.getEntries().get(0);

                        if(ENTRY_TYPE_ASSISTANCE.equals(entry.getType())) {
                            if(entry.isUpdate()) {
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Comms.getInstance().updateAssistance(entry.getAssistance());
                                    }
                                });
                            } else {
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Comms.getInstance().createAssistance(entry.getAssistance());
                                    }
                                });
                            }
                        } else if(ENTRY_TYPE_INCIDENT.equals(entry.getType())) {
                            if(entry.isUpdate()) {
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Comms.getInstance().updateIncident(entry.getIncident());
                                    }
                                });
                            } else {
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Comms.getInstance().createIncident(entry.getIncident());
                                    }
                                });
                            }
                        } else if(ENTRY_TYPE_STRUCTURE.equals(entry.getType())) {
                            if(entry.isUpdate()) {
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Comms.getInstance().updateStructure(entry.getStructure());
                                    }
                                });
                            } else {
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Comms.getInstance().createStructure(entry.getStructure());
                                    }
                                });
                            }
                        } else if(ENTRY_TYPE_CLOSE_CALL.equals(entry.getType())) {
                            if(entry.isUpdate()) {
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Comms.getInstance().updateCloseCall(entry.getCloseCall());
                                    }
                                });
                            } else {
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Comms.getInstance().createCloseCall(entry.getCloseCall());
                                    }
                                });
                            }
                        } else if(ENTRY_TYPE_INSPECTION.equals(entry.getType())) {
                            // Inspections have no update branch, so they are always sent with
                            // createInspection. An entry of any other type is not sent.
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Comms.getInstance().createInspection(entry.getInspection());
                                }
                            });
                        }
                    }
                    // An interrupt only cuts the sleep short; the loop stops only through
                    // keepSendingUnsentEntries.
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        Logger.logE(TAG, "startSendingUnsentEntries: " + ExceptionUtils.getStackTrace(e));
                    }
                }
                // Reached both when the queue drains and when setOnline(false) clears the flag, so
                // the activity refreshes events in either case.
                Logger.logD(TAG, "startSendingUnsentEntries: STOPPING");
                // Update events.
                mainActivity.onEventUpdated();
            }
        });
        unsentEntriesSender.start();
    }


    /**
     * Get map containing unsent entries and counter values, if any.
     */
    public Map<String, UnsentEntries> getUnsentEntries() {
        if(this.unsentEntries == null) {
            this.unsentEntries = new HashMap<>();
        }
        return this.unsentEntries;
    }


    /**
     * Read unsent entries and counter values from storage.
     */
    public void readUnsentEntries() {
        Logger.logF();
        try{
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            Type type = new TypeToken<Map<String, UnsentEntries>>(){}.getType();
            // A missing file reads as "", for which Gson returns null; getUnsentEntries then
            // creates an empty map. On a parse error the previous map is kept.
            this.unsentEntries = gson.fromJson(readFileOnInternalStorage("unsentEntries.json"), type);
        } catch(Exception e) {
            Logger.logE(TAG, ExceptionUtils.getStackTrace(e));
        }
    }


    /**
     * Write unsent entries and counter values to storage.
     */
    public void writeUnsentEntries() {
        Logger.logF();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String data = gson.toJson(getUnsentEntries());
        writeFileOnInternalStorage("unsentEntries.json", data);
    }


    /**
     * Get reference to the running instance of main activity.
     */
    public MainActivity getMainActivity() {
        return this.mainActivity;
    }


    /**
     * Set reference to the running instance of main activity.
     */
    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }


    /**
     * Needs mainActivity to be set, since the directory lives under its files dir.
     */
    private void writeFileOnInternalStorage(String fileName, String data) {
        Logger.logF();
        File directory = new File(this.mainActivity.getFilesDir(), "pokeloki");
        if(!directory.exists()){
            directory.mkdir();
        }

        try {
            File file = new File(directory, fileName);
            // FileWriter(file) truncates, so append only writes after the truncation and the file
            // always holds exactly the current map. Write errors are logged and not reported to
            // the caller.
            FileWriter writer = new FileWriter(file);
            writer.append(data);
            writer.flush();
            writer.close();
        } catch(Exception e) {
            Logger.logE(TAG, ExceptionUtils.getStackTrace(e));
        }
    }


    private String readFileOnInternalStorage(String fileName) {
        Logger.logF();
        File directory = new File(this.mainActivity.getFilesDir(), "pokeloki");
        if(!directory.exists()){
            directory.mkdir();
        }

        StringBuilder text = new StringBuilder();

        try {
            File file = new File(directory, fileName);
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            // Lines are rejoined with '\n', so the result ends with a newline; a missing file
            // yields "".
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch(FileNotFoundException e) {
            Logger.logV(TAG, "File " + fileName + " not found!");
        } catch(Exception e) {
            Logger.logE(TAG, ExceptionUtils.getStackTrace(e));
        }

        return text.toString();
    }


    /**
     * Call to remove an entry from unsent entries (if the given entry exists there).
     * @param object Assistance, incident, structure, close call or inspection object.
     */
    public void checkUnsent(Object object) {
        Logger.logF();
        String entryEventId = null;
        String entryTimestamp = null;
        String entryType = null;

        if(object instanceof Assistance) {
            Assistance assistance = (Assistance) object;
            entryEventId = assistance.getEvent();
            entryTimestamp = assistance.getTime();
            entryType = ENTRY_TYPE_ASSISTANCE;
        }

        if(object instanceof Incident) {
            Incident incident = (Incident) object;
            entryEventId = incident.getEvent();
            entryTimestamp = incident.getTime();
            entryType = ENTRY_TYPE_INCIDENT;
        }

        if(object instanceof Structure) {
            Structure structure = (Structure) object;
            entryEventId = structure.getEvent();
            entryTimestamp = structure.getTime();
            entryType = ENTRY_TYPE_STRUCTURE;
        }

        if(object instanceof CloseCall) {
            CloseCall closeCall = (CloseCall) object;
            entryEventId = closeCall.getEvent();
            entryTimestamp = closeCall.getTime();
            entryType = ENTRY_TYPE_CLOSE_CALL;
        }

        if(object instanceof Inspection) {
            Inspection inspection = (Inspection) object;
            entryEventId = inspection.getEvent();
            entryTimestamp = inspection.getTime();
            entryType = ENTRY_TYPE_INSPECTION;
        }

        // An object of none of the five types leaves all three keys null; HashMap.get(null) then
        // finds no event, so nothing changes.
        UnsentEntries unsentEntries = getInstance().getUnsentEntries().get(entryEventId);
        if(unsentEntries != null) {

            UnsentEntry unsentEntry = null;
            for(UnsentEntry entry : unsentEntries.getEntries()) {
                // An entry matches by type and timestamp within its event; only the first match is
                // removed, and the removal is written to the file at once.
                if(entry.getType().equals(entryType) && entry.getTimestamp().equals(entryTimestamp)) {
                    unsentEntry = entry;
                    break;
                }
            }

            if (unsentEntry != null) {
                // Remove this unsent entry. We don't need it anymore.
                unsentEntries.getEntries().remove(unsentEntry);
                Logger.logD(TAG, "removed unsent entry of type: " + entryType);
                // Write new file with current data.
                writeUnsentEntries();
            }
        }
    }


    /**
     * Set info messages related to this user.
     */
    public void setInfoMessages(List<InfoMessage> infoMessages) {
        this.infoMessages = infoMessages;
        // mainActivity must be set before info messages are set.
        this.mainActivity.updateInfoMessagesNumber();
    }


    /**
     * Get info messages related to this user.
     */
    public List<InfoMessage> getInfoMessages() {
        return infoMessages;
    }


    /**
     * Call to check if the app is running in production mode or development mode.
     */
    public boolean isProductionMode() {
        // MODE is read from the pokeloki.mode system property at start (production by default).
        return MODE_PRODUCTION.equals(Global.MODE);
    }
}
