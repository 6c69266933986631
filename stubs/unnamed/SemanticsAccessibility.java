package unnamed;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Stand-in for Compose UI's accessibility delegate, its host view and the androidx node-info compat types. */
final class SemanticsAccessibility {
    /**
     * Slot i holds the value i here. Compose fills the 32 slots with its
     * accessibility_custom_action resource ids.
     */
    static final IntArrayList CUSTOM_ACTION_IDS = new IntArrayList(32);
    final AccessibilityManager accessibilityManager;
    final ComposeHostView view;
    final IntPairMap drawingOrders = new IntPairMap();
    final SparseObjectMap actionLabels = new SparseObjectMap();
    final SparseObjectMap actionIds = new SparseObjectMap();
    final SpanCache spanCache = new SpanCache();
    final IntPairMap traversalBefore = new IntPairMap();
    final IntPairMap traversalAfter = new IntPairMap();
    final String extraDataKey = "android.view.accessibility.extra.EXTRA_DATA_TEST_TRAVERSALBEFORE_VAL";
    int focusedId = Integer.MIN_VALUE;
    int inputFocusedId = Integer.MIN_VALUE;
    boolean cachingEnabled;
    NodeInfoCompat focusedInfo;
    NodeInfoCompat inputFocusedInfo;

    SemanticsAccessibility(ComposeHostView view) {
        this.view = view;
        this.accessibilityManager = (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /** The semantics nodes by id, each with its bounds; the root stands under -1, the host view. */
    IntKeyMap getCurrentNodes() {
        // Every node goes in with its stored bounds. Compose leaves out nodes that other nodes
        // cover or that lie outside the view.
        IntKeyMap nodes = new IntKeyMap();
        collect(view.getSemanticsOwner().getRootNode(), nodes, true);
        return nodes;
    }

    private static void collect(SemanticsTreeNode node, IntKeyMap nodes, boolean root) {
        nodes.put(root ? -1 : node.id, new SemanticsEntry(node, node.bounds));
        for (SemanticsTreeNode child : node.children) collect(child, nodes, false);
    }

    Rect getBoundsInScreen(SemanticsEntry entry) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Rect bounds = new Rect(entry.bounds);
        bounds.offset(location[0], location[1]);
        return bounds;
    }

    void addExtraData(int virtualId, NodeInfoCompat info, String key, Bundle arguments) {
        // Only these two keys get an answer here. Compose also answers the traversal-after key and
        // text character locations, and it writes the before id only when one exists, whereas this
        // stub writes -1 when none is stored.
        if (extraDataKey.equals(key)) {
            info.info.getExtras().putInt(key, traversalBefore.get(virtualId));
        } else if ("androidx.compose.ui.semantics.id".equals(key)) {
            info.info.getExtras().putInt(key, virtualId);
        }
    }

    /** Text longer than a parcel carries safely is cut to 100000 characters. */
    static CharSequence trimText(Spannable text) {
        // A cut at 100000 can split a surrogate pair here. Compose steps back one character when
        // the cut would fall between the two halves.
        return text.length() <= 100000 ? text : text.subSequence(0, 100000);
    }

    /** The text a reader moves through: the description of a non-field, else the node's text. */
    static String getIterableText(SemanticsTreeNode node) {
        PropertyMap props = node.unmergedConfig.props;
        if (props.contains(SemanticsProps.contentDescription) && !props.contains(SemanticsProps.editableText)) {
            return (String) ListUtils.firstOrNull((List) props.get(SemanticsProps.contentDescription));
        }
        AnnotatedText text = ComposeUtils.getAnnotatedText(node);
        return text == null ? null : text.text;
    }

    /**
     * Without a range this gives -1, and it ignores a content description. Compose uses the range
     * only when the node has no content description, and otherwise falls back to its tracked
     * cursor position.
     */
    int getSelectionStart(SemanticsTreeNode node) {
        Object range = node.unmergedConfig.props.get(SemanticsProps.textSelectionRange);
        return range == null ? -1 : TextRange.startOf(((TextRange) range).packed);
    }

    int getSelectionEnd(SemanticsTreeNode node) {
        Object range = node.unmergedConfig.props.get(SemanticsProps.textSelectionRange);
        return range == null ? -1 : TextRange.endOf(((TextRange) range).packed);
    }

    static boolean canScrollForward(ScrollRange range) {
        float value = ((Number) range.value.get()).floatValue();
        float max = ((Number) range.maxValue.get()).floatValue();
        return range.reverseScrolling ? value > 0.0F : value < max;
    }

    static boolean canScrollBackward(ScrollRange range) {
        float value = ((Number) range.value.get()).floatValue();
        float max = ((Number) range.maxValue.get()).floatValue();
        return range.reverseScrolling ? value < max : value > 0.0F;
    }
}

class ComposeHostView extends View {
    ViewTreeOwners viewTreeOwners;
    SemanticsOwner semanticsOwner;
    final AndroidViewsHandler androidViewsHandler = new AndroidViewsHandler();
    final ClipboardManagerCompat clipboardManager;
    DisplayDensity density;

    ComposeHostView(Context context, SemanticsOwner semanticsOwner) {
        super(context);
        this.semanticsOwner = semanticsOwner;
        this.clipboardManager = new ClipboardManagerCompat((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE));
        this.density = new DisplayDensity(context.getResources().getDisplayMetrics().density, context.getResources().getConfiguration().fontScale);
    }

    ViewTreeOwners getViewTreeOwners() {
        return viewTreeOwners;
    }

    SemanticsOwner getSemanticsOwner() {
        return semanticsOwner;
    }

    AndroidViewsHandler getAndroidViewsHandler$ui() {
        return androidViewsHandler;
    }

    /**
     * Always null here. Compose's host view returns the resolver that turns font families into
     * typefaces.
     */
    Object getFontFamilyResolver() {
        return null;
    }

    DisplayDensity getDensity() {
        return density;
    }

    ClipboardManagerCompat getClipboardManagerCompat() {
        return clipboardManager;
    }
}

final class ViewTreeOwners {
    final LifecycleOwnerRef lifecycleOwner;

    ViewTreeOwners(LifecycleOwnerRef lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }
}

/** Android views embedded in the layout tree, by their layout node. */
final class AndroidViewsHandler {
    final Map<Object, View> layoutNodeToHolder = new HashMap<>();

    Map<Object, View> getLayoutNodeToHolder() {
        return layoutNodeToHolder;
    }
}

final class ClipboardManagerCompat {
    final ClipboardManager manager;

    ClipboardManagerCompat(ClipboardManager manager) {
        this.manager = manager;
    }
}

final class SpanCache {
    final Object urlSpans = new WeakHashMap<>();
    final Object linkUrlSpans = new WeakHashMap<>();
    final Object clickableSpans = new WeakHashMap<>();
}

final class NodeInfoCompat {
    final AccessibilityNodeInfo info;
    int parentId = -1;
    int virtualId = -1;

    NodeInfoCompat(AccessibilityNodeInfo info) {
        this.info = info;
    }

    /** Properties older releases lack are kept as bits in one extras int. */
    void setBooleanProperty(int property, boolean value) {
        Bundle extras = info.getExtras();
        String key = "androidx.view.accessibility.AccessibilityNodeInfoCompat.BOOLEAN_PROPERTY_KEY";
        int bits = extras.getInt(key, 0) & ~property;
        extras.putInt(key, bits | (value ? property : 0));
    }

    void setClassName(CharSequence name) {
        info.setClassName(name);
    }

    void addAction(ActionCompat action) {
        info.addAction(action.action);
    }

    CharSequence getText() {
        return info.getText();
    }
}

final class ActionCompat {
    static final ActionCompat ACCESSIBILITY_FOCUS = new ActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS, 64, null, null);
    static final ActionCompat CLEAR_ACCESSIBILITY_FOCUS = new ActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS, 128, null, null);
    static final ActionCompat SCROLL_FORWARD = new ActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD, 4096, null, null);
    static final ActionCompat SCROLL_BACKWARD = new ActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD, 8192, null, null);
    static final ActionCompat SCROLL_UP = new ActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP, android.R.id.accessibilityActionScrollUp, null, null);
    static final ActionCompat SCROLL_DOWN = new ActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN, android.R.id.accessibilityActionScrollDown, null, null);
    static final ActionCompat SCROLL_LEFT = new ActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT, android.R.id.accessibilityActionScrollLeft, null, null);
    static final ActionCompat SCROLL_RIGHT = new ActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT, android.R.id.accessibilityActionScrollRight, null, null);
    final AccessibilityNodeInfo.AccessibilityAction action;

    /**
     * The command argument is dropped here, whereas androidx keeps it and runs it when the action
     * is performed.
     */
    ActionCompat(Object action, int id, CharSequence label, Object command) {
        this.action = action != null ? (AccessibilityNodeInfo.AccessibilityAction) action : new AccessibilityNodeInfo.AccessibilityAction(id, label);
    }

    ActionCompat(CharSequence label, int id) {
        this(null, id, label, null);
    }
}

/** Hands node-info requests for virtual views to the controller. */
class NodeProviderLegacy extends AccessibilityNodeProvider {
    final StartTmController controller;

    NodeProviderLegacy(StartTmController controller) {
        this.controller = controller;
    }

    /**
     * Only node creation reaches the controller. performAction and findFocus keep the platform
     * defaults, false and null, while Compose routes them to its delegate.
     */
    @Override
    public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        NodeInfoCompat info = controller.createAccessibilityNodeInfo(virtualViewId);
        return info == null ? null : info.info;
    }
}

final class NodeProviderApi26 extends NodeProviderLegacy {
    NodeProviderApi26(StartTmController controller) {
        super(controller);
    }

    @Override
    public void addExtraDataToAccessibilityNodeInfo(int virtualViewId, AccessibilityNodeInfo info, String extraDataKey, Bundle arguments) {
        ((SemanticsAccessibility) controller.store).addExtraData(virtualViewId, new NodeInfoCompat(info), extraDataKey, arguments);
    }
}

final class Api34Support {
    private Api34Support() {
    }

    static boolean isAllowed(AccessibilityManager manager) {
        return manager.isRequestFromAccessibilityTool();
    }

    static void setFlag(AccessibilityNodeInfo info, boolean sensitive) {
        info.setAccessibilityDataSensitive(sensitive);
    }
}

final class Api30Support {
    private Api30Support() {
    }

    static void setStateDescription(AccessibilityNodeInfo info, CharSequence description) {
        info.setStateDescription(description);
    }
}

final class NodeAttributes {
    private NodeAttributes() {
    }

    /** Whether a reader should stop at the node. */
    static boolean importanceFor(SemanticsTreeNode node) {
        return ComposeUtils.isScreenReaderFocusable(node, null) || node.unmergedConfig.props.contains(SemanticsActions.onClick);
    }

    /** Typeface.BOLD for weights from 600, plus Typeface.ITALIC for style 1. */
    static int typefaceStyle(FontWeightValue weight, int style) {
        return (weight.weight >= 600 ? 1 : 0) | (style == 1 ? 2 : 0);
    }

    static boolean isHidden(SemanticsTreeNode node) {
        return node.layoutNode != null && !node.layoutNode.isPlaced();
    }
}

final class CollectionSupport {
    private CollectionSupport() {
    }

    static void applyCollectionInfo(NodeInfoCompat info, SemanticsTreeNode node) {
        GridSize grid = (GridSize) node.getConfig().props.get(SemanticsProps.collectionInfo);
        // Only the CollectionInfo key is read, so a node marked only as a selectable group gets no
        // collection info here. Compose derives that group's rows and columns from its children.
        if (grid != null) info.info.setCollectionInfo(AccessibilityNodeInfo.CollectionInfo.obtain(grid.rowCount, grid.columnCount, false, 0));
    }

    /** Stacked side by side when the first two nodes lie further apart across than down. */
    static boolean isHorizontal(List nodes) {
        if (nodes.size() < 2) return true;
        Rect a = ((SemanticsTreeNode) nodes.get(0)).bounds;
        Rect b = ((SemanticsTreeNode) nodes.get(1)).bounds;
        return Math.abs(a.left - b.left) >= Math.abs(a.top - b.top);
    }
}

final class UiHelpers {
    private UiHelpers() {
    }

    static String roleClassName(byte role) {
        switch (role) {
            case 0: return "android.widget.Button";
            case 1: return "android.widget.CheckBox";
            case 3: return "android.widget.RadioButton";
            case 5: return "android.widget.ImageView";
            case 6: return "android.widget.Spinner";
            case 7: return "android.widget.NumberPicker";
            default: return null;
        }
    }

    static boolean idEquals(long a, long b) {
        return a == b;
    }

    /** The embedded view whose id is the semantics id, or null. */
    static View lookupHolder(AndroidViewsHandler handler, int id) {
        for (View view : handler.getLayoutNodeToHolder().values()) {
            if (view.getId() == id) return view;
        }
        return null;
    }
}

final class Helpers {
    private Helpers() {
    }

    /** Adds the page actions the node offers (API 29). */
    static void applyExtraInfo(NodeInfoCompat info, SemanticsTreeNode node) {
        if (!ComposeUtils.isEnabled(node)) return;
        PropertyMap props = node.unmergedConfig.props;
        SemanticsKey[] keys = {SemanticsActions.pageUp, SemanticsActions.pageDown, SemanticsActions.pageLeft, SemanticsActions.pageRight};
        int[] ids = {android.R.id.accessibilityActionPageUp, android.R.id.accessibilityActionPageDown,
                android.R.id.accessibilityActionPageLeft, android.R.id.accessibilityActionPageRight};
        for (int i = 0; i < keys.length; i++) {
            LabeledAction action = (LabeledAction) props.get(keys[i]);
            if (action != null) info.addAction(new ActionCompat(action.label, ids[i]));
        }
    }
}

final class IntKeyMap {
    final Map<Integer, Object> values = new HashMap<>();

    Object get(int key) {
        return values.get(key);
    }

    boolean containsKey(int key) {
        return values.containsKey(key);
    }

    void put(int key, Object value) {
        values.put(key, value);
    }
}

/** int → int map answering -1 for a missing key. */
final class IntPairMap {
    final Map<Integer, Integer> values = new HashMap<>();

    int get(int key) {
        Integer value = values.get(key);
        return value == null ? -1 : value;
    }

    void put(int key, int value) {
        values.put(key, value);
    }
}

/** int → object map with its keys sorted in an array. */
final class SparseObjectMap {
    int[] keys = new int[0];
    Object[] values = new Object[0];
    int size;

    void put(int key, Object value) {
        int at = Arrays.binarySearch(keys, 0, size, key);
        if (at >= 0) {
            values[at] = value;
            return;
        }
        at = -at - 1;
        keys = Arrays.copyOf(keys, size + 1);
        values = Arrays.copyOf(values, size + 1);
        System.arraycopy(keys, at, keys, at + 1, size - at);
        System.arraycopy(values, at, values, at + 1, size - at);
        keys[at] = key;
        values[at] = value;
        size++;
    }

    Object get(int key) {
        int at = Arrays.binarySearch(keys, 0, size, key);
        return at >= 0 ? values[at] : null;
    }
}

final class ObjectIntMap {
    final Map<Object, Integer> values = new HashMap<>();
}

final class MapFactory {
    private MapFactory() {
    }

    static ObjectIntMap create() {
        return new ObjectIntMap();
    }
}

/** The ids handed to custom actions, one per slot. */
final class IntArrayList {
    final int[] values;
    final int size;

    IntArrayList(int count) {
        values = new int[count];
        for (int i = 0; i < count; i++) values[i] = i;
        size = count;
    }

    int elementAt(int index) {
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException("Index " + index + " must be in 0.." + (size - 1));
        return values[index];
    }
}
