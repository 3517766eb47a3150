/*
 * Static logging front end: each of v, d, i, w and e first hands the level, tag and message to the
 * single registered LogCallback, if there is one, and then writes the same message through Logger.
 * Method p builds a call-style line from a method name and its arguments and writes it through
 * Logger only.
 */
package com.ellelor.communication.utils;

public class Log {

	private static final String TAG = "Log";

	private static LogCallback mLogCallback;

	private Log() {

	}

	/**
	 * Replaces any earlier callback, since only one is held; passing null stops the forwarding
	 * done by v to e.
	 */
	public static void addLogCallback(LogCallback out) {
		mLogCallback = out;
	}

	public enum Level {
		/**
		 * The numbers 2 to 6 rise with severity from VERBOSE to ERROR.
		 */
		VERBOSE(2), DEBUG(3), INFO(4), WARN(5), ERROR(6);

		int level = 2;

		Level(int level) {
			this.level = level;
		}
	}

	public static void v(String tag, String msg) {
		if (mLogCallback != null) {
			mLogCallback.onLog(Level.VERBOSE, tag, msg);
		}
		Logger.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (mLogCallback != null) {
			mLogCallback.onLog(Level.DEBUG, tag, msg);
		}
		Logger.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (mLogCallback != null) {
			mLogCallback.onLog(Level.INFO, tag, msg);
		}
		Logger.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (mLogCallback != null) {
			mLogCallback.onLog(Level.WARN, tag, msg);
		}
		Logger.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (mLogCallback != null) {
			mLogCallback.onLog(Level.ERROR, tag, msg);
		}
		Logger.e(tag, msg);
	}

	/**
	 * print Method's parameter.
	 *  <p> usage:
	 *      Log.p("tag", Log.Level.INFO, methodName, parameter1, parameter2...);
	 * 
	 * @param tag not null
	 * @param level
	 * @param methodName not null
	 * @param parameters
	 */
	public static void p(String tag, Level level, String methodName, Object... parameters) {
		// A null methodName makes p a silent no-op; unlike v to e, p never reaches the callback.
		if (methodName == null) {
			return;
		}
		try {
			// methodName might be 'methodName()'
			if (methodName.contains("()")) {
				methodName = methodName.replace("()", "");
			}
			String msg;
			if (parameters.length == 0) {
				msg = methodName + "()";
			} else {
				StringBuilder builder = new StringBuilder(methodName + "(");
				for (Object parameter : parameters) {
					builder.append(parameter).append(", ");
				}
				// Drops the trailing ", " before closing, so name scan with arguments 5 and null
				// yields scan(5, null).
				builder.delete(builder.length() - 2, builder.length()).append(")");
				msg = builder.toString();
			}
			// A null level makes this switch throw a NullPointerException, which the catch below
			// turns into a warning instead of passing it to the caller.
			switch (level) {
			case VERBOSE:
				Logger.v(tag, msg);
				break;
			case DEBUG:
				Logger.d(tag, msg);
				break;
			case INFO:
				Logger.i(tag, msg);
				break;
			case WARN:
				Logger.w(tag, msg);
				break;
			case ERROR:
				Logger.e(tag, msg);
				break;
			}
		} catch (Exception e) {
			Logger.w("Log", "printMethodInfo -- Exception:" + e);
		}
	}

}
