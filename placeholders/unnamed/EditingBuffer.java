package unnamed;

/** PLACEHOLDER for h3's EditingBuffer (compile only). */
public class EditingBuffer {
    public final StringBuilder text = new StringBuilder();

    public void setSelection(int start, int end) {
    }
}
