/*
 * Round-trips an Activation through ActivationStore, then edits raw keys through store.prefs to
 * check how loadActivation and managementServer treat blank, malformed or missing values, and what
 * clearActivation leaves behind.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A13: activation storage. */
@RunWith(RobolectricTestRunner::class)
class FlowStoreTest {
    private val store = ActivationStore(RuntimeEnvironment.getApplication())
    /**
     * Built positionally. The final 42L is lastSubscriptionUpdate, the field FlowWorkerTest sets
     * through copy.
     */
    private val activation = Activation(
        "sales", "sales", "org", "client", "ping", "481516", "https://h/subscription/sales", listOf("a.b", "c.d"),
        "[{\"remarks\":\"A\"}]", "A", "https://p/", "60", "12h", "Title", null, 42L,
    )

    @Test
    fun savesLoadsSelectsAndClears() {
        store.saveActivation(activation)
        assertEquals(activation, store.loadActivation())
        store.setSelectedRemarks("B")
        assertEquals(activation.copy(selectedRemarks = "B"), store.loadActivation())
        // The stored server URL is returned trimmed, and a value of only whitespace reads as null.
        store.prefs.edit().putString("current_management_server", "  https://10.0.0.1 ").apply()
        assertEquals("https://10.0.0.1", store.managementServer)

        // Clearing sets reauth_required and keeps department_name.
        store.clearActivation()
        assertNull(store.loadActivation())
        assertTrue(store.prefs.getBoolean("reauth_required", false))
        assertEquals("sales", store.prefs.getString("department_name", null))
        store.prefs.edit().putString("current_management_server", " ").apply()
        assertNull(store.managementServer)
    }

    @Test
    fun loadNeedsEveryIdentityFieldAndFillsDefaults() {
        store.saveActivation(activation)
        // Apps that fail to parse load as an empty list. An interval stored as an Int, or as a
        // blank string, loads as "6h".
        store.prefs.edit().putString("apps", "not json").putInt("profile_update_interval", 5).apply()
        val loaded = store.loadActivation()!!
        assertEquals(emptyList<String>(), loaded.apps)
        assertEquals("6h", loaded.profileUpdateInterval)
        store.prefs.edit().putString("profile_update_interval", "  ").apply()
        assertEquals("6h", store.loadActivation()!!.profileUpdateInterval)
        // Removing only ping_token makes loading return null, so every identity field is required.
        store.prefs.edit().remove("ping_token").apply()
        assertNull(store.loadActivation())
    }
}
