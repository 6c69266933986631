package unnamed;

import java.util.List;

/** TEMPORARY PLACEHOLDER (compile-only) for a type another helper owns; deleted when their branch is merged. */
public final class DepartmentProfile {
    public final String url;
    public final List<String> apps;

    public DepartmentProfile(String url, List<String> apps) {
        this.url = url;
        this.apps = apps;
    }
}
