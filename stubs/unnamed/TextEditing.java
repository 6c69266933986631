/*
 * Imitates Compose's text input types: a range packs its start into the high 32 bits and its end
 * into the low 32, and an editor value pairs annotated text with a selection.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

/** Stand-in for Compose text input's value, packed text ranges and the batch-failure describer. */
final class TextRange {
    final long packed;

    TextRange(long packed) {
        this.packed = packed;
    }

    static int startOf(long packed) {
        return (int) (packed >> 32);
    }

    static int endOf(long packed) {
        return (int) packed;
    }

    static boolean isCollapsed(long packed) {
        return startOf(packed) == endOf(packed);
    }

    static String describe(long packed) {
        return "TextRange(" + startOf(packed) + ", " + endOf(packed) + ')';
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TextRange && ((TextRange) other).packed == packed;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(packed);
    }

    @Override
    public String toString() {
        return describe(packed);
    }
}

final class EditorValue {
    final AnnotatedText text;
    final long selection;
    final TextRange composition;

    EditorValue(AnnotatedText text, long selection, TextRange composition) {
        this.text = text;
        this.selection = selection;
        this.composition = composition;
    }
}

/** One line per command in a failed batch; the failing one is marked with " > ". */
final class EditCommandDescriber implements Function1<Object, CharSequence> {
    final EditCommand failed;
    final StartTmController owner;
    final byte kind;

    EditCommandDescriber(EditCommand failed, StartTmController owner, byte kind) {
        this.failed = failed;
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public CharSequence invoke(Object command) {
        return (command == failed ? " > " : "   ") + command;
    }
}
