package unnamed;

import android.app.Notification;

/** The API 36+ notification fields: none that this notification sets differ from the defaults. */
public final class NotificationHelper36 {
    private NotificationHelper36() {
    }

    public static void apply(Notification.Builder builder) {
    }
}
