/*
 * Runs a VPN connection for each start: onStartCommand finds the profile by UUID, takes the
 * credentials held in Application, and connects on a new thread. That thread moves mState through
 * AUTHENTICATING, AUTHENTICATED, CONNECTING and CONNECTED, runs the engine, then sets
 * DISCONNECTED. Bound clients use LocalBinder to read the state, the current engine's byte counts
 * and any failure message, and to stop the engine. mState, mEngine and mPendingMessage are
 * volatile because the connection thread writes them while the main thread reads them.
 */
package app.openconnect.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import app.openconnect.Application;
import app.openconnect.VpnProfile;

import java.io.IOException;
import java.util.Locale;

import tunnel.VpnEngine;

/** Connects a VPN profile through the VPN engine on its own thread and reports the connection's state. */
public class OpenVpnService extends VpnService {

    public static final int AUTHENTICATING = 1;
    public static final int AUTHENTICATED = 3;
    public static final int CONNECTING = 4;
    public static final int CONNECTED = 5;
    public static final int DISCONNECTED = 6;

    private volatile int mState = DISCONNECTED;
    private volatile VpnEngine mEngine;
    private volatile String mPendingMessage;
    private AlertDialog mActiveDialog;
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binds from the system with SERVICE_INTERFACE get VpnService's own binder; any other
        // bind, such as VPNConnector's, gets LocalBinder.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The profile's name is the server address the engine dials.
        VpnProfile profile = ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        // Credentials are read here on the main thread, so a later change to Application's fields
        // does not affect this connection.
        String user = Application.User;
        String pass = Application.Pass;
        mState = AUTHENTICATING;
        // The engine's calls block, so they run off the main thread; each start makes a new thread
        // and a new engine.
        new Thread(() -> connect(profile.mName, user, pass), "vpn").start();
        return START_NOT_STICKY;
    }

    private void connect(String server, String user, String pass) {
        VpnEngine engine = new VpnEngine();
        // Published before connecting so stopVPN and getStats act on this engine while it works; a
        // later start replaces it.
        mEngine = engine;
        try {
            engine.authenticate(server, user, pass);
            mState = AUTHENTICATED;
            mState = CONNECTING;
            engine.openTunnel();
            mState = CONNECTED;
            // Blocks while the tunnel runs; once it returns or throws an IOException, the state
            // falls to DISCONNECTED.
            engine.run();
        } catch (IOException e) {
            // The message waits here until an activity calls startActiveDialog.
            mPendingMessage = "VPN connection to " + server + " failed: " + e;
        }
        mState = DISCONNECTED;
    }

    public int getConnectionState() {
        return mState;
    }

    public void stopVPN() {
        VpnEngine engine = mEngine;
        if (engine != null) engine.stop();
    }

    public VPNConnector.Stats getStats() {
        // With no engine yet, both counts are zero.
        VPNConnector.Stats stats = new VPNConnector.Stats();
        VpnEngine engine = mEngine;
        if (engine != null) {
            stats.txBytes = engine.txBytes;
            stats.rxBytes = engine.rxBytes;
        }
        return stats;
    }

    /** A rate (per second) or a total, in B, KB, MB, ... with one decimal above 1 KB. */
    public static String humanReadableByteCount(long bytes, boolean rate) {
        String suffix = rate ? "/s" : "";
        if (bytes < 1024) return bytes + " B" + suffix;
        // exp is the power of 1024 at or below bytes: for 1536, log(1536)/log(1024) is about 1.06,
        // so exp is 1, the value 1.5 and the letter K, giving "1.5 KB/s" when rate is set.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %cB%s", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1), suffix);
    }

    /** Shows the reason of the last failed connection on this activity, once. */
    public void startActiveDialog(Activity activity) {
        String message = mPendingMessage;
        if (message == null) return;
        // Cleared before showing, so a failure is shown only once, even if another activity asks
        // next.
        mPendingMessage = null;
        mActiveDialog = new AlertDialog.Builder(activity).setTitle("VPN").setMessage(message).show();
    }

    public void stopActiveDialog() {
        // Only the dialog this service last showed can be dismissed.
        if (mActiveDialog != null) {
            mActiveDialog.dismiss();
            mActiveDialog = null;
        }
    }
}
