package fi.solnotec.pokeloki;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the app: starts MainActivity from its launcher intent against the server named by
 * -Dpokeloki.api.url, lets the splash run, signs in when -Dpokeloki.user and -Dpokeloki.password
 * are given, and saves a PNG of the screen (target/screen.png or -Dpokeloki.screenshot).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppLauncher {
    private MainActivity activity;

    private boolean showing(MainActivity.FragmentSets set) {
        return activity.getCurrentFragmentSet() == set.set;
    }

    /** Lets the app run (its main looper and its background calls) until the condition holds or the time is up. */
    private void runUntil(long millis, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        runUntil(10000, () -> !showing(MainActivity.FragmentSets.SPLASH));
        String user = System.getProperty("pokeloki.user");
        if (user != null && showing(MainActivity.FragmentSets.LOGIN)) {
            ((EditText) activity.findViewById(R.id.login_username)).setText(user);
            ((EditText) activity.findViewById(R.id.login_password)).setText(System.getProperty("pokeloki.password", ""));
            activity.findViewById(R.id.login_login_button).performClick();
            runUntil(15000, () -> showing(MainActivity.FragmentSets.EVENT_SELECTION));
        }
        runUntil(1500, () -> false);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String file = System.getProperty("pokeloki.screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing " + MainActivity.FragmentSets.fromValue(activity.getCurrentFragmentSet()) + ", screen saved to " + file);
    }
}
