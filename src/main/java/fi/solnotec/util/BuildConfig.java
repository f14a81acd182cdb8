package fi.solnotec.util;

/**
 * Build-time switches of the solnotec library.
 */
public final class BuildConfig {
    /** Log through the platform log (RealLogger); off, the base Logger writes nothing. */
    public static final boolean LOGGING = true;
    /** Log every Logger.logF() method entry. */
    public static final boolean FUNC_LOGGING = false;
    /** Copy error logs into a file on the external storage. */
    public static final boolean FILE_LOGGING = false;
}
