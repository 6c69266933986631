package unnamed;

import java.util.List;

/** TEMPORARY PLACEHOLDER (compile-only) for a type another helper owns; deleted when their branch is merged. */
public final class SubscriptionResponse {
    public final String rawConfig;
    public final List<ConfigEntry> configs;
    public final String urlPing;
    public final String intervalPing;
    public final String interval;
    public final String profileTitle;
    public final String announce;
    public final String state;

    public SubscriptionResponse(String rawConfig, List<ConfigEntry> configs, String urlPing, String intervalPing, String interval, String profileTitle, String announce, String state) {
        this.rawConfig = rawConfig;
        this.configs = configs;
        this.urlPing = urlPing;
        this.intervalPing = intervalPing;
        this.interval = interval;
        this.profileTitle = profileTitle;
        this.announce = announce;
        this.state = state;
    }

    public boolean getHasConfigs() {
        return !configs.isEmpty();
    }
}
