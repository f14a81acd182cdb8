package fi.solnotec.pokeloki;

import android.content.DialogInterface;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import apiserver.ApiServer;

import static fi.solnotec.app.TestApp.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Losing and finding the server (A21) and signing in again after a 401 (A27).
 */
public class ConnectionTest extends ShiftsTestBase {
    private static final File SEED = new File("stubs/data/seed.json");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Stops the server and starts a new one on the same port: it knows none of the old tokens. */
    private void restartServer(File seed) throws IOException {
        int port = server.getPort();
        server.stop();
        server = ApiServer.start(port, seed);
    }

    /**
     * Comms tests the connection on a thread of its own that sleeps 60 s between the tests (a plain
     * Thread.sleep, which Robolectric's clock does not drive). Interrupting the sleep ends it as the
     * minute's end would: the loop goes on to its next test.
     */
    private void letConnectionTestMinutePass() throws Exception {
        boolean found = false;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(Comms.class.getName() + "$")
                        && Comms.class.getClassLoader().loadClass(frame.getClassName()).getEnclosingMethod() != null
                        && "startConnectionTesting".equals(Comms.class.getClassLoader().loadClass(frame.getClassName()).getEnclosingMethod().getName())) {
                    found = true;
                    thread.getKey().interrupt();
                }
            }
        }
        assertTrue("connection testing runs", found);
    }

    @Test
    public void offlineWhileTheServerIsDownOnlineAgainByTheMinutesTest() throws Exception {
        openShift();
        waitForCalls();
        View warning = activity.findViewById(R.id.title_bar_warning_button);
        assertFalse(visible(warning));

        int port = server.getPort();
        server.stop();
        // Back to the shift menu from the own entries: the menu fetches its event and fails
        drawerItem(R.id.navigation_drawer_event_log);
        activity.onBackPressed();
        waitForSnackbar(R.string.offline_warning_message_disconnected);
        assertTrue(visible(warning));
        assertFalse(Global.getInstance().isOnline());

        server = ApiServer.start(port, SEED);
        letConnectionTestMinutePass();
        waitForSnackbar(R.string.offline_warning_message_connected);
        assertFalse(visible(warning));
        assertTrue(Global.getInstance().isOnline());
    }

    @Test
    public void afterServerRestartTheCallSignsInAgainAndIsRepeated() throws Exception {
        launchAndLogin();
        View card = eventCard("Joulumarkkinat");
        String token = Global.getInstance().getIdToken();
        restartServer(SEED);

        card.findViewById(R.id.event_selection_start_shift_button).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the shift started on the server", () -> "active".equals(serverWorkerStatus("2", USER_SUB)));
        assertNotEquals(token, Global.getInstance().getIdToken());
    }

    @Test
    public void whenSigningInAgainFailsTheAppGoesBackToLogin() throws Exception {
        launchAndLogin();
        // Meanwhile the user's password was changed
        File seed = new File(folder.newFolder("data"), "seed.json");
        String text = new String(Files.readAllBytes(SEED.toPath()), StandardCharsets.UTF_8);
        Files.write(seed.toPath(), text.replace(PASSWORD, "Vuoro-2031").getBytes(StandardCharsets.UTF_8));
        restartServer(seed);

        eventCard("Satamafestivaali").findViewById(R.id.event_selection_show_shift_button).performClick();
        waitForSnackbar(R.string.login_retry_failed_error_message);
        assertTrue(showing(MainActivity.FragmentSets.LOGIN));
        assertNull(Global.getInstance().getIdToken());
    }
}
