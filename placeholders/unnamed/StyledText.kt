/** PLACEHOLDER for h4's StyledText (compile only): WorkerSuspendTask kind 10 reads text. */
package unnamed

class StyledText(@JvmField val text: String)
