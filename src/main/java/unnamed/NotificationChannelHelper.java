/*
 * Groups static helpers that each set API 26+ fields on a notification builder: the builder on the
 * "starttm_vpn" channel, the badge and group alert type, a zero timeout, a null shortcut and
 * settings text, and no colorization. Two identical wrappers start a service in the foreground.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/** The API 26+ notification steps: a builder on the service's channel and its 26+ fields. */
public final class NotificationChannelHelper {
    private NotificationChannelHelper() {
    }

    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, "starttm_vpn");
    }

    public static void applyGroupFlags(Notification.Builder builder) {
        builder.setBadgeIconType(0).setGroupAlertBehavior(0);
    }

    public static void applyTimeout(Notification.Builder builder) {
        builder.setTimeoutAfter(0L);
    }

    public static void applyShortcut(Notification.Builder builder) {
        builder.setShortcutId(null);
    }

    public static void applyBubble(Notification.Builder builder) {
        builder.setSettingsText(null);
    }

    public static void applyForeground(Notification.Builder builder) {
        builder.setColorized(false);
    }

    public static void startForeground(Context context, Intent intent) {
        // A service started this way must call startForeground soon after it starts, or the system
        // stops it.
        context.startForegroundService(intent);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
