/*
 * Launches the app, checks that the splash screen shows first, then signs in and waits until the
 * event selection screen appears.
 */
package fi.solnotec.pokeloki;

import org.junit.Test;

import static fi.solnotec.app.TestApp.waitFor;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {
    @Test
    public void splashThenLoginThenEventList() {
        launch();
        assertTrue(showing(MainActivity.FragmentSets.SPLASH));
        login(USER, PASSWORD);
        waitFor("event list", () -> showing(MainActivity.FragmentSets.EVENT_SELECTION));
    }
}
