package unnamed

/** The identity the management server gives for a valid worker code. */
data class WorkerCodeIdentity(@JvmField val orgId: String, @JvmField val clientId: String, @JvmField val pingToken: String)
