/*
 * Holds one image as a decoded Bitmap. The base Content hands bytes or a cache file to realize,
 * which decodes them into mBitmap, and unrealize recycles that bitmap. getThumbnail scales the
 * decoded bitmap into a PNG file beside the cache file, named by getThumbFile, and reuses that
 * file on later calls. It can also crop and round the result. The notifyOn* overrides pass
 * base-class events to listeners that implement UpdateListener. realize, getThumbnail, unrealize
 * and the notifiers are synchronized, so they do not run at the same time on one instance.
 */
package fi.solnotec.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Locale;

public class ImageContent extends Content {

    private static final String TAG = "ImageContent";

    /**
     * Upper limits for a requested thumbnail: 800 x 600 is accepted, but 801 x 10 makes
     * getThumbnail return null.
     */
    private static final int MAX_THUMB_WIDTH = 800;
    private static final int MAX_THUMB_HEIGHT = 600;

    /**
     * Null until realize succeeds and again after unrealize; isReady tests exactly this.
     */
    private Bitmap mBitmap = null;

    /**
     * Set only by realize(File), with -1 meaning not yet measured. The values survive unrealize,
     * so a later realize(File) skips the bounds pass.
     */
    private int mImageWidth = -1;

    private int mImageHeight = -1;

    public interface UpdateListener {
        /** Called when image content retrieval completes successfully. */
        public boolean onImageReady(ImageContent imageContent);

        /** Called when image content retrieval is aborted with an error, such as
         * download error, or image is in invalid format. */
        public boolean onImageRetrievalError(ImageContent imageContent);

        /** Called when image content downloading begins and provides progress notifications.
         */
        public void onImageDownloadProgress(ImageContent imageContent,
                int current, int total);

        /** Called when image download issues an HTTP redirect. */
        public void onImageDownloadRedirected(ImageContent imageContent, String location);

        /** Called when image content download has just completed, but nothing
         * has been realized yet. */
        public boolean onImageDownloadReady(ImageContent imageContent);
    }

    /**
     * Every callback is a no-op and the boolean ones return true, so a listener can extend this
     * and override only some of them.
     */
    public static class UpdateListenerBase
    implements UpdateListener {
        @Override
        public boolean onImageReady(ImageContent imageContent) {
            return true;
        }

        @Override
        public boolean onImageRetrievalError(ImageContent imageContent) {
            return true;
        }

        @Override
        public void onImageDownloadProgress(ImageContent imageContent, int current, int total) {}

        @Override
        public void onImageDownloadRedirected(ImageContent imageContent, String location) {}

        @Override
        public boolean onImageDownloadReady(ImageContent imageContent) {
            return true;
        }
    }

    /**
     * compareTo gives 0 only for identical strings, so a URI that differs from the path in any
     * character leaves deletion allowed.
     */
    public ImageContent(ImageContentManager manager, String uri, File cacheFile) {
        super(manager, uri, cacheFile);

        // The URI points at the cache file itself, so it must not be deleted
        if((cacheFile != null) && (uri.compareTo(cacheFile.getPath()) == 0)) {
            mDenyDeleteCacheFile = true;
        }
    }

    @Override
    public boolean isReady() {
        return (mBitmap != null);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Unlike realize(File), this recycles and replaces any bitmap already held. It returns false
     * for null bytes or a failed decode, and a failed decode leaves mBitmap null.
     */
    @Override
    protected synchronized boolean realize(byte[] bytes) {

        if (bytes == null) {
            return false;
        }

        if(mBitmap != null) {
            Logger.logW(TAG, "Realizing an already realized bitmap. Recycling the old one");
            mBitmap.recycle();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        // Example: a 1000 x 800 image is 800,000 pixels, logged as about 3.2 MB.
        int pixelCount = options.outWidth * options.outHeight;
        // 4 bytes per pixel (ARGB_8888)
        Logger.logV(TAG, "Realizing Bitmap, size = " + options.outWidth + " x " +
                options.outHeight + ", pixel count = " + pixelCount +
                ", est. memory size = " + StringUtil.getHumanReadableByteCount(pixelCount * 4, false));

        options.inJustDecodeBounds = false;
        mBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        if (mBitmap == null) {
            Logger.logE(TAG, "Could not decode bitmap! URI = " + mUri.toString());
        }

        return (mBitmap != null);
    }

    /**
     * An existing bitmap is kept and true is returned without reading the file. The file is opened
     * twice, once for bounds and once for pixels, because each decodeStream call consumes its
     * stream.
     */
    @Override
    protected synchronized boolean realize(File file)
    throws IOException {

        if (file == null) {
            return false;
        }

        if(mBitmap != null) {
            Logger.logW(TAG, "Tried to realize an already realized bitmap!");
            return true;
        }


        InputStream in = null;
        try {

            if(mImageWidth < 0 || mImageHeight < 0) {

                in = new BufferedInputStream(new FileInputStream(file));

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);

                mImageWidth = options.outWidth;
                mImageHeight = options.outHeight;
            }

        }
        finally {
            if(in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    // Should not happen
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
            }
        }


        // These dimensions may come from an earlier call. The tag part of the log is the text
        // after the first '@' in toString().
        int pixelCount = mImageWidth * mImageHeight;
        // 4 bytes per pixel (ARGB_8888)
        Logger.logV(TAG, "ImageContent (" + toString().split("@", 2)[1] + "): Realizing Bitmap, size = " +
                mImageWidth + " x " +
                mImageHeight + ", pixel count = " +
                pixelCount + ", est. memory size = " +
                StringUtil.getHumanReadableByteCount(pixelCount * 4, false));

        try {
            in = new BufferedInputStream(new FileInputStream(file));
            // Fresh default options decode at full size. A null result makes isReady, and so the
            // return value, false.
            mBitmap = BitmapFactory.decodeStream(in, null, new BitmapFactory.Options());
        }
        finally {
            if(in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    // Should not happen
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
            }
        }

        if (mBitmap == null) {
            Logger.logE(TAG, "Could not decode bitmap! URI = " + mUri.toString());
        }

        return isReady();
    }

    /**
     * Name is the cache file's base name without its last extension, plus _WxH.png, in the same
     * directory; a cropped thumbnail adds _CXxCY. Example: photo.jpg at 100 x 80 gives
     * photo_100x80.png, and cropped by 10 and 5 photo_100x80_10x5.png. mCacheFile and its parent
     * must be non-null.
     */
    protected File getThumbFile(int width, int height, int cx, int cy) {

        // Filename with dimensions

        String name = mCacheFile.getName();
        int dotIndex = name.lastIndexOf('.');
        if(dotIndex != -1) {
            name = name.substring(0, dotIndex);
        }
        name += "_" + Integer.toString(width) + "x" + Integer.toString(height);
        if (cx > 0 || cy > 0) {
            name += "_" + Integer.toString(cx) + "x" + Integer.toString(cy);
        }
        name += ".png";

        // Cache file
        return new File(mCacheFile.getParentFile().getAbsolutePath() +
                File.separator + name);
    }

    /**
     * Returns null if the image is not realized, a dimension is zero, a limit is exceeded, or
     * extraction or loading fails. cx and cy are pixels cropped from each side, and rounded is a
     * corner radius in pixels, with 0 meaning none.
     */
    public synchronized Bitmap getThumbnail(int width, int height, int cx, int cy, int rounded) {

        if(mBitmap == null) {
            Logger.logE(TAG, "Could not create thumbnail, bitmap not ready! URI = " + mUri.toString());
            return null;
        }

        if ((width == 0) || (height == 0)) {
            Logger.logE(TAG, "Could not create thumbnail, dimensions zero! URI = " + mUri.toString());
            return null;
        }
        if ((width > MAX_THUMB_WIDTH) || (height > MAX_THUMB_HEIGHT)) {
            Logger.logE(TAG, "Could not create thumbnail, oversize dimensions (" + width + "x" + height +
                    " > " + MAX_THUMB_WIDTH + "x" + MAX_THUMB_HEIGHT + ")! URI = " + mUri.toString());
            return null;
        }

        // Cache file
        File cacheFile = getThumbFile(width, height, cx, cy);
        Bitmap bitmap = null;

        // The cached file is keyed on width, height and crop. Cropping is applied only when the
        // file is created. Rounding is applied after every load.
        if(cacheFile.isFile()) {

            // If the cached thumb file exists, load it.

            InputStream in = null;
            try {

                in = new FileInputStream(cacheFile);
                bitmap = BitmapFactory.decodeStream(in);
            }
            catch (FileNotFoundException e) {
                // This should not happen
                Logger.logE(TAG, Log.getStackTraceString(e));
            }
            finally {
                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // Should not happen
                        Logger.logE(TAG, Log.getStackTraceString(e));
                    }
                }
            }
        }
        else {

            // Otherwise, create thumbnail and write to cache

            bitmap = ThumbnailUtils.extractThumbnail(mBitmap, width, height);

            // cx comes off the left and the right and cy off the top and the bottom. A 100 x 80
            // thumbnail with cx 10 and cy 5 becomes 80 x 70, so each crop must stay under half its
            // dimension.
            if (bitmap != null && (cx > 0 || cy > 0)) {
                Bitmap cropped = Bitmap.createBitmap(bitmap, cx, cy,
                        bitmap.getWidth() - cx * 2, bitmap.getHeight() - cy * 2);
                bitmap.recycle();
                bitmap = cropped;
            }

            if(bitmap != null) {

                // Write to cache

                Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;
                BufferedOutputStream out = null;
                try {
                    out = new BufferedOutputStream(new FileOutputStream(cacheFile));

                    // Always written as PNG, matching the .png name from getThumbFile; the
                    // lossless PNG encoder ignores the quality value of 100.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                    Logger.logD(TAG, "Wrote " + cacheFile.length() + " into " +
                            fmt.toString().toLowerCase(Locale.US) +
                            " file: " + cacheFile.getAbsolutePath());
                }
                catch(FileNotFoundException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
                finally {
                    if(out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // Should not happen
                            Logger.logE(TAG, Log.getStackTraceString(e));
                        }
                    }
                }
            }
            else {
                Logger.logE(TAG, "Could not create thumbnail, extraction failed! size = " +
                        width + "x" + height + ", URI = " + mUri.toString());
            }
        }

        // Make rounded corners if necessary.
        if (rounded > 0 && bitmap != null) {
            // A new ARGB_8888 bitmap is needed so the corners can be transparent even when the
            // source has no alpha.
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                    .getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF r = new RectF(rect);

            paint.setAntiAlias(true);
            // Clears to fully transparent, so pixels outside the rounded rectangle stay
            // see-through.
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawRoundRect(r, rounded, rounded, paint);
            // SRC_IN keeps bitmap pixels only where the rounded rectangle was painted, which clips
            // the image to that shape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            // The square-cornered bitmap is recycled, while the cached file keeps square corners.
            bitmap.recycle();
            bitmap = output;
        }

        return bitmap;
    }

    /**
     * The reflective read of the private mBuffer field only decides which message is logged. Any
     * failure there, such as a missing field, is logged, and mBitmap is still cleared.
     */
    @Override
    protected synchronized void unrealize() {
        if(mBitmap != null) {
            mBitmap.recycle();

            // Check through reflection whether the pixel buffer was released
            try {
                Field field = Bitmap.class.getDeclaredField("mBuffer");
                field.setAccessible(true);
                Object buffer = field.get(mBitmap);
                if(buffer != null) {
                    Logger.logW(TAG, "ImageContent (" + toString().split("@", 2)[1] +
                            "): BITMAP NOT NULL AFTER RECYCLE");
                }
                else {
                    Logger.logV(TAG, "ImageContent (" + toString().split("@", 2)[1] + "): Bitmap released");
                }
            } catch (Exception ex) {
                Logger.logE(TAG, Log.getStackTraceString(ex));
            }

            mBitmap = null;
        }
    }

    /**
     * Each notifier forwards only to an ImageContent.UpdateListener; for any other listener, the
     * boolean notifiers return true.
     */
    @Override
    protected synchronized void notifyOnContentDownloadProgress(Object listener,
            int current, int total) {
        if(listener instanceof ImageContent.UpdateListener) {
            ((ImageContent.UpdateListener)listener).onImageDownloadProgress(
                    this, current, total);
        }
    }

    @Override
    protected synchronized void notifyOnContentDownloadRedirected(Object listener, String aLocation) {
        if(listener instanceof ImageContent.UpdateListener) {
            ((ImageContent.UpdateListener)listener).onImageDownloadRedirected(this, aLocation);
        }
    }

    @Override
    protected synchronized boolean notifyOnContentDownloadReady(Object listener) {
        if(listener instanceof ImageContent.UpdateListener) {
            return ((ImageContent.UpdateListener) listener).onImageDownloadReady(this);
        }
        return true;
    }

    @Override
    protected synchronized boolean notifyOnContentReady(Object listener) {
        if(listener instanceof ImageContent.UpdateListener) {
            return ((ImageContent.UpdateListener) listener).onImageReady(this);
        }
        return true;
    }

    @Override
    protected synchronized boolean notifyOnContentRetrievalError(Object listener) {
        if(listener instanceof ImageContent.UpdateListener) {
            return ((ImageContent.UpdateListener)listener).onImageRetrievalError(this);
        }
        return true;
    }
}
