/*
 * Thin wrappers over android.util.Log that do nothing when the static enabled flag is false.
 */
package app.util;

import android.util.Log;

public class LogUtil {
    /**
     * A global switch shared by every caller; FileLogger's own console echo also goes through it.
     */
    public static boolean enabled = true;

    public static void log(Object log) {
        if (enabled)
            logDebug("Logger", log);
    }

    public static void logDebug(Object tag, Object content) {
        if (enabled){
            try {
                Log.d(String.valueOf(tag), String.valueOf(content));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same join as FileLogger.log: logInfo("x", null) logs "x , null , " under the tag
     * "Logger".
     */
    public static void logInfo(Object... infos) {
        if (enabled) {
            StringBuffer stringBuffer = new StringBuffer();
            for (Object info : infos) {
                stringBuffer.append(String.valueOf(info));
                stringBuffer.append(" , ");
            }
            Log.i("Logger", String.valueOf(stringBuffer));
        }
    }

}
