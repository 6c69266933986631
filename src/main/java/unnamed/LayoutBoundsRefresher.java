package unnamed;

import android.os.Build;

public final class LayoutBoundsRefresher implements Runnable {

    @Override
    public final void run() {
        ObjectVector views = AndroidComposeView.composeViews;
        // Holds the lock on AndroidComposeView.composeViews while walking its first size entries.
        synchronized (views) {
            int sdk = Build.VERSION.SDK_INT;
            Object[] entries = views.content;
            int count = views.size;

            for (int index = 0; index < count; ++index) {
                AndroidComposeView view = (AndroidComposeView) entries[index];
                // On API 30 and later every root is refreshed. Earlier, a root is refreshed only
                // if re-reading SystemProps.showLayoutBounds() changed its layout-bounds flag.
                if (sdk >= 30) {
                    AndroidComposeView.invalidateLayers(view.getRoot());
                } else {
                    boolean showLayoutBounds = view.getShowLayoutBounds();
                    view.setShowLayoutBounds(SystemProps.showLayoutBounds());
                    if (showLayoutBounds != view.getShowLayoutBounds()) {
                        AndroidComposeView.invalidateLayers(view.getRoot());
                    }
                }
            }
        }
    }
}
