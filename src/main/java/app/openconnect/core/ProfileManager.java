/*
 * Keeps the profiles made in this process in a static list, so a UUID passed along in intents can
 * be found again by OpenVpnService.
 */
package app.openconnect.core;

import app.openconnect.VpnProfile;

import java.util.ArrayList;
import java.util.List;

/** The VPN profiles made in this run of the app, kept in memory. */
public class ProfileManager {

    private static final List<VpnProfile> profiles = new ArrayList<>();

    public static List<VpnProfile> getProfiles() {
        return profiles;
    }

    public static VpnProfile create(String name) {
        VpnProfile profile = new VpnProfile(name);
        profiles.add(profile);
        return profile;
    }

    public static VpnProfile get(String uuid) {
        for (VpnProfile profile : profiles) {
            // Matches on the UUID's string form; no match, including a null uuid, gives null.
            if (profile.getUUID().toString().equals(uuid)) {
                return profile;
            }
        }
        return null;
    }
}
