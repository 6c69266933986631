/*
 * Extends Lifecycle with onPreKeyEvent and onKeyEvent, each taking an Android KeyEvent and
 * returning a boolean.
 */
package unnamed;

import android.view.KeyEvent;

public interface KeyEventHandler extends Lifecycle {
    public abstract boolean onKeyEvent(KeyEvent keyEvent);

    public abstract boolean onPreKeyEvent(KeyEvent keyEvent);
}
