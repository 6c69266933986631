/*
 * Character span that sets underline and strikethrough on the TextPaint from two flags fixed at
 * construction, each time Android updates the draw state.
 */
package unnamed;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public final class UnderlineStrikeStyle extends CharacterStyle {
    public final boolean underlined;
    public final boolean strikethrough;

    public UnderlineStrikeStyle(boolean underlined, boolean strikethrough) {
        this.underlined = underlined;
        this.strikethrough = strikethrough;
    }

    @Override
    public final void updateDrawState(TextPaint tp) {
        tp.setUnderlineText(underlined);
        tp.setStrikeThruText(strikethrough);
    }
}
