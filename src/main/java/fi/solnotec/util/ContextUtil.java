package fi.solnotec.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

/**
 * App UI utils.
 */
public class ContextUtil {

    /**
     * Gets android display rotation setting.
     * @param ctx
     * @return Surface.ROTATION_0, ROTATION_90, ROTATION_180 or ROTATION_270
     */
    public static int getDisplayRotationSetting(Context ctx) {
        // Uses the default display of the window manager from the given context.
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }

    /**
     * Gets the Display rotation value in degrees
     * from natural (i.e. landscape for tablet, portrait for phone)
     */
    public static int getDisplayRotationDegreesFromNatural(Context ctx) {
        // ROTATION_270 comes back as -90, so this returns -90, 0, 90 or 180.
        int rotation = getDisplayRotationSetting(ctx);
        return getDisplayRotationDegFromSetting(rotation);
    }

    /**
     * Gets the Display rotation value in degrees (0-359)
     * from portrait, or -1 if it cannot be determined
     */
    public int getDisplayRotationDegreesFromPortrait(Context ctx) {
        int rotation = getDisplayRotationSetting(ctx);
        int rotationDegrees = getDisplayRotationDegreesFromNatural(ctx);
        int orientation = ctx.getResources().getConfiguration().orientation;
        // A rotation of 0 or 180 together with the current orientation tells whether the natural
        // orientation is portrait or landscape.
        if (rotation==Surface.ROTATION_0 || rotation==Surface.ROTATION_180) {
            // natural is portrait
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                return rotationDegrees;
            else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                return (rotationDegrees + 90) % 360;
        } else if (rotation==Surface.ROTATION_90 || rotation==Surface.ROTATION_270) {
            // natural is landscape
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                return (rotationDegrees + 90) % 360;
            else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                return (rotationDegrees + 360) % 360;
        }
        // Returned when the configuration orientation is neither portrait nor landscape, e.g.
        // undefined.
        return -1;
    }

    /**
     * Same logic as the portrait variant with a -90 offset. Java % keeps the sign, so results can
     * be negative; e.g. (-90 - 90) % 360 = -180.
     */
    public static int getDisplayRotationDegreesFromLandscape(Context ctx) {
        int rotation = getDisplayRotationSetting(ctx);
        int rotationDegrees = getDisplayRotationDegreesFromNatural(ctx);
        int orientation = ctx.getResources().getConfiguration().orientation;
        if (rotation==Surface.ROTATION_0 || rotation==Surface.ROTATION_180) {
            // natural is portrait
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                return (rotationDegrees - 90) % 360;
            else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                return rotationDegrees;
        } else if (rotation==Surface.ROTATION_90 || rotation==Surface.ROTATION_270) {
            // natural is landscape
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                return rotationDegrees;
            else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                return (rotationDegrees - 90) % 360;
        }
        return -1;
    }

    /**
     * Returns the Display rotation value in degrees
     * getRotation() range: Display.ROTATION_0 = 0; (android rot range: 0,1,2,3)
     *                      Display.ROTATION_90 = 1;
     *                      Display.ROTATION_180 = 2;
     *                      Display.ROTATION_270 = 3;
     *
     * @param setting
     */
    public static int getDisplayRotationDegFromSetting(int setting) {
        if ( setting==Surface.ROTATION_0 )
            return 0;
        if ( setting==Surface.ROTATION_90 )
            return 90;
        // Maps to -90, not 270, so callers adding or subtracting 90 stay within -180..180.
        if ( setting==Surface.ROTATION_270 )
            return -90;
        if ( setting==Surface.ROTATION_180 )
            return 180;
        // Any value outside the four Surface constants is treated as no rotation.
        return 0;   // default
    }
}
