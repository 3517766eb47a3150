/*
 * Static logging front end: each level method hands the message to the registered LogCallback, if
 * there is one, and then writes it through Logger. json splits long text into numbered byte chunks
 * at INFO level, and p formats a method call with its arguments before logging it at the chosen
 * level.
 */
package com.ellelor.communication.utils;

public class Log {
    /**
     * Own tag, used when p reports an exception it caught.
     */
    private static final String TAG = Log.class.getSimpleName();

    private static LogCallback mLogCallback;

    private Log() {

    }

    public static void addLogCallback(LogCallback callback) {
        // Replaces any earlier callback; passing null stops forwarding.
        mLogCallback = callback;
    }

    public enum Level {

        VERBOSE(2), DEBUG(3), INFO(4), WARN(5), ERROR(6);

        int level = 2;

        Level(int i) {
            level = i;
        }
    }

    public static void v(String TAG, String msg) {
        // The callback gets the message before Logger, so both see the same text.
        if (mLogCallback != null) {
            mLogCallback.onLog(Log.Level.VERBOSE, TAG, msg);
        }
        Logger.v(TAG, msg);
    }

    public static void d(String TAG, String msg) {
        if (mLogCallback != null) {
            mLogCallback.onLog(Level.DEBUG, TAG, msg);
        }
        Logger.d(TAG, msg);
    }

    public static void i(String TAG, String msg) {
        if (mLogCallback != null) {
            mLogCallback.onLog(Level.INFO, TAG, msg);
        }
        Logger.i(TAG, msg);
    }

    public static void w(String TAG, String msg) {
        if (mLogCallback != null) {
            mLogCallback.onLog(Level.WARN, TAG, msg);
        }
        Logger.w(TAG, msg);
    }

    public static void e(String TAG, String msg) {
        if (mLogCallback != null) {
            mLogCallback.onLog(Level.ERROR, TAG, msg);
        }
        Logger.e(TAG, msg);
    }

    private static final int CHUNK_SIZE = 2000;

    // json格式打印，只做防止字符超长的处理
    public static void json(String TAG, String content) {
        int len=content.length();
        // Strings under 1000 chars print at once, without encoding to bytes.
        if (len < 1000) {
            printJson(TAG, content);
            return;
        }
        // Chunking counts bytes in the platform default charset, not characters.
        byte[] strbytes=content.getBytes();
        int bytelen=strbytes.length;
        if(strbytes.length<=CHUNK_SIZE){
            printJson(TAG, content);
            return;
        }

        int idx=1;
        // E.g. 4500 bytes gives chunks of 2000, 2000 and 500, numbered 1 to 3.
        for( int offset=0;offset<bytelen;){
            int count=0;
            if((bytelen-offset)>=CHUNK_SIZE){
                count=CHUNK_SIZE;
            } else {
                count=bytelen-offset;
            }
            // A running index on each chunk lets the pieces be put back in order.
            printJson(TAG, String.format("分段打印(%s): %s", (idx++), new String(strbytes,offset,count)));
            offset+=count;
        }
    }

    public static void printJson(String TAG, String content) {
        // JSON goes out through i, so the callback also sees it at INFO.
        i(TAG, content);
    }

    /**
     * 方法信息打印
     */
    public static void p(String TAG, Level level, String methodName, Object... parameters) {
        // A null method name logs nothing, not even to the callback.
        if (methodName == null) {
            return;
        }
        try {
            // Strips "()" so a name given as foo() does not end up as foo()().
            if (methodName.contains("()")) {
                methodName = methodName.replace("()", "");
            }
            String info;
            if (parameters.length == 0) {
                info = methodName + "()";
            } else {
                StringBuilder stringBuilder = new StringBuilder(methodName + "(");
                for (Object o : parameters) {
                    stringBuilder.append(o).append(", ");
                }
                // Drops the trailing ", " after the last argument: p(TAG, INFO, "open", 1, "a")
                // gives open(1, a).
                info = stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length())
                        .append(")")
                        .toString();
            }

            if (mLogCallback != null) {
                mLogCallback.onLog(level, TAG, info);
            }

            switch (level) {
                case DEBUG:
                    Logger.d(TAG, info);
                    break;
                case ERROR:
                    Logger.e(TAG, info);
                    break;
                case INFO:
                    Logger.i(TAG, info);
                    break;
                case VERBOSE:
                    Logger.v(TAG, info);
                    break;
                case WARN:
                    Logger.w(TAG, info);
                    break;
            }
        } catch (Exception e) {
            // Errors raised while formatting, such as from an argument's toString, become a
            // warning here and are not passed to the caller.
            Logger.w(Log.TAG, "printMethodInfo -- Exception:"+e);
        }
    }
}
