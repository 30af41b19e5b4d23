/*
 * Runs the app inside Robolectric as a scripted session. launch starts the AccountServer, writes a
 * config store naming its address, creates OpenVpnService and registers it for binds, then opens
 * the launcher activity. command applies one action and steps the main looper and real time
 * together, then lets system() start what the app asked for and drop finished activities,
 * repeating until nothing changes; screen then prints the top activity. The activities deque is
 * the back stack, top first, and consent and permission hold a pending system dialog until allow
 * or deny answers it.
 */
package app.openconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.openconnect.core.OpenVpnService;

import com.google.firebase.firestore.FirebaseFirestore;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.AccountServer;

/**
 * The start: runs the app in Robolectric, the phone's stand-in here, with the account API stand-in on a
 * free local port and the remote config document pointing at it. Reads commands from standard input, one
 * a line (type ID TEXT, tap ID, pick ID POSITION, allow, deny, wait SECONDS, shot FILE.png), does the
 * system's part after each and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Each step moves both the main looper's clock and real time by this many milliseconds, so the
     * app's background threads keep pace.
     */
    private static final int STEP_MS = 100;
    /** Holds a tick of the VPN page's once-a-second update at least half a second after the step. */
    private static final double SETTLE_SECONDS = 1.5;

    public final android.app.Application app = RuntimeEnvironment.getApplication();
    public AccountServer server;
    public OpenVpnService vpn;
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private Intent consent;
    /**
     * answered is the last permission request already seen, so a request is not offered again
     * after it has been answered.
     */
    private PermissionsRequest permission, answered;

    public static void main(String[] args) {
        // Runs the run test through JUnit so Robolectric sets up the environment, exiting 0 on
        // success and 1 otherwise.
        System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        System.out.print(launch());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until end of input; a failing command prints its exception and the session goes
        // on.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            try {
                System.out.print(command(line));
            } catch (Exception e) {
                System.out.println("! " + e);
            }
        }
        stop();
    }

    public String launch() throws Exception {
        server = new AccountServer(Paths.get("stubs/server/accounts.properties"), 0);
        // The store's single active domain is this server's address, so the app's API calls reach
        // it.
        return launch("{'domains': {'active_domains': {'domain': ['http://localhost:" + server.getPort() + "/']}}}");
    }

    /** Starts the launcher activity with this config store (JSON); null: a store that cannot be read. */
    public String launch(String store) throws Exception {
        Path file = Files.createTempFile("firestore", ".json");
        // The name is kept but the file removed, so a null store leaves a path that does not exist
        // and the listener gets a read error.
        Files.delete(file);
        if (store != null) Files.write(file, store.getBytes());
        System.setProperty(FirebaseFirestore.FILE_PROPERTY, file.toString());
        // as BIND_AUTO_CREATE does, the first bind creates the service
        vpn = Robolectric.buildService(OpenVpnService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVpnService.class), vpn.onBind(new Intent()));
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // A one-second wait lets the config listener and the first screen settle.
        return command("wait 1");
    }

    public void stop() {
        if (vpn != null) vpn.stopVPN();
        if (server != null) server.stop();
    }

    public Activity top() {
        return activities.peek().get();
    }

    public <T extends View> T view(String id) {
        // Ids are looked up by resource name in the app's package; an unknown name gives 0 and so
        // no view, which is reported by name.
        T view = top().findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
        if (view == null) throw new IllegalArgumentException("no view " + id);
        return view;
    }

    /** Runs one command, lets the app settle, does the system's part and returns the screen. */
    public String command(String line) throws Exception {
        // Two spaces are appended so split always yields three words, even for allow, which takes
        // no argument; word[2] keeps the rest of the line, spaces included, hence the trims below.
        String[] word = (line.trim() + "  ").split(" ", 3);
        double seconds = SETTLE_SECONDS;
        switch (word[0]) {
            case "type":
                TextView field = view(word[1]);
                field.setText("");
                // Appending one character at a time lets the field's watchers and filters see each
                // keystroke.
                for (char c : word[2].trim().toCharArray()) field.append(String.valueOf(c));
                break;
            case "tap":
                view(word[1]).performClick();
                break;
            case "pick":
                ((Spinner) view(word[1])).setSelection(Integer.parseInt(word[2].trim()));
                break;
            case "allow":
            case "deny":
                boolean allow = word[0].equals("allow");
                // A pending permission request is answered first; a grant goes straight to the
                // app's permissions, and a deny just drops the request.
                if (permission != null) {
                    if (allow) shadowOf(app).grantPermissions(permission.requestedPermissions);
                    permission = null;
                } else if (consent != null) {
                    // The consent result goes to the top activity, which asked for it.
                    shadowOf(top()).receiveResult(consent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                    consent = null;
                }
                break;
            case "wait":
                // wait replaces only the first settle period; further rounds use the usual one.
                seconds = Double.parseDouble(word[1]);
                break;
            case "shot":
                View root = top().getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(word[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown command " + word[0]);
        }
        do {
            // the main looper on a clock that keeps pace, and the app's other threads
            for (int i = 0; i < seconds * 1000 / STEP_MS; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
                Thread.sleep(STEP_MS);
            }
            seconds = SETTLE_SECONDS;
        } while (system());
        return screen();
    }

    /** Starts what the app asked for and drops finished activities, as Android would; true if it did anything. */
    private boolean system() throws ReflectiveOperationException {
        boolean done = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; done = true) open(intent);
        // Started services and new permission requests do not count as changes.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric records each bind here too; only a start carries the profile
            if (intent.getExtras() != null) vpn.onStartCommand(intent, 0, 1);
        }
        // A copy is walked because finished controllers are removed from the deque.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (!controller.get().isFinishing()) continue;
            boolean wasTop = controller == activities.peek();
            activities.remove(controller);
            // Only the top activity is resumed, so only it is paused before stop and destroy, and
            // the one beneath it is then resumed.
            if (wasTop) controller.pause();
            controller.stop().destroy();
            if (wasTop && !activities.isEmpty()) activities.peek().resume();
            done = true;
        }
        PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
        // getLastRequestedPermission keeps returning the same request, so it counts as new only
        // when it differs from the one last seen.
        if (asked != answered) permission = answered = asked;
        return done;
    }

    private void open(Intent intent) throws ReflectiveOperationException {
        ComponentName component = intent.getComponent();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) return; // see system()
        // Intents with no component or for another package are held as the pending consent instead
        // of opened.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            consent = intent; // the system's VPN consent dialog
            return;
        }
        // The current top is paused before the new activity is built and set up on top of it.
        if (!activities.isEmpty()) activities.peek().pause();
        activities.push(Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup());
    }

    /** The top activity: each shown text by id, a showing dialog, a pending system dialog and the latest toast. */
    public String screen() {
        StringBuilder out = new StringBuilder("[" + top().getClass().getSimpleName() + "]\n");
        describe(top().getWindow().getDecorView(), out);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && owner != top()) owner = ((ContextWrapper) owner).getBaseContext();
        if (owner == top() && dialog.isShowing()) {
            out.append("dialog: ").append(shadowOf(dialog).getTitle()).append(": ").append(shadowOf(dialog).getMessage()).append('\n');
        }
        // Only the first requested permission is named.
        if (permission != null) out.append("system: allow ").append(permission.requestedPermissions[0]).append("?\n");
        if (consent != null) out.append("system: allow the VPN connection?\n");
        // The latest toast stays in every screen until a newer one replaces it.
        return out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n').toString();
    }

    private void describe(View view, StringBuilder out) {
        // Hidden views and all their children are skipped.
        if (!view.isShown()) return;
        // Views without an id get no label; text and image views are printed only with one, while
        // a spinner is printed anyway, prefixed null.
        String id = view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) + ": " : null;
        if (view instanceof Spinner) {
            out.append(id).append(((Spinner) view).getSelectedItem()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
        } else if (id != null && view instanceof TextView) {
            TextView text = (TextView) view;
            // The transformation gives what the user sees, such as dots for a masked password.
            CharSequence shown = text.getTransformationMethod() == null ? text.getText()
                    : text.getTransformationMethod().getTransformation(text.getText(), text);
            out.append(id).append(shown).append('\n');
        } else if (id != null && view instanceof ImageView) {
            out.append(id).append("(image)\n");
        }
    }
}
