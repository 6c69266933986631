/*
 * Size and alignment modifiers. Each function appends an element to the given Modifier with then,
 * passing Float.NaN for bounds it does not set. The fill and alignment elements are built once in
 * the static initializer and shared.
 */
package unnamed;

public abstract class SizeModifiers {
    public static final FillElement fillWidth;
    public static final FillElement fillSize;
    public static final AlignedSizeElement alignTopElement;
    public static final AlignedSizeElement alignBottomElement;
    public static final AlignedSizeElement alignStartElement;
    public static final AlignedSizeElement alignEndElement;

    static {
        fillWidth = new FillElement(Direction.Horizontal);
        fillSize = new FillElement(Direction.Both);
        VerticalAlignment top = Alignments.Top;
        alignTopElement = new AlignedSizeElement(Direction.Vertical, new AlignBlock(top, (byte) 21), top);
        VerticalAlignment bottom = Alignments.Bottom;
        alignBottomElement = new AlignedSizeElement(Direction.Vertical, new AlignBlock(bottom, (byte) 21), bottom);
        HorizontalAlignment start = Alignments.Start;
        alignStartElement = new AlignedSizeElement(Direction.Horizontal, new AlignBlock(start, (byte) 22), start);
        HorizontalAlignment end = Alignments.End;
        alignEndElement = new AlignedSizeElement(Direction.Horizontal, new AlignBlock(end, (byte) 22), end);
    }

    public static final Modifier sizeFrom(Modifier modifier, float minWidth, float minHeight) {
        return modifier.then(new MinSizeElement(minWidth, minHeight));
    }

    /**
     * Returns the shared element by itself, with no receiving modifier to chain onto.
     */
    public static Modifier fillMaxSize() {
        return fillSize;
    }

    /**
     * Appends the shared horizontal fill element, so repeated calls reuse one instance.
     */
    public static Modifier fillMaxWidth(Modifier modifier) {
        return modifier.then(fillWidth);
    }

    public static Modifier height(Modifier modifier, float height) {
        // Both width slots get NaN, and the min and max height slots both receive height.
        return modifier.then(new SizeElement(Float.NaN, height, Float.NaN, height, true));
    }

    public static Modifier heightIn(Modifier modifier, float minHeight, float maxHeight) {
        return modifier.then(new SizeElement(Float.NaN, minHeight, Float.NaN, maxHeight, true));
    }

    /**
     * Uses the two-value SizeElement constructor with the same value for width and height.
     */
    public static final Modifier requiredSize(Modifier modifier, float size) {
        return modifier.then(new SizeElement(size, size));
    }

    public static final Modifier requiredSize(Modifier modifier, float width, float height) {
        return modifier.then(new SizeElement(width, height));
    }

    public static Modifier width(Modifier modifier, float width) {
        // Goes through requiredSize with a NaN height, so width uses the two-value constructor,
        // unlike height.
        return requiredSize(modifier, width, Float.NaN);
    }

    public static Modifier sizeIn$default(Modifier modifier, float minWidth, float minHeight, float maxWidth, float maxHeight, int mask) {
        // Bits 2, 4 and 8 replace minHeight, maxWidth and maxHeight with NaN. minWidth has no mask
        // bit and always passes through, so mask 14 keeps only minWidth.
        float resolvedMinHeight = (mask & 2) != 0 ? Float.NaN : minHeight;
        float resolvedMaxWidth = (mask & 4) != 0 ? Float.NaN : maxWidth;
        float resolvedMaxHeight = (mask & 8) != 0 ? Float.NaN : maxHeight;
        return modifier.then(new SizeElement(minWidth, resolvedMinHeight, resolvedMaxWidth, resolvedMaxHeight, false));
    }

    public static final Modifier sizeAll(Modifier modifier, float size) {
        // All four min and max slots receive the same size.
        return modifier.then(new SizeElement(size, size, size, size, true));
    }

    public static final Modifier defaultMinSize(Modifier modifier, float minWidth, float minHeight) {
        // minWidth and minHeight are passed as both the min and the max slots.
        return modifier.then(new SizeElement(minWidth, minHeight, minWidth, minHeight, true));
    }

    public static final Modifier defaultMinSizeRect(Modifier modifier, float minWidth, float minHeight, float maxWidth, float maxHeight) {
        return modifier.then(new SizeElement(minWidth, minHeight, maxWidth, maxHeight, true));
    }

    /**
     * The alignment is fixed to Top, so the comparison returns the shared alignTopElement and no
     * new element is allocated.
     */
    public static Modifier alignTop(Modifier modifier) {
        VerticalAlignment alignment = Alignments.Top;
        AlignedSizeElement element;
        if (KotlinIntrinsics.areEqual(alignment, alignment)) {
            element = alignTopElement;
        } else if (KotlinIntrinsics.areEqual(alignment, Alignments.Bottom)) {
            element = alignBottomElement;
        } else {
            element = new AlignedSizeElement(Direction.Vertical, new AlignBlock(alignment, (byte) 21), alignment);
        }
        return modifier.then(element);
    }

    /**
     * Same pattern for Start: the shared alignStartElement is returned.
     */
    public static Modifier alignStart(Modifier modifier) {
        HorizontalAlignment alignment = Alignments.Start;
        AlignedSizeElement element;
        if (alignment.equals(alignment)) {
            element = alignStartElement;
        } else if (alignment.equals(Alignments.End)) {
            element = alignEndElement;
        } else {
            element = new AlignedSizeElement(Direction.Horizontal, new AlignBlock(alignment, (byte) 22), alignment);
        }
        return modifier.then(element);
    }
}
