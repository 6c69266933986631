package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The app's screens, as the startup chooses them. */
enum class VpnScreens {
    Departments, Main, Reauthorization;

    companion object {
        /** Shows a status text in status and clears it after 4 s; job keeps the pending clear, replaced by a newer text. */
        @JvmStatic
        fun updateStatus(scope: CoroutineScope, status: MutableState<Any?>, job: MutableState<Any?>, text: String) {
            status.value = text
            (job.value as Job?)?.cancel()
            job.value = scope.launch {
                delay(4_000L)
                if (status.value == text) status.value = ""
            }
        }
    }
}
