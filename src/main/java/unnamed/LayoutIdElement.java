/*
 * Modifier element carrying a layout id string. create builds a LayoutIdNode holding the id, and
 * update copies the id into an existing node, which must be a LayoutIdNode.
 */
package unnamed;

final class LayoutIdElement extends ModifierElement {
    public final String layoutId;

    public LayoutIdElement(String layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * Equality and hashing depend only on layoutId, so two elements with the same id count as
     * equal; layoutId must be non-null for either call.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LayoutIdElement)) {
            return false;
        }
        return this.layoutId.equals(((LayoutIdElement) other).layoutId);
    }

    public final int hashCode() {
        return this.layoutId.hashCode();
    }

    public final String toString() {
        StringBuilder sb2 = new StringBuilder("LayoutIdElement(layoutId=");
        sb2.append(this.layoutId);
        sb2.append(')');
        return sb2.toString();
    }

    @Override
    public final TaskTarget create() {
        LayoutIdNode layoutIdModifierNode = new LayoutIdNode();
        layoutIdModifierNode.layoutId = this.layoutId;
        return layoutIdModifierNode;
    }

    @Override
    public final void update(TaskTarget delegate) {
        ((LayoutIdNode) delegate).layoutId = this.layoutId;
    }
}
