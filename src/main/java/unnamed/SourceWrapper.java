/*
 * Holds one SourceRef as a SourceProvider, set once when it is built.
 */
package unnamed;

public final class SourceWrapper implements SourceProvider {
    public final SourceRef source;

    public SourceWrapper(SourceRef source) {
        this.source = source;
    }
}
