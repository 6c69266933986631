package unnamed;

/** Stand-in for Compose text input's EditingBuffer: the text, its selection and composition. */
public final class EditingBuffer {
    public final StringBuilder text;
    public int selectionStart;
    public int selectionEnd;
    public int compositionStart = -1;
    public int compositionEnd = -1;

    public EditingBuffer(String text, long selection) {
        this.text = new StringBuilder(text);
        setSelection(TextRange.startOf(selection), TextRange.endOf(selection));
    }

    public void setSelection(int start, int end) {
        if (start < 0 || start > this.text.length()) throw new IndexOutOfBoundsException("start (" + start + ") offset is outside of text region " + this.text.length());
        if (end < 0 || end > this.text.length()) throw new IndexOutOfBoundsException("end (" + end + ") offset is outside of text region " + this.text.length());
        selectionStart = start;
        selectionEnd = end;
    }

    /** The composing range, or null when nothing is being composed. */
    public TextRange getComposition() {
        return compositionStart < 0 ? null : new TextRange(CommonUtils.packRange(compositionStart, compositionEnd));
    }
}
