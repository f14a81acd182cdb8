package fi.solnotec.util;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File access helper function for Android
 */
public class FileUtils {

    /**
     * Default buffer size.
     */
    private static final int DEFAULT_BUFFER_SIZE = 2048;

    /**
     * Return path for storing files in external device. I.e. external storage directory /Movies directory.
     */
    public static String getExternalMovieDir()
    {
        // Builds a path string only; no directory is created here.
        return Environment.getExternalStorageDirectory().getPath() + File.separator + Environment.DIRECTORY_MOVIES;
    }

    /**
     * Return path for storing files in external device. I.e. external storage directory /Pictures directory.
     */
    public static String getExternalImageDir()
    {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + Environment.DIRECTORY_PICTURES;
    }

    /**
     * Gets extension of the filename. Returns empty string if extension not found. If includeDot is set to true then
     * leaves the dot character included in the returned extension string, e.g. will return ".jpg for "existed_file.jpg".
     * @param filepath
     * @param includeDot true if to leave dot character in the result
     * @return extension
     */
    public static String getExtension(String filepath, boolean includeDot)
    {
        if(filepath == null)
            return "";

        int index = filepath.lastIndexOf(".");

        // A dot leading the file name, as in ".hidden" or "dir/.hidden", gives no extension, nor
        // does a dot in a directory name.
        if(index == -1 || index <= filepath.lastIndexOf(File.separatorChar) + 1)
            return "";
        else {
            if(includeDot)
                return filepath.substring(index);
            else
                return filepath.substring(index + 1);
        }
    }

    /**
     * Strips extension from the filename (strips from the last '.' character in the filename). Returns the string if
     * extension not found.
     *
     * @param filepath
     * @return e.g. "lol.jpg" -> "lol"
     */
    public static String stripExtension(String filepath)
    {
        String ext = getExtension(filepath, true);

        if(ext.length() > 0) {
            // e.g. "lol.jpg": the extension ".jpg" has length 4, and 7 - 4 = 3 gives "lol".
            return filepath.substring(0, filepath.length() - ext.length());
        } else {
            return filepath;
        }
    }

    /**
     * Gets extension as integer value from the filename. Returns default value if extension not found or not integer.
     * @param filepath
     * @return extension or default value
     */
    public static int getExtensionAsInt(String filepath, int default_value)
    {
        String ext = getExtension(filepath, false);

        if(ext.length() > 0) {
            try {
                // e.g. "frame.007" gives 7; "a.jpg" gives default_value.
                return Integer.parseInt(ext);
            } catch(NumberFormatException numex) {
                return default_value;
            }
        } else {
            return default_value;
        }
    }

    /**
     * Progress listener interface that can be passed to the readFully()
     */
    public interface ProgressListener
    {
        /**
         * Called every time after successfully reading data.
         * @param totalReaded readed amount of data
         * @param totalSize total size of data. Can be -1.
         * @return false if want to abort reading
         */
        public boolean onProgressUpdate(int totalReaded, int totalSize);
    }

    /**
     * Read all bytes from the input stream. Reads until end of the stream (read returns -1). The input stream is not
     * closed.
     * @param input
     * @return response content
     * @throws java.io.IOException
     */
    public static byte[] readFully(InputStream input) throws IOException {
        // Only the internal buffer is closed here; the input stream stays open for the caller.
        ByteArrayOutputStream output = null;

        try {
            output = new ByteArrayOutputStream();
            byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
            int n = 0;
            // Only -1 ends the loop; reads that return 0 just repeat.
            while((n = input.read(buf)) != -1) {
                output.write(buf, 0, n);
            }
            return output.toByteArray();
        } finally {
            output.close();
        }
    }

    /**
     * Read bytes from the InputStream to fill the maxbytes byte array.
     *
     * @param input stream to read from
     * @param maxbytes size of the buffer to fill
     * @return buffer filled with readed data
     * @throws java.io.IOException
     */
    public static byte[] readFully(InputStream input, int maxbytes) throws IOException {
        // The full maxbytes array is always returned. On early end of stream the bytes past the
        // data read stay zero.
        byte[] buf = new byte[maxbytes];
        int offset = 0;

        // Loops because a single read may return fewer bytes than requested.
        while(offset < maxbytes) {
            int n = input.read(buf, offset, maxbytes - offset);

            if(n == -1) {
                // EOF
                break;
            } else {
                // Got some data; assume we're making progress
                offset += n;
            }
        }

        return buf;
    }

    /**
     * Read bytes from the InputStream.
     *
     * @param input stream to read from.
     * @param listener progress callback.
     * @param maxbytes Max size of the buffer to fill. -1 if read until end of the stream. You should use byte buffer
     *     function if you know the size of the stream.
     * @return buffer filled with readed data. Returns null if function aborted from the progress listener callback.
     * @throws java.io.IOException
     */
    public static byte[] readFully(InputStream input, ProgressListener listener, int maxbytes) throws IOException {
        ByteArrayOutputStream output = null;

        // A known size fills one fixed array. Zero or negative reads until end of stream into a
        // growing buffer.
        if(maxbytes > 0) {
            byte[] buf = new byte[maxbytes];
            int offset = 0;

            while(offset < maxbytes) {

                int amount = maxbytes - offset;
                // Reads at most 2048 bytes at a time, so the listener hears about progress at
                // least that often.
                if(amount > DEFAULT_BUFFER_SIZE) {
                    amount = DEFAULT_BUFFER_SIZE;
                }

                int n = input.read(buf, offset, amount);

                // After each chunk the listener gets the running total and may cancel. It must be
                // non-null.
                if(n == -1) {
                    // EOF
                    break;
                } else {
                    // Got some data; assume we're making progress
                    offset += n;

                    // Check for progress
                    if(listener.onProgressUpdate(offset, maxbytes) == false) {
                        // Cancel
                        return null;
                    }
                }
            }

            return buf;

        } else {
            try {
                output = new ByteArrayOutputStream();
                byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
                int n = 0;
                int totOffset = 0;
                // The total is unknown here, so the listener receives -1 as the size.
                while((n = input.read(buf)) != -1) {
                    output.write(buf, 0, n);
                    totOffset += n;

                    // Check for progress
                    if(listener.onProgressUpdate(totOffset, -1) == false) {
                        // Cancel
                        return null;
                    }
                }

                return output.toByteArray();
            } finally {
                output.close();
            }
        }
    }

    /**
     * Copy / saves the input stream the file. Reads until end of the stream (read returns -1) or maxbytes read.
     *
     * @param input stream to read data from.
     * @param output stream to write data to.
     * @param listener progress callback.
     * @param maxbytes Max size of the buffer to fill (do not read more than this many). -1 if read until end of the
     *     stream. You should use byte buffer function if you know the size of the stream.
     * @return readed bytes count. Returns -1 if function aborted from the progress listener callback. Returns -1 in case
     *     of an write error.
     * @throws java.io.IOException reading error (this is not wrapped)
     */
    public static int saveFully(InputStream input, OutputStream output, ProgressListener listener, int maxbytes) throws IOException {
        byte[] buf = new byte[DEFAULT_BUFFER_SIZE];

        if(maxbytes > 0) {
            int offset = 0;

            while(offset < maxbytes) {
                int amount = maxbytes - offset;
                if(amount > DEFAULT_BUFFER_SIZE) {
                    amount = DEFAULT_BUFFER_SIZE;
                }

                // buf is refilled from index 0 because each chunk is written out before the next
                // read.
                int n = input.read(buf, 0, amount);
                if(n == -1) {
                    // EOF
                    break;
                } else {
                    try {
                        output.write(buf, 0, n);
                    } catch(IOException wrex) {
                        // Write error
                        return -1;
                    }

                    // Got some data; assume we're making progress
                    offset += n;

                    // Check for progress
                    if(listener.onProgressUpdate(offset, maxbytes) == false) {
                        // Cancel
                        return -1;
                    }
                }
            }
            // A stream shorter than maxbytes counts as failure and returns -1, even though its
            // bytes were already written.
            if(offset < maxbytes) {
                // Read error, not all data available
                return -1;
            } else {
                return offset;
            }

        } else {
            int totOffset = 0;
            while(true) {
                int n = input.read(buf, 0, DEFAULT_BUFFER_SIZE);
                if(n == -1) {
                    // EOF
                    if(n == 0) {
                        return -1;
                    }
                    // Returns the number of bytes copied, 0 for an empty stream.
                    return totOffset;
                } else {
                    try {
                        output.write(buf, 0, n);
                    } catch(IOException wrex) {
                        // Write error
                        return -1;
                    }

                    // Got some data; assume we're making progress
                    totOffset += n;

                    // Check for progress
                    if(listener.onProgressUpdate(totOffset, maxbytes) == false) {
                        // Cancel
                        return -1;
                    }
                }
            }
        }
    }

    /**
     * Load binary file
     * @return file content
     */
    public static byte[] loadFile(File file) throws FileNotFoundException, IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // Reads exactly file.length() bytes, measured when this call runs.
            byte[] response = readFully(fis, (int) file.length());
            return response;
        } finally {
            if(fis != null) {
                fis.close();
            }
        }
    }


    /**
     * Save binary file
     * @param file
     * @param bin
     * @param overwrite
     * @return true if file saved
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public static boolean saveFile(File file, byte[] bin, boolean overwrite) throws FileNotFoundException, IOException {
        FileOutputStream fos = null;
        try {
            // null means an existing file with overwrite off, or a directory at that path.
            fos = getFileOutputStream(file, overwrite);

            // File already exist, and flag is to not overwrite
            if(fos == null) return false;

            fos.write(bin);

        } finally {
            if(fos != null) {
                fos.close();
            }
        }
        return true;
    }

    /**
     * Copy / saves the input stream the output stream. Reads until end of the stream (read returns -1). After method
     * returns input and output streams are closed.
     *
     * @param input stream to read data from.
     * @param output stream to write data to.
     * @throws java.io.IOException reading error (this is not wrapped)
     */
    public static void copy(final InputStream input, final OutputStream output) throws IOException {
        try {
            int bytesRead;
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            // Stops at the first read that returns 0 or -1.
            while ( (bytesRead = input.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }
        } finally {
            // Both streams are closed here, even when reading or writing throws, so callers must
            // not reuse them.
            if(output != null) {
                output.close();
            }
            if(input != null) {
                input.close();
            }
        }
    }

    /**
     * Gets file output stream to specific file or null if file already exist or unknown error.
     * @param file
     * @param overwrite true if to overwrite existing file
     * @return output stream or null
     */
    private static FileOutputStream getFileOutputStream(File file, boolean overwrite) throws FileNotFoundException {
        // With overwrite set, the old file is deleted before the new stream is opened.
        if(file.isFile()) {
            if(overwrite == false) {
                // File already exist, and flag is to not overwrite
                return null;
            }

            // Delete old file
            file.delete();

        } else if(file.isDirectory()) {
            // A directory with that name is never replaced.
            return null;
        }

        return new FileOutputStream(file);
    }

}
