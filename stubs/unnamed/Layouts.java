package unnamed;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;

/** Stand-ins for Compose UI layout internals (Placeable, placement scope, measure scope, alignments, derived-state bookkeeping, text-field scroller, AndroidComposeView), used by LayoutTask, DrawContentLambda and LayoutBoundsRefresher. */
final class Placeable {
    final int width;
    final int height;
    final Object parentData;

    Placeable(int width, int height, Object parentData) {
        this.width = width;
        this.height = height;
        this.parentData = parentData;
    }

    Object getParentData() {
        return parentData;
    }
}

/** Placement scope: records where each placeable went. */
class PlacementScope {
    final List<Object[]> placed = new ArrayList<>();

    static void place(PlacementScope scope, Placeable child, int x, int y) {
        scope.placed.add(new Object[]{child, x, y});
    }

    static void placeRelative(PlacementScope scope, Placeable child, int x, int y) {
        place(scope, child, x, y);
    }
}

interface IntrinsicMeasureScope {
    LayoutDirection getLayoutDirection();
}

/** Measure scope: density and direction. */
final class MeasureScope implements IntrinsicMeasureScope {
    final float density;
    final LayoutDirection direction;

    MeasureScope(float density, LayoutDirection direction) {
        this.density = density;
        this.direction = direction;
    }

    int roundToPx(float dp) {
        return Math.round(dp * density);
    }

    @Override
    public LayoutDirection getLayoutDirection() {
        return direction;
    }
}

/** Alignment.Horizontal: where a child of the given size goes in the space. */
interface HorizontalAligner {
    int align(int size, int space, LayoutDirection direction);
}

/** Alignment.Vertical: where a child of the given size goes in the space. */
interface VerticalAligner {
    int align(int size, int space);
}

/** A child's own cross-axis alignment. */
final class CrossAxisAlignment {
    final HorizontalAligner alignment;

    CrossAxisAlignment(HorizontalAligner alignment) {
        this.alignment = alignment;
    }
}

/** A Row/Column child's parent data. */
final class RowColumnParentData {
    final CrossAxisAlignment crossAxisAlignment;

    RowColumnParentData(CrossAxisAlignment crossAxisAlignment) {
        this.crossAxisAlignment = crossAxisAlignment;
    }
}

/** A Row's measure policy: its vertical alignment. */
final class RowMeasurePolicy {
    final VerticalAligner verticalAlignment;

    RowMeasurePolicy(VerticalAligner verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }
}

/** A state object whose reads a derived state records. */
interface StateObject {
}

final class DerivedSnapshotState {
}

final class IntRef {
    int a;
}

/** Object-to-int map: d finds a key's slot (negative when absent), g sets a value, c holds values. */
final class MutableObjectIntMap {
    final ArrayList<Object> keys = new ArrayList<>();
    int[] c = new int[0];

    int d(Object key) {
        return keys.indexOf(key);
    }

    void g(int value, Object key) {
        int slot = d(key);
        if (slot < 0) {
            keys.add(key);
            c = java.util.Arrays.copyOf(c, keys.size());
            slot = keys.size() - 1;
        }
        c[slot] = value;
    }
}

final class Preconditions {
    static void throwIllegalStateException(String message) {
        throw new IllegalStateException(message);
    }
}

/** A rectangle. */
final class Rect {
    final float left, top, right, bottom;

    Rect(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}

/** Text layout: the cursor's rectangle at an offset. */
interface TextLayoutResult {
    Rect getCursorRect(int offset);
}

final class TextLayoutResultProxy {
    final TextLayoutResult value;

    TextLayoutResultProxy(TextLayoutResult value) {
        this.value = value;
    }
}

/** Offset mapping from the original text to the shown one. */
interface OffsetMapping {
    int originalToTransformed(int offset);
}

interface FloatValue {
    float getFloatValue();
}

/** Text-field scroll: the offset that keeps the cursor in view. */
final class TextFieldScrollerPosition {
    float offset;
    final FloatValue offsetState = () -> offset;

    void update(Orientation orientation, Rect cursor, int containerSize, int textFieldSize) {
        float start = orientation == Orientation.Horizontal ? cursor.left : cursor.top;
        float end = orientation == Orientation.Horizontal ? cursor.right : cursor.bottom;
        if (start < offset) {
            offset = start;
        } else if (end > offset + containerSize) {
            offset = end - containerSize;
        }
        offset = Math.max(0, Math.min(offset, Math.max(0, textFieldSize - containerSize)));
    }
}

final class HorizontalScrollLayoutModifier {
    final TextFieldScrollerPosition scrollerPosition;
    final int cursorOffset;
    final OffsetMapping offsetMapping;
    final Function0 textLayoutResultProvider;

    HorizontalScrollLayoutModifier(TextFieldScrollerPosition scrollerPosition, int cursorOffset, OffsetMapping offsetMapping, Function0 textLayoutResultProvider) {
        this.scrollerPosition = scrollerPosition;
        this.cursorOffset = cursorOffset;
        this.offsetMapping = offsetMapping;
        this.textLayoutResultProvider = textLayoutResultProvider;
    }
}

final class TextFieldScroll {
    static final int CURSOR_WIDTH = 2;

    /** The cursor's rectangle in the scroller: from the layout, else at the start edge. */
    static Rect getCursorRectInScroller(PlacementScope scope, int cursor, OffsetMapping offsetMapping, TextLayoutResult layout, boolean rtl, int width) {
        if (layout == null) {
            float left = rtl ? width - CURSOR_WIDTH : 0;
            return new Rect(left, 0, left + CURSOR_WIDTH, 0);
        }
        Rect rect = layout.getCursorRect(offsetMapping.originalToTransformed(cursor));
        return new Rect(rect.left, rect.top, rect.left + CURSOR_WIDTH, rect.bottom);
    }
}

/** Draws a content item into a draw scope. */
interface DrawContent {
    void draw(DrawScope scope, boolean flipX, int flags, boolean align);
}

class DrawScope {
}

final class Flags {
    /** A recording composer tracks no changes, so the flags pass on as they are. */
    static int normalize(int flags) {
        return flags;
    }
}

final class ContentRenderer {
    static void draw(boolean flipX, DrawContent content, DrawScope scope, int flags, int align) {
        content.draw(scope, flipX, flags, align != 0);
    }
}

/** The root layout of a compose view; counts its layer refreshes. */
final class LayoutRoot {
    int refreshes;
}

/** A compose view: its root and whether it shows layout bounds. */
final class AndroidComposeView {
    static final ObjectVector composeViews = new ObjectVector(new Object[16]);
    final LayoutRoot root = new LayoutRoot();
    boolean showLayoutBounds;

    LayoutRoot getRoot() {
        return root;
    }

    boolean getShowLayoutBounds() {
        return showLayoutBounds;
    }

    void setShowLayoutBounds(boolean show) {
        showLayoutBounds = show;
    }

    static void invalidateLayers(LayoutRoot root) {
        root.refreshes++;
    }
}

final class SystemProps {
    /** The debug.layout system property, read through android.os.SystemProperties. */
    static boolean showLayoutBounds() {
        try {
            return (Boolean) Class.forName("android.os.SystemProperties").getMethod("getBoolean", String.class, boolean.class)
                    .invoke(null, "debug.layout", false);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
