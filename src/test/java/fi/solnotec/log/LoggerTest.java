/*
 * Checks that each Logger level method reaches logcat with its tag, read back through
 * Robolectric's ShadowLog, and that getMethod names the calling class and method at a given stack
 * depth.
 */
package fi.solnotec.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

/**
 * L1: Logger writes to logcat through RealLogger (the file log is compiled out).
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void eachLevelReachesLogcatWithItsTag() {
        Throwable failure = new IllegalStateException("boom");
        Logger.logV("Tag", "v");
        Logger.logD("Tag", "d");
        Logger.logI("Tag", "i");
        Logger.logW("Tag", "w");
        Logger.logE("Tag", "e");
        Logger.logE("Tag", "e2", failure);

        // ShadowLog keeps the items in logging order, so one joined string of priorities and
        // messages checks both the levels and their order.
        List<LogItem> logs = ShadowLog.getLogsForTag("Tag");
        StringBuilder levels = new StringBuilder();
        for (LogItem item : logs) {
            levels.append(item.type).append(item.msg).append(' ');
        }
        assertEquals(Log.VERBOSE + "v " + Log.DEBUG + "d " + Log.INFO + "i " + Log.WARN + "w "
                + Log.ERROR + "e " + Log.ERROR + "e2 ", levels.toString());
        // The sixth item comes from the logE call with a throwable, which must arrive as the very
        // same object.
        assertSame(failure, logs.get(5).throwable);
    }

    /**
     * This helper adds one stack frame, so depth 1 from here names the test method that called it.
     */
    private static String[] caller() {
        return Logger.getMethod(1);
    }

    @Test
    public void getMethodNamesTheCallerAtTheGivenDepth() {
        assertArrayEquals(new String[] {LoggerTest.class.getName(), "getMethodNamesTheCallerAtTheGivenDepth"},
                caller());
        // Called directly from the test, depth 0 names the same method that depth 1 names through
        // the helper.
        assertArrayEquals(new String[] {LoggerTest.class.getName(), "getMethodNamesTheCallerAtTheGivenDepth"},
                Logger.getMethod(0));
    }
}
