package app.openconnect;

import java.util.UUID;

/** A VPN connection profile: the VPN server's address and the id the service finds it by. */
public class VpnProfile {

    public String mName;
    /**
     * Random per object, so each new profile gets a new id.
     */
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
