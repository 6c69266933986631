/*
 * Tests StartTmController's network calls: worker credentials, department profiles, subscription
 * download and parsing, and reserve lookup of the management server. They run against
 * ManagementServer, which is started before each test and serves its JSON data object. The
 * controller takes its server address from ActivationStore preferences under
 * "current_management_server", so tests change that preference to steer or break requests. Tests
 * also edit the server data; tearDown puts back the reserve table and removes the "broken"
 * department so that later tests see the original data.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A2/A3/A4 network calls through StartTmController's own HTTPS path against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControllerNetworkTest {
    private ActivationStore store;
    private StartTmController controller;
    private String reserve;

    @Before
    public void setUp() throws Exception {
        ManagementServer.start();
        // The reserve table is kept as a string so tearDown can rebuild it after tests replace it.
        reserve = ManagementServer.data().getJSONObject("reserve").toString();
        store = new ActivationStore(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the controller sees the server address before the first
        // request.
        store.prefs.edit().putString("current_management_server", ManagementServer.url()).commit();
        controller = new StartTmController("device-1", store);
    }

    @After
    public void tearDown() throws Exception {
        ManagementServer.data().put("reserve", new JSONObject(reserve));
        // Removes the department that malformedSubscriptions adds, if present.
        ManagementServer.data().getJSONObject("departments").remove("broken");
    }

    /**
     * Unlike a Runnable, ThrowingCall lets checked exceptions from the network calls be captured
     * as messages.
     */
    private String message(ThrowingCall call) {
        try {
            call.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no exception");
        return null;
    }

    interface ThrowingCall {
        void run() throws Exception;
    }

    @Test
    public void workerCredentialsAndDepartmentProfile() throws Exception {
        // For the code "a&b 42", the expected ids end in "ab42".
        WorkerCodeIdentity identity = controller.fetchWorkerCredentials("sales", "a&b 42");
        assertEquals(new WorkerCodeIdentity("org-sales", "client-ab42", "ping-ab42"), identity);
        try {
            // The code "123" is rejected with WorkerValidationException rather than a general
            // error.
            controller.fetchWorkerCredentials("sales", "123");
            fail();
        } catch (WorkerValidationException expected) {
            // the server's wrong-code text
        }
        DepartmentProfile profile = controller.fetchDepartmentProfile("sales");
        assertEquals(ManagementServer.url() + "/subscription/sales", profile.url);
        assertEquals(Arrays.asList("org.mozilla.firefox", "org.telegram.messenger"), profile.apps);
        // A department that has no apps yields an empty list, not null.
        assertTrue(controller.fetchDepartmentProfile("empty").apps.isEmpty());
        // An HTTP error's JSON "error" text becomes the message, for the credentials call too.
        assertEquals("Отдел не найден", message(() -> controller.fetchDepartmentProfile("nope")));
        assertEquals("Отдел не найден", message(() -> controller.fetchWorkerCredentials("nope", "1")));
        // With no saved server, the call fails with its own message instead of making a request.
        store.prefs.edit().remove("current_management_server").commit();
        assertEquals("Управляющий сервер не определён", message(() -> controller.fetchDepartmentProfile("sales")));
    }

    @Test
    public void subscriptionDownload() throws Exception {
        // Takes the subscription URL from the profile, so this checks the two calls chained
        // together.
        SubscriptionResponse sales = controller.fetchSubscription(controller.fetchDepartmentProfile("sales").url);
        assertEquals(2, sales.configs.size());
        assertEquals("Санкт-Петербург", sales.configs.get(1).remarks);
        assertEquals("msk.vpn.example", new JSONObject(sales.configs.get(0).json).getJSONArray("outbounds")
                .getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"));
        assertEquals("12h", sales.interval);
        assertEquals("Отдел продаж", sales.profileTitle);
        assertEquals("Обновления подписки каждые 12 часов", sales.announce);
        // Several values here come from the response headers.
        assertEquals("https://ping.corp.example/ping/", sales.urlPing);
        assertEquals("60", sales.intervalPing);
        assertEquals("active", sales.state);

        // A single object is one configuration, kept in array form.
        SubscriptionResponse support = controller.fetchSubscription(ManagementServer.url() + "/subscription/support");
        assertEquals("Резерв", support.configs.get(0).remarks);
        assertTrue(support.rawConfig.startsWith("[{"));
        assertEquals("30m", support.interval);
        assertEquals("Support desk", support.profileTitle);
        assertNull(support.urlPing);

        // Expired: no configurations, no raw config, and "6d" falls back to "6h".
        SubscriptionResponse archive = controller.fetchSubscription(ManagementServer.url() + "/subscription/archive");
        assertEquals("expired", archive.state);
        assertTrue(archive.configs.isEmpty());
        // Expired subscriptions return an empty raw config, not null.
        assertEquals("", archive.rawConfig);
        assertEquals("6h", archive.interval);
    }

    @Test
    public void malformedSubscriptions() throws Exception {
        JSONObject broken = new JSONObject().put("headers", new JSONObject());
        ManagementServer.data().getJSONObject("departments").put("broken", broken);
        String url = ManagementServer.url() + "/subscription/broken";
        // A leading byte-order mark and the surrounding spaces are tolerated.
        broken.put("body", "\uFEFF [{\"remarks\":\"Один\"}] ");
        assertEquals("Один", controller.fetchSubscription(url).configs.get(0).remarks);
        broken.put("body", "{\"remarks\": ");
        assertEquals("Некорректный JSON подписки", message(() -> controller.fetchSubscription(url)));
        // Configurations are numbered from 1, so a blank remarks value in the second element is
        // reported as #2.
        broken.put("body", "[{\"remarks\":\"Один\"},{\"remarks\":\" \"}]");
        assertEquals("Конфигурация #2 не содержит remarks", message(() -> controller.fetchSubscription(url)));
        // An element that is not an object is reported as an invalid VPN configuration, using the
        // same numbering.
        broken.put("body", "[{\"remarks\":\"Один\"},7]");
        assertEquals("Некорректная VPN-конфигурация #2", message(() -> controller.fetchSubscription(url)));
        // A bare number is neither an object nor an array, so it is rejected as invalid
        // subscription JSON.
        broken.put("body", "42");
        assertEquals("Некорректный JSON подписки", message(() -> controller.fetchSubscription(url)));
        // The test expects the "BASE64:" form to decode, "base64:a" to come back unchanged, and
        // blank input to give null.
        assertEquals("Заголовок", StartTmController.decodeBase64Prefixed("BASE64:0JfQsNCz0L7Qu9C+0LLQvtC6"));
        assertEquals("base64:a", StartTmController.decodeBase64Prefixed("base64:a"));
        assertNull(StartTmController.decodeBase64Prefixed("  "));
    }

    @Test
    public void managementServerReserveLookup() throws Exception {
        // The reserve names need port 443; the message explains the failure when that port cannot
        // be bound.
        assertTrue("port 443 is needed for the reserve names", ManagementServer.startReserve());
        assertEquals(ManagementServer.url(), controller.getManagementServer());
        // Forced: the first reserve answers 127.0.0.1, saved with the scheme only.
        assertEquals("https://127.0.0.1", StartTmController.refreshManagementServer(controller, false, 0));
        assertEquals("https://127.0.0.1", store.getManagementServer());
        assertTrue(store.prefs.getBoolean("last_reserve_check_success", false));
        // The new address actually serves requests: the profile URL still ends in "sales".
        assertEquals("sales", controller.fetchDepartmentProfile("sales").url.replaceAll(".*/", ""));
        // Not forced within 5 minutes: the saved server, no request.
        ManagementServer.data().put("reserve", new JSONObject());
        assertEquals("https://127.0.0.1", StartTmController.refreshManagementServer(controller, false, 1));
        assertTrue(store.prefs.getBoolean("last_reserve_check_success", false));
        // Every reserve failing (no header, then an address that is not IPv4) keeps the saved server.
        store.prefs.edit().putString("current_management_server", ManagementServer.url()).commit();
        assertEquals(ManagementServer.url(), StartTmController.refreshManagementServer(controller, false, 0));
        assertFalse(store.prefs.getBoolean("last_reserve_check_success", true));
        // When the fallback is used, the source preference records it as "Сохранённый".
        assertEquals("Сохранённый", store.prefs.getString("last_reserve_check_source", null));
        ManagementServer.data().put("reserve", new JSONObject().put("mirror-one.example", "localhost").put("mirror-two.example", "127.0.0.01"));
        store.prefs.edit().remove("current_management_server").commit();
        // With no saved server and no usable reserve, the lookup throws and nothing is stored.
        assertEquals("Не удалось определить управляющий сервер", message(() -> StartTmController.refreshManagementServer(controller, false, 2)));
        assertNull(store.getManagementServer());
    }

    /**
     * Each address must have exactly four dot-separated parts, each from 0 to 255, with no leading
     * zero and no sign.
     */
    @Test
    public void ipv4Addresses() {
        assertTrue(StartTmController.isIpv4Address("0.0.0.0"));
        assertTrue(StartTmController.isIpv4Address("255.10.1.100"));
        assertFalse(StartTmController.isIpv4Address("256.1.1.1"));
        assertFalse(StartTmController.isIpv4Address("07.1.1.1"));
        assertFalse(StartTmController.isIpv4Address("1.2.3"));
        assertFalse(StartTmController.isIpv4Address("1.2.3.4.5"));
        assertFalse(StartTmController.isIpv4Address("1.2.-3.4"));
    }
}
