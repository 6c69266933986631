/*
 * Holds two untyped slots, delegate and store, whose meaning depends on the constructor used, and
 * each method reads them back with casts, so a method only works on an instance built for its
 * role. The network role finds a management server through reserve lookups, then sends HTTPS GET
 * calls to it to fetch subscriptions, worker credentials and department profiles; those calls go
 * through a local SOCKS proxy while the VPN is connected. Other roles open a database connection
 * under an in-process lock and an optional file lock, and drive a saved-state registry through
 * restore, save, consume and register. The remaining roles apply text edit batches, dispatch
 * placement callbacks through a layout tree and build accessibility node info from semantics
 * nodes.
 */
package unnamed;

import android.content.ClipDescription;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.autofill.AutofillId;
import android.view.contentcapture.ContentCaptureSession;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.spi.AbstractInterruptibleChannel;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import kotlin.KotlinNothingValueException;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.zalmetra.starttm.R;

/**
 * One class serves many unrelated roles through the same two fields, so a method's preconditions
 * are really about what was stored in delegate and store. For example, httpGet needs a String in
 * delegate, and getManagementServer needs an ActivationStore in store. Calling a method on an
 * instance built for another role fails with a ClassCastException at the first cast.
 */
public final class StartTmController implements DatabaseDriver, EmojiCallback, Cancellable, ItemProvider, StateSaver {
    /**
     * Shared by every instance in the process and written by refreshManagementServer before it
     * sends any reserve request. Zero means no check has run yet in this process, and the throttle
     * in refreshManagementServer ignores zero.
     */
    public static volatile long lastReserveCheckTime;
    /**
     * Five minutes: 5 × 60 × 1000 = 300,000 ms, the shortest gap between two non-forced reserve
     * checks.
     */
    private static final long RESERVE_CHECK_INTERVAL_MS = 5L * 60L * 1000L;
    /**
     * Depending on the role, this is a user-agent suffix string, a database driver, a saved-state
     * core, a view, an editor value, an atomic counter, a span container or an item provider.
     */
    public Object delegate;
    /**
     * Depending on the role, this is an ActivationStore, a ConnectionManager, a lazy reference, an
     * open FileChannel (null when no file lock is held), an editing buffer, a monitor object for
     * token calls, or a nested controller.
     */
    public Object store;

    /**
     * Fills the slots by kind code. Kinds 15, 18 and the default branch set only delegate and
     * leave store null. Every unlisted code, including the 2 passed by the SemanticsAccessibility
     * constructor, installs a node provider built around this instance.
     */
    public StartTmController(byte kind) {
        switch (kind) {
            case 14:
                delegate = new IntCell(0);
                store = new IntCell(0);
                return;
            case 15:
                delegate = Globals.stateOf(Boolean.FALSE);
                return;
            case 17:
                delegate = new PropertyMap();
                store = new PropertyMap();
                return;
            case 18:
                delegate = new ObjectVector(new LayoutTreeNode[16]);
                return;
            case 22:
                delegate = new LinkedHashMap<>();
                store = new LinkedHashMap<>();
                return;
            case 29:
                delegate = new StateTable((byte) 0);
                store = new IndexCache(16);
                return;
            default:
                // The provider class depends on the running API level: 26 and above gets the newer
                // provider, and anything lower gets the legacy one. Both receive this partly built
                // instance.
                if (Build.VERSION.SDK_INT >= 26) {
                    delegate = new NodeProviderApi26(this);
                } else {
                    delegate = new NodeProviderLegacy(this);
                }
                return;
        }
    }

    public StartTmController(Object delegate, Object store) {
        this.delegate = delegate;
        this.store = store;
    }

    /**
     * getInputMethodManager unwraps this lazy reference, so the lookup it wraps runs on first use
     * rather than here.
     */
    public StartTmController(View view) {
        this.delegate = view;
        this.store = CommonUtils.lazyOf(new InputMethodLookup(this, (byte) 9));
    }

    /**
     * Runs the default branch of the kind constructor first, so delegate becomes a node provider.
     * Then store is replaced with the accessibility object that createAccessibilityNodeInfo reads.
     */
    public StartTmController(SemanticsAccessibility store) {
        this((byte) 2);
        this.store = store;
    }

    /**
     * The cast to Object selects the single-argument constructor for the nested instance. Without
     * it this constructor would call itself with no end. The nested instance keeps store null,
     * which is the shape acquireFileLock and the other single-slot methods expect.
     */
    public StartTmController(SavedStateCore registry) {
        this.delegate = registry;
        this.store = new StartTmController((Object) registry);
    }

    /**
     * This is the shape open() needs: the manager holding configuration and callbacks goes in
     * store, and the driver that actually opens connections goes in delegate.
     */
    public StartTmController(ConnectionManager database, DatabaseDriver openHelper) {
        this.store = database;
        this.delegate = openHelper;
    }

    /**
     * httpGet and reserveIpAddress append agentSuffix to the User-Agent. getManagementServer and
     * refreshManagementServer read and write the ActivationStore.
     */
    public StartTmController(String agentSuffix, ActivationStore store) {
        this.delegate = agentSuffix;
        this.store = store;
    }

    public StartTmController(Object delegate) {
        this.delegate = delegate;
    }

    public StartTmController() {}

    /**
     * Every step logs under the network tag, using only the host and a path category, and the
     * method rethrows what it catches. A 2xx response returns the body text with the first value
     * of each response header. Any other status throws, with the server's JSON "error" text as the
     * message when there is one. Once the connection is open, it is disconnected on every path.
     */
    public HttpResult httpGet(String urlText) throws Exception {
        // Computed once and reused in every log line, so the query string, which can hold an
        // activation code, never reaches the log.
        final String target = safeTargetForLog(urlText);
        DebugLogger.log(LogLevel.VERBOSE, LogCategory.API, "StartTM-Network", "GET start: " + target, null);
        URL url;
        // A malformed URL fails here before any connection exists, so there is nothing to
        // disconnect yet.
        try {
            url = new URL(urlText);
        } catch (Exception e) {
            DebugLogger.log(LogLevel.ERROR, LogCategory.API, "StartTM-Network", "Invalid URL: " + target, e);
            throw e;
        }
        HttpsURLConnection connection;
        try {
            // openManagementConnection casts to HttpsURLConnection, so a plain http URL fails here
            // with a ClassCastException, which is logged and rethrown.
            connection = openManagementConnection(url);
        } catch (Exception e) {
            DebugLogger.log(LogLevel.ERROR, LogCategory.API, "StartTM-Network", "openConnection failed: " + target, e);
            throw e;
        }

        try {
            connection.setRequestMethod("GET");
            // 15 seconds to connect and 30 seconds to read. A timeout surfaces as an exception
            // from getResponseCode or the body read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            // delegate must hold the agent suffix string. Any other object makes this cast throw
            // before the request is sent.
            connection.setRequestProperty("User-Agent", "StartTM/1.1.9/".concat((String) delegate));
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.API, "StartTM-Network", "Connecting: " + target, null);
            int code;
            try {
                // This call performs the connection and request, so network failures first appear
                // here.
                code = connection.getResponseCode();
            } catch (Exception e) {
                DebugLogger.log(LogLevel.ERROR, LogCategory.API, "StartTM-Network", "Failed to get HTTP response: " + target, e);
                throw e;
            }
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.API, "StartTM-Network", "HTTP response: " + code + " | " + target, null);

            // Only 200 to 299 count as success, and redirects that were not followed are treated
            // as errors too.
            if (code < 200 || code >= 300) {
                // getErrorStream can be null when the server sent no error body. errorBody then
                // stays null and becomes the empty string below.
                InputStream errorStream = connection.getErrorStream();
                String errorBody = null;
                if (errorStream != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, StandardCharsets.UTF_8), 8192);
                    try {
                        // On a read failure closeFinally closes the reader, keeping the read error
                        // primary, and the error is rethrown. On success the reader is closed just
                        // after the read.
                        errorBody = TextStreamsKt.readText(reader);
                    } catch (Throwable readThrowable) {
                        CloseableKt.closeFinally(reader, readThrowable);
                        throw readThrowable;
                    }
                    reader.close();
                }
                if (errorBody == null) {
                    errorBody = "";
                }
                DebugLogger.log(LogLevel.ERROR, LogCategory.API, "StartTM-Network", "HTTP error: " + code + " | " + target, null);
                String errorMessage = null;
                // Only a JSON object body with an "error" key supplies the message. Plain text,
                // invalid JSON or a blank body falls back to the status, for example "HTTP 503". A
                // body of {"error":"X"} throws an exception whose message is X, which
                // fetchWorkerCredentials compares against.
                if (!StringsKt.isBlank(errorBody)) {
                    try {
                        JSONObject json = new JSONObject(errorBody);
                        if (json.has("error")) errorMessage = json.getString("error");
                    } catch (Exception ignored) {
                        // Plain text body is valid too.
                    }
                }
                throw new Exception(errorMessage == null ? "HTTP " + code : errorMessage);
            }

            String body;
            try {
                // The body is decoded as UTF-8 whatever charset the response declares.
                InputStream stream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8), 8192);
                try {
                    body = TextStreamsKt.readText(reader);
                } catch (Throwable readThrowable) {
                    CloseableKt.closeFinally(reader, readThrowable);
                    throw readThrowable;
                }
                reader.close();
            } catch (Exception e) {
                DebugLogger.log(LogLevel.ERROR, LogCategory.API, "StartTM-Network", "Failed to read response body: " + target, e);
                throw e;
            }

            DebugLogger.log(LogLevel.VERBOSE, LogCategory.API, "StartTM-Network", "Response body received: " + body.length() + " chars | " + target, null);
            LinkedHashMap headers = new LinkedHashMap<>();
            // getHeaderFields includes the status line under a null key. The null-key check below
            // drops it, and empty value lists are dropped too.
            Map<String, List<String>> raw = connection.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : raw.entrySet()) {
                String key = entry.getKey();
                List<String> values = entry.getValue();
                if (key != null && values != null && !values.isEmpty()) {
                    // Only the first value is kept when a header repeats. The LinkedHashMap keeps
                    // header order as the connection reported it.
                    headers.put(key, CollectionsKt.first(values));
                }
            }
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.API, "StartTM-Network", "GET success: " + target, null);
            return new HttpResult(body, headers);
        } catch (Exception e) {
            DebugLogger.log(LogLevel.ERROR, LogCategory.API, "StartTM-Network", "GET failed: " + target, e);
            throw e;
        } finally {
            connection.disconnect();
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.API, "StartTM-Network", "Connection closed: " + target, null);
        }
    }

    /**
     * A header-driven parse of a subscription response. An "expired" state or a blank body gives a
     * profile with no configs and an empty raw string. Otherwise the body must be a JSON array of
     * objects, or one object, that each carry a non-blank "remarks". Each config keeps its remarks
     * plus the object's own JSON text. Header values for ping, title and announce are filled in by
     * buildProfile.
     */
    public SubscriptionResponse fetchSubscription(String url) throws Exception {
        HttpResult wrapped = httpGet(url);
        String body = wrapped.body;
        String stateHeader = wrapped.header("Subscription-State");
        String intervalHeader = wrapped.header("profile-update-interval");
        // The update interval is trimmed and lower-cased. For example " 12H " becomes "12h". A
        // missing header defaults to "6h".
        String interval = intervalHeader == null ? "6h" : StringsKt.trim(intervalHeader).toString().toLowerCase(Locale.ROOT);
        // The value must be a positive whole number without a leading zero, followed by m or h. So
        // "0h", "05m", "90s" and "1.5h" all fall back to "6h".
        if (!interval.matches("^[1-9]\\d*[mh]$")) interval = "6h";
        // Objects.equals is null-safe, so a missing state header counts as not expired. The match
        // is exact and case-sensitive.
        boolean expired = Objects.equals(stateHeader, "expired");
        List empty = CollectionsKt.emptyList();
        // An expired state wins over the body: even a valid config list is ignored and the raw
        // text is empty.
        if (expired) return buildProfile(wrapped, interval, this, stateHeader, "", empty);
        if (StringsKt.isBlank(body)) {
            return buildProfile(wrapped, interval, this, stateHeader, "", empty);
        }
        // A leading U+FEFF byte order mark is removed before trimming, so a BOM-prefixed UTF-8
        // body still parses.
        String clean = StringsKt.trim(StringsKt.removePrefix(body, "\uFEFF")).toString();
        JSONArray array;
        String normalizedRaw;
        try {
            Object parsed = new JSONTokener(clean).nextValue();
            if (parsed instanceof JSONArray) {
                array = (JSONArray) parsed;
                // The raw text is re-serialized from the parsed array, so the server's whitespace
                // and formatting are not kept. A single object is stored wrapped as a one-element
                // array.
                normalizedRaw = array.toString();
            } else if (parsed instanceof JSONObject) {
                array = new JSONArray().put(parsed);
                normalizedRaw = array.toString();
            } else {
                throw new Exception("Неизвестный формат JSON подписки");
            }
        } catch (Exception e) {
            // This catch also wraps the unknown-format exception thrown inside the try. A bare
            // string, number or other non-container value therefore surfaces with this message,
            // and the specific one becomes the cause.
            throw new Exception("Некорректный JSON подписки", e);
        }
        // An empty array "[]" is accepted: the profile has raw text "[]" and no configs.
        if (array.length() == 0) {
            return buildProfile(wrapped, interval, this, stateHeader, normalizedRaw, empty);
        }
        List<ConfigEntry> entries = new ArrayList<>();
        int length = array.length();
        for (int i = 0; i < length; i++) {
            JSONObject object;
            try {
                object = array.getJSONObject(i);
            } catch (Exception e) {
                // The position in the message is 1-based. For example, [1, {...}] fails on element
                // #1 because a number is not an object.
                throw new Exception("Некорректная VPN-конфигурация #" + (i + 1), e);
            }
            String remarks = object.optString("remarks", "");
            // A missing remarks key reads as "", so missing and blank values fail the same way.
            // The first such element aborts the whole parse and no partial list is returned.
            if (StringsKt.isBlank(remarks)) {
                throw new Exception("Конфигурация #" + (i + 1) + " не содержит remarks");
            }
            // The stored config text is the object re-serialized by JSONObject, not the original
            // substring of the body.
            entries.add(new ConfigEntry(remarks, Objects.requireNonNull(object.toString())));
        }
        return buildProfile(wrapped, interval, this, stateHeader, normalizedRaw, entries);
    }

    /**
     * Ping URL and ping interval headers are passed through unchanged and may be null. Title and
     * announce go through decodeBase64Prefixed, so blank headers become null. The interval is the
     * value fetchSubscription already checked.
     */
    public static final SubscriptionResponse buildProfile(HttpResult wrapped, String interval, StartTmController owner, String state, String rawConfig, List configs) {
        return new SubscriptionResponse(
                rawConfig,
                configs,
                wrapped.header("url-ping"),
                wrapped.header("interval-ping"),
                interval,
                decodeBase64Prefixed(wrapped.header("profile-title")),
                decodeBase64Prefixed(wrapped.header("announce")),
                state
        );
    }

    /**
     * Returns null for a missing or blank value. A value that starts with "base64:", in any letter
     * case, is decoded as UTF-8. The payload is everything after the first
     * colon. If decoding fails the input is returned unchanged, prefix included, and values
     * without the prefix are returned as they are.
     */
    public static String decodeBase64Prefixed(String value) {
        if (value == null || StringsKt.isBlank(value)) return null;
        String prefix = "base64:";
        // regionMatches with ignoreCase true accepts "BASE64:" or "Base64:". A value shorter than
        // the prefix simply does not match and is returned as is.
        if (!value.regionMatches(true, 0, prefix, 0, prefix.length())) return value;
        // The prefix check guarantees a colon at index 6, so the fallback default here is never
        // used. Any later colons stay in the payload.
        String payload = StringsKt.substringAfter(value, ":", value);
        try {
            // Invalid Base64 throws IllegalArgumentException, which the catch below turns into
            // returning the original value.
            byte[] decoded = Base64.decode(payload, Base64.DEFAULT);
            return new String(Objects.requireNonNull(decoded), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Builds a log-friendly label of the form "host [kind]". The checks run in order and the first
     * match wins. For example, a path of "/department/7" gives "department-profile" and
     * "/departments" gives "departments". A string that is not a URL gives "invalid-url".
     */
    private static String safeTargetForLog(String rawUrl) {
        try {
            URL parsed = new URL(rawUrl);
            String host = parsed.getHost();
            // A URL can parse with an empty host, and that empty host is shown as "unknown-host"
            // rather than left blank.
            if (StringsKt.isBlank(host)) {
                host = "unknown-host";
            }

            String path = parsed.getPath();
            if (path == null) {
                path = "";
            }
            String kind;
            // The match is case-sensitive because ignoreCase is false, and it can occur anywhere
            // in the path, not only at its start.
            if (StringsKt.contains(path, "/worker-passwd/", false)) {
                kind = "worker-auth";
            } else if (StringsKt.contains(path, "/developer-mode/", false)) {
                kind = "developer-auth";
            } else if (StringsKt.contains(path, "/department/", false)) {
                kind = "department-profile";
            } else if (StringsKt.contains(path, "/departments", false)) {
                kind = "departments";
            } else {
                kind = "subscription-or-api";
            }
            return host + " [" + kind + "]";
        } catch (Exception ignored) {
            return "invalid-url";
        }
    }

    public static boolean isIpv4Address(String value) {
        List<String> parts = StringsKt.split(value, new String[] { "." }, false, 0);
        if (parts.size() != 4) return false;

        for (String part : parts) {
            if (part.length() == 0 || part.length() > 3) return false;

            for (int i = 0; i < part.length(); i++) {
                char ch = part.charAt(i);
                if (!Character.isDigit(ch)) return false;
            }

            // Rejects forms like "010" while still allowing a lone "0".
            if (part.length() > 1 && part.startsWith("0")) return false;

            // After the digit test this parse succeeds for every ASCII part, so in practice the
            // upper bound is what rejects values such as 300.
            Integer number = StringsKt.toIntOrNull(part);
            if (number == null || number < 0 || number >= 256) return false;
        }

        return true;
    }

    // Routes management traffic through the local SOCKS proxy while the VPN is connected.
    private HttpsURLConnection openManagementConnection(URL url) throws IOException {
        // The choice is made on every call from the current VPN state, so one instance can
        // alternate between direct and proxied connections as the state changes.
        if (VpnStateReader.currentState() == VpnState.CONNECTED) {
            Proxy proxy = new Proxy(
                    Proxy.Type.SOCKS,
                    new InetSocketAddress("127.0.0.1", 10808)
            );
            // Both branches cast to HttpsURLConnection, so management URLs must use https.
            URLConnection opened = url.openConnection(proxy);
            return (HttpsURLConnection) opened;
        }

        URLConnection opened = url.openConnection();
        return (HttpsURLConnection) opened;
    }

    /**
     * The activation code is URL-encoded into the query string, but profileName goes into the path
     * as given, so it must already be safe for a URL path. The server's exact message for a wrong
     * code becomes WorkerValidationException, and every other failure propagates unchanged. The
     * JSON reply must hold string values for org_id, client_id and ping_token; if one is missing,
     * getString throws a JSONException.
     */
    public WorkerCodeIdentity fetchWorkerCredentials(String profileName, String activationCode) throws Exception {
        String encodedCode = URLEncoder.encode(activationCode, "UTF-8");
        // getManagementServer throws when no server is stored, so this call cannot be sent to a
        // null host.
        String url = getManagementServer() + "/worker-passwd/" + profileName + "?code=" + encodedCode;
        HttpResult response;
        try {
            response = httpGet(url);
        } catch (Exception e) {
            String message = e.getMessage();
            // The comparison is exact, so any variation in the server's wording falls through to
            // the generic rethrow.
            if (Objects.equals(message, "Код неверный")) {
                throw new WorkerValidationException();
            }
            throw e;
        }

        JSONObject json = new JSONObject(response.body);
        return new WorkerCodeIdentity(
                Objects.requireNonNull(json.getString("org_id")),
                Objects.requireNonNull(json.getString("client_id")),
                Objects.requireNonNull(json.getString("ping_token"))
        );
    }

    /**
     * The departmentId goes into the path as given. The reply must hold a "url" string. "apps" is
     * optional: when it is missing or not an array, the app list is empty.
     */
    public DepartmentProfile fetchDepartmentProfile(String departmentId) throws Exception {
        String url = getManagementServer() + "/department/" + departmentId;
        HttpResult wrapped = httpGet(url);
        JSONObject json = new JSONObject(wrapped.body);
        String profileUrl = json.getString("url");
        JSONArray appsArray = json.optJSONArray("apps");
        if (appsArray == null) {
            appsArray = new JSONArray();
        }

        List<String> apps = new ArrayList<>();
        int length = appsArray.length();
        for (int i = 0; i < length; i++) {
            // getString is strict per element, so a reply like "apps": [null] fails the whole call
            // rather than skipping that entry.
            String value = appsArray.getString(i);
            apps.add(value);
        }
        return new DepartmentProfile(Objects.requireNonNull(profileUrl), apps);
    }

    public String getManagementServer() throws Exception {
        // store must be the ActivationStore here. A null server means none has been saved or
        // reserved yet.
        String managementServer = ((ActivationStore) store).getManagementServer();
        if (managementServer == null) throw new Exception("Управляющий сервер не определён");
        return managementServer;
    }

    /**
     * Asks one reserve source for an IPv4 address. The answer comes from the "ipaddr" response
     * header; the body is never read. Unlike httpGet, the caller decides whether to use the SOCKS
     * proxy, whatever the VPN state. Timeouts are 10 seconds each, and the connection is always
     * disconnected once opened.
     */
    public String reserveIpAddress(String reserveUrl, boolean useSocks) throws Exception {
        URL url = new URL(reserveUrl);
        DebugLogger.log(
                LogLevel.VERBOSE,
                LogCategory.API,
                "StartTM-Reserve",
                "Opening reserve connection: host=" + url.getHost() + ", SOCKS=" + useSocks,
                null
        );

        HttpsURLConnection connection;
        if (useSocks) {
            Proxy proxy = new Proxy(
                    Proxy.Type.SOCKS,
                    new InetSocketAddress("127.0.0.1", 10808)
            );

            URLConnection opened = url.openConnection(proxy);
            connection = (HttpsURLConnection) opened;
        } else {
            URLConnection opened = url.openConnection();
            connection = (HttpsURLConnection) opened;
        }

        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            // delegate must hold the agent suffix string, just as in httpGet.
            connection.setRequestProperty("User-Agent", "StartTM/1.1.9/".concat((String) delegate));

            int code = connection.getResponseCode();

            DebugLogger.log(
                    LogLevel.VERBOSE,
                    LogCategory.API,
                    "StartTM-Reserve",
                    "Reserve HTTP response: host=" + url.getHost() + ", code=" + code + ", SOCKS=" + useSocks,
                    null
            );

            // Any non-2xx status throws with the code in the message, and refreshManagementServer
            // counts that as one failed attempt.
            if (code < 200 || code >= 300) {
                throw new Exception("Reserve HTTP " + code);
            }

            String ipAddress = connection.getHeaderField("ipaddr");
            if (ipAddress != null) {
                // Surrounding spaces are trimmed before validation, so a header value padded with
                // spaces is still accepted.
                ipAddress = StringsKt.trim(ipAddress).toString();
            }

            DebugLogger.log(
                    LogLevel.VERBOSE,
                    LogCategory.API,
                    "StartTM-Reserve",
                    "Reserve ipaddr header: host=" + url.getHost()
                            + ", present=" + (ipAddress != null && !StringsKt.isBlank(ipAddress))
                            + ", value=" + (ipAddress == null ? "<null>" : ipAddress),
                    null
            );

            // A missing header, a blank value or anything that is not dotted IPv4, such as a
            // hostname, is rejected with an exception.
            if (ipAddress == null || !isIpv4Address(ipAddress)) {
                throw new Exception("Reserve не вернул корректный ipaddr");
            }

            return ipAddress;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * store must be an observable value holding a NetworkState. Each call reads its current value.
     */
    public NetworkState getNetworkState() {
        return (NetworkState) ((ObservableValue) store).getValue();
    }

    /**
     * The first call runs the InputMethodLookup given to the View constructor. Later calls get the
     * value the lazy reference produced.
     */
    public InputMethodManager getInputMethodManager() {
        return (InputMethodManager) ((LazyRef) store).getValue();
    }

    @Override
    public Object getResult() {
        // Null until handleEmoji has added at least one span, so callers must handle a null
        // result.
        return (SpanContainer) delegate;
    }

    @Override
    public DatabaseConnection open(String name) {
        try {
            ConnectionManager manager = (ConnectionManager) store;
            if (!name.equals(":memory:")) {
                name = manager.configuration.context.getDatabasePath(name).getAbsolutePath();
            }
            // Set to 0 only when acquireFileLock itself fails. That flag later decides whether the
            // failure is wrapped with the database name or rethrown as it is.
            int lockAcquired = 1;
            // The file lock is only used for file databases that are not yet configured.
            FileLockGuard guard = new FileLockGuard(name, !manager.configured && !manager.initializing && !name.equals(":memory:"));
            ReentrantLock lock = guard.lock;
            // Taken before the file lock and released on every path: just before a successful
            // return, or in the finally below.
            lock.lock();
            StartTmController fileLock = guard.fileLock;
            Throwable failure;
            // A labelled block lets both failure paths jump to the shared rethrow code at the end
            // without returning first.
            lockFailed: {
                if (fileLock != null) {
                    try {
                        fileLock.acquireFileLock();
                    } catch (Throwable t) {
                        failure = t;
                        lockAcquired = 0;
                        break lockFailed;
                    }
                }
                openFailed: {
                    DatabaseConnection connection;
                    try {
                        // Checked before opening. If configure() or one of its callbacks calls
                        // open again on the same manager, it fails here instead of nesting.
                        if (manager.initializing) {
                            throw new IllegalStateException("Recursive database initialization detected. Did you try to use the database instance during initialization? Maybe in one of the callbacks?");
                        }
                        connection = ((DatabaseDriver) delegate).open(name);
                        if (!manager.configured) {
                            try {
                                // initializing is reset in finally even when configure throws. A
                                // later open can then try configuration again instead of hitting
                                // the recursion check.
                                manager.initializing = true;
                                manager.configure(connection);
                            } finally {
                                manager.initializing = false;
                            }
                        } else {
                            // Write-ahead-logging mode gets synchronous NORMAL, and every other
                            // journal mode gets FULL. This runs only on opens after configuration.
                            if (manager.configuration.journalMode == JournalMode.WRITE_AHEAD_LOGGING) {
                                SharedUtils.execute(connection, "PRAGMA synchronous = NORMAL");
                            } else {
                                SharedUtils.execute(connection, "PRAGMA synchronous = FULL");
                            }
                            ConnectionManager.applyConnectionSettings(connection);
                            manager.callbacks.onOpen(connection);
                        }
                    } catch (Throwable t) {
                        // The file channel is closed and store cleared before the failure is
                        // rethrown. The next acquireFileLock then opens a new channel, because it
                        // only does so while store is null.
                        try {
                            if (fileLock != null) {
                                AbstractInterruptibleChannel channel = (FileChannel) fileLock.store;
                                if (channel != null) {
                                    try {
                                        channel.close();
                                    } finally {
                                        fileLock.store = null;
                                    }
                                }
                            }
                            throw t;
                        } catch (Throwable rethrown) {
                            failure = rethrown;
                            break openFailed;
                        }
                    }
                    // The file lock covers only the open and any first configuration. It is
                    // released here on success before the connection is returned.
                    if (fileLock != null) {
                        try {
                            AbstractInterruptibleChannel channel = (FileChannel) fileLock.store;
                            if (channel != null) {
                                try {
                                    channel.close();
                                } finally {
                                    fileLock.store = null;
                                }
                            }
                        } catch (Throwable t) {
                            failure = t;
                            break openFailed;
                        }
                    }
                    lock.unlock();
                    return connection;
                }
            }
            try {
                // When the failure came from opening, configuring or closing (lockAcquired 1), the
                // original throwable propagates. When acquireFileLock failed (lockAcquired 0), it
                // is wrapped in an IllegalStateException naming the database path.
                if (lockAcquired != 0) {
                    throw failure;
                }
                throw new IllegalStateException("Unable to open database '" + name
                        + "'. Was a proper path / name used in Room's database builder?", failure);
            } finally {
                lock.unlock();
            }
        } catch (Throwable thrown) {
            // sneakyThrow lets checked exceptions from the driver or file lock leave open()
            // without being declared or wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The constraint is passed to buildEntries only. The delegate is always asked with null. A
     * negative composite index returns the delegate's list unchanged. Otherwise the composite's
     * entries for that index come first, followed by the delegate's items.
     */
    @Override
    public List itemsFor(Integer constraint) {
        List items = ((ItemProvider) delegate).itemsFor(null);
        IndexedItems composite = (IndexedItems) store;
        int index = composite.index;
        if (index < 0) return items;
        return CollectionsKt.plus(ComposeUtils.buildEntries(composite, constraint, index, composite.itemAt(composite.items, index)), items);
    }

    @Override
    public Object restore(Object value) {
        return ((RestoreFunction) store).restore(value);
    }

    @Override
    public boolean isActive() {
        return ((ItemProvider) delegate).isActive();
    }

    @Override
    public void cancel() {
        // compareAndSet(1, 1) succeeds only when the state is already 1, and leaves it at 1. So
        // the delegate is cancelled only when the state is anything else. For example, state 0
        // forwards the cancel, and state 1 does nothing.
        if (!((CallState) store).compareAndSet(1, 1)) {
            ((CancelHandle) delegate).cancel();
        }
    }

    /**
     * Adds one replacement span per reported emoji match over [start, end). The container is
     * created on the first span and then reused for later matches. The method returns true on
     * every path.
     */
    @Override
    public boolean handleEmoji(CharSequence text, int start, int end, EmojiMatch match) {
        // When bit 4 of the match flags is set, no span is added but true is still returned.
        if ((match.flags & 4) > 0) return true;
        if (((SpanContainer) delegate) == null) {
            // Spannable text is wrapped directly, so spans land on the caller's object. Any other
            // CharSequence is copied into a new SpannableString first.
            delegate = new SpanContainer((text instanceof Spannable) ? (Spannable) text : new SpannableString(text));
        }
        // The flag value 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge
        // does not extend the span.
        EmojiReplacementSpan span = new EmojiReplacementSpan(match);
        ((SpanContainer) delegate).setSpan(span, start, end, 33);
        return true;
    }

    @Override
    public Object save(SaveScope scope, Object value) {
        return ((SaveFunction) delegate).save(scope, value);
    }

    /**
     * Walks a layout subtree depth-first. Each node that is attached, idle, free of pending
     * measure or layout, active and placed gets onPlaced called on every chain node carrying the
     * 0x100 kind bit. Every attached node has placementPending cleared and its children visited,
     * even when its own callbacks were skipped. A detached node stops the walk for its whole
     * subtree.
     */
    public static void dispatchPlacement(LayoutTreeNode node) {
        if (node.attachDepth > 0) {
            LayoutState state = node.layoutDelegate.state;
            int index = 0;
            if (state == LayoutState.Idle && !node.isMeasurePending() && !node.isLayoutPending() && !node.deactivated
                    && node.isPlaced()) {
                ChainNode current = node.nodeChain.head;
                // aggregateKinds summarizes the chain from this node down. A clear bit at the head
                // lets the whole chain be skipped without visiting each node.
                if ((current.aggregateKinds & 0x100) != 0) {
                    for (; current != null; current = current.child) {
                        if ((current.kinds & 0x100) != 0) {
                            ChainNode candidate = current;
                            ObjectVector pending = null;
                            // Delegating nodes are expanded in place. With one matching delegate
                            // the loop continues with it directly. With several, every match is
                            // pushed onto the pending vector and popped in last-in, first-out
                            // order.
                            while (candidate != null) {
                                if (candidate instanceof PlacementAwareNode) {
                                    PlacementAwareNode aware = (PlacementAwareNode) candidate;
                                    aware.onPlaced(NodeUtils.requireCoordinator(aware, 256));
                                } else if ((candidate.kinds & 0x100) != 0 && candidate instanceof DelegatingChainNode) {
                                    ChainNode delegated = ((DelegatingChainNode) candidate).firstDelegate;
                                    int matches = 0;
                                    for (; delegated != null; delegated = delegated.child) {
                                        if ((delegated.kinds & 0x100) != 0) {
                                            // On the second match, the first match (still held in
                                            // candidate) is moved onto the stack too, so nothing
                                            // found earlier is lost when more delegates match.
                                            if (++matches == 1) {
                                                candidate = delegated;
                                            } else {
                                                if (pending == null) {
                                                    pending = new ObjectVector(new ChainNode[16]);
                                                }
                                                if (candidate != null) {
                                                    pending.add(candidate);
                                                    candidate = null;
                                                }
                                                pending.add(delegated);
                                            }
                                        }
                                    }
                                    // Exactly one match means candidate already points at it, so
                                    // the loop skips the pop and processes that delegate next.
                                    if (matches == 1) {
                                        continue;
                                    }
                                }
                                // popLast is given the pending vector, which may be null when
                                // nothing was pushed, and a null result ends this inner walk.
                                candidate = NodeUtils.popLast(pending);
                            }
                        }
                        // Stops the outer walk once no chain node below the current one carries
                        // the bit.
                        if ((current.aggregateKinds & 0x100) == 0) {
                            break;
                        }
                    }
                }
            }
            // Cleared for every attached node visited, including those whose callbacks were
            // skipped by the state checks above.
            node.placementPending = false;
            ObjectVector children = node.getChildren();
            Object[] items = children.content;
            int size = children.size;
            for (; index < size; index++) {
                dispatchPlacement((LayoutTreeNode) items[index]);
            }
        }
    }

    /**
     * Below API 29 the result is null. From API 29 on, store must be the ContentCaptureSession and
     * delegate the host View. The new id is derived from the view's own autofill id and the given
     * virtual id.
     */
    public AutofillId newAutofillId(long virtualId) {
        if (Build.VERSION.SDK_INT >= 29) {
            ContentCaptureSession session = (ContentCaptureSession) this.store;
            AutofillIdWrapper wrapper = ViewAutofill.getAutofillId((View) delegate);
            // When the view has no autofill id wrapper, this throws NullPointerException instead
            // of returning null.
            Objects.requireNonNull(wrapper);
            return ContentCaptureCompat.newAutofillId(session, (AutofillId) wrapper.value, virtualId);
        }
        return null;
    }

    /**
     * Restores at most once per registry and only before the owner reaches STARTED. It attaches
     * the registry first when needed. When the bundle holds nothing under the registry key, the
     * restored state becomes null but still counts as restored. A second call, or a call from
     * STARTED or later (for example RESUMED), throws IllegalStateException.
     */
    public void performRestore(Bundle savedState) {
        SavedStateCore core = (SavedStateCore) this.delegate;
        LifecycleOwnerRef owner = core.owner;
        if (!core.attached) {
            core.performAttach();
        }
        if (owner.getLifecycle().state.compareTo(LifecycleState.STARTED) < 0) {
            if (!core.restored) {
                core.restoredState = savedState != null && savedState.containsKey("androidx.lifecycle.BundlableSavedStateRegistry.key")
                        ? BundleUtils.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", savedState) : null;
                core.restored = true;
                return;
            }
            throw new IllegalStateException("SavedStateRegistry was already restored.");
        }
        throw new IllegalStateException("performRestore cannot be called when owner is " + owner.getLifecycle().state);
    }

    /**
     * Builds one bundle from leftover restored entries that were never consumed. It then overlays
     * each registered provider's current state under that provider's key, so a provider wins over
     * stale restored data under the same key. The bundle is written to outBundle only when it has
     * at least one entry.
     */
    public void performSave(Bundle outBundle) {
        SavedStateCore core = (SavedStateCore) this.delegate;
        Bundle state = NodeUtils.bundleOf(Arrays.copyOf(new ValuePair[0], 0));
        Bundle restored = core.restoredState;
        if (restored != null) {
            state.putAll(restored);
        }
        // The provider map is iterated under the same lock registerProvider takes, so a
        // registration cannot change it mid-iteration.
        synchronized (core.lock) {
            for (Object item : core.providers.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                String key = (String) entry.getKey();
                Bundle saved = ((StateProvider) entry.getValue()).saveState();
                state.putBundle(key, saved);
            }
        }
        if (!state.isEmpty()) {
            outBundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", state);
        }
    }

    /**
     * Keys are unique. Registering a key twice throws, even with the same provider, and the first
     * registration stays in place.
     */
    public void registerProvider(String key, StateProvider provider) {
        SavedStateCore core = (SavedStateCore) this.delegate;
        synchronized (core.lock) {
            if (core.providers.containsKey(key)) {
                throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
            }
            core.providers.put(key, provider);
        }
    }

    public StartToken removeToken(WorkId id) {
        StartToken token;
        // store serves only as the monitor for registry access, so it must be non-null and shared
        // by every caller that should be serialized. tokenFor and containsToken lock the same
        // object.
        synchronized (store) {
            token = ((TokenRegistry) delegate).remove(id);
        }
        return token;
    }

    /**
     * Runs only while a pending request is stored. The slot is cleared before the refresh, so a
     * second call is a no-op until store is set again.
     */
    public void clearPending() {
        if ((PendingRequest) store != null) {
            store = null;
            ((RefreshTarget) delegate).refresh(true);
        }
    }

    /**
     * Allowed only while saving is still permitted, and throws otherwise. It creates the Recreator
     * on first use, checks that the target class has a no-argument constructor, and adds that
     * class name to the recreator's list.
     */
    public void runOnNextRecreation() {
        if (((SavedStateCore) delegate).savingAllowed) {
            Recreator recreator = (Recreator) this.store;
            this.store = recreator == null ? new Recreator(this) : recreator;
            try {
                // Passing a null parameter array asks for the no-argument constructor. The result
                // is discarded, and the call serves only as a check that throws when no such
                // constructor exists.
                AutoRecreated.class.getDeclaredConstructor((Class<?>[]) null);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException("Class " + AutoRecreated.class.getSimpleName()
                        + " must have default constructor in order to be automatically recreated", e);
            }
            Recreator current = (Recreator) this.store;
            if (current != null) {
                String name = AutoRecreated.class.getName();
                current.classNames.add(name);
            }
            return;
        }
        throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
    }

    public StartToken tokenFor(WorkId id) {
        StartToken token;
        synchronized (store) {
            token = ((TokenRegistry) delegate).tokenFor(id);
        }
        return token;
    }

    /**
     * Pairs with tryBlock: delegate is the AtomicInteger block count. Both run under this
     * instance's monitor. When the count drops below zero the exception is thrown, but the
     * decrement stays applied, so a count of 0 becomes -1.
     */
    public void unblock() {
        synchronized (this) {
            ((AtomicInteger) delegate).decrementAndGet();
            if (((AtomicInteger) delegate).get() < 0) {
                throw new IllegalStateException("Unbalanced call to unblock() detected.");
            }
        }
    }

    public boolean isEnabledFor(long pointerId) {
        // store holds a nested controller whose delegate is the list of tracked pointers. The
        // search is linear and returns the first record whose id matches.
        ArrayList pointers = (ArrayList) ((StartTmController) store).delegate;
        int size = pointers.size();
        int index = 0;
        Object found;
        while (true) {
            if (index >= size) {
                found = null;
                break;
            }
            found = pointers.get(index);
            if (UiHelpers.idEquals(((TrackedPointer) found).id, pointerId)) {
                break;
            }
            index++;
        }
        TrackedPointer record = (TrackedPointer) found;
        if (record != null) {
            return record.enabled;
        }
        // An id that is not tracked counts as disabled.
        return false;
    }

    /**
     * Applies edit commands in list order to the editing buffer in store, then builds a new editor
     * value from the buffer's text, selection and composition. That value becomes the new
     * delegate, so the next batch compares against it. The buffer is not rolled back on failure:
     * commands applied before the failing one stay applied.
     */
    public EditorValue applyEditBatch(List commands) {
        TextRange keptSelection = null;
        EditCommand lastCommand = null;
        try {
            int count = commands.size();
            lastCommand = null;
            for (int index = 0; index < count; index++) {
                lastCommand = (EditCommand) commands.get(index);
                lastCommand.applyTo((EditingBuffer) this.store);
            }
        } catch (Exception e) {
            // The error message records buffer length, composition and selection at the moment of
            // failure. The command list follows, joined with a limit of 60, and the last command
            // tried is passed to the describer.
            StringBuilder builder = new StringBuilder();
            int length = ((EditingBuffer) this.store).text.length();
            String composition = String.valueOf(((EditingBuffer) this.store).getComposition());
            EditingBuffer failed = (EditingBuffer) this.store;
            builder.append("Error while applying EditCommand batch to buffer (length=" + length + ", composition=" + composition
                    + ", selection=" + TextRange.describe(CommonUtils.packRange(failed.selectionStart, failed.selectionEnd)) + "):");
            builder.append('\n');
            ListUtils.joinTo(commands, builder, new EditCommandDescriber(lastCommand, this, (byte) 7), 60);
            String message = builder.toString();
            throw new RuntimeException(message, e);
        }
        EditingBuffer buffer = (EditingBuffer) this.store;
        String content = buffer.text.toString();
        AnnotatedText annotated = new AnnotatedText(content);
        EditingBuffer current = (EditingBuffer) this.store;
        long selection = CommonUtils.packRange(current.selectionStart, current.selectionEnd);
        TextRange range = new TextRange(selection);
        // The previous value's selection, held in delegate, chooses the path. When it was a range,
        // the buffer's packed selection is reused directly. When it was collapsed, the selection
        // is repacked from its start and end.
        if (!TextRange.isCollapsed(((EditorValue) delegate).selection)) {
            keptSelection = range;
        }
        long newSelection = keptSelection != null ? keptSelection.packed
                : CommonUtils.packRange(TextRange.startOf(selection), TextRange.endOf(selection));
        TextRange composition = ((EditingBuffer) this.store).getComposition();
        EditorValue value = new EditorValue(annotated, newSelection, composition);
        // The value is cached in delegate before it is returned, which sets the baseline for the
        // next batch.
        delegate = value;
        return value;
    }

    /**
     * Increments the block count only while the flag in store is false. The check and the
     * increment happen together under this instance's monitor. Once the flag is true every call
     * returns false and the count is left alone.
     */
    public boolean tryBlock() {
        synchronized (this) {
            if (!((AtomicBoolean) store).get()) {
                ((AtomicInteger) delegate).incrementAndGet();
                return true;
            }
        }
        return false;
    }

    /**
     * Hands out each restored bundle at most once: the key is removed whether or not it held a
     * bundle. When the last key is consumed, restoredState becomes null, so later calls return
     * null. Calls made before performRestore throw.
     */
    public Bundle consumeRestoredState(String key) {
        SavedStateCore core = (SavedStateCore) this.delegate;
        if (core.restored) {
            Bundle restored = core.restoredState;
            if (restored == null) {
                return null;
            }
            Bundle bundle = restored.containsKey(key) ? BundleUtils.getBundle(key, restored) : null;
            restored.remove(key);
            if (restored.isEmpty()) {
                core.restoredState = null;
            }
            return bundle;
        }
        throw new IllegalStateException("You can 'consumeRestoredStateForKey' only after the corresponding component has moved to the 'CREATED' state");
    }

    public boolean containsToken(WorkId id) {
        boolean containsKey;
        synchronized (store) {
            containsKey = ((TokenRegistry) delegate).tokens.containsKey(id);
        }
        return containsKey;
    }

    /**
     * Builds the accessibility node for one virtual id from the current semantics nodes. A
     * destroyed lifecycle or an unknown id gives an empty node info when accessibility is
     * disabled, and null when it is enabled. A known node gets parent, bounds, class name, styled
     * text, state flags, actions, ranges, collection data and scroll data. With caching enabled,
     * the result is stored when the id is the focused or input-focused one.
     */
    public NodeInfoCompat createAccessibilityNodeInfo(int virtualId) {
        SemanticsAccessibility accessibility = (SemanticsAccessibility) this.store;
        AccessibilityManager manager = accessibility.accessibilityManager;
        ComposeHostView view = accessibility.view;
        ViewTreeOwners viewTreeOwners = view.getViewTreeOwners();
        LifecycleRegistryRef lifecycle;
        LifecycleState lifecycleState;
        // Missing view-tree owners leave the state null, which is treated like any non-destroyed
        // state.
        if (viewTreeOwners != null && (lifecycle = viewTreeOwners.lifecycleOwner.getLifecycle()) != null) {
            lifecycleState = lifecycle.state;
        } else {
            lifecycleState = null;
        }
        NodeInfoCompat result;
        if (lifecycleState == LifecycleState.DESTROYED) {
            if (!manager.isEnabled()) {
                AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                result = new NodeInfoCompat(info);
            } else {
                result = null;
            }
        } else {
            SemanticsEntry entry = (SemanticsEntry) accessibility.getCurrentNodes().get(virtualId);
            if (entry != null) {
                SemanticsTreeNode node = entry.node;
                SemanticsConfig mergedConfig = node.getConfig();
                LayoutTreeNode layoutNode = node.layoutNode;
                Object hiddenValue = mergedConfig.props.get(SemanticsProps.hidden);
                boolean hidden = ComposeUtils.areEqual(hiddenValue, Boolean.TRUE);
                // On API 34 and above, hidden nodes produce null unless the manager allows them.
                // Below 34 a hidden node is still built and only flagged through a boolean
                // property.
                if (hidden && (Build.VERSION.SDK_INT >= 34 ? !Api34Support.isAllowed(manager) : false)) {
                    result = null;
                } else {
                    AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                    result = new NodeInfoCompat(info);
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= 34) {
                        Api34Support.setFlag(info, hidden);
                    } else {
                        result.setBooleanProperty(64, hidden);
                    }
                    // Id -1 stands for the host view itself, so its parent is the view's
                    // accessibility parent rather than a virtual node.
                    if (virtualId == -1) {
                        ViewParent parentForAccessibility = view.getParentForAccessibility();
                        View parentView = parentForAccessibility instanceof View ? (View) parentForAccessibility : null;
                        result.parentId = -1;
                        info.setParent(parentView);
                    } else {
                        SemanticsTreeNode parentNode = node.getParent();
                        Number parentNumber;
                        if (parentNode != null) {
                            parentNumber = parentNode.id;
                        } else {
                            parentNumber = null;
                        }
                        // Every non-root node must have a semantics parent. When it has none, the
                        // failure is reported and the method throws instead of building a partial
                        // node.
                        if (parentNumber == null) {
                            Diagnostics.fail("semanticsNode " + virtualId + " has null parent");
                            throw new KotlinNothingValueException();
                        }
                        int parentId = parentNumber.intValue();
                        // A parent that is the semantics root is reported as -1, so it maps to the
                        // host view rather than a separate virtual node.
                        if (parentId == view.getSemanticsOwner().getRootNode().id) {
                            parentId = -1;
                        }
                        result.parentId = parentId;
                        info.setParent(view, parentId);
                    }
                    // The source and id are set here, before any later step that can return early,
                    // so every built node knows its own id.
                    result.virtualId = virtualId;
                    info.setSource(view, virtualId);
                    info.setBoundsInScreen(accessibility.getBoundsInScreen(entry));
                    IntPairMap drawingOrders = accessibility.drawingOrders;
                    SparseObjectMap actionLabels = accessibility.actionLabels;
                    Resources resources = view.getContext().getResources();
                    // Class names are assigned in increasing precedence. View is the default, then
                    // EditText for editable text, then TextView, which replaces EditText when both
                    // apply. Role, progress and scroll come later, and an explicit className
                    // property set at the end overrides all of them.
                    result.setClassName("android.view.View");
                    SemanticsConfig unmerged = node.unmergedConfig;
                    PropertyMap props = unmerged.props;
                    if (props.contains(SemanticsProps.editableText)) {
                        result.setClassName("android.widget.EditText");
                    }
                    if (props.contains(SemanticsProps.text)) {
                        result.setClassName("android.widget.TextView");
                    }
                    RoleValue role = (RoleValue) props.get(SemanticsProps.role);
                    if (role != null) {
                        byte roleValue = role.value;
                        // The role is applied only for fake nodes or nodes without children. Role
                        // 4 gets the tab description string and role 2 the switch description,
                        // both stored as an extra. Other roles become a class name. Role 5 is used
                        // only for leaves or nodes that merge their descendants.
                        if (node.isFake || SemanticsTreeNode.getChildren(4, node).isEmpty()) {
                            if (roleValue == 4) {
                                String description = resources.getString(R.string.role_tab);
                                info.getExtras().putCharSequence("AccessibilityNodeInfo.roleDescription", description);
                            } else if (roleValue == 2) {
                                String description = resources.getString(R.string.role_switch);
                                info.getExtras().putCharSequence("AccessibilityNodeInfo.roleDescription", description);
                            } else {
                                String roleClass = UiHelpers.roleClassName(roleValue);
                                if (roleValue != 5 || node.isLeaf() || unmerged.mergeDescendants) {
                                    result.setClassName(roleClass);
                                }
                            }
                        }
                    }
                    info.setPackageName(view.getContext().getPackageName());
                    info.setImportantForAccessibility(NodeAttributes.importanceFor(node));
                    // Below API 34 hidden children are always included. From 34 on, the manager
                    // decides.
                    boolean includeHidden = sdk >= 34 ? Api34Support.isAllowed(manager) : true;
                    List children = SemanticsTreeNode.getChildren(4, node);
                    int childCount = children.size();
                    int order = 0;
                    // Drawing order counts only children present in the current node map with an
                    // id other than -1, numbered 0, 1, 2 in child order. A hidden child is left
                    // out of addChild but still takes an order number, so the numbering follows
                    // the full child list.
                    for (int childIndex = 0; childIndex < childCount; childIndex++) {
                        SemanticsTreeNode child = (SemanticsTreeNode) children.get(childIndex);
                        IntKeyMap currentNodes = accessibility.getCurrentNodes();
                        int childId = child.id;
                        if (currentNodes.containsKey(childId)) {
                            if (view.getAndroidViewsHandler$ui().getLayoutNodeToHolder().get(child.layoutNode) != null) {
                                Throws.notImplemented();
                                return null;
                            }
                            if (childId != -1) {
                                SemanticsEntry childEntry = (SemanticsEntry) accessibility.getCurrentNodes().get(childId);
                                SemanticsTreeNode childNode;
                                boolean childHidden;
                                if (childEntry != null && (childNode = childEntry.node) != null) {
                                    SemanticsConfig childConfig = childNode.getConfig();
                                    Object childHiddenValue = childConfig.props.get(SemanticsProps.hidden);
                                    childHidden = ComposeUtils.areEqual(childHiddenValue, Boolean.TRUE);
                                } else {
                                    childHidden = false;
                                }
                                if (includeHidden || !childHidden) {
                                    info.addChild(view, childId);
                                }
                                // These numbers are read back when each child's own info is built.
                                // That is why a child requested before its parent logs the missing
                                // drawing order warning further down.
                                drawingOrders.put(childId, order);
                                order++;
                            }
                        }
                    }
                    int focusedId = accessibility.focusedId;
                    AccessibilityNodeInfo compatInfo = result.info;
                    // The focused node offers clearing accessibility focus, and every other node
                    // offers taking it, so exactly one of the two actions is added.
                    if (virtualId == focusedId) {
                        compatInfo.setAccessibilityFocused(true);
                        result.addAction(ActionCompat.CLEAR_ACCESSIBILITY_FOCUS);
                    } else {
                        compatInfo.setAccessibilityFocused(false);
                        result.addAction(ActionCompat.ACCESSIBILITY_FOCUS);
                    }
                    // Rebuilds the node's annotated text as a SpannableString. Span styles become
                    // color, size, style, decoration, scale, locale and background spans. TTS, URL
                    // and link annotations are then added when they overlap [0, length). Every
                    // span uses flag 33, which is SPAN_EXCLUSIVE_EXCLUSIVE. A node without
                    // annotated text gets null text.
                    AnnotatedText annotated = ComposeUtils.getAnnotatedText(node);
                    SpannableString nodeText;
                    if (annotated != null) {
                        view.getFontFamilyResolver();
                        DisplayDensity density = view.getDensity();
                        SpanCache spanCache = accessibility.spanCache;
                        String plain = annotated.text;
                        List annotations = annotated.annotations;
                        SpannableString spannable = new SpannableString(plain);
                        ArrayList spanStyles = annotated.spanStyles;
                        if (spanStyles != null) {
                            int styleCount = spanStyles.size();
                            for (int styleIndex = 0; styleIndex < styleCount; styleIndex++) {
                                RangeItem styleRange = (RangeItem) spanStyles.get(styleIndex);
                                TextStyleSpec style = (TextStyleSpec) styleRange.item;
                                int spanStart = styleRange.start;
                                int spanEnd = styleRange.end;
                                long colorValue = style.color.value();
                                long fontSize = style.fontSize;
                                FontWeightValue fontWeight = style.fontWeight;
                                FontStyleValue fontStyle = style.fontStyle;
                                TextScale scale = style.geometricTransform;
                                LocaleSet locales = style.locales;
                                long background = style.background;
                                TextDecorationMask decoration = style.decoration;
                                ColorSource color = style.color;
                                long currentColor = color.value();
                                if (!ColorCompare.same(colorValue, currentColor)) {
                                    if (colorValue != 16L) {
                                        color = new SolidColorSource(colorValue);
                                    } else {
                                        color = NoColor.INSTANCE;
                                    }
                                }
                                CommonUtils.setColor(spannable, color.value(), spanStart, spanEnd);
                                CommonUtils.setFontSize(spannable, fontSize, density, spanStart, spanEnd);
                                // A typeface span is added only when weight or style is set. A
                                // missing weight defaults to NORMAL, and a missing style is passed
                                // as 0.
                                if (fontWeight != null || fontStyle != null) {
                                    int typeface = NodeAttributes.typefaceStyle(fontWeight == null ? FontWeightValue.NORMAL : fontWeight,
                                            fontStyle != null ? fontStyle.value : 0);
                                    spannable.setSpan(new StyleSpan(typeface), spanStart, spanEnd, 33);
                                }
                                if (decoration != null) {
                                    int mask = decoration.mask;
                                    // (mask | bit) == mask tests whether the bit is set. Bit 1
                                    // adds underline and bit 2 adds strikethrough, so mask 3 adds
                                    // both spans.
                                    if ((mask | 1) == mask) {
                                        spannable.setSpan(new UnderlineSpan(), spanStart, spanEnd, 33);
                                    }
                                    if ((mask | 2) == mask) {
                                        spannable.setSpan(new StrikethroughSpan(), spanStart, spanEnd, 33);
                                    }
                                }
                                if (scale != null) {
                                    float scaleX = scale.scaleX;
                                    spannable.setSpan(new ScaleXSpan(scaleX), spanStart, spanEnd, 33);
                                }
                                CommonUtils.setLocale(spannable, locales, spanStart, spanEnd);
                                // The value 16 marks "no background", so no background span is
                                // added for it.
                                if (background != 16L) {
                                    int argb = ComposeUtils.toArgb(background);
                                    spannable.setSpan(new BackgroundColorSpan(argb), spanStart, spanEnd, 33);
                                }
                            }
                        }
                        int ttsLength = plain.length();
                        List emptyList = CollectionsKt.emptyList();
                        List ttsAnnotations;
                        if (annotations != null) {
                            ArrayList filtered = new ArrayList<>(annotations.size());
                            ttsAnnotations = filtered;
                            int annotationCount = annotations.size();
                            for (int annotationIndex = 0; annotationIndex < annotationCount; annotationIndex++) {
                                Object item = annotations.get(annotationIndex);
                                RangeItem itemRange = (RangeItem) item;
                                // Only annotations whose item is VerbatimTts and whose range
                                // overlaps the text are kept. An annotation lying wholly past the
                                // text end is dropped before any span is set.
                                if (itemRange.item instanceof VerbatimTts && Ranges.intersects(0, ttsLength, itemRange.start, itemRange.end)) {
                                    filtered.add(item);
                                }
                            }
                        } else {
                            ttsAnnotations = emptyList;
                        }
                        int ttsCount = ttsAnnotations.size();
                        for (int ttsIndex = 0; ttsIndex < ttsCount; ttsIndex++) {
                            RangeItem ttsRange = (RangeItem) ttsAnnotations.get(ttsIndex);
                            VerbatimTts tts = (VerbatimTts) ttsRange.item;
                            int ttsStart = ttsRange.start;
                            int ttsEnd = ttsRange.end;
                            if (!(tts instanceof VerbatimTts)) {
                                Throws.castFailure();
                                return null;
                            }
                            String verbatim = tts.text;
                            spannable.setSpan(new TtsSpan.VerbatimBuilder(verbatim).build(), ttsStart, ttsEnd, 33);
                        }
                        int urlLength = plain.length();
                        List urlAnnotations;
                        if (annotations != null) {
                            ArrayList filtered = new ArrayList<>(annotations.size());
                            urlAnnotations = filtered;
                            int annotationCount = annotations.size();
                            for (int annotationIndex = 0; annotationIndex < annotationCount; annotationIndex++) {
                                Object item = annotations.get(annotationIndex);
                                RangeItem itemRange = (RangeItem) item;
                                if (itemRange.item instanceof UrlAnnotation && Ranges.intersects(0, urlLength, itemRange.start, itemRange.end)) {
                                    filtered.add(item);
                                }
                            }
                        } else {
                            urlAnnotations = emptyList;
                        }
                        int urlCount = urlAnnotations.size();
                        for (int urlIndex = 0; urlIndex < urlCount; urlIndex++) {
                            RangeItem urlRange = (RangeItem) urlAnnotations.get(urlIndex);
                            UrlAnnotation urlAnnotation = (UrlAnnotation) urlRange.item;
                            int urlStart = urlRange.start;
                            int urlEnd = urlRange.end;
                            // URL spans are cached per annotation in a WeakHashMap, so repeated
                            // builds reuse the same span object for the same annotation while that
                            // annotation is still referenced.
                            WeakHashMap urlSpans = (WeakHashMap) spanCache.urlSpans;
                            Object span = urlSpans.get(urlAnnotation);
                            if (span == null) {
                                String address = urlAnnotation.url;
                                span = new URLSpan(address);
                                urlSpans.put(urlAnnotation, span);
                            }
                            spannable.setSpan((URLSpan) span, urlStart, urlEnd, 33);
                        }
                        int linkLength = plain.length();
                        List linkAnnotations = emptyList;
                        if (annotations != null) {
                            ArrayList filtered = new ArrayList<>(annotations.size());
                            linkAnnotations = filtered;
                            int annotationCount = annotations.size();
                            for (int annotationIndex = 0; annotationIndex < annotationCount; annotationIndex++) {
                                Object item = annotations.get(annotationIndex);
                                RangeItem itemRange = (RangeItem) item;
                                if (itemRange.item instanceof LinkAnnotation && Ranges.intersects(0, linkLength, itemRange.start, itemRange.end)) {
                                    filtered.add(item);
                                }
                            }
                        }
                        int linkCount = linkAnnotations.size();
                        for (int linkIndex = 0; linkIndex < linkCount; linkIndex++) {
                            RangeItem linkRange = (RangeItem) linkAnnotations.get(linkIndex);
                            int linkStart = linkRange.start;
                            Object linkItem = linkRange.item;
                            int linkEnd = linkRange.end;
                            // Zero-length link ranges are skipped. UrlLink spans are cached by a
                            // new (start, end, link) key. Other links become clickable spans
                            // cached by the original range item.
                            if (linkStart != linkEnd) {
                                LinkAnnotation link = (LinkAnnotation) linkItem;
                                if (link instanceof UrlLink) {
                                    UrlLink urlLink = (UrlLink) linkItem;
                                    RangeItem key = new RangeItem(linkStart, linkEnd, urlLink);
                                    WeakHashMap linkUrlSpans = (WeakHashMap) spanCache.linkUrlSpans;
                                    Object span = linkUrlSpans.get(key);
                                    if (span == null) {
                                        String address = urlLink.url;
                                        span = new URLSpan(address);
                                        linkUrlSpans.put(key, span);
                                    }
                                    spannable.setSpan((URLSpan) span, linkStart, linkEnd, 33);
                                } else {
                                    WeakHashMap clickableSpans = (WeakHashMap) spanCache.clickableSpans;
                                    Object span = clickableSpans.get(linkRange);
                                    if (span == null) {
                                        span = new LinkClickSpan(link);
                                        clickableSpans.put(linkRange, span);
                                    }
                                    spannable.setSpan((ClickableSpan) span, linkStart, linkEnd, 33);
                                }
                            }
                        }
                        nodeText = (SpannableString) SemanticsAccessibility.trimText(spannable);
                    } else {
                        nodeText = null;
                    }
                    compatInfo.setText(nodeText);
                    SemanticsKey errorKey = SemanticsProps.error;
                    // The presence of the error key alone marks the content invalid, and the
                    // stored value becomes the error text.
                    if (props.contains(errorKey)) {
                        info.setContentInvalid(true);
                        info.setError((CharSequence) props.get(errorKey));
                    }
                    String stateDescription = ComposeUtils.getStateDescription(node, resources);
                    // API 30 and above uses the platform state description. Older versions store
                    // it in the extras under the compat key.
                    if (Build.VERSION.SDK_INT >= 30) {
                        Api30Support.setStateDescription(compatInfo, stateDescription);
                    } else {
                        compatInfo.getExtras()
                                .putCharSequence("androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY",
                                stateDescription);
                    }
                    info.setCheckable(ComposeUtils.isCheckable(node));
                    // On means checked and Off means unchecked. Any other toggle value leaves the
                    // checked flag as set before.
                    ToggleState toggle = (ToggleState) props.get(SemanticsProps.toggleableState);
                    if (toggle != null) {
                        if (toggle == ToggleState.On) {
                            compatInfo.setChecked(true);
                        } else if (toggle == ToggleState.Off) {
                            compatInfo.setChecked(false);
                        }
                    }
                    Boolean selected = (Boolean) props.get(SemanticsProps.selected);
                    if (selected != null) {
                        boolean isSelected = selected;
                        // For role 4 the selected flag maps to the node's selected state. For
                        // every other role, or no role, it maps to the checked flag.
                        if (role != null && role.value == 4) {
                            info.setSelected(isSelected);
                        } else {
                            compatInfo.setChecked(isSelected);
                        }
                    }
                    // Content description comes from the first entry of the list. It is set only
                    // when the node does not merge descendants or has no children.
                    if (!unmerged.mergeDescendants || SemanticsTreeNode.getChildren(4, node).isEmpty()) {
                        List descriptions = (List) props.get(SemanticsProps.contentDescription);
                        info.setContentDescription(descriptions != null ? (String) ListUtils.firstOrNull(descriptions) : null);
                    }
                    String testTag = (String) props.get(SemanticsProps.testTag);
                    if (testTag != null) {
                        SemanticsTreeNode tagNode = node;
                        // Walks up from the node to the nearest ancestor (itself included) that
                        // declares asResourceId, and that value decides. When no ancestor declares
                        // it, the tag is not exposed as a resource id.
                        while (true) {
                            boolean asResourceId;
                            if (tagNode != null) {
                                SemanticsConfig tagConfig = tagNode.unmergedConfig;
                                SemanticsKey resourceIdKey = TestTagProps.asResourceId;
                                if (!tagConfig.props.contains(resourceIdKey)) {
                                    tagNode = tagNode.getParent();
                                    continue;
                                }
                                asResourceId = (Boolean) tagConfig.require(resourceIdKey);
                            } else {
                                asResourceId = false;
                            }
                            if (asResourceId) {
                                info.setViewIdResourceName(testTag);
                            }
                            break;
                        }
                    }
                    if ((HeadingMarker) props.get(SemanticsProps.heading) != null) {
                        if (Build.VERSION.SDK_INT >= 28) {
                            compatInfo.setHeading(true);
                        } else {
                            result.setBooleanProperty(2, true);
                        }
                    }
                    // The root, id -1, gets no drawing order. For other nodes, -1 from the map
                    // means the parent's info has not been built yet.
                    if (virtualId != -1) {
                        int drawingOrder = drawingOrders.get(node.id);
                        if (drawingOrder != -1) {
                            info.setDrawingOrder(drawingOrder);
                        } else {
                            Log.w("AccessibilityDelegate",
                                    "Drawing order is not available, was AccessibilityNodeInfo requested for a child node before its parent?");
                        }
                    }
                    info.setPassword(props.contains(SemanticsProps.password));
                    info.setEditable(props.contains(SemanticsProps.isEditable));
                    Integer maxLength = (Integer) props.get(SemanticsProps.maxTextLength);
                    info.setMaxTextLength(maxLength != null ? maxLength.intValue() : -1);
                    info.setEnabled(ComposeUtils.isEnabled(node));
                    SemanticsKey focusedKey = SemanticsProps.focused;
                    info.setFocusable(props.contains(focusedKey));
                    // Only nodes with the focused property are focusable. A focused node offers
                    // clear focus (action 2) and becomes the input-focused id. An unfocused one
                    // offers focus (action 1).
                    if (info.isFocusable()) {
                        info.setFocused((Boolean) unmerged.require(focusedKey));
                        if (info.isFocused()) {
                            compatInfo.addAction(2);
                            accessibility.inputFocusedId = virtualId;
                        } else {
                            compatInfo.addAction(1);
                        }
                    }
                    info.setVisibleToUser(!NodeAttributes.isHidden(node));
                    if (props.get(SemanticsProps.invisible) != null) {
                        Throws.notImplemented();
                        return null;
                    }
                    compatInfo.setClickable(false);
                    LabeledAction clickAction = (LabeledAction) props.get(SemanticsActions.onClick);
                    if (clickAction != null) {
                        boolean isSelectedNow = ComposeUtils.areEqual(props.get(SemanticsProps.selected), Boolean.TRUE);
                        int selectable;
                        // For roles 3 and 4 the node is clickable only when it is not selected, so
                        // a selected tab exposes no click action. Every other role is clickable
                        // whenever onClick is present.
                        if ((role == null || role.value != 4) && (role == null || role.value != 3)) {
                            selectable = 0;
                        } else {
                            selectable = 1;
                        }
                        compatInfo.setClickable(selectable == 0 || selectable != 0 && !isSelectedNow);
                        // Action 16 is ACTION_CLICK. It carries the onClick label and is added
                        // only for enabled nodes.
                        if (ComposeUtils.isEnabled(node) && info.isClickable()) {
                            String label = clickAction.label;
                            result.addAction(new ActionCompat(null, 16, label, null));
                        }
                    }
                    compatInfo.setLongClickable(false);
                    LabeledAction longClickAction = (LabeledAction) props.get(SemanticsActions.onLongClick);
                    if (longClickAction != null) {
                        compatInfo.setLongClickable(true);
                        if (ComposeUtils.isEnabled(node)) {
                            String label = longClickAction.label;
                            result.addAction(new ActionCompat(null, 32, label, null));
                        }
                    }
                    // Copy (16384) is offered even on disabled nodes. Set text (2097152), IME
                    // enter, cut (65536) and paste (32768) need the node to be enabled.
                    LabeledAction copyAction = (LabeledAction) props.get(SemanticsActions.copy);
                    if (copyAction != null) {
                        String label = copyAction.label;
                        result.addAction(new ActionCompat(null, 16384, label, null));
                    }
                    if (ComposeUtils.isEnabled(node)) {
                        LabeledAction setTextAction = (LabeledAction) props.get(SemanticsActions.setText);
                        if (setTextAction != null) {
                            String label = setTextAction.label;
                            result.addAction(new ActionCompat(null, 2097152, label, null));
                        }
                        LabeledAction imeAction = (LabeledAction) props.get(SemanticsActions.performImeAction);
                        if (imeAction != null) {
                            String label = imeAction.label;
                            result.addAction(new ActionCompat(null, android.R.id.accessibilityActionImeEnter, label, null));
                        }
                        LabeledAction cutAction = (LabeledAction) SharedUtils.getOrNull(unmerged, SemanticsActions.cut);
                        if (cutAction != null) {
                            String label = cutAction.label;
                            result.addAction(new ActionCompat(null, 65536, label, null));
                        }
                        LabeledAction pasteAction = (LabeledAction) SharedUtils.getOrNull(unmerged, SemanticsActions.paste);
                        if (pasteAction != null && info.isFocused()) {
                            ClipDescription primaryClipDescription = view.getClipboardManagerCompat().manager
                                    .getPrimaryClipDescription();
                            // Paste also needs input focus and a primary clip that declares a text
                            // MIME type. An empty clipboard gives no paste action.
                            if (primaryClipDescription != null ? primaryClipDescription.hasMimeType("text/*") : false) {
                                String label = pasteAction.label;
                                result.addAction(new ActionCompat(label, 32768));
                            }
                        }
                    }
                    // Text traversal is set up only for non-empty iterable text. It adds set
                    // selection (131072) with an optional label, plus next (256) and previous
                    // (512) at movement granularity. Granularities start as 11, which is
                    // character, word and paragraph.
                    String iterableText = SemanticsAccessibility.getIterableText(node);
                    if (iterableText != null && iterableText.length() != 0) {
                        info.setTextSelection(accessibility.getSelectionStart(node), accessibility.getSelectionEnd(node));
                        LabeledAction selectionAction = (LabeledAction) SharedUtils.getOrNull(unmerged, SemanticsActions.setSelection);
                        String selectionLabel = selectionAction != null ? selectionAction.label : null;
                        result.addAction(new ActionCompat(selectionLabel, 131072));
                        compatInfo.addAction(256);
                        compatInfo.addAction(512);
                        compatInfo.setMovementGranularities(11);
                        Collection descriptions = (List) SharedUtils.getOrNull(unmerged, SemanticsProps.contentDescription);
                        // Line and page granularities (0x14) need no own content description and a
                        // text layout action. The node must also be either not editable or
                        // focused. The walk then looks for the nearest ancestor that merges
                        // descendants and holds editable text. If one exists and is not focused,
                        // the extra granularities are skipped.
                        if ((descriptions == null || descriptions.isEmpty()) && props.contains(SemanticsActions.getTextLayoutResult)
                                && (!props.contains(SemanticsProps.editableText)
                                || ComposeUtils.areEqual(SharedUtils.getOrNull(unmerged, focusedKey), Boolean.TRUE))) {
                            LayoutTreeNode ancestor = layoutNode.getParent();
                            while (true) {
                                if (ancestor != null) {
                                    SemanticsConfig ancestorConfig = ancestor.getSemanticsConfig();
                                    if (ancestorConfig == null || !ancestorConfig.mergeDescendants) {
                                        ancestor = ancestor.getParent();
                                        continue;
                                    }
                                    if (!ancestorConfig.props.contains(SemanticsProps.editableText)) {
                                        ancestor = ancestor.getParent();
                                        continue;
                                    }
                                } else {
                                    ancestor = null;
                                }
                                if (ancestor != null) {
                                    SemanticsConfig ancestorConfig = ancestor.getSemanticsConfig();
                                    boolean ancestorFocused;
                                    if (ancestorConfig != null) {
                                        ancestorFocused = ComposeUtils.areEqual(ancestorConfig.props.get(focusedKey), Boolean.TRUE);
                                    } else {
                                        ancestorFocused = false;
                                    }
                                    if (!ancestorFocused) {
                                        break;
                                    }
                                }
                                compatInfo.setMovementGranularities(info.getMovementGranularities() | 0x14);
                                break;
                            }
                        }
                    }
                    int sdkLevel = Build.VERSION.SDK_INT;
                    // Extra data keys need API 26. The Compose id key is always listed. The
                    // character-location key needs non-empty text and a text layout action. Test
                    // tag and the four shape keys depend on those properties.
                    if (sdkLevel >= 26) {
                        ArrayList<String> extraKeys = new ArrayList<>();
                        extraKeys.add("androidx.compose.ui.semantics.id");
                        CharSequence currentText = result.getText();
                        if (currentText != null && currentText.length() != 0 && props.contains(SemanticsActions.getTextLayoutResult)) {
                            extraKeys.add("android.view.accessibility.extra.DATA_TEXT_CHARACTER_LOCATION_KEY");
                        }
                        if (props.contains(SemanticsProps.testTag)) {
                            extraKeys.add("androidx.compose.ui.semantics.testTag");
                        }
                        if (props.contains(SemanticsProps.shape)) {
                            extraKeys.add("androidx.compose.ui.semantics.shapeType");
                            extraKeys.add("androidx.compose.ui.semantics.shapeRect");
                            extraKeys.add("androidx.compose.ui.semantics.shapeCorners");
                            extraKeys.add("androidx.compose.ui.semantics.shapeRegion");
                        }
                        sdkLevel = Build.VERSION.SDK_INT;
                        if (sdkLevel >= 26) {
                            info.setAvailableExtraData(extraKeys);
                        }
                    }
                    // A progress range makes the node a SeekBar when it can be set and a
                    // ProgressBar otherwise. The indeterminate marker gets no range info.
                    ProgressInfo progress = (ProgressInfo) SharedUtils.getOrNull(unmerged, SemanticsProps.progressRange);
                    if (progress != null) {
                        float currentProgress = progress.current;
                        float progressStart = progress.range.start;
                        float progressEnd = progress.range.end;
                        SemanticsKey setProgressKey = SemanticsActions.setProgress;
                        if (props.contains(setProgressKey)) {
                            result.setClassName("android.widget.SeekBar");
                        } else {
                            result.setClassName("android.widget.ProgressBar");
                        }
                        if (progress != ProgressInfo.INDETERMINATE) {
                            // Range type 1 is RANGE_TYPE_FLOAT. The reported range runs from
                            // start to end.
                            info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(1, progressStart, progressEnd, currentProgress));
                        }
                        if (props.contains(setProgressKey) && ComposeUtils.isEnabled(node)) {
                            // Forward is offered while current is below max(start, end), and
                            // backward while it is above min(start, end). For example, with range
                            // 0..100, current 100 offers only backward and current 0 only forward.
                            if (currentProgress < (progressEnd < progressStart ? progressStart : progressEnd)) {
                                result.addAction(ActionCompat.SCROLL_FORWARD);
                            }
                            if (currentProgress > (!(progressStart > progressEnd) ? progressStart : progressEnd)) {
                                result.addAction(ActionCompat.SCROLL_BACKWARD);
                            }
                        }
                    }
                    // The set-progress action is added for enabled nodes with that action, whether
                    // or not a progress range is present.
                    if (ComposeUtils.isEnabled(node)) {
                        LabeledAction progressAction = (LabeledAction) SharedUtils.getOrNull(unmerged, SemanticsActions.setProgress);
                        if (progressAction != null) {
                            String label = progressAction.label;
                            result.addAction(new ActionCompat(label, android.R.id.accessibilityActionSetProgress));
                        }
                    }
                    CollectionSupport.applyCollectionInfo(result, node);
                    SemanticsConfig itemConfig = node.getConfig();
                    // Without explicit item info, a node with a selected property inside a
                    // selectable group gets computed item info. The parent's grid counts must be
                    // absent or non-negative. Its index is the number of selectable siblings
                    // placed earlier. A horizontal group uses that index as the column, and any
                    // other group uses it as the row. For example, the third selectable item in a
                    // vertical group gets row 2 and column 0.
                    Object itemInfo = itemConfig.props.get(SemanticsProps.collectionItemInfo);
                    if (itemInfo == null) {
                        SemanticsTreeNode groupNode = node.getParent();
                        if (groupNode != null) {
                            SemanticsConfig groupConfig = groupNode.getConfig();
                            if (groupConfig.props.get(SemanticsProps.selectableGroup) != null) {
                                SemanticsConfig gridConfig = groupNode.getConfig();
                                GridSize grid = (GridSize) gridConfig.props.get(SemanticsProps.collectionInfo);
                                if (grid == null || grid.rowCount >= 0 && grid.columnCount >= 0) {
                                    SemanticsConfig ownConfig = node.getConfig();
                                    if (ownConfig.props.contains(SemanticsProps.selected)) {
                                        ArrayList selectable = new ArrayList<>();
                                        List siblings = SemanticsTreeNode.getChildren(4, groupNode);
                                        int siblingCount = siblings.size();
                                        int placedBefore = 0;
                                        for (int siblingIndex = 0; siblingIndex < siblingCount; siblingIndex++) {
                                            SemanticsTreeNode sibling = (SemanticsTreeNode) siblings.get(siblingIndex);
                                            SemanticsConfig siblingConfig = sibling.getConfig();
                                            if (siblingConfig.props.contains(SemanticsProps.selected)) {
                                                selectable.add(sibling);
                                                // Place order, not list position, decides which
                                                // siblings count as before this node.
                                                if (sibling.layoutNode.getPlaceOrder() < node.layoutNode.getPlaceOrder()) {
                                                    placedBefore++;
                                                }
                                            }
                                        }
                                        if (!selectable.isEmpty()) {
                                            boolean horizontal = CollectionSupport.isHorizontal(selectable);
                                            int row = horizontal ? 0 : placedBefore;
                                            int column = horizontal ? placedBefore : 0;
                                            SemanticsConfig selectedConfig = node.getConfig();
                                            Object selectedValue = selectedConfig.props.get(SemanticsProps.selected);
                                            compatInfo.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(row,
                                                    1, column, 1, false,
                                                    ((Boolean) (selectedValue == null ? Boolean.FALSE : selectedValue)).booleanValue()));
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Throws.notImplemented();
                    }
                    ScrollRange horizontalRange = (ScrollRange) SharedUtils.getOrNull(unmerged, SemanticsProps.horizontalScroll);
                    LabeledAction scrollAction = (LabeledAction) SharedUtils.getOrNull(unmerged, SemanticsActions.scrollBy);
                    // Horizontal scrolling needs both the range and a scrollBy action. The node is
                    // scrollable only when the maximum is above 0. Forward maps to SCROLL_RIGHT in
                    // left-to-right layouts and to SCROLL_LEFT in right-to-left ones, and backward
                    // maps the other way round.
                    if (horizontalRange != null && scrollAction != null) {
                        if (node.getConfig().props.get(SemanticsProps.collectionInfo) == null) {
                            if (node.getConfig().props.get(SemanticsProps.selectableGroup) == null) {
                                result.setClassName("android.widget.HorizontalScrollView");
                            }
                        }
                        if (((Number) horizontalRange.maxValue.get()).floatValue() > 0.0F) {
                            compatInfo.setScrollable(true);
                        }
                        if (ComposeUtils.isEnabled(node)) {
                            boolean forward = SemanticsAccessibility.canScrollForward(horizontalRange);
                            LayoutDirectionValue rtl = LayoutDirectionValue.Rtl;
                            if (forward) {
                                result.addAction(ActionCompat.SCROLL_FORWARD);
                                result.addAction(layoutNode.layoutDirection == rtl ? ActionCompat.SCROLL_LEFT : ActionCompat.SCROLL_RIGHT);
                            }
                            if (SemanticsAccessibility.canScrollBackward(horizontalRange)) {
                                result.addAction(ActionCompat.SCROLL_BACKWARD);
                                result.addAction(layoutNode.layoutDirection == rtl ? ActionCompat.SCROLL_RIGHT : ActionCompat.SCROLL_LEFT);
                            }
                        }
                    }
                    ScrollRange verticalRange = (ScrollRange) SharedUtils.getOrNull(unmerged, SemanticsProps.verticalScroll);
                    // Vertical scrolling reuses the scrollBy action found for horizontal. Forward
                    // always pairs with SCROLL_DOWN and backward with SCROLL_UP, whatever the
                    // layout direction.
                    if (verticalRange != null && scrollAction != null) {
                        if (node.getConfig().props.get(SemanticsProps.collectionInfo) == null) {
                            if (node.getConfig().props.get(SemanticsProps.selectableGroup) == null) {
                                result.setClassName("android.widget.ScrollView");
                            }
                        }
                        if (((Number) verticalRange.maxValue.get()).floatValue() > 0.0F) {
                            compatInfo.setScrollable(true);
                        }
                        if (ComposeUtils.isEnabled(node)) {
                            if (SemanticsAccessibility.canScrollForward(verticalRange)) {
                                result.addAction(ActionCompat.SCROLL_FORWARD);
                                result.addAction(ActionCompat.SCROLL_DOWN);
                            }
                            if (SemanticsAccessibility.canScrollBackward(verticalRange)) {
                                result.addAction(ActionCompat.SCROLL_BACKWARD);
                                result.addAction(ActionCompat.SCROLL_UP);
                            }
                        }
                    }
                    if (sdkLevel >= 29) {
                        Helpers.applyExtraInfo(result, node);
                    }
                    // API 28 and above uses the platform pane title. Older versions store it in
                    // the extras under the compat key, null included.
                    CharSequence paneTitle = (CharSequence) SharedUtils.getOrNull(unmerged, SemanticsProps.paneTitle);
                    if (sdkLevel >= 28) {
                        compatInfo.setPaneTitle(paneTitle);
                    } else {
                        compatInfo.getExtras()
                                .putCharSequence("androidx.view.accessibility.AccessibilityNodeInfoCompat.PANE_TITLE_KEY",
                                paneTitle);
                    }
                    // Expand (262144), collapse (524288) and dismiss (1048576) are offered only on
                    // enabled nodes that define them, each with its label.
                    if (ComposeUtils.isEnabled(node)) {
                        LabeledAction expandAction = (LabeledAction) SharedUtils.getOrNull(unmerged, SemanticsActions.expand);
                        if (expandAction != null) {
                            String label = expandAction.label;
                            result.addAction(new ActionCompat(label, 262144));
                        }
                        LabeledAction collapseAction = (LabeledAction) SharedUtils.getOrNull(unmerged, SemanticsActions.collapse);
                        if (collapseAction != null) {
                            String label = collapseAction.label;
                            result.addAction(new ActionCompat(label, 524288));
                        }
                        LabeledAction dismissAction = (LabeledAction) SharedUtils.getOrNull(unmerged, SemanticsActions.dismiss);
                        if (dismissAction != null) {
                            String label = dismissAction.label;
                            result.addAction(new ActionCompat(label, 1048576));
                        }
                        SemanticsKey customActionsKey = SemanticsActions.customActions;
                        if (props.contains(customActionsKey)) {
                            List customActions = (List) unmerged.require(customActionsKey);
                            int customCount = customActions.size();
                            IntArrayList actionIdPool = SemanticsAccessibility.CUSTOM_ACTION_IDS;
                            // The number of custom actions must stay below the pool size. A pool
                            // of N ids allows at most N - 1 actions before this throws.
                            if (customCount >= actionIdPool.size) {
                                String message = "Can't have more than " + actionIdPool.size + " custom actions for one widget";
                                throw new IllegalStateException(message);
                            }
                            SparseObjectMap labelsForNode = new SparseObjectMap();
                            ObjectIntMap idsForNode = MapFactory.create();
                            if (ComposeUtils.binarySearch(actionLabels.keys, actionLabels.size, virtualId) >= 0) {
                                ObjectIntMap previous = (ObjectIntMap) ComposeUtils.get(actionLabels, virtualId);
                                int[] available = new int[16];
                                int[] poolValues = actionIdPool.values;
                                int poolSize = actionIdPool.size;
                                int read = 0;
                                int written = 0;
                                while (read < poolSize) {
                                    int actionId = poolValues[read];
                                    int nextSize = written + 1;
                                    if (available.length < nextSize) {
                                        available = Arrays.copyOf(available, Math.max(nextSize, available.length * 3 / 2));
                                    }
                                    available[written] = actionId;
                                    read++;
                                    written = nextSize;
                                }
                                ArrayList unassigned = new ArrayList<>();
                                if (customActions.size() > 0) {
                                    RuntimeHelpers.checkCast(customActions.get(0));
                                    throw null;
                                }
                                if (unassigned.size() > 0) {
                                    RuntimeHelpers.checkCast(unassigned.get(0));
                                    if (written > 0) {
                                        int firstAvailable = available[0];
                                        throw null;
                                    }
                                    throw new IndexOutOfBoundsException("Index must be between 0 and size");
                                }
                            } else if (customActions.size() > 0) {
                                RuntimeHelpers.checkCast(customActions.get(0));
                                actionIdPool.elementAt(0);
                                throw null;
                            }
                            accessibility.actionIds.put(virtualId, labelsForNode);
                            actionLabels.put(virtualId, idsForNode);
                        }
                    }
                    // API 28 and above uses the platform flag. Older versions fall back to a
                    // compat boolean property.
                    boolean screenReaderFocusable = ComposeUtils.isScreenReaderFocusable(node, resources);
                    if (Build.VERSION.SDK_INT >= 28) {
                        compatInfo.setScreenReaderFocusable(screenReaderFocusable);
                    } else {
                        result.setBooleanProperty(1, screenReaderFocusable);
                    }
                    // -1 means no traversal-before target. When there is one, the ordering is set
                    // and the traversal extra data is added for this node.
                    int traversalBeforeId = accessibility.traversalBefore.get(virtualId);
                    if (traversalBeforeId != -1) {
                        UiHelpers.lookupHolder(view.getAndroidViewsHandler$ui(), traversalBeforeId);
                        info.setTraversalBefore(view, traversalBeforeId);
                        accessibility.addExtraData(virtualId, result, accessibility.extraDataKey, null);
                    }
                    int traversalAfterId = accessibility.traversalAfter.get(virtualId);
                    if (traversalAfterId != -1) {
                        UiHelpers.lookupHolder(view.getAndroidViewsHandler$ui(), traversalAfterId);
                    }
                    String roleClassName = (String) SharedUtils.getOrNull(unmerged, TestTagProps.className);
                    if (roleClassName != null) {
                        result.setClassName(roleClassName);
                    }
                }
            } else if (!manager.isEnabled()) {
                AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                result = new NodeInfoCompat(info);
            } else {
                result = null;
            }
        }
        // Only results for the current focused and input-focused ids are cached. A null result is
        // cached as well, replacing any earlier info.
        if (accessibility.cachingEnabled) {
            if (virtualId == accessibility.focusedId) {
                accessibility.focusedInfo = result;
            }
            if (virtualId == accessibility.inputFocusedId) {
                accessibility.inputFocusedInfo = result;
            }
        }
        return result;
    }

    /**
     * Returns the provider registered under the saved-state handles key, or null. The search runs
     * under the registry lock and stops at the first matching entry.
     */
    public StateProvider getSavedStateHandlesProvider() {
        SavedStateCore core = (SavedStateCore) this.delegate;
        synchronized (core.lock) {
            Iterator iterator = core.providers.entrySet().iterator();
            StateProvider found;
            do {
                boolean hasNext = iterator.hasNext();
                found = null;
                if (!hasNext) {
                    return found;
                }
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = (String) entry.getKey();
                StateProvider value = (StateProvider) entry.getValue();
                if (ComposeUtils.areEqual(key, "androidx.lifecycle.internal.SavedStateHandlesProvider")) {
                    found = value;
                }
            } while (found == null);
            return found;
        }
    }

    /**
     * delegate must be the path string. A call while store already holds a channel does nothing,
     * so the lock is taken at most once per channel. Parent directories are created if missing.
     * Opening a FileOutputStream creates the file or truncates it. channel.lock() blocks until the
     * exclusive lock is granted. On failure the channel is closed, store is cleared and the error
     * is wrapped with the path.
     */
    public void acquireFileLock() throws IOException {
        String path = (String) this.delegate;
        if ((FileChannel) this.store == null) {
            try {
                File file = new File(path);
                File parentFile = file.getParentFile();
                if (parentFile != null) {
                    parentFile.mkdirs();
                }
                FileChannel channel = new FileOutputStream(file).getChannel();
                this.store = channel;
                if (channel != null) {
                    channel.lock();
                }
            } catch (Throwable e) {
                AbstractInterruptibleChannel channel = (FileChannel) this.store;
                if (channel != null) {
                    channel.close();
                }
                this.store = null;
                throw new IllegalStateException("Unable to lock file: '" + path + "'.", e);
            }
        }
    }

    public static String refreshManagementServer(StartTmController controller, boolean useSocks, int flags) throws Exception {
        // Bit 0 of flags disables the forced check, bit 1 disables SOCKS for reserve requests.
        boolean force = (flags & 1) == 0;
        // For example, flags 0 forces the check and keeps the caller's useSocks. Flags 3 allows
        // the throttle and disables SOCKS. Flags 2 forces the check without SOCKS.
        boolean useSocksForReserve = (flags & 2) == 0 ? useSocks : false;
        DebugLogger.log(LogLevel.VERBOSE, LogCategory.API, "StartTM-Reserve", "refreshManagementServer start: force=" + force + ", useSocksForReserve=" + useSocksForReserve, null);
        long timestamp = System.currentTimeMillis();
        // Read before any request, so it is the server saved before this call, and it serves as
        // the fallback below.
        String savedServer = ((ActivationStore) controller.store).getManagementServer();
        // Within five minutes of the last check a non-forced call returns the saved server without
        // any network request. It throws when none is saved. For example, a check at T followed by
        // a non-forced call at T + 4 min is skipped, and at T + 6 min it runs.
        if (!force && lastReserveCheckTime > 0 && timestamp - lastReserveCheckTime < RESERVE_CHECK_INTERVAL_MS) {
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.API, "StartTM-Reserve", "Reserve check skipped by interval; savedServerPresent=" + (savedServer != null), null);
            if (savedServer != null) {
                return savedServer;
            }
            throw new Exception("Управляющий сервер не определён");
        }
        // Updated before the requests start, so a check that fails completely still throttles the
        // next non-forced call for five minutes.
        lastReserveCheckTime = timestamp;
        List<ValuePair> sources = Arrays.asList(new ValuePair[] {
                new ValuePair("https://mirror-one.example/lookup.php?ipaddr=1.1.1.1", "Reserve №1"),
                new ValuePair("https://mirror-two.example/lookup.php?ipaddr=1.1.1.1", "Reserve №2")
        });
        Iterator<ValuePair> iterator = sources.iterator();
        while (iterator.hasNext()) {
            ValuePair source = iterator.next();
            String url = (String) source.first;
            String label = (String) source.second;
            // Each source gets two attempts before the next is tried, so at most four requests in
            // total. The first valid address wins and ends the method.
            for (int attempt = 0; attempt < 2; attempt++) {
                DebugLogger.log(LogLevel.VERBOSE, LogCategory.API, "StartTM-Reserve", "Reserve request: source=" + label + ", attempt=" + (attempt + 1) + ", SOCKS=" + useSocksForReserve, null);
                String ipAddress;
                try {
                    ipAddress = controller.reserveIpAddress(url, useSocksForReserve);
                } catch (Exception e) {
                    DebugLogger.log(LogLevel.ERROR, LogCategory.API, "StartTM-Reserve", "Reserve request failed: source=" + label + ", attempt=" + (attempt + 1) + ", SOCKS=" + useSocksForReserve, e);
                    // Any failure, including a bad status or an invalid ipaddr header, is logged
                    // and counts as an empty result, so the loop moves to the next attempt.
                    ipAddress = null;
                }
                if (ipAddress != null) {
                    String management = "https://".concat(ipAddress);
                    DebugLogger.log(LogLevel.VERBOSE, LogCategory.API, "StartTM-Reserve", "Reserve success: source=" + label + ", attempt=" + (attempt + 1) + ", SOCKS=" + useSocksForReserve + ", ipaddr=" + ipAddress, null);
                    ((ActivationStore) controller.store).prefs.edit().putString("current_management_server", management).apply();
                    ((ActivationStore) controller.store).prefs.edit().putLong("last_reserve_check_time", timestamp)
                            .putString("last_reserve_check_source", label).putBoolean("last_reserve_check_success", true)
                            .apply();
                    // Success records the new server, the check time, the source label and a
                    // success flag in two separate preference edits.
                    return management;
                }
            }
        }
        ((ActivationStore) controller.store).prefs.edit().putLong("last_reserve_check_time", timestamp)
                .putString("last_reserve_check_source", "Сохранённый")
                .putBoolean("last_reserve_check_success", false).apply();
        // savedServer was read before any request was sent, so the fallback is the server saved
        // before this call. The failed check has already been recorded just above.
        if (savedServer != null) {
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.API, "StartTM-Reserve", "All reserve requests failed; using saved management server", null);
            return savedServer;
        }
        DebugLogger.log(LogLevel.ERROR, LogCategory.API, "StartTM-Reserve", "All reserve requests failed and no saved management server exists", null);
        throw new Exception("Не удалось определить управляющий сервер");
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast does nothing at run time, so a checked throwable
        // escapes without being declared. The method never returns normally. Its return type only
        // lets callers write "throw sneakyThrow(...)" so the compiler sees the path end.
        throw (T) thrown;
    }
}
