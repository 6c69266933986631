package unnamed;

/** TEMPORARY PLACEHOLDER (compile-only) for a type another helper owns; deleted when their branch is merged. */
public final class WorkerCodeIdentity {
    public final String orgId;
    public final String clientId;
    public final String pingToken;

    public WorkerCodeIdentity(String orgId, String clientId, String pingToken) {
        this.orgId = orgId;
        this.clientId = clientId;
        this.pingToken = pingToken;
    }
}
