/*
 * Holds two shared AccessibilityKey constants, each built from a name, a boolean flag and its own
 * MergePolicy, created once when the class loads.
 */
package unnamed;

public abstract class AccessibilityKeys {
    public static final AccessibilityKey testTagsAsResourceId = new AccessibilityKey("TestTagsAsResourceId", false, MergePolicy.forTestTags);
    public static final AccessibilityKey accessibilityClassName;

    static {
        accessibilityClassName = new AccessibilityKey("AccessibilityClassName", true, MergePolicy.forClassName);
    }
}
