/*
 * Stores one activation record in a private SharedPreferences file and reads it back.
 * saveActivation writes every field in one edit and sets "activated" to true and "reauth_required"
 * to false. loadActivation returns null unless that flag is set and each required string is
 * present, and fills optional fields with defaults. clearActivation clears the flag, requests
 * reauthentication and removes most keys, but keeps department_name and department_token.
 * setSelectedRemarks changes one key, and getManagementServer reads a key that none of these
 * methods write.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;

public final class ActivationStore {
    /**
     * Every method reads or edits this one preferences file, so all instances built from the same
     * Context share the stored state.
     */
    public final SharedPreferences prefs;

    public ActivationStore(final Context context) {
        // MODE_PRIVATE limits the file to this app; the file name must match between writers and
        // readers or the activation will look missing.
        this.prefs = context.getSharedPreferences("starttm_activation", Context.MODE_PRIVATE);
    }

    public final void saveActivation(final Activation activation) {
        // SharedPreferences has no list type, so the apps list is stored as a JSON array string,
        // for example ["a","b"]; loadActivation parses it back.
        final String appsJson = new JSONArray(activation.apps).toString();
        // All keys and both flags go in one editor, so apply() publishes them together in memory
        // and writes them to disk in the background. A null optional value such as urlPing removes
        // its key, which loadActivation then reads back as null.
        this.prefs.edit().putString("department_name", activation.departmentName).putString("department_token", activation.departmentToken).putString("org_id", activation.orgId).putString("client_id", activation.clientId).putString("ping_token", activation.pingToken).putString("worker_code", activation.workerCode).putString("subscription_url", activation.subscriptionUrl).putString("apps", appsJson).putString("subscription_raw_json", activation.subscriptionRawJson).putString("selected_remarks", activation.selectedRemarks).putString("url_ping", activation.urlPing).putString("interval_ping", activation.intervalPing).putString("profile_update_interval", activation.profileUpdateInterval).putString("profile_title", activation.profileTitle).putString("announce", activation.announce).putLong("last_subscription_update", activation.lastSubscriptionUpdate).putBoolean("activated", true).putBoolean("reauth_required", false).apply();
    }

    /**
     * Nesting order matches the required keys: department name, department token, org id, client
     * id, ping token and subscription URL. If any one is missing, the result is null rather than a
     * partial Activation.
     */
    public final Activation loadActivation() {
        // After clearActivation the flag is false, so this returns null even though the department
        // name and token are still stored.
        if (!prefs.getBoolean("activated", false)) {
            return null;
        }
        else {
            final String departmentName = prefs.getString("department_name", null);
            if (departmentName == null) {
                return null;
            }
            else {
                final String departmentToken = prefs.getString("department_token", null);
                if (departmentToken == null) {
                    return null;
                }
                else {
                    final String orgId = prefs.getString("org_id", null);
                    if (orgId == null) {
                        return null;
                    }
                    else {
                        final String clientId = prefs.getString("client_id", null);
                        if (clientId == null) {
                            return null;
                        }
                        else {
                            final String pingToken = prefs.getString("ping_token", null);
                            if (pingToken == null) {
                                return null;
                            }
                            else {
                                String workerCode;
                                // The worker code is optional: a missing key gives the empty
                                // string, and a null read is also turned into "".
                                final String storedWorkerCode = (workerCode = prefs.getString("worker_code", ""));
                                if (storedWorkerCode == null) {
                                    workerCode = "";
                                }
                                // The subscription URL is required, unlike the worker code read
                                // just before it.
                                final String subscriptionUrl = prefs.getString("subscription_url", null);
                                if (subscriptionUrl == null) {
                                    return null;
                                }
                                else {
                                    String rawJson;
                                    // The raw subscription JSON and the selected remarks are
                                    // optional and default to "".
                                    final String storedRawJson = (rawJson = prefs.getString("subscription_raw_json", ""));
                                    if (storedRawJson == null) {
                                        rawJson = "";
                                    }
                                    String selectedRemarks;
                                    final String storedRemarks = (selectedRemarks = prefs.getString("selected_remarks", ""));
                                    if (storedRemarks == null) {
                                        selectedRemarks = "";
                                    }
                                    String appsJson;
                                    // A missing apps key parses as "[]", which gives an empty
                                    // list.
                                    final String storedApps = (appsJson = prefs.getString("apps", "[]"));
                                    if (storedApps == null) {
                                        appsJson = "[]";
                                    }
                                    List<String> apps;
                                    // Malformed apps JSON yields an empty list instead of failing the whole
                                    // load.
                                    try {
                                        final JSONArray jsonArray = new JSONArray(appsJson);
                                        final ArrayList<String> parsedApps = new ArrayList<String>();
                                        for (int i = 0; i < jsonArray.length(); ++i) {
                                            final String app = jsonArray.getString(i);
                                            parsedApps.add(app);
                                        }
                                        apps = parsedApps;
                                    }
                                    catch (final Exception e) {
                                        apps = CollectionsKt.emptyList();
                                    }
                                    // getString throws ClassCastException when the key holds a
                                    // non-string value; that case is treated like a missing
                                    // interval.
                                    String storedInterval;
                                    try {
                                        storedInterval = prefs.getString("profile_update_interval", null);
                                    }
                                    catch (final ClassCastException e) {
                                        storedInterval = null;
                                    }
                                    String profileUpdateInterval;
                                    // A missing interval, or one that is blank after trimming,
                                    // falls back to "6h".
                                    if (storedInterval != null) {
                                        String trimmedInterval = null;
                                        final String trimmed;
                                        // For example, "  12h " is trimmed to "12h" and kept,
                                        // while "   " trims to blank and becomes "6h".
                                        if ((trimmed = StringsKt.trim(storedInterval).toString()) != null) {
                                            if (StringsKt.isBlank(trimmed)) {
                                                trimmedInterval = null;
                                            }
                                            else {
                                                trimmedInterval = trimmed;
                                            }
                                        }
                                        String interval;
                                        if (trimmedInterval == null) {
                                            interval = "6h";
                                        }
                                        else {
                                            interval = trimmedInterval;
                                        }
                                        profileUpdateInterval = interval;
                                    }
                                    else {
                                        profileUpdateInterval = "6h";
                                    }
                                    // url_ping, interval_ping, profile_title and announce may be
                                    // null here, and last_subscription_update is 0 when it was
                                    // never stored.
                                    return new Activation(departmentName, departmentToken, orgId, clientId, pingToken, workerCode, subscriptionUrl, apps, rawJson, selectedRemarks, prefs.getString("url_ping", null), prefs.getString("interval_ping", null), profileUpdateInterval, prefs.getString("profile_title", null), prefs.getString("announce", null), prefs.getLong("last_subscription_update", 0L));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public final void clearActivation() {
        // activated=false makes loadActivation return null, and reauth_required=true is the flag
        // that saveActivation resets. The last_manual_subscription_attempt key is removed here
        // although saveActivation never writes it.
        this.prefs.edit().putBoolean("activated", false).putBoolean("reauth_required", true).remove("org_id").remove("client_id").remove("ping_token").remove("worker_code").remove("subscription_url").remove("apps").remove("subscription_raw_json").remove("selected_remarks").remove("url_ping").remove("interval_ping").remove("profile_update_interval").remove("profile_title").remove("announce").remove("last_subscription_update").remove("last_manual_subscription_attempt").apply();
    }

    public final void setSelectedRemarks(final String remarks) {
        // Only this key changes; the activated flag and the other fields stay as they are.
        this.prefs.edit().putString("selected_remarks", remarks).apply();
    }

    /**
     * Returns null when the key is unset or when the trimmed value is blank. Otherwise it
     * returns the trimmed value.
     */
    public final String getManagementServer() {
        // For example, " host " comes back as "host", and an all-space value comes back as null.
        final String server = this.prefs.getString("current_management_server", null);
        if (server == null) {
            return null;
        }
        else {
            final String trimmed;
            if ((trimmed = StringsKt.trim(server).toString()) != null && !StringsKt.isBlank(trimmed)) {
                return trimmed;
            }
            return null;
        }
    }
}
