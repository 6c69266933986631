package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Bundles four bodies for j, chosen by kind. Each constructor fixes kind, and what first, second,
 * third and size hold depends on it.
 */
public final class LayoutTask implements t30 {

    // selects which of the bundled bodies runs in j
    public final byte kind;
    public final Object first;
    public final Object third;
    public final int size;
    public final Object second;

    public LayoutTask(pt derivedState, fa0 levelRef, zp0 dependencies, int level) {
        this.kind = 1;
        this.first = derivedState;
        this.second = levelRef;
        this.third = dependencies;
        this.size = level;
    }

    @Override
    public final Object j(Object argument) {
        byte kind = this.kind;
        LayoutDirection ltr = LayoutDirection.Ltr;
        int index = 0;
        jn1 layout = null;
        Object result = null;
        UnitValue unit = UnitValue.INSTANCE;
        Object third = this.third;
        int size = this.size;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0: {
                ArrayList rows = (ArrayList) first;
                tn0 scope = (tn0) third;
                ArrayList rowPositions = (ArrayList) second;
                dz0 placement = (dz0) argument;
                int rowCount = rows.size();
                for (int row = 0; row < rowCount; row++) {
                    List items = (List) rows.get(row);
                    int count = items.size();
                    int[] widths = new int[count];
                    for (int i = 0; i < count; i++) {
                        // every item but the last is followed by an 8 dp gap
                        widths[i] = ((ez0) items.get(i)).d + (i < items.size() - 1 ? scope.Q(8.0F) : 0);
                    }
                    int[] offsets = new int[count];
                    // Ltr places the row so it ends at size. For example, with size 100 and widths
                    // 30 and 20, the offsets are 50 and 80. Otherwise the last item starts at 0
                    // and earlier ones follow, giving offsets 20 and 0.
                    if (scope.getLayoutDirection() == ltr) {
                        int total = 0;
                        for (int i = 0; i < count; i++) {
                            total += widths[i];
                        }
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
                        // From here count is reused as a descending index, so the placement loop
                        // reads items.size() again.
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
                        // The row's y comes from rowPositions at the same index, so rowPositions
                        // needs at least as many entries as rows.
                        dz0.h(placement, (ez0) items.get(i), offsets[i], ((Number) rowPositions.get(row)).intValue());
                    }
                }
                return unit;
            }
            case 1: {
                pt derivedState = (pt) first;
                fa0 levelRef = (fa0) second;
                zp0 dependencies = (zp0) third;
                // A calculation reading its own derived state is reported through sg.o, and result
                // stays null.
                if (argument != derivedState) {
                    if (argument instanceof bg1) {
                        // Records levelRef.a minus size, keeping the smaller of that and any level
                        // already stored for the object. A negative slot means none is stored. For
                        // example, a=5 and size=2 give 3, and an existing 1 is kept.
                        int readLevel = levelRef.a - size;
                        int slot = dependencies.d(argument);
                        dependencies.g(Math.min(readLevel, slot >= 0 ? dependencies.c[slot] : Integer.MAX_VALUE), argument);
                    }
                    result = unit;
                } else {
                    sg.o("A derived state calculation cannot read itself");
                }
                return result;
            }
            case 2: {
                u60 state = (u60) first;
                pa0 scope = (tn0) third;
                ez0 child = (ez0) second;
                dz0 placement = (dz0) argument;
                int offset = state.b;
                em1 scroller = state.a;
                rp1 transformation = state.c;
                kn1 holder = (kn1) state.d.a();
                // Without a holder, layout stays null and is passed to yb0.k as such.
                if (holder != null) {
                    layout = holder.a;
                    result = layout;
                }
                i41 area = yb0.k(placement, offset, transformation, layout, scope.getLayoutDirection() == LayoutDirection.Rtl, child.d);
                scroller.a(tv0.Horizontal, area, size, child.d);
                // The child is shifted left by the scroller's value, rounded to whole pixels.
                dz0.j(placement, child, Math.round(-scroller.a.g()), 0);
                return unit;
            }
            default: {
                ez0[] children = (ez0[]) first;
                f71 policy = (f71) second;
                int[] positions = (int[]) third;
                dz0 placement = (dz0) argument;
                int length = children.length;
                int position = 0;
                while (index < length) {
                    ez0 child = children[index];
                    int next = position + 1;
                    Object data = child.j();
                    d71 childData;
                    if (data instanceof d71) {
                        childData = (d71) data;
                    } else {
                        childData = null;
                    }
                    nq alignment;
                    // The child's own d71 alignment wins. Without it, the vertical position comes
                    // from policy.b.
                    if (childData != null) {
                        alignment = childData.c;
                    } else {
                        alignment = null;
                    }
                    int y;
                    if (alignment != null) {
                        int height = child.e;
                        y = alignment.a.a(height, size, ltr);
                    } else {
                        y = policy.b.a(child.e, size);
                    }
                    // position always equals index, so positions needs at least children.length
                    // entries.
                    dz0.h(placement, child, positions[position], y);
                    index++;
                    position = next;
                }
                return unit;
            }
        }
    }

    public LayoutTask(u60 state, tn0 scope, ez0 child, int width) {
        this.kind = 2;
        this.first = state;
        this.third = scope;
        this.second = child;
        this.size = width;
    }

    public LayoutTask(ArrayList rows, tn0 scope, int width, ArrayList rowPositions) {
        this.kind = 0;
        this.first = rows;
        this.third = scope;
        this.size = width;
        this.second = rowPositions;
    }

    public LayoutTask(ez0[] children, f71 policy, int height, int[] positions) {
        this.kind = 3;
        this.first = children;
        this.second = policy;
        this.size = height;
        this.third = positions;
    }
}
