package fi.solnotec.device;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import fi.solnotec.log.Logger;

import java.lang.reflect.Method;

/**
 * Display helper functions.
 */
public class DisplayUtil
{
    private static final String TAG = "DisplayUtil";

    /**
     * Exact number of millimetres in one inch.
     */
    private static final float INCH_TO_MM = 25.4f;

    private Context mContext;
    private WindowManager mWindowManager;
    private Display mDisplay;
    private DisplayMetrics mDisplayMetrics;

    private int mAppAreaWidthInPixels;
    private int mAppAreaHeightInPixels;
    private int mDisplayWidthInPixels;
    private int mDisplayHeightInPixels;
    private float mDisplayWidthInInches;
    private float mDisplayHeightInInches;
    private float mDisplayDiagonalInInches;
    private float mDisplayWidthInMm;
    private float mDisplayHeightInMm;
    private float mDisplayDiagonalInMm;
    private float mHorizontalDPI;
    private float mVerticalDPI;

    /**
     * DisplayUtil can be used to retrieve various display properties.
     */
    public DisplayUtil(Context context)
    {
        Logger.logF();
        mContext = context;
        update();
    }

    /**
     * Recomputes every value. If the window manager or display is unavailable it returns early,
     * and every field keeps its previous value (zero before the first full run).
     */
    public void update()
    {
        Logger.logF();
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (mWindowManager == null)
            return;
        Logger.logV(TAG, "WindowManager: " + mWindowManager.toString());
        mDisplay = mWindowManager.getDefaultDisplay();
        if (mDisplay == null)
            return;
        Logger.logV(TAG, "Display: " + mDisplay.toString());
        mDisplayMetrics = new DisplayMetrics();
        mDisplay.getMetrics(mDisplayMetrics);
        Logger.logV(TAG, "DisplayMetrics: " + mDisplayMetrics.toString());

        // Get application area size of the display in pixels
        mAppAreaWidthInPixels = mDisplayMetrics.widthPixels;
        mAppAreaHeightInPixels = mDisplayMetrics.heightPixels;
        Logger.logV(TAG, "Application area size in pixels: " + mAppAreaWidthInPixels + "x" + mAppAreaHeightInPixels);

        // Get the real size of the display in pixels
        mDisplayWidthInPixels = mAppAreaWidthInPixels;
        mDisplayHeightInPixels = mAppAreaHeightInPixels;
        // Below API 14 the real size equals the application area, which leaves out system bars
        // such as the navigation bar. The methods below are looked up by reflection. Any failure
        // keeps the application-area size.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1))
        {
            // Get raw size of the display on Android 4.x before 4.2
            try
            {
                Logger.logV(TAG, "Retrieving real display size by invoking getRaw*");
                mDisplayWidthInPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(mDisplay);
                mDisplayHeightInPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(mDisplay);
            }
            catch (Exception e)
            {
                // Calculating real size of the display failed, default to application area size
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            try
            {
                // Get the real size of the display on Android 4.2 and higher
                Logger.logV(TAG, "Retrieving real display size by invoking getRealSize");
                Point size = new Point();
                Method m = Display.class.getMethod("getRealSize", new Class[]{Point.class});
                m.invoke(mDisplay, size);
                mDisplayWidthInPixels = size.x;
                mDisplayHeightInPixels = size.y;
            }
            catch (Exception e)
            {
                // Calculating real size of the display failed, default to application area size
            }
        }
        Logger.logV(TAG, "Real display area size in pixels: " + mDisplayWidthInPixels + "x" + mDisplayHeightInPixels);

        // Get display density in ppi
        mHorizontalDPI = mDisplayMetrics.xdpi;
        mVerticalDPI = mDisplayMetrics.ydpi;
        Logger.logV(TAG, "Display density in ppi: " + mHorizontalDPI + "x" + mVerticalDPI);

        // Get size of the display in inches
        mDisplayWidthInInches = mDisplayWidthInPixels / mHorizontalDPI;
        mDisplayHeightInInches = mDisplayHeightInPixels / mVerticalDPI;
        // Pythagoras, e.g. 2.5 x 4.5 in gives sqrt(6.25 + 20.25) = 5.15 in.
        mDisplayDiagonalInInches = (float) Math.sqrt((mDisplayWidthInInches * mDisplayWidthInInches) + (mDisplayHeightInInches * mDisplayHeightInInches));
        Logger.logV(TAG, "Display size in inches: " + mDisplayDiagonalInInches + " (" + mDisplayWidthInInches + "x" + mDisplayHeightInInches + ")");

        // Get size of the display in millimeters
        mDisplayWidthInMm = mDisplayWidthInInches * INCH_TO_MM;
        mDisplayHeightInMm = mDisplayHeightInInches * INCH_TO_MM;
        mDisplayDiagonalInMm = mDisplayDiagonalInInches * INCH_TO_MM;
        Logger.logV(TAG, "Display size in mm: " + mDisplayDiagonalInMm + " (" + mDisplayWidthInMm + "x" + mDisplayHeightInMm + ")");
    }

    public int getAppAreaWidthInPixels()
    {
        return mAppAreaWidthInPixels;
    }

    public int getAppAreaHeightInPixels()
    {
        return mAppAreaHeightInPixels;
    }

    public int getDisplayWidthInPixels()
    {
        return mDisplayWidthInPixels;
    }

    public int getDisplayHeightInPixels()
    {
        return mDisplayHeightInPixels;
    }

    public float getDisplayWidthInInches()
    {
        return mDisplayWidthInInches;
    }

    public float getDisplayHeightInInches()
    {
        return mDisplayHeightInInches;
    }

    public float getDisplayDiagonalInInches()
    {
        return mDisplayDiagonalInInches;
    }

    public float getDisplayWidthInMm()
    {
        return mDisplayWidthInMm;
    }

    public float getDisplayHeightInMm()
    {
        return mDisplayHeightInMm;
    }

    public float getDisplayDiagonalInMm()
    {
        return mDisplayDiagonalInMm;
    }

    public float getDisplayHorizontalDpi()
    {
        return mHorizontalDPI;
    }

    public float getDisplayVerticalDpi()
    {
        return mVerticalDPI;
    }

    /**
     * Get correction offset to correct the left eye display for interpupillary distance.
     *
     * @param ipd target interpupillary distance in millimeters
     * @return horizontal correction of the left eye, relative to half of the display width
     */
    public float getVrIpdOffset(float ipd)
    {
        // The uncalibrated eye distance is taken as half the display width, i.e. the spacing of
        // the two half-screen centres. It relies on update() having set a non-zero width.
        float ipdOriginal = mDisplayWidthInMm / 2.0f;
        Logger.logV(TAG, "VR IPD uncalibrated: " + ipdOriginal + ", target after calibration: " + ipd);
        // Worked example: width 120 mm gives 60 mm; target 64 gives diffLeft -2 mm and a result of
        // -2 / 60 = -0.033. Only the left value is returned; the right eye's value is its
        // negation.
        float diffLeft = (ipdOriginal - ipd) / 2.0f;
        float diffRight = -diffLeft;
        Logger.logV(TAG, "VR IPD correction (mm) left: " + diffLeft + " right: " + diffRight);
        float leftOffset = diffLeft / (mDisplayWidthInMm / 2.0f);
        float rightOffset = diffRight / (mDisplayWidthInMm / 2.0f);
        Logger.logV(TAG, "VR IPD correction (%): left " + leftOffset + " right: " + rightOffset);
        return leftOffset;
    }

    /**
     * Get vertical correction offset to correct the display for edge distance.
     *
     * @param edgeDistance target edge distance in millimeters
     * @param borderWidth display border width in millimeters
     * @return vertical correction, relative to the display height
     */
    public float getVrEdgeOffset(float edgeDistance, float borderWidth)
    {
        // Uncalibrated edge distance is half the display height plus the border. Example: height
        // 68 mm and border 4 give 38 mm; target 35 gives a diff of -3 and -3 / 68 = -0.044.
        float edgeDistanceOriginal = mDisplayHeightInMm / 2.0f + borderWidth;
        Logger.logV(TAG, "VR Edge Distance uncalibrated: " + edgeDistanceOriginal + ", target after calibration: " + edgeDistance);
        float diff = edgeDistance - edgeDistanceOriginal;
        Logger.logV(TAG, "VR Edge Distance correction (mm): " + diff);
        float offset = diff / mDisplayHeightInMm;
        Logger.logV(TAG, "VR Edge Distance correction (%): " + offset);
        return offset;
    }

    /**
     * Scale factor for the virtual reality viewport; always 1.
     *
     * @return scale factor
     */
    public float getVrScaleFactor()
    {
        float ratio = 64.0f / 64.0f;
        return ratio;
    }
}
