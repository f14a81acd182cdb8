package fi.solnotec.pokeloki;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import apiserver.ApiServer;

import static org.junit.Assert.assertTrue;

/**
 * Runs the app as Android starts it, against the replacement API server on a free local port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String USER = "anna.aalto@example.com";
    protected static final String PASSWORD = "Vuoro-2030";

    protected ApiServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        resetSingleton(Global.class);
        resetSingleton(Comms.class);
        server = ApiServer.start(0, new File("stubs/data/seed.json"));
        System.setProperty("pokeloki.api.url", "http://127.0.0.1:" + server.getPort() + "/api/");
    }

    @After
    public void stopServer() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private static void resetSingleton(Class<?> cls) throws Exception {
        Field field = cls.getDeclaredField("singleton");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts MainActivity through its lifecycle, as the launcher does. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper (and so the app's timers) until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected boolean showing(MainActivity.FragmentSets set) {
        return activity.getCurrentFragmentSet() == set.set;
    }

    /** Waits for the login page, types the credentials and presses the login button. */
    protected void login(String user, String password) {
        waitFor("login page", () -> showing(MainActivity.FragmentSets.LOGIN));
        ((EditText) activity.findViewById(R.id.login_username)).setText(user);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_login_button).performClick();
    }

    /** Starts the app again as after its process ended: only what the app saved stays. */
    protected void relaunch() throws Exception {
        controller.pause().stop().destroy();
        resetSingleton(Global.class);
        resetSingleton(Comms.class);
        launch();
    }

    /** Opens the drawer from the title bar's menu button and picks the item, which must be shown. */
    protected void drawerItem(int itemId) {
        activity.findViewById(R.id.title_bar_menu_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        NavigationView drawer = activity.findViewById(R.id.navigation_drawer);
        assertTrue(drawer.getMenu().findItem(itemId).isVisible());
        drawer.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The text of the snackbar on screen, or null. */
    protected String snackbar() {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The first view of the tree that passes the test, or null. */
    protected static View find(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Launches the app and logs in as the admin user, ending on the event list. */
    protected void launchAndLogin() {
        launch();
        login(USER, PASSWORD);
        waitFor("event list", () -> showing(MainActivity.FragmentSets.EVENT_SELECTION));
    }
}
