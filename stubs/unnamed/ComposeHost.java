package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for Compose's composer: a recorder, not a renderer.
 * Composables add {@link Node}s to a tree: {@link #text}, {@link #spacer}, and
 * {@link #begin}/{@link #end} for containers (a BUTTON or clickable ROW holds the click handler,
 * its label is the text of its children). A layout node made by {@link #createNode}/{@link #useNode}
 * is a COLUMN closed by {@link #endNode}. Reading: {@link #root()} is a COLUMN; walk {@link Node#children};
 * {@link Node#label()} joins the texts under a node; {@link Node#click()} runs its handler.
 * Remembered slots start as {@link ComposerMarkers#EMPTY} (returned by {@link #rememberedValue()});
 * composition locals come from {@link #provide} or the key's default.
 */
public class ComposeHost {
    public static final String COLUMN = "column";
    public static final String TEXT = "text";
    public static final String BUTTON = "button";
    public static final String ROW = "row";
    public static final String SPACER = "spacer";
    public static final String BOX = "box";

    /** One recorded emission. */
    public static final class Node {
        public final String kind;
        public final String text;
        public final Runnable onClick;
        public final Object modifier;
        public final List<Node> children = new ArrayList<>();

        public Node(String kind, String text, Runnable onClick, Object modifier) {
            this.kind = kind;
            this.text = text;
            this.onClick = onClick;
            this.modifier = modifier;
        }

        /** This node's text, or the texts of its descendants joined by a space. */
        public String label() {
            if (text != null) {
                return text;
            }
            StringBuilder sb = new StringBuilder();
            for (Node child : children) {
                String part = child.label();
                if (!part.isEmpty()) {
                    sb.append(sb.length() > 0 ? " " : "").append(part);
                }
            }
            return sb.toString();
        }

        public void click() {
            if (onClick != null) {
                onClick.run();
            }
        }
    }

    /** Inserting: a recorder always composes anew, so nodes are created. */
    public boolean inserting = true;
    /** The compound key hash, made from the open group keys. */
    public long compoundKeyHash;
    private final Node root = new Node(COLUMN, null, null, null);
    private final Deque<Node> open = new ArrayDeque<>();
    private final Deque<Long> keys = new ArrayDeque<>();
    private final List<Object> slots = new ArrayList<>();
    private int slot;
    private final CompositionLocalMap locals = new CompositionLocalMap();

    public ComposeHost() {
        open.push(root);
    }

    public Node root() {
        return root;
    }

    public void provide(LocalKey key, Object value) {
        locals.values.put(key, value);
    }

    // Recording.

    public Node text(String text) {
        return add(new Node(TEXT, text, null, null));
    }

    public Node spacer(Object modifier) {
        return add(new Node(SPACER, null, null, modifier));
    }

    /** Opens a container (BUTTON, ROW, BOX, COLUMN); later emissions go into it until end(). */
    public Node begin(String kind, Runnable onClick, Object modifier) {
        Node node = add(new Node(kind, null, onClick, modifier));
        open.push(node);
        return node;
    }

    public void end() {
        if (open.size() > 1) {
            open.pop();
        }
    }

    private Node add(Node node) {
        open.peek().children.add(node);
        return node;
    }

    // Groups and slots.

    public void startRestartGroup(int key) {
        startGroup(key);
    }

    public RestartScope endRestartGroup() {
        endGroup();
        return new RestartScope();
    }

    public void startReplaceGroup(int key) {
        startGroup(key);
    }

    public void endReplaceGroup() {
        endGroup();
    }

    /** Ends a layout node's group: closes the layout node made by createNode or useNode. */
    public void endNode() {
        end();
    }

    private void startGroup(int key) {
        keys.push(compoundKeyHash);
        compoundKeyHash = Long.rotateLeft(compoundKeyHash, 3) ^ key;
    }

    private void endGroup() {
        if (!keys.isEmpty()) {
            compoundKeyHash = keys.pop();
        }
    }

    public void startDefaults() {
    }

    public void endDefaults() {
    }

    public boolean getDefaultsInvalid() {
        return false;
    }

    /** A recorder composes every pass: nothing is skipped. */
    public boolean shouldExecute(int force, boolean changed) {
        return true;
    }

    public void skipToGroupEnd() {
    }

    /** The next slot in call order; a new slot holds ComposerMarkers.EMPTY. */
    public Object rememberedValue() {
        if (slot == slots.size()) {
            slots.add(ComposerMarkers.EMPTY);
        }
        return slots.get(slot++);
    }

    /** Stores value in the slot just read. */
    public void updateRememberedValue(Object value) {
        slots.set(slot - 1, value);
    }

    /** Whether value differs from the slot's; a new slot always differs. */
    public boolean changed(Object value) {
        Object previous = rememberedValue();
        if (previous == ComposerMarkers.EMPTY || !Objects.equals(previous, value)) {
            updateRememberedValue(value);
            return true;
        }
        return false;
    }

    public boolean changedInstance(Object value) {
        Object previous = rememberedValue();
        if (previous != value) {
            updateRememberedValue(value);
            return true;
        }
        return false;
    }

    public Object consume(Object key) {
        return locals.get(key);
    }

    public CompositionLocalMap getCurrentCompositionLocalMap() {
        return locals;
    }

    // Layout nodes.

    public void startNode() {
    }

    public void createNode(Object factory) {
        begin(COLUMN, null, null);
    }

    public void useNode() {
        begin(COLUMN, null, null);
    }
}
