package unnamed;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Stand-in for Compose UI's semantics tree: keys, configurations, nodes and their property values. */
class SemanticsKey {
    final String name;

    SemanticsKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

final class PropertyMap {
    final Map<Object, Object> values = new LinkedHashMap<>();

    boolean contains(Object key) {
        return values.containsKey(key);
    }

    Object get(Object key) {
        return values.get(key);
    }

    void set(Object key, Object value) {
        values.put(key, value);
    }
}

final class SemanticsConfig {
    final PropertyMap props = new PropertyMap();
    boolean mergeDescendants;

    Object require(SemanticsKey key) {
        if (!props.contains(key)) throw new IllegalStateException("Key not present: " + key + " - consider getOrElse or getOrNull");
        return props.get(key);
    }
}

final class SemanticsProps {
    private SemanticsProps() {
    }

    static final SemanticsKey hidden = new SemanticsKey("HideFromAccessibility");
    static final SemanticsKey editableText = new SemanticsKey("EditableText");
    static final SemanticsKey text = new SemanticsKey("Text");
    static final SemanticsKey role = new SemanticsKey("Role");
    static final SemanticsKey error = new SemanticsKey("Error");
    static final SemanticsKey stateDescription = new SemanticsKey("StateDescription");
    static final SemanticsKey toggleableState = new SemanticsKey("ToggleableState");
    static final SemanticsKey selected = new SemanticsKey("Selected");
    static final SemanticsKey contentDescription = new SemanticsKey("ContentDescription");
    static final SemanticsKey testTag = new SemanticsKey("TestTag");
    static final SemanticsKey heading = new SemanticsKey("Heading");
    static final SemanticsKey password = new SemanticsKey("Password");
    static final SemanticsKey isEditable = new SemanticsKey("IsEditable");
    static final SemanticsKey maxTextLength = new SemanticsKey("MaxTextLength");
    static final SemanticsKey focused = new SemanticsKey("Focused");
    static final SemanticsKey disabled = new SemanticsKey("Disabled");
    static final SemanticsKey invisible = new SemanticsKey("InvisibleToUser");
    static final SemanticsKey progressRange = new SemanticsKey("ProgressBarRangeInfo");
    static final SemanticsKey collectionInfo = new SemanticsKey("CollectionInfo");
    static final SemanticsKey collectionItemInfo = new SemanticsKey("CollectionItemInfo");
    static final SemanticsKey selectableGroup = new SemanticsKey("SelectableGroup");
    static final SemanticsKey horizontalScroll = new SemanticsKey("HorizontalScrollAxisRange");
    static final SemanticsKey verticalScroll = new SemanticsKey("VerticalScrollAxisRange");
    static final SemanticsKey paneTitle = new SemanticsKey("PaneTitle");
    static final SemanticsKey shape = new SemanticsKey("Shape");
    static final SemanticsKey textSelectionRange = new SemanticsKey("TextSelectionRange");
}

final class SemanticsActions {
    private SemanticsActions() {
    }

    static final SemanticsKey onClick = new SemanticsKey("OnClick");
    static final SemanticsKey onLongClick = new SemanticsKey("OnLongClick");
    static final SemanticsKey copy = new SemanticsKey("CopyText");
    static final SemanticsKey cut = new SemanticsKey("CutText");
    static final SemanticsKey paste = new SemanticsKey("PasteText");
    static final SemanticsKey setText = new SemanticsKey("SetText");
    static final SemanticsKey performImeAction = new SemanticsKey("PerformImeAction");
    static final SemanticsKey setSelection = new SemanticsKey("SetSelection");
    static final SemanticsKey getTextLayoutResult = new SemanticsKey("GetTextLayoutResult");
    static final SemanticsKey setProgress = new SemanticsKey("SetProgress");
    static final SemanticsKey scrollBy = new SemanticsKey("ScrollBy");
    static final SemanticsKey expand = new SemanticsKey("Expand");
    static final SemanticsKey collapse = new SemanticsKey("Collapse");
    static final SemanticsKey dismiss = new SemanticsKey("Dismiss");
    static final SemanticsKey customActions = new SemanticsKey("CustomActions");
    static final SemanticsKey pageUp = new SemanticsKey("PageUp");
    static final SemanticsKey pageDown = new SemanticsKey("PageDown");
    static final SemanticsKey pageLeft = new SemanticsKey("PageLeft");
    static final SemanticsKey pageRight = new SemanticsKey("PageRight");
}

final class TestTagProps {
    private TestTagProps() {
    }

    static final SemanticsKey asResourceId = AccessibilityKeys.testTagsAsResourceId;
    static final SemanticsKey className = AccessibilityKeys.accessibilityClassName;
}

final class SemanticsTreeNode {
    final int id;
    final LayoutTreeNode layoutNode;
    final SemanticsConfig unmergedConfig;
    final List<SemanticsTreeNode> children = new ArrayList<>();
    SemanticsTreeNode parent;
    boolean isFake;
    Rect bounds = new Rect();

    SemanticsTreeNode(int id, LayoutTreeNode layoutNode, SemanticsConfig unmergedConfig) {
        this.id = id;
        this.layoutNode = layoutNode;
        this.unmergedConfig = unmergedConfig;
    }

    /** The own configuration, with the properties of non-merging children added when it merges. */
    SemanticsConfig getConfig() {
        if (!unmergedConfig.mergeDescendants) return unmergedConfig;
        SemanticsConfig merged = new SemanticsConfig();
        merged.mergeDescendants = true;
        merged.props.values.putAll(unmergedConfig.props.values);
        for (SemanticsTreeNode child : children) {
            if (child.unmergedConfig.mergeDescendants) continue;
            for (Map.Entry<Object, Object> entry : child.getConfig().props.values.entrySet()) {
                // A key that the parent or an earlier child already holds keeps that first value
                // here. Compose instead combines the two values through the key's merge policy,
                // which for ContentDescription and Text joins the lists.
                merged.props.values.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
        return merged;
    }

    SemanticsTreeNode getParent() {
        return parent;
    }

    boolean isLeaf() {
        return children.isEmpty();
    }

    /**
     * The flags are ignored, and every stored child comes back in insertion order. Compose's
     * getChildren filters children by its options, such as whether fake or replaced nodes count.
     */
    static List getChildren(int flags, SemanticsTreeNode node) {
        return node.children;
    }
}

final class SemanticsEntry {
    final SemanticsTreeNode node;
    final Rect bounds;

    SemanticsEntry(SemanticsTreeNode node, Rect bounds) {
        this.node = node;
        this.bounds = bounds;
    }
}

final class SemanticsOwner {
    final SemanticsTreeNode root;

    SemanticsOwner(SemanticsTreeNode root) {
        this.root = root;
    }

    SemanticsTreeNode getRootNode() {
        return root;
    }
}

final class RoleValue {
    final byte value;

    RoleValue(byte value) {
        this.value = value;
    }
}

enum ToggleState { On, Off, Indeterminate }

enum HeadingMarker { INSTANCE }

final class LabeledAction {
    final String label;
    final Object action;

    LabeledAction(String label, Object action) {
        this.label = label;
        this.action = action;
    }
}

final class ScrollRange {
    final Supplier value;
    final Supplier maxValue;
    final boolean reverseScrolling;

    ScrollRange(Supplier value, Supplier maxValue, boolean reverseScrolling) {
        this.value = value;
        this.maxValue = maxValue;
        this.reverseScrolling = reverseScrolling;
    }
}

final class FloatRange {
    final float start;
    final float end;

    FloatRange(float start, float end) {
        this.start = start;
        this.end = end;
    }
}

final class ProgressInfo {
    static final ProgressInfo INDETERMINATE = new ProgressInfo(0.0F, new FloatRange(0.0F, 0.0F), 0);
    final float current;
    final FloatRange range;
    final int steps;

    ProgressInfo(float current, FloatRange range, int steps) {
        this.current = current;
        this.range = range;
        this.steps = steps;
    }
}

final class GridSize {
    final int rowCount;
    final int columnCount;

    GridSize(int rowCount, int columnCount) {
        this.rowCount = rowCount;
        this.columnCount = columnCount;
    }
}
