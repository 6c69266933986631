/*
 * Imitates Compose's text styling types as plain holders, with 16 as the unspecified colour in
 * both NoColor and the style's default background.
 */
package unnamed;

import android.text.style.ClickableSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Stand-in for Compose UI's annotated text, span styles, colours and link annotations. */
final class AnnotatedText {
    final String text;
    final ArrayList spanStyles;
    final List annotations;

    /**
     * The one-argument form leaves span styles and annotations null here, whereas Compose's
     * AnnotatedString reports empty lists for them.
     */
    AnnotatedText(String text) {
        this(text, null, null);
    }

    AnnotatedText(String text, ArrayList spanStyles, List annotations) {
        this.text = text;
        this.spanStyles = spanStyles;
        this.annotations = annotations;
    }
}

final class RangeItem {
    final int start;
    final int end;
    final Object item;

    RangeItem(int start, int end, Object item) {
        this.start = start;
        this.end = end;
        this.item = item;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RangeItem && ((RangeItem) other).start == start && ((RangeItem) other).end == end
                && Objects.equals(((RangeItem) other).item, item);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end, item);
    }
}

final class TextStyleSpec {
    ColorSource color = NoColor.INSTANCE;
    /**
     * Defaults to zero in this stub, unlike Compose, where an unset font size is
     * TextUnit.Unspecified rather than zero.
     */
    long fontSize;
    FontWeightValue fontWeight;
    FontStyleValue fontStyle;
    TextScale geometricTransform;
    LocaleSet locales;
    long background = 16L;
    TextDecorationMask decoration;
}

interface ColorSource {
    long value();
}

final class SolidColorSource implements ColorSource {
    final long color;

    SolidColorSource(long color) {
        this.color = color;
    }

    @Override
    public long value() {
        return color;
    }
}

enum NoColor implements ColorSource {
    INSTANCE;

    @Override
    public long value() {
        return 16L;
    }
}

final class ColorCompare {
    private ColorCompare() {
    }

    static boolean same(long a, long b) {
        return a == b;
    }
}

final class FontWeightValue {
    static final FontWeightValue NORMAL = new FontWeightValue(400);
    static final FontWeightValue SEMI_BOLD = new FontWeightValue(600);
    static final FontWeightValue BOLD = new FontWeightValue(700);
    final int weight;

    FontWeightValue(int weight) {
        this.weight = weight;
    }
}

final class FontStyleValue {
    final int value;

    FontStyleValue(int value) {
        this.value = value;
    }
}

final class TextScale {
    final float scaleX;

    TextScale(float scaleX) {
        this.scaleX = scaleX;
    }
}

final class LocaleSet {
    final List<Locale> locales;

    LocaleSet(List<Locale> locales) {
        this.locales = locales;
    }
}

/** Bit 1 underline, bit 2 line-through. */
final class TextDecorationMask {
    final int mask;

    TextDecorationMask(int mask) {
        this.mask = mask;
    }
}

final class DisplayDensity {
    final float density;
    final float fontScale;

    DisplayDensity(float density, float fontScale) {
        this.density = density;
        this.fontScale = fontScale;
    }
}

final class VerbatimTts {
    final String text;

    VerbatimTts(String text) {
        this.text = text;
    }
}

final class UrlAnnotation {
    final String url;

    UrlAnnotation(String url) {
        this.url = url;
    }
}

abstract class LinkAnnotation {
    Runnable listener;
}

final class UrlLink extends LinkAnnotation {
    final String url;

    UrlLink(String url) {
        this.url = url;
    }
}

/** A clickable span that runs its link's listener. */
final class LinkClickSpan extends ClickableSpan {
    final LinkAnnotation link;

    LinkClickSpan(LinkAnnotation link) {
        this.link = link;
    }

    @Override
    public void onClick(View widget) {
        if (link.listener != null) link.listener.run();
    }
}

final class Ranges {
    private Ranges() {
    }

    /** Whether two ranges overlap or one holds the other (empty ranges included). */
    static boolean intersects(int start1, int end1, int start2, int end2) {
        return Math.max(start1, start2) < Math.min(end1, end2) || (start1 <= start2 && end2 <= end1) || (start2 <= start1 && end1 <= end2);
    }
}
