package unnamed

/** A downloaded subscription as buildProfile makes it; a missing state header reads as "". */
class SubscriptionResponse(
    @JvmField val rawConfig: String,
    @JvmField val configs: List<ConfigEntry>,
    @JvmField val urlPing: String?,
    @JvmField val intervalPing: String?,
    @JvmField val interval: String,
    @JvmField val profileTitle: String?,
    @JvmField val announce: String?,
    state: String?,
) {
    @JvmField val state: String = state ?: ""
    val hasConfigs: Boolean get() = configs.isNotEmpty()
}
