package unnamed;

/** TEMPORARY PLACEHOLDER (compile-only) for a type another helper owns; deleted when their branch is merged. */
public final class Notifier {
    public static ConfigEntry findConfig(String rawJson, String remarks) {
        return null;
    }
}
