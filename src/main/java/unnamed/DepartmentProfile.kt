package unnamed

/** A department's subscription URL and the apps its tunnel captures. */
data class DepartmentProfile(@JvmField val url: String, @JvmField val apps: List<String>)
