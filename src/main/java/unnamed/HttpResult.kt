package unnamed

/** A response body with the first value of each response header. */
class HttpResult(@JvmField val body: String, @JvmField val headers: Map<String, String>) {
    /** The header's value, its name matched in any letter case as HTTP has it; null when absent. */
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
}
