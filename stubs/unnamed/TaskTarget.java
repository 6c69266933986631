package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Compose UI's Modifier.Node under a renamed name: attached to a layout, possibly placed, reading modifier locals. */
public class TaskTarget implements Lifecycle {
    public TaskTarget owner = this;
    public boolean attached;
    public boolean isPlaced;
    public LayoutDirection layoutDirection = LayoutDirection.Ltr;
    /** Modifier-local values this node can read. */
    public final Map<Object, Object> locals = new HashMap<>();

    public void onAttach() {
    }

    public void onDetach() {
    }
}
