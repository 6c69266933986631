package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.style.ReplacementSpan;

/* Stand-in for emoji2's span-processing callback (EmojiCallback.java), its match metadata and replacement span. */

/** A matched emoji: its flags (bit 4: leave unreplaced) and its code point. */
final class EmojiMatch {
    final int flags;
    final int codepoint;

    EmojiMatch(int flags, int codepoint) {
        this.flags = flags;
        this.codepoint = codepoint;
    }
}

/** Draws the matched emoji's text in place. */
final class EmojiReplacementSpan extends ReplacementSpan {
    final EmojiMatch match;

    EmojiReplacementSpan(EmojiMatch match) {
        this.match = match;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt metrics) {
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.drawText(text, start, end, x, y, paint);
    }
}

/** The spannable the replacement spans are set on. */
final class SpanContainer {
    final Spannable spannable;

    SpanContainer(Spannable spannable) {
        this.spannable = spannable;
    }

    void setSpan(Object span, int start, int end, int flags) {
        spannable.setSpan(span, start, end, flags);
    }
}
