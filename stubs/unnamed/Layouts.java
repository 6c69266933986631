package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Stand-ins for Compose UI layout internals under short names (Placeable, placement scope, measure scope, alignments, derived-state bookkeeping, text-field scroller), used by LayoutTask, DrawContentLambda and LayoutBoundsRefresher. */
final class ez0 {
    /** width, height and parent data */
    final int d;
    final int e;
    final Object data;

    ez0(int width, int height, Object data) {
        this.d = width;
        this.e = height;
        this.data = data;
    }

    Object j() {
        return data;
    }
}

/** Placement scope: records where each placeable went. */
class dz0 {
    final List<Object[]> placed = new ArrayList<>();

    static void h(dz0 scope, ez0 child, int x, int y) {
        scope.placed.add(new Object[]{child, x, y});
    }

    static void j(dz0 scope, ez0 child, int x, int y) {
        h(scope, child, x, y);
    }
}

interface pa0 {
    LayoutDirection getLayoutDirection();
}

/** Measure scope: density and direction. */
final class tn0 implements pa0 {
    final float density;
    final LayoutDirection direction;

    tn0(float density, LayoutDirection direction) {
        this.density = density;
        this.direction = direction;
    }

    int Q(float dp) {
        return Math.round(dp * density);
    }

    @Override
    public LayoutDirection getLayoutDirection() {
        return direction;
    }
}

interface CrossAxisAlignment {
    int a(int size, int space, LayoutDirection direction);
}

interface VerticalAligner {
    int a(int size, int space);
}

final class nq {
    final CrossAxisAlignment a;

    nq(CrossAxisAlignment a) {
        this.a = a;
    }
}

final class d71 {
    final nq c;

    d71(nq c) {
        this.c = c;
    }
}

final class f71 {
    final VerticalAligner b;

    f71(VerticalAligner b) {
        this.b = b;
    }
}

/** A state object whose reads a derived state records. */
interface bg1 {
}

final class pt {
}

final class fa0 {
    int a;
}

/** Object-to-int map: d finds a key's slot (negative when absent), g sets a value, c holds values. */
final class zp0 {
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

final class sg {
    static void o(String message) {
        throw new IllegalStateException(message);
    }
}

enum tv0 {
    Vertical, Horizontal
}

/** A rectangle. */
final class i41 {
    final float a, b, c, d;

    i41(float left, float top, float right, float bottom) {
        a = left;
        b = top;
        c = right;
        d = bottom;
    }
}

/** Text layout: the cursor's rectangle at an offset. */
interface jn1 {
    i41 cursorRect(int offset);
}

final class kn1 {
    final jn1 a;

    kn1(jn1 a) {
        this.a = a;
    }
}

/** Offset mapping from the original text to the shown one. */
interface rp1 {
    int originalToTransformed(int offset);
}

interface StateReader {
    Object a();
}

interface FloatValue {
    float g();
}

/** Text-field scroll: the offset that keeps the cursor in view. */
final class em1 {
    float offset;
    final FloatValue a = () -> offset;

    void a(tv0 orientation, i41 cursor, int containerSize, int textFieldSize) {
        float start = orientation == tv0.Horizontal ? cursor.a : cursor.b;
        float end = orientation == tv0.Horizontal ? cursor.c : cursor.d;
        if (start < offset) {
            offset = start;
        } else if (end > offset + containerSize) {
            offset = end - containerSize;
        }
        offset = Math.max(0, Math.min(offset, Math.max(0, textFieldSize - containerSize)));
    }
}

final class u60 {
    final em1 a;
    final int b;
    final rp1 c;
    final StateReader d;

    u60(em1 scroller, int cursor, rp1 transformation, StateReader layout) {
        a = scroller;
        b = cursor;
        c = transformation;
        d = layout;
    }
}

final class yb0 {
    static final int CURSOR_WIDTH = 2;

    /** The cursor's rectangle in the scroller: from the layout, else at the start edge. */
    static i41 k(dz0 scope, int cursor, rp1 transformation, jn1 layout, boolean rtl, int width) {
        if (layout == null) {
            float left = rtl ? width - CURSOR_WIDTH : 0;
            return new i41(left, 0, left + CURSOR_WIDTH, 0);
        }
        i41 rect = layout.cursorRect(transformation.originalToTransformed(cursor));
        return new i41(rect.a, rect.b, rect.a + CURSOR_WIDTH, rect.d);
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

/** A shared vector of compose views: a holds the items, b the count. */
final class dq0 {
    Object[] a = new Object[16];
    int b;

    void add(Object item) {
        if (b == a.length) {
            a = java.util.Arrays.copyOf(a, b * 2);
        }
        a[b++] = item;
    }
}

/** The root layout of a compose view; counts its layer refreshes. */
final class LayoutRoot {
    int refreshes;
}

/** A compose view: its root and whether it shows layout bounds. */
final class i4 {
    static final dq0 P0 = new dq0();
    static Class M0;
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

    static void n(LayoutRoot root) {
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
