/*
 * Application subclass that, when the process starts, stores itself as a static singleton, logs
 * which logging build flags are on, and installs a ViewPump interceptor with Calligraphy so
 * inflated views use a default font from the assets fonts folder. It also offers static timing
 * helpers: PERF_LOG prints the milliseconds since class load and since the previous PERF_LOG call,
 * and PERF_LOG_F labels that output with the calling class and method. getInstance returns null
 * until onCreate has run.
 */
package fi.solnotec.pokeloki;

import android.util.Log;

import fi.solnotec.app.SolnotecBaseApplication;
import fi.solnotec.log.Logger;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class MyApplication extends SolnotecBaseApplication
{

    // Application singleton
    private static MyApplication mApplicationSingleton;
    public static MyApplication getInstance() {
        return mApplicationSingleton;
    }


    protected static final String TAG = "MyApplication";
    protected static final String TAGPERF = "LS_PERF";


    // Events
    public static final String EVENT_STATE_ACTIVE = "active";


    // Font directory in assets
    public static final String DIRECTORY_NAME_FONTS = "fonts/";


    // Permission request codes
    public static final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 101;
    public static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 102;
    public static final int REQUEST_PERMISSION_ACCESS_COARSE_LOCATION = 103;
    public static final int REQUEST_PERMISSION_ACCESS_FINE_LOCATION = 104;


    /**
     * Both timestamps are set when the class is initialised, so the total counts from class load,
     * not from onCreate, and PERF_TIMESTAMP_LAST is shared static state that every PERF_LOG call
     * moves forward.
     */
    protected static long PERF_TIMESTAMP_START = System.currentTimeMillis();
    protected static long PERF_TIMESTAMP_LAST = PERF_TIMESTAMP_START;

    /**
     * Example: with start at 1000, last at 1200 and a call at 1500, the output is "msg (500 ms,
     * +300 ms)" and last becomes 1500.
     */
    public static void PERF_LOG(String message)
    {
        long currentTimestamp = System.currentTimeMillis();
        long elapsedTime = currentTimestamp - PERF_TIMESTAMP_START;
        long elapsedTimeSinceLast = currentTimestamp - PERF_TIMESTAMP_LAST;
        PERF_TIMESTAMP_LAST = currentTimestamp;
        Logger.logV(TAGPERF, message + " (" + elapsedTime + " ms, +" + elapsedTimeSinceLast + " ms)");
    }

    public static void PERF_LOG_F()
    {
        StringBuilder message = new StringBuilder();

        // The caller's class name is read from index 0 and its method name from index 1 of the
        // array Logger returns.
        String[] parts = Logger.getMethod(1);
        String callerClassName = parts[0];
        String callerMethodName = parts[1];

        // Strip the package from the caller class name
        callerClassName = callerClassName.substring(callerClassName.lastIndexOf('.') + 1);

        // If the class name has no dot, lastIndexOf gives -1 and the whole name is kept, so
        // "fi.solnotec.pokeloki.MyApplication" and "MyApplication" both give
        // "MyApplication:onCreate()".
        message.append(callerClassName).append(":").append(callerMethodName).append("()");

        PERF_LOG(message.toString());
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        Logger.logF();

        Log.d("Logger", "Logging enabled = " + fi.solnotec.util.BuildConfig.LOGGING);
        Log.d("Logger", "Func logging enabled = " + fi.solnotec.util.BuildConfig.FUNC_LOGGING);
        Log.d("Logger", "File logging enabled = " + fi.solnotec.util.BuildConfig.FILE_LOGGING);

        // Together with the call at the end of onCreate, this brackets the font setup, so the
        // second "+ms" figure shows what that setup cost.
        PERF_LOG_F();

        // Set application singleton
        mApplicationSingleton = this;

        String fontPath = DIRECTORY_NAME_FONTS + getString(R.string.default_font_filename);

        // The ViewPump configuration is global, and it only affects views inflated after this
        // call.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath(fontPath)
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        PERF_LOG_F();
    }

}
