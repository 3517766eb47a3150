/*
 * Stand-in for androidx.core's ContextCompat (an AAR that Maven can't put on the class path):
 * only the member this project calls, handed on to Android's own Context.checkPermission.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    /**
     * Here a null permission goes on to Context unchecked, unlike androidx, which throws.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
