package unnamed

/** A department worker's saved activation, as ActivationStore keeps it. */
data class Activation(
    @JvmField val departmentName: String,
    @JvmField val departmentToken: String,
    @JvmField val orgId: String,
    @JvmField val clientId: String,
    @JvmField val pingToken: String,
    @JvmField val workerCode: String,
    @JvmField val subscriptionUrl: String,
    @JvmField val apps: List<String>,
    @JvmField val subscriptionRawJson: String,
    @JvmField val selectedRemarks: String,
    @JvmField val urlPing: String?,
    @JvmField val intervalPing: String?,
    @JvmField val profileUpdateInterval: String,
    @JvmField val profileTitle: String?,
    @JvmField val announce: String?,
    @JvmField val lastSubscriptionUpdate: Long,
)
