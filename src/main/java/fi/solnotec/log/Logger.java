package fi.solnotec.log;

import android.os.Environment;
import android.util.Log;

import fi.solnotec.util.BuildConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Utility class for logging.
 */
public class Logger {

	//-----------------------------------------------------------------------------------------------------------------
	// MEMBERS
	//-----------------------------------------------------------------------------------------------------------------
	private static Logger instance = null;
        
        /**
        * Method used to get a stack trace
        */
        private static Method stacktrace;

        static{
            // Get the stack trace
            try {
                // If this lookup fails, stacktrace stays null. Every later getMethod call then
                // ends in its catch and returns null.
                stacktrace = Throwable.class.getDeclaredMethod("getStackTrace");
                stacktrace.setAccessible(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
	//-----------------------------------------------------------------------------------------------------------------
	// CONSTRUCTORS
	//-----------------------------------------------------------------------------------------------------------------

	protected Logger()
	{
		// Protected to prevent instantiation from elsewhere.
	}

	//-----------------------------------------------------------------------------------------------------------------
	// PUBLIC METHODS
	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Issue an error log.
	 * 
	 * @param tag
	 *            The tag, typically the class.
	 * @param text
	 *            The text to be logged.
	 */
	public static synchronized void logE(String tag, String text) {
            // The file copy is governed by BuildConfig.FILE_LOGGING alone, independent of
            // BuildConfig.LOGGING.
            getLogger().writeLogE(tag, text);
            writeToFile(tag, text);
	}

	/**
	 * Issue an error log.
	 * 
	 * @param tag
	 *            The tag, typically the class.
	 * @param text
	 *            The text to be logged.
	 * @param tr
	 *            Exception to log
	 */
	public static synchronized void logE(String tag, String text, Throwable tr) {
            getLogger().writeLogE(tag, text, tr);
            writeToFile(tag, text);
            // The stack trace becomes a second file entry with its own timestamp, written after
            // the message entry.
            writeToFile(tag, Log.getStackTraceString(tr));
	}

	/**
	 * Issue a warning log.
	 * 
	 * @param tag
	 *            The tag, typically the class.
	 * @param text
	 *            The text to be logged.
	 */
	public static synchronized void logW(String tag, String text) {
            getLogger().writeLogW(tag, text);
            writeToFile(tag, text);
	}

	/**
	 * Issue an info log.
	 * 
	 * @param tag
	 *            The tag, typically the class.
	 * @param text
	 *            The text to be logged.
	 */
	public static synchronized void logI(String tag, String text) {
            getLogger().writeLogI(tag, text);
            writeToFile(tag, text);
	}

	/**
	 * Issue a debug log.
	 * 
	 * @param tag
	 *            The tag, typically the class.
	 * @param text
	 *            The text to be logged.
	 */
	public static synchronized void logD(String tag, String text) {
            getLogger().writeLogD(tag, text);
            writeToFile(tag, text);
	}

	/**
	 * Issue a verbose log.
	 * 
	 * @param tag
	 *            The tag, typically the class.
	 * @param text
	 *            The text to be logged.
	 */
	public static synchronized void logV(String tag, String text) {
            getLogger().writeLogV(tag, text);
            writeToFile(tag, text);
	}

	/**
	 * Logging for function call, when function logging is enabled in BuildConfig.
	 */
	public static synchronized void logF() 
        {
            // Function logging goes out at verbose level, with the caller's simple class name as
            // the tag.
            if(true == BuildConfig.FUNC_LOGGING)
            {
                String[] method = getMethod(1);
                // Only the text after the last dot is kept, e.g. "fi.solnotec.math.Matrix33f" becomes
                // "Matrix33f". A name with no dot gives lastIndexOf -1, so the whole name is kept.
                String className = method[0].substring(method[0].lastIndexOf('.') + 1);
                String message = method[1] + "()";
                getLogger().writeLogV(className, message);
                writeToFile(className, message);
            }
	}

	//-----------------------------------------------------------------------------------------------------------------
	// PROTECTED METHODS
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Write an error log.
	 * 
	 * @param tag
	 *            The tag, typically the class.
	 * @param text
	 *            The text to be logged.
	 */
	protected synchronized void writeLogE(String tag, String text) {
	}

	/**
	 * Write an error log.
	 * 
	 * @param tag
	 *            The tag, typically the class.
	 * @param text
	 *            The text to be logged.
	 * @param tr
	 *            Exception to log
	 */
	protected synchronized void writeLogE(String tag, String text, Throwable tr) {
	}
        
	/**
	 * Write a debug log.
	 * 
	 * @param tag
	 *            The tag, typically the class.
	 * @param text
	 *            The text to be logged.
	 */
	protected synchronized void writeLogD(String tag, String text) {
	}

	/**
	 * Write an info log.
	 * 
	 * @param tag
	 *            The tag, typically the class.
	 * @param text
	 *            The text to be logged.
	 */
	protected synchronized void writeLogI(String tag, String text) {
	}

	/**
	 * Write a warning log.
	 * 
	 * @param tag
	 *            The tag, typically the class.
	 * @param text
	 *            The text to be logged.
	 */
	protected synchronized void writeLogW(String tag, String text) {
	}

	/**
	 * Write a verbose log.
	 * 
	 * @param tag
	 *            The tag, typically the class.
	 * @param text
	 *            The text to be logged.
	 */
	protected synchronized void writeLogV(String tag, String text) {
	}

	//-----------------------------------------------------------------------------------------------------------------
	// PRIVATE METHODS
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Write the log to file.
	 *
	 * @param tag Header of the log.
	 * @param details What the log is about.
        */
	private static void writeToFile(String tag, String details)
	{
            // This method is not synchronized itself. Every caller holds the Logger class lock, so
            // entries from this process are appended one at a time.
            if(true == BuildConfig.FILE_LOGGING)
            {
                // Check for the logging directory
                String dirPath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "AndroidDebugLogs";
                File dir = new File(dirPath);
                if (!dir.exists())
                {
                    Log.e("LOGGER", "Creating directory: " + dirPath);
                    // If mkdirs fails, the file cannot be created below and canWrite() returns
                    // false, so the entry is dropped.
                    boolean result = dir.mkdirs();
                    Log.e("LOGGER", "Creation result: " + result);
                }

                // Check for the log file
                String logFilePath = dirPath + File.separator + "logfile.txt";
                File logFile = new File(logFilePath);

                if (!logFile.exists())
                {
                    try {
                        logFile.createNewFile();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                // When the file is not writable, the entry is skipped without any report.
                if(true == logFile.canWrite())
                {
                    // Form a string to write
                    long millis = System.currentTimeMillis();
                    // The number is wall-clock milliseconds from currentTimeMillis, not uptime,
                    // giving lines like "<millis> - TAG --- text".
                    String entry = millis + " - " + tag + " --- " + details + "\n";

                    // The writer opens in append mode, so the file keeps growing across calls and
                    // runs. It is opened and closed for every entry.
                    // Write to the file; the writer is closed also when writing fails.
                    try (FileWriter fw = new FileWriter(logFile, true))
                    {
                        fw.write(entry);
                        fw.flush();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
	}

	/**
	 * Get the logger
	 * 
	 * @return the logger
	 */
	private static Logger getLogger() {
		// The instance is created lazily on first use. All callers are static synchronized
		// methods, so the check and the assignment run under the class lock. When
		// BuildConfig.LOGGING is false, the base Logger is used, and its write methods do nothing,
		// so only the file output remains.
		if (instance == null) {
			if (BuildConfig.LOGGING) {
				instance = new RealLogger();
			} else {
				instance = new Logger();
			}
		}
                
		return instance;
        }
      
       /**
        * Method to get the calling function name.
        * 
        * @param depth The depth of the caller, zero to get the direct caller of this method.
        * @return Array containing the caller class and method name.
        */
       public static String[] getMethod(final int depth) {
            
            try{
                // The trace is captured when the Throwable is constructed, so the reflective
                // invoke adds no frames. Frame 0 is getMethod itself, and depth + 1 skips it.
                // Depth 0 gives the direct caller, and logF passes 1 to reach the method that
                // called logF. A depth past the end of the stack throws inside the try, so null is
                // returned.
                final StackTraceElement[] trace = (StackTraceElement[]) stacktrace.invoke(new Throwable());
                final StackTraceElement caller = trace[depth+1];

                return new String[] {
                    caller.getClassName(), 
                    caller.getMethodName()
                };
            } catch(Exception ex){
                ex.printStackTrace();
            }
            
            return null;
        }
}
