package unnamed;

/** Stand-in for Compose UI's DelegatableNode under a renamed name. */
public interface Lifecycle {
}
