package unnamed

/** Xray's state as queried: whether the query worked, whether the core runs, the query's error. */
data class XrayState(@JvmField val ok: Boolean, @JvmField val running: Boolean, @JvmField val error: String?)
