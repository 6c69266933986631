package unnamed;

/** TEMPORARY PLACEHOLDER (compile-only) for a type another helper owns; deleted when their branch is merged. */
public final class ConfigEntry {
    public final String remarks;
    public final String json;

    public ConfigEntry(String remarks, String json) {
        this.remarks = remarks;
        this.json = json;
    }
}
