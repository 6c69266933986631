package unnamed;

import android.content.Context;
import android.content.Intent;

/** TEMPORARY PLACEHOLDER (compile-only) for a type another helper owns; deleted when their branch is merged. */
public final class NotificationChannelHelper {
    public static void startForeground(Context context, Intent intent) {
    }

    public static void startForegroundService(Context context, Intent intent) {
    }
}
