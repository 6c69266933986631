package unnamed

import org.json.JSONObject

/** A libXray answer: success, its data object (or null) and its error text (null when blank). */
class XrayResponse(@JvmField val success: Boolean, @JvmField val data: JSONObject?, @JvmField val error: String?)
