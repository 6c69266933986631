package unnamed;

/** TEMPORARY PLACEHOLDER (compile-only) for a type another helper owns; deleted when their branch is merged. */
public final class StartTmController {
    public StartTmController(String agentSuffix, ActivationStore store) {
    }

    public HttpResult httpGet(String urlText) throws Exception {
        throw new UnsupportedOperationException();
    }

    public SubscriptionResponse fetchSubscription(String url) throws Exception {
        throw new UnsupportedOperationException();
    }

    public WorkerCodeIdentity fetchWorkerCredentials(String profileName, String activationCode) throws Exception {
        throw new UnsupportedOperationException();
    }

    public DepartmentProfile fetchDepartmentProfile(String departmentId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String getManagementServer() throws Exception {
        throw new UnsupportedOperationException();
    }

    public static String refreshManagementServer(StartTmController ctx, boolean useSocks, int flags) throws Exception {
        throw new UnsupportedOperationException();
    }
}
