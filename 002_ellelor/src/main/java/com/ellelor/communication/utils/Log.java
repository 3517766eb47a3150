/*
 * Static logging facade in which each level method first hands the level, tag and text to an
 * optional registered LogCallback, then sends the same text to Logger at the matching level. json
 * splits long text into numbered pieces and prints each one at INFO through printJson. p builds a
 * "method(arg, arg)" line and routes it by a Level value. Every call shares the single static
 * callback slot.
 */
package com.ellelor.communication.utils;

public class Log {

    /**
     * Only one listener is held. It is set by addLogCallback and read by every logging method, and
     * while it is null only Logger receives output.
     */
    private static LogCallback mLogCallback;

    private Log() {
    }

    private static final String TAG = "Log";

    /**
     * Replaces any previously registered callback rather than adding another one, so passing null
     * stops forwarding.
     */
    public static void addLogCallback(LogCallback callback) {
        mLogCallback = callback;
    }

    /**
     * Levels carry the numbers 2 to 6, the same ordering as Android's log priorities from VERBOSE
     * up to ERROR.
     */
    public enum Level {
        /** 详细 */
        VERBOSE(2),
        /** 调试 */
        DEBUG(3),
        /** 信息 */
        INFO(4),
        /** 警告 */
        WARN(5),
        /** 错误 */
        ERROR(6);

        int level;

        Level(int level) {
            this.level = level;
        }

    }

    /**
     * Each of the five level methods follows the same order: the callback is notified first, then
     * Logger prints.
     */
    public static void v(String tag, String log) {
        if (mLogCallback != null) {
            mLogCallback.onLog(Level.VERBOSE, tag, log);
        }
        Logger.v(tag, log);
    }

    public static void d(String tag, String log) {
        if (mLogCallback != null) {
            mLogCallback.onLog(Level.DEBUG, tag, log);
        }
        Logger.d(tag, log);
    }

    public static void i(String tag, String log) {
        if (mLogCallback != null) {
            mLogCallback.onLog(Level.INFO, tag, log);
        }
        Logger.i(tag, log);
    }

    public static void w(String tag, String log) {
        if (mLogCallback != null) {
            mLogCallback.onLog(Level.WARN, tag, log);
        }
        Logger.w(tag, log);
    }

    public static void e(String tag, String log) {
        if (mLogCallback != null) {
            mLogCallback.onLog(Level.ERROR, tag, log);
        }
        Logger.e(tag, log);
    }

    /**
     * Chunk size is counted in bytes of the platform default encoding, not in characters.
     */
    private static final int CHUNK_SIZE = 2000;

    /**
     * json 太长单次打印不完
     *
     * @param TAG
     * @param str
     */
    public static void json(String TAG, String str) {
        // Strings under 1000 characters skip the byte conversion and print in one call.
        if (str.length() < 1000) {
            printJson(TAG, str);
            return;
        }
        byte[] bytes = str.getBytes();
        int length = bytes.length;

        if (length <= CHUNK_SIZE) {
            printJson(TAG, str);
            return;
        }
        // Ceiling division: 4500 bytes gives 2 full chunks plus a remainder of 500, so chunkCount
        // becomes 3.
        int chunkCount = length / CHUNK_SIZE;     // integer division
        int remaining = length % CHUNK_SIZE;
        if (remaining > 0) {
            chunkCount++;
        }
        for (int i = 0, j = 1; i < chunkCount; i++, j++) {
            // 拆分bytes
            int start = i * CHUNK_SIZE;
            // The last chunk may be shorter: for 4500 bytes the third pass starts at 4000 and
            // takes min(500, 2000) = 500 bytes.
            int count = Math.min(length - start, CHUNK_SIZE);
            // Each piece is turned back into a string and printed with its 1-based number j in the
            // "分段打印(j)" prefix, so pieces 1, 2 and 3 can be reassembled in order.
            String json = new String(bytes, start, count);
            // 拆分打印
            printJson(TAG, String.format("分段打印(%s): %s", new Object[]{Integer.valueOf(j), json}));
        }
    }

    /**
     * json日志
     * @param TAG
     * @param str
     */
    public static void printJson(String TAG, String str) {
        // JSON output always goes through Log.i, so a registered callback also receives it at
        // INFO.
        Log.i(TAG, str);
    }

    /**
     * Builds "name(a, b)" from the arguments. For example, p(tag, Level.DEBUG, "open()", 1, "x")
     * strips the "()" and logs "open(1, x)". A null methodName logs nothing.
     */
    public static void p(String tag, Level level, String methodName, Object ... objs){
        try {
            if (methodName == null) {
                return;
            }
            if (methodName.contains("()")) {
                methodName = methodName.replace("()", "");
            }
            String msg;
            if (objs.length == 0) {
                msg = methodName + "()";
            } else {
                StringBuilder sb = new StringBuilder(methodName + "(");
                for (Object obj : objs) {
                    sb.append(obj).append(", ");
                }
                // Removes the trailing ", " left by the loop before closing the parenthesis.
                sb.delete(sb.length() - 2, sb.length()).append(")");
                msg = sb.toString();
            }
            if (mLogCallback != null) {
                mLogCallback.onLog(level, tag, msg);
            }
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
                default:
                    break;
            }
        }catch (Exception e){
            // Any exception while building or dispatching is reported at WARN under this class's
            // own TAG instead of the caller's tag.
            Logger.w(TAG, "printMethodInfo -- Exception:" + e);
        }
    }

}
