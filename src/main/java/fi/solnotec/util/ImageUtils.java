package fi.solnotec.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * Static image methods.
 *
 */
public class ImageUtils {

    /**
     * Make a screenshot image from the current framebuffer.
     */
    public static Bitmap screenshot(GL10 gl, int width, int height) {

        // Gc to ensure memory
        System.gc();

        // 4 bytes per RGBA pixel; e.g. 1080 x 1920 needs 8,294,400 bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
        // Native order decides how the RGBA bytes pack into the ints read below.
        buf.order(ByteOrder.nativeOrder());
        gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
        int[] pixels = new int[width * height];
        buf.asIntBuffer().get(pixels);

        // Gc after using buffer
        System.gc();

        // swap red and blue channels
        for(int i=0; i<pixels.length; i++) {
            // On a little-endian device each int reads as 0xAABBGGRR. Swapping the lowest and
            // third bytes gives Android's 0xAARRGGBB.
            pixels[i] = (pixels[i] & 0xff00ff00) | ((pixels[i] & 0xff) << 16) | ((pixels[i] & 0xff0000) >> 16);
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // glReadPixels returns rows bottom-up. Starting at the last row with stride -width flips
        // the image vertically.
        bitmap.setPixels(pixels, (pixels.length - width), -width, 0, 0, width, height);

        // Gc after big operations
        System.gc();

        return bitmap;
    }

    /**
     * Export bitmap as a JPG to the external storage. Appends a running number to the file name so that no existing
     * file is overwritten.
     * @param bitmap
     * @param path directory relative to the external storage directory
     * @param fname filename without extension
     * @return filename exported or null if failed
     */
    public static String exportJPG(Bitmap bitmap, String path, String fname)
    {
        // path is appended directly, so it needs a leading separator.
        String pathname = Environment.getExternalStorageDirectory().toString() + path;

        // Checkout directory
        if(!pathname.endsWith(File.separator)) {
            pathname += File.separator; // Add extra
        }
        File dirfile = new File(pathname);
        if(!dirfile.exists()) {
            dirfile.mkdirs();
        }
        if (!dirfile.isDirectory()) {
            return null;
        }

        // Add running number to the filename, zero-padded to at least 3 digits
        int cnt = -1;
        String filepath;
        File file;
        do {
            cnt++;
            // e.g. fname "shot" gives shot000.jpg, then shot001.jpg. Past 999 the number simply
            // gets more digits.
            filepath = pathname + fname + String.format("%03d", cnt) + ".jpg";
            file = new File(filepath);
        } while (file.exists());

        try (OutputStream outputStream = new FileOutputStream(file)) {
            // JPEG at quality 90 of 100. The stream is closed also when writing fails.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream))
                return null;
            outputStream.flush();

            return filepath;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
