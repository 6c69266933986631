package unnamed;

/** PLACEHOLDER for h3's EditCommand (compile only). */
public interface EditCommand {
    void applyTo(EditingBuffer buffer);
}
