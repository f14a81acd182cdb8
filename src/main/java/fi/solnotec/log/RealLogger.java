/*
 * Sends each of the base Logger's write calls straight to the matching android.util.Log level
 * (error, debug, info, warning, verbose). The methods are synchronized on this logger, so
 * concurrent writes go out one at a time.
 */
package fi.solnotec.log;

import android.util.Log;

/**
 * Logger that writes to the platform log (logcat).
 */
class RealLogger extends Logger {

	@Override
	protected synchronized void writeLogE(String tag, String text) {
		Log.e(tag, text);
	}

	@Override
	protected synchronized void writeLogE(String tag, String text, Throwable tr) {
		Log.e(tag, text, tr);
	}

	@Override
	protected synchronized void writeLogD(String tag, String text) {
		Log.d(tag, text);
	}

	@Override
	protected synchronized void writeLogI(String tag, String text) {
		Log.i(tag, text);
	}

	@Override
	protected synchronized void writeLogW(String tag, String text) {
		Log.w(tag, text);
	}

	@Override
	protected synchronized void writeLogV(String tag, String text) {
		Log.v(tag, text);
	}
}
