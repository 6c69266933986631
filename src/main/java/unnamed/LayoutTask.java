/*
 * Runs one of four placement or bookkeeping jobs behind a single Function1. The constructor used
 * fixes kind and fills first, second, third and size, and invoke casts them back by kind. Kind 0
 * places rows of items packed toward one edge, and kind 1 records a state read with a nesting
 * level while rejecting a self-read. Kind 2 places a horizontally scrolled text child after
 * updating its scroller from the cursor rectangle. Kind 3 places row children at precomputed x
 * positions with vertical alignment. For kinds 0, 2 and 3 the argument is the PlacementScope, and
 * for kind 1 it is the object just read.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Bundles four bodies for invoke, chosen by kind. Each constructor fixes kind, and what first, second,
 * third and size hold depends on it.
 */
public final class LayoutTask implements Function1 {

    // selects which of the bundled bodies runs in invoke
    public final byte kind;
    public final Object first;
    public final Object third;
    /**
     * Holds the available width for kinds 0 and 2, the level offset for kind 1, and the row height
     * for kind 3.
     */
    public final int size;
    public final Object second;

    /**
     * Kind 1: size is subtracted from levelRef.a to get the level recorded for each read.
     */
    public LayoutTask(DerivedSnapshotState derivedState, IntRef levelRef, MutableObjectIntMap dependencies, int level) {
        this.kind = 1;
        this.first = derivedState;
        this.second = levelRef;
        this.third = dependencies;
        this.size = level;
    }

    @Override
    public final Object invoke(Object argument) {
        byte kind = this.kind;
        LayoutDirection ltr = LayoutDirection.Ltr;
        int index = 0;
        TextLayoutResult layout = null;
        Object result = null;
        Unit unit = Unit.INSTANCE;
        Object third = this.third;
        int size = this.size;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0: {
                ArrayList rows = (ArrayList) first;
                MeasureScope scope = (MeasureScope) third;
                ArrayList rowPositions = (ArrayList) second;
                PlacementScope placement = (PlacementScope) argument;
                int rowCount = rows.size();
                for (int row = 0; row < rowCount; row++) {
                    List items = (List) rows.get(row);
                    int count = items.size();
                    int[] widths = new int[count];
                    for (int i = 0; i < count; i++) {
                        // every item but the last is followed by an 8 dp gap
                        widths[i] = ((Placeable) items.get(i)).width + (i < items.size() - 1 ? scope.roundToPx(8.0F) : 0);
                    }
                    int[] offsets = new int[count];
                    if (scope.getLayoutDirection() == ltr) {
                        int total = 0;
                        for (int i = 0; i < count; i++) {
                            total += widths[i];
                        }
                        // For example, item widths 30 and 20 with the 8 dp gap give 38 and 20, a
                        // total of 58. With size 100 the offsets are 42 and 80, so the row sits
                        // against the right edge.
                        int x = size - total;
                        int from = 0;
                        int to = 0;
                        while (from < count) {
                            int width = widths[from];
                            offsets[to] = x;
                            x += width;
                            from++;
                            to++;
                        }
                    } else {
                        // RTL walks backward from the last item at x 0. With the same widths,
                        // offsets[1] is 0 and offsets[0] is 20, mirroring the row to the left
                        // edge.
                        count--;
                        int x = 0;
                        for (; -1 < count; count--) {
                            int width = widths[count];
                            offsets[count] = x;
                            x += width;
                        }
                    }
                    int placedCount = items.size();
                    for (int i = 0; i < placedCount; i++) {
                        // place does not mirror coordinates, so the two branches above decide the
                        // final x; y comes from the row's entry in rowPositions.
                        PlacementScope.place(placement, (Placeable) items.get(i), offsets[i], ((Number) rowPositions.get(row)).intValue());
                    }
                }
                return unit;
            }
            case 1: {
                DerivedSnapshotState derivedState = (DerivedSnapshotState) first;
                IntRef levelRef = (IntRef) second;
                MutableObjectIntMap dependencies = (MutableObjectIntMap) third;
                // A calculation reading its own derived state is reported through Preconditions, and result
                // stays null.
                if (argument != derivedState) {
                    if (argument instanceof StateObject) {
                        // For example, levelRef.a 5 and size 2 give 3. If d gives a slot whose c
                        // entry is 1, then 1 is passed to g; if d gives a negative slot, 3 is
                        // passed.
                        int readLevel = levelRef.a - size;
                        int slot = dependencies.d(argument);
                        dependencies.g(Math.min(readLevel, slot >= 0 ? dependencies.c[slot] : Integer.MAX_VALUE), argument);
                    }
                    result = unit;
                } else {
                    Preconditions.throwIllegalStateException("A derived state calculation cannot read itself");
                }
                return result;
            }
            case 2: {
                HorizontalScrollLayoutModifier state = (HorizontalScrollLayoutModifier) first;
                IntrinsicMeasureScope scope = (MeasureScope) third;
                Placeable child = (Placeable) second;
                PlacementScope placement = (PlacementScope) argument;
                int offset = state.cursorOffset;
                TextFieldScrollerPosition scroller = state.scrollerPosition;
                OffsetMapping transformation = state.offsetMapping;
                TextLayoutResultProxy holder = (TextLayoutResultProxy) state.textLayoutResultProvider.invoke();
                // Without a holder, layout stays null and is passed to getCursorRectInScroller as such.
                if (holder != null) {
                    layout = holder.value;
                    result = layout;
                }
                // The last argument is the child's full width, and the boolean is true for RTL
                // layouts.
                Rect area = TextFieldScroll.getCursorRectInScroller(placement, offset, transformation, layout, scope.getLayoutDirection() == LayoutDirection.Rtl, child.width);
                // size, the visible width, is passed with the child's width so the scroller can
                // compare them against the cursor rectangle.
                scroller.update(Orientation.Horizontal, area, size, child.width);
                // The child moves left by the rounded scroll offset; for example, an offset of
                // 37.6 places it at x -38.
                PlacementScope.placeRelative(placement, child, Math.round(-scroller.offsetState.getFloatValue()), 0);
                return unit;
            }
            default: {
                Placeable[] children = (Placeable[]) first;
                RowMeasurePolicy policy = (RowMeasurePolicy) second;
                int[] positions = (int[]) third;
                PlacementScope placement = (PlacementScope) argument;
                int length = children.length;
                int position = 0;
                while (index < length) {
                    Placeable child = children[index];
                    int next = position + 1;
                    Object data = child.getParentData();
                    RowColumnParentData childData;
                    if (data instanceof RowColumnParentData) {
                        childData = (RowColumnParentData) data;
                    } else {
                        childData = null;
                    }
                    CrossAxisAlignment alignment;
                    // The child's own parent-data alignment wins. Without it, the vertical position comes
                    // from policy.verticalAlignment.
                    if (childData != null) {
                        alignment = childData.crossAxisAlignment;
                    } else {
                        alignment = null;
                    }
                    int y;
                    if (alignment != null) {
                        int height = child.height;
                        // This branch always passes LayoutDirection.Ltr to the alignment, whatever
                        // the scope's direction.
                        y = alignment.alignment.align(height, size, ltr);
                    } else {
                        y = policy.verticalAlignment.align(child.height, size);
                    }
                    // positions is indexed in step with children, so it must have at least
                    // children.length entries.
                    PlacementScope.place(placement, child, positions[position], y);
                    index++;
                    position = next;
                }
                return unit;
            }
        }
    }

    /**
     * Kind 2: width is the viewport width passed to the scroller update.
     */
    public LayoutTask(HorizontalScrollLayoutModifier state, MeasureScope scope, Placeable child, int width) {
        this.kind = 2;
        this.first = state;
        this.third = scope;
        this.second = child;
        this.size = width;
    }

    /**
     * Kind 0: rowPositions must hold one y value per entry in rows.
     */
    public LayoutTask(ArrayList rows, MeasureScope scope, int width, ArrayList rowPositions) {
        this.kind = 0;
        this.first = rows;
        this.third = scope;
        this.size = width;
        this.second = rowPositions;
    }

    /**
     * Kind 3: height is the cross-axis size that each child is aligned within.
     */
    public LayoutTask(Placeable[] children, RowMeasurePolicy policy, int height, int[] positions) {
        this.kind = 3;
        this.first = children;
        this.second = policy;
        this.size = height;
        this.third = positions;
    }
}
