package unnamed;

/** Stand-in for kotlin.coroutines.Continuation under a short name. */
public interface wo extends kotlin.coroutines.Continuation<Object> {
}
