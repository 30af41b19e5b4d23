/*
 * Drives the app through Start's text commands and checks the printed screen, the stored
 * preferences and the service's state. signIn and connect chain the usual steps: signing in
 * answers the permission request and then taps login again; connecting then taps power_off and
 * allows the VPN consent. JUnit makes a new AppTest, and so a new Start, for each test, and stop
 * ends the VPN and the account server afterwards. The last two tests call humanReadableByteCount
 * and VPNConnector directly.
 */
package app.openconnect;

import static app.openconnect.core.OpenVpnService.humanReadableByteCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Start app = new Start();
    /**
     * The app keeps its fields here: the password, SERVER_URL, spinner and isLogin are read by the
     * tests below.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.app);

    @After
    public void stop() {
        app.stop();
    }

    private String signIn() throws Exception {
        app.launch();
        app.command("type userText demo");
        app.command("type passText demo123");
        app.command("tap login");
        // The first tap on login only raises the permission request; the sign-in goes through on
        // the tap after allow.
        app.command("allow");
        return app.command("tap login");
    }

    private String connect() throws Exception {
        signIn();
        app.command("tap power_off");
        // allow answers the system's VPN consent that power_off raises.
        return app.command("allow");
    }

    private int color(String id) {
        // The text colour is how the app marks the connection state.
        return ((TextView) app.view(id)).getCurrentTextColor();
    }

    @Test
    public void signInAsksThePhoneStateOnceThenOpensMainPage() throws Exception {
        app.launch();
        // Typed one character at a time, the space in "de mo" is not kept by the user field.
        assertTrue(app.command("type userText de mo").contains("userText: demo\n"));
        // Seven dots for seven characters; tapping hide shows the text and swaps hide for eye, and
        // eye swaps it back.
        assertTrue(app.command("type passText demo123").contains("passText: •••••••\n"));
        assertTrue(app.command("tap hide").contains("passText: demo123\neye: "));
        assertTrue(app.command("tap eye").contains("passText: •••••••\nhide: "));
        assertTrue(app.command("tap login").contains("[Login]\n"));
        app.command("allow");
        assertTrue(app.command("tap login").startsWith("[MainPage]\n"));
        // The password is saved under "password", which connectFailuresShowWhy later overwrites.
        assertEquals("demo123", prefs.getString("password", null));
    }

    @Test
    public void signInErrorsShowWhy() throws Exception {
        app.launch();
        app.command("type userText demo");
        app.command("tap login");
        app.command("allow");
        // An empty password and a wrong one give different messages.
        assertTrue(app.command("tap login").contains("dialog: Error: Incorrect user or password\n"));
        app.command("type passText wrong");
        assertTrue(app.command("tap login").contains("dialog: Error: Wrong user or password.\n"));
        // With the account server stopped, the next login reports a network error.
        app.server.stop();
        assertTrue(app.command("tap login").contains("dialog: Error: Network error. Please try again."));
    }

    @Test
    public void startUpdatesTheServerAddressFromTheConfigDocument() throws Exception {
        // launch() points the config document at the local account server, so SERVER_URL becomes
        // that server's address; an empty store has no active url, and null gives a store that
        // cannot be read.
        assertTrue(app.launch().contains("toast: Server url updated successfully.\n"));
        assertEquals("http://localhost:" + app.server.getPort() + "/", prefs.getString("SERVER_URL", null));
        assertTrue(app.launch("{}").contains("toast: Does not exist any active Server url.\n"));
        assertTrue(app.launch(null).contains("toast: Server url update Failed.\n"));
    }

    @Test
    public void connectShowsTheAccountAndConnects() throws Exception {
        // as on Android 10 and later, where only privileged apps may read the IMEI
        shadowOf(app.app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        String screen = connect();
        // The expiry and start dates come from the account server's data for demo.
        assertTrue(screen, screen.contains("status: Connected\nexp_date: Expire :\n2099-12-31\nstartDate: 2026-01-01\n"));
        assertEquals(OpenVpnService.CONNECTED, app.vpn.getConnectionState());
    }

    @Test
    public void connectFailuresShowWhy() throws Exception {
        signIn();
        // Changing the stored password, not the field, makes power_off send the wrong one, since
        // the connect step reads the credentials from preferences.
        prefs.edit().putString("password", "wrong").commit();
        String screen = app.command("tap power_off");
        assertTrue(screen, screen.contains("status: Status: Dialing failed\n"));
        assertTrue(screen.contains("dialog: Error: Wrong user or password.\n"));
        app.server.stop();
        assertTrue(app.command("tap power_off").contains("dialog: Error: Network error. Please try again."));
    }

    @Test
    public void connectedPageShowsLiveStatusAndTraffic() throws Exception {
        connect();
        assertEquals(app.app.getColor(R.color.green), color("status"));
        assertEquals(View.VISIBLE, app.view("root_details").getVisibility());
        String before = app.command("wait 1");
        String after = app.command("wait 1");
        // Rate and total follow humanReadableByteCount's formats, with /s only on the rate; the
        // download total stays at 0 B.
        assertTrue(after, after.matches("(?s).*uploads: Upload\n\\d+ B/s\nuploadv: \\d+ B\n.*downloadv: 0 B\n.*"));
        // The time text must change between the two one-second waits.
        assertNotEquals(before.replaceAll("(?s).*time: ", ""), after.replaceAll("(?s).*time: ", ""));
    }

    @Test
    public void disconnectStopsTheVpnAndReconnectReusesTheProfile() throws Exception {
        connect();
        assertTrue(app.command("tap power_off").contains("status: Disconnected\n"));
        assertEquals(app.app.getColor(R.color.redColor), color("status"));
        assertEquals(View.INVISIBLE, app.view("root_details").getVisibility());
        // Counted after disconnecting; the same count after reconnecting shows that no new profile
        // was created.
        int profiles = ProfileManager.getProfiles().size();
        app.command("tap power_off");
        assertTrue(app.command("allow").contains("status: Connected\n"));
        assertEquals(profiles, ProfileManager.getProfiles().size());
    }

    @Test
    public void failedConnectionShowsWhyUntilThePagePausesAndDeniedConsentStartsNothing() throws Exception {
        signIn();
        // With position 1 the account's server is vpn.invalid, which does not resolve, so the
        // connection fails and its message shows as the VPN dialog.
        app.command("pick spinner 1");
        app.command("tap power_off");
        String screen = app.command("allow");
        assertTrue(screen, screen.contains("status: Disconnected\n"));
        assertTrue(screen.contains("dialog: VPN: VPN connection to vpn.invalid failed: java.net.UnknownHostException"));
        app.command("pick spinner 2");
        app.command("tap power_off");
        // The second power_off opens the consent step over the page, and that pause must take down
        // the failure dialog.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        app.command("deny");
        // A denied consent starts no connection, so the state stays DISCONNECTED.
        assertEquals(OpenVpnService.DISCONNECTED, app.vpn.getConnectionState());
    }

    @Test
    public void spinnerPositionIsStoredOnConnectAndRestored() throws Exception {
        assertTrue(signIn().contains("spinner: API 3\n"));
        app.command("pick spinner 0");
        app.command("tap power_off");
        // The position is saved on power_off even though consent is then denied, and after signing
        // in again position 0 shows as API 1.
        assertEquals(0, prefs.getInt("spinner", -1));
        app.command("deny");
        app.command("tap log_out");
        assertTrue(app.command("tap login").contains("spinner: API 1\n"));
    }

    @Test
    public void logOutReturnsToLoginWithTheSavedFields() throws Exception {
        signIn();
        String screen = app.command("tap log_out");
        // Logging out keeps user and password in the fields and clears isLogin.
        assertTrue(screen, screen.startsWith("[Login]\nvpn: OpenConnect\nuserText: demo\npassText: •••••••\n"));
        assertFalse(prefs.getBoolean("isLogin", true));
    }

    @Test
    public void byteCountsLeaveOneSplitBetweenRateAndTotal() {
        assertEquals("1023 B/s", humanReadableByteCount(1023, true));
        assertEquals("1.5 KB/s", humanReadableByteCount(1536, true));
        assertEquals("2.0 MB", humanReadableByteCount(2L << 20, false));
        // 1023 stays in bytes, 1536 is 1.5 KB, and 2 << 20 is exactly 2.0 MB; joined, "5.0 KB/s
        // 7.0 GB" splits on "s " into two parts, so only the rate carries /s.
        assertEquals(2, (humanReadableByteCount(5 << 10, true) + " " + humanReadableByteCount(7L << 30, false)).split("s ").length);
    }

    @Test
    public void connectorReportsTheChangeSinceTheLastReading() {
        // A one-element array, so the anonymous getStats reads the value the test changes later.
        long[] tx = {100};
        OpenVpnService service = new OpenVpnService() {
            @Override
            public VPNConnector.Stats getStats() {
                VPNConnector.Stats stats = new VPNConnector.Stats();
                stats.txBytes = tx[0];
                return stats;
            }
        };
        // Robolectric hands this binder to any bind of OpenVpnService, so the connector gets the
        // overridden service.
        shadowOf(app.app).setComponentNameAndServiceForBindService(
                new ComponentName(app.app, OpenVpnService.class), service.onBind(new Intent()));
        List<Long> deltas = new ArrayList<>();
        VPNConnector connector = new VPNConnector(app.app, false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                deltas.add(deltaStats.txBytes);
            }
        };
        // Idling delivers the bind; the first reading, 100, is taken on connect, so the first
        // delta is 0.
        shadowOf(Looper.getMainLooper()).idle();
        tx[0] = 250;
        // A second later the tick reads 250, a delta of 150.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        connector.unbind();
        // After unbind no tick runs, so exactly two deltas remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(0L, 150L), deltas);
    }
}
