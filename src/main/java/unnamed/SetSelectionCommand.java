/*
 * Edit command that sets an editing buffer's selection from two offsets. Both are clamped to the
 * text and put in ascending order before being applied, and equality compares both offsets.
 */
package unnamed;

public final class SetSelectionCommand implements EditCommand {
    public final int start;
    public final int end;

    public SetSelectionCommand(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SetSelectionCommand)) {
            return false;
        }
        SetSelectionCommand setSelectionCommand = (SetSelectionCommand) other;
        return this.start == setSelectionCommand.start && this.end == setSelectionCommand.end;
    }

    public final int hashCode() {
        return (this.start * 31) + this.end;
    }

    public final String toString() {
        return new StringBuilder("SetSelectionCommand(start=").append(this.start).append(", end=").append(this.end).append(')').toString();
    }

    @Override
    public final void applyTo(EditingBuffer editingBuffer) {
        // Both offsets are clamped to 0..length. With length 5, start 7 and end 2 become 5 and 2,
        // and setSelection(2, 5) is called. Equal offsets take the else branch and give a
        // collapsed selection.
        int selectionStart = kotlin.ranges.RangesKt.coerceIn(this.start, 0, editingBuffer.text.length());
        int selectionEnd = kotlin.ranges.RangesKt.coerceIn(this.end, 0, editingBuffer.text.length());
        if (selectionStart < selectionEnd) {
            editingBuffer.setSelection(selectionStart, selectionEnd);
        } else {
            editingBuffer.setSelection(selectionEnd, selectionStart);
        }
    }
}
