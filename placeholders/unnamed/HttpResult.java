package unnamed;

import java.util.Map;

/** TEMPORARY PLACEHOLDER (compile-only) for a type another helper owns; deleted when their branch is merged. */
public final class HttpResult {
    public final String body;
    public final Map headers;

    public HttpResult(String body, Map headers) {
        this.body = body;
        this.headers = headers;
    }

    public String header(String name) {
        return null;
    }
}
