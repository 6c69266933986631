/*
 * Holds static setters for API 29+ builder fields: it turns on system-generated contextual actions
 * and clears the bubble metadata.
 */
package unnamed;

import android.app.Notification;

/** The API 29+ notification fields. */
public final class NotificationHelper29 {
    private NotificationHelper29() {
    }

    public static void applyFlags(Notification.Builder builder) {
        builder.setAllowSystemGeneratedContextualActions(true);
    }

    public static void applyImportance(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }
}
