/*
 * Computes a horizontal offset that places content of one size within a larger space according to
 * a bias, mirrored for non-Ltr layout, with value equality on the bias.
 */
package unnamed;

public final class HorizontalBias {
    public final float bias;

    public HorizontalBias(float bias) {
        this.bias = bias;
    }

    public final int align(int size, int space, LayoutDirection layoutDirection) {
        float half = (space - size) / 2.0f;
        float adjustedBias = this.bias;
        if (layoutDirection != LayoutDirection.Ltr) {
            adjustedBias *= -1.0f;
        }
        // Example: size 20 in space 100 gives half 40, so bias -1 gives 0, bias 0 gives 40 and
        // bias 1 gives 80. In a non-Ltr direction, bias 1 is negated and lands at 0.
        return Math.round((adjustedBias + 1.0f) * half);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HorizontalBias)) {
            return false;
        }
        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches Float.hashCode.
        return Float.compare(this.bias, ((HorizontalBias) obj).bias) == 0;
    }

    public final int hashCode() {
        return Float.hashCode(this.bias);
    }

    public final String toString() {
        return new StringBuilder("Horizontal(bias=").append(this.bias).append(')').toString();
    }
}
