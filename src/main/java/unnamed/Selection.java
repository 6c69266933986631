/*
 * Immutable pair of selection anchors plus a handlesCrossed flag, with value equality, hashing and
 * a copy helper.
 */
package unnamed;

public final class Selection {
    public final SelectionAnchor start;
    public final SelectionAnchor end;
    public final boolean handlesCrossed;

    public Selection(SelectionAnchor start, SelectionAnchor end, boolean handlesCrossed) {
        this.start = start;
        this.end = end;
        this.handlesCrossed = handlesCrossed;
    }

    /**
     * Mask bit 1 keeps the existing start and bit 2 the existing end; handlesCrossed always comes
     * from the argument. Mask 3 with false keeps both anchors and clears the flag.
     */
    public static Selection copy$default(Selection selection, SelectionAnchor start, SelectionAnchor end, boolean handlesCrossed, int mask) {
        if ((mask & 1) != 0) {
            start = selection.start;
        }
        if ((mask & 2) != 0) {
            end = selection.end;
        }
        selection.getClass();
        return new Selection(start, end, handlesCrossed);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Selection)) {
            return false;
        }
        Selection other = (Selection) obj;
        // The anchors are compared with null-safe areEqual.
        if (!KotlinIntrinsics.areEqual(this.start, other.start) || !KotlinIntrinsics.areEqual(this.end, other.end) || this.handlesCrossed != other.handlesCrossed) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Computes (start * 31 + end) * 31 plus the flag's hash; start and end must be non-null
        // here.
        return Boolean.hashCode(this.handlesCrossed) + ((this.end.hashCode() + (this.start.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "Selection(start=" + this.start + ", end=" + this.end + ", handlesCrossed=" + this.handlesCrossed + ')';
    }
}
