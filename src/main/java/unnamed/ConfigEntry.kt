package unnamed

/** One configuration of a subscription: its remarks and its own JSON text. */
data class ConfigEntry(@JvmField val remarks: String, @JvmField val json: String)
