package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lookups in a subscription's JSON array of Xray configurations. */
public final class Notifier {
    private Notifier() {
    }

    /** The configuration whose remarks match, or null (also for text that is no JSON array). */
    public static ConfigEntry findConfig(String rawJson, String remarks) {
        try {
            JSONArray configs = new JSONArray(rawJson);
            for (int i = 0; i < configs.length(); i++) {
                JSONObject config = configs.optJSONObject(i);
                if (config != null && config.optString("remarks").equals(remarks)) {
                    return new ConfigEntry(remarks, config.toString());
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * A configuration's endpoint: its first outbound's protocol and that outbound's first
     * server's address and port (vnext or servers), each empty when absent.
     */
    public static String[] endpointOf(String xrayJson) {
        String[] endpoint = {"", "", ""};
        try {
            JSONObject outbound = new JSONObject(xrayJson).getJSONArray("outbounds").getJSONObject(0);
            endpoint[0] = outbound.optString("protocol");
            JSONObject settings = outbound.optJSONObject("settings");
            JSONArray servers = settings == null ? null
                    : settings.has("vnext") ? settings.optJSONArray("vnext") : settings.optJSONArray("servers");
            JSONObject server = servers == null ? null : servers.optJSONObject(0);
            if (server != null) {
                endpoint[1] = server.optString("address");
                endpoint[2] = server.optString("port");
            }
        } catch (Exception e) {
            return endpoint;
        }
        return endpoint;
    }
}
