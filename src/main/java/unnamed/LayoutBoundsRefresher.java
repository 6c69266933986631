package unnamed;

import android.os.Build;

public final class LayoutBoundsRefresher implements Runnable {

    @Override
    public final void run() {
        dq0 views = i4.P0;
        // Holds the lock on i4.P0 while walking its first b entries.
        synchronized (views) {
            int sdk = Build.VERSION.SDK_INT;
            Object[] entries = views.a;
            int count = views.b;

            for (int index = 0; index < count; ++index) {
                i4 view = (i4) entries[index];
                // On API 30 and later every root is refreshed. Earlier, a root is refreshed only
                // if re-reading SystemProps.showLayoutBounds() changed its layout-bounds flag.
                if (sdk >= 30) {
                    i4.n(view.getRoot());
                } else {
                    boolean showLayoutBounds = view.getShowLayoutBounds();
                    Class loadedClass = i4.M0;
                    view.setShowLayoutBounds(SystemProps.showLayoutBounds());
                    if (showLayoutBounds != view.getShowLayoutBounds()) {
                        i4.n(view.getRoot());
                    }
                }
            }
        }
    }
}
