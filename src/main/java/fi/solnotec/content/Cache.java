package fi.solnotec.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.util.FileUtils;
import fi.solnotec.util.StringUtil;
import fi.solnotec.util.XmlUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Class for managing file cache. Cache syncing is not handled here.
 * 
 */
public class Cache
{

    /**
     * Cache file names are derived from the source URI. A given URI always maps to the same file
     * under getCachePath().
     */
    private final static String TAG                       = "Cache";  // Class name for log messages.
    private final static String HTTP_STR                  = "http";   // Protocol part of http addresses.
    private Context             mContext;
    /**
     * A null or empty prefix means files go directly into getFilesDir().
     */
    private String              mPathPrefix               = "";       // Optional path prefix for subdir
                                                                       // app data dir.

    /**
     * Constructor.
     * 
     * @param ctx
     *            Application context.
     */
    public Cache(Context ctx)
    {
        mContext = ctx;
    }

    /**
     * Constructor to create a subdir under getFilesDir.
     * 
     * @param ctx
     * @param pathPrefix
     *            path prefix string, e.g. "map_cache"
     */
    public Cache(Context ctx, String pathPrefix)
    {
        // Only this constructor creates the prefix directory, and it does so eagerly. The
        // one-argument form uses getFilesDir() as it is.
        mContext = ctx;
        mPathPrefix = pathPrefix;

        // Create cache path if not exists
        File cacheDir = new File(getCachePath());
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * Get the filename for local cache from an uri
     * 
     * @param uristr
     *            Process this uri.
     * @return Filename for caching.
     */
    public static String getFilenameFromUri(String uristr)
    {
        Uri uri = Uri.parse(uristr);
        String ext = uri.getLastPathSegment(); // ext in path name
        String filename;
        if (ext != null) {
            ext = FileUtils.getExtension(ext, true);
        } else {
            ext = "";
        }
        filename = StringUtil.getDigestSHA256(uristr) + ext;
        return filename;
    }

    /**
     * @return Absolute path for app cache files.
     */
    public String getCachePath()
    {
        if (mPathPrefix != null && mPathPrefix.length() > 0) {
            return mContext.getFilesDir().getAbsolutePath() + File.separator + mPathPrefix;
        } else {
            return mContext.getFilesDir().getAbsolutePath();
        }
    }

    /**
     * Get a local storage path for the given URI.
     * 
     * @param uri
     *            Path for this URI.
     * @return Local storage path for the URI.
     */
    public String getCachePathFromUri(String uri)
    {
        return getCachePath() + File.separator + getFilenameFromUri(uri);
    }

    /**
     * Get a local storage File for the given URI.
     * 
     * @param uri
     *            File for this URI.
     * @return Local storage File for the URI.
     */
    public File getCacheFileFromUri(String uri) {
        return new File(getCachePath() + File.separator + getFilenameFromUri(uri));
    }

    /**
     * Check if the cached resource exists in local storage.
     * 
     * @param uri
     *            Resource to check.
     * @return true if exists, otherwhise false.
     */
    public boolean exists(String uri)
    {
        File file = getCacheFileFromUri(uri);
        return (file.exists());
    }

    /**
     * Load cached file as a String.
     * 
     * @param uri
     *            Load file for this URI.
     * @return content as String.
     */
    public String getFileAsString(String uri)
    {
        String str = null;
        File file = getCacheFileFromUri(uri);
        if (file != null) {
            try {
                byte[] content = FileUtils.loadFile(file);
                if (content != null) {
                    str = new String(content);
                }
            } catch (FileNotFoundException e) {
                Logger.logE(TAG, Log.getStackTraceString(e));
            } catch (IOException e) {
                Logger.logE(TAG, Log.getStackTraceString(e));
            }
        }
        return str;
    }

    /**
     * Get the cache file for given URI. Only pure http and https resources are
     * handled locally.
     * 
     * @param uri
     *            URI to search.
     * @return File for the cache, or File for original URI.
     */
    public File getFileFromURI(String uri)
    {
        File file = null;
        // Any string starting with "http" is treated as remote, so both http and https map into
        // the cache. Everything else is taken as a plain local path and is not hashed.
        if (uri.startsWith(HTTP_STR)) {
            file = new File(getCachePath() + File.separator
                    + getFilenameFromUri(uri));
        } else {
            file = new File(uri);
        }
        return file;
    }

    /**
     * Get the cache file for given URI in a sub-directory of the cache.
     * 
     * @param uri
     *            URI to search.
     * @param subDir
     *            Sub-directory for cached files.
     * @return File for the cache.
     */
    public File getFileFromURI(String uri, String subDir)
    {
        // The sub-directory is not created here. Writers create it through
        // createParentDirectories().
        return new File(getCachePath() + File.separator + subDir + File.separator
                + getFilenameFromUri(uri));
    }

    /**
     * Get the last modified time of given cached file.
     * 
     * @param uri
     *            URI for resource.
     * @throws FileNotFoundException
     */
    public long getLastModified(String uri) throws FileNotFoundException
    {
        return getLastModified(getCacheFileFromUri(uri));
    }

    /**
     * Get the last modified time of given cached file.
     * 
     * @param file
     *            File to check
     * @return Last modified time.
     */
    public long getLastModified(File file) throws FileNotFoundException
    {
        long lastModTime = 0;
        // File.lastModified() returns 0 for a missing file. Throwing here keeps a missing file
        // from reading as the epoch.
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        lastModTime = file.lastModified();
        return lastModTime;
    }

    /**
     * Create parent directories for the given file.
     * 
     * @param file
     *            File to create with parent directories.
     * @return true if the file exists or new directory created, otherwise false
     */
    public boolean createParentDirectories(File file)
    {
        // An existing file means its parents exist. Otherwise mkdirs() also returns false when the
        // directory already exists, so callers ignore the result.
        if (file.isFile()) {
            // Directories already existing.
            return true;
        }
        // Else we need to try and create parent folders for the file
        String fileAbsPathRoot = file.getAbsolutePath();
        int lastSeparator = fileAbsPathRoot.lastIndexOf("/");
        String parentDir = fileAbsPathRoot.substring(0, lastSeparator);
        // returns true if created
        // returns false if exists or could not be created.
        return new File(parentDir).mkdirs();
    }

    /**
     * Write an entire byte array into local storage.
     * 
     * @param uri
     *            URI to write as a local file.
     * @param data
     *            Input data.
     * @throws IOException
     */
    public void write(String uri, byte[] data) throws IOException
    {
        File outfile = getCacheFileFromUri(uri);
        write(outfile, data);
    }

    /**
     * Write an entire byte array into local storage.
     * 
     * @param uri
     *            URI to write as a local file.
     * @param data
     *            Input data.
     * @param offset
     *            Offset to byte[].
     * @param length
     *            Amount of bytes to write.
     * @throws IOException
     */
    public void write(String uri, byte[] data, int offset, int length) throws IOException
    {
        File outfile = getCacheFileFromUri(uri);
        write(outfile, data, offset, length);
    }

    /**
     * Write an entire input stream into local storage.
     * 
     * @param uri
     *            URI to write as a local file.
     * @param input
     *            Input stream to write into file.
     * @throws IOException
     */
    public void write(String uri, InputStream input) throws IOException
    {
        File outfile = getCacheFileFromUri(uri);
        write(outfile, input);
    }

    /**
     * Write an input stream into local storage.
     * 
     * @param uri
     *            URI to write as a local file.
     * @param input
     *            Input stream to write into file.
     * @param bytes
     *            Length of data to read from stream.
     * @throws IOException
     */
    public void write(String uri, InputStream input, long bytes) throws IOException
    {
        File outfile = getCacheFileFromUri(uri);
        write(outfile, input, bytes);
    }

    /**
     * Write an entire byte array into local storage.
     * 
     * @param outfile
     *            Output File.
     * @param data
     *            Input data.
     * @throws IOException
     */
    public void write(File outfile, byte[] data) throws IOException
    {
        write(outfile, data, 0, data.length);
    }

    /**
     * Write an entire byte array into local storage.
     * 
     * @param outfile
     *            Output File.
     * @param data
     *            Input data.
     * @param offset
     *            Offset to byte[].
     * @param length
     *            Amount of bytes to write.
     * @throws IOException
     */
    public void write(File outfile, byte[] data, int offset, int length) throws IOException
    {
        FileOutputStream fileOutput = null;
        try {
            createParentDirectories(outfile);
            // FileOutputStream truncates an existing file, so each write replaces the cached
            // content.
            fileOutput = new FileOutputStream(outfile);
            fileOutput.write(data, offset, length);
            Logger.logD(TAG, "Wrote " + outfile.length() + " bytes into file: "
                    + outfile.getAbsolutePath());
        } finally {
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (IOException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Write an entire input stream into local storage.
     * 
     * @param outfile
     *            Output File.
     * @param input
     *            Input stream to write into file.
     * @throws IOException
     */
    public void write(File outfile, InputStream input) throws IOException
    {
        FileOutputStream fileOutput = null;
        try {
            createParentDirectories(outfile);
            // The input stream is left open. Closing it is up to the caller.
            fileOutput = new FileOutputStream(outfile);

            // Copy the stream into the file
            byte[] buffer = new byte[1024];
            int count = 0;
            // The copy stops at end of stream (-1), or if a read returns 0.
            while ((count = input.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, count);
            }
            Logger.logD(TAG, "Wrote " + outfile.length() + " bytes into file: "
                    + outfile.getAbsolutePath());
        } finally {
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (IOException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Write an input stream into local storage.
     * 
     * @param outfile
     *            Output File.
     * @param input
     *            Input stream to write into file.
     * @param bytes
     *            Length of data to read from stream.
     * @throws IOException
     */
    public void write(File outfile, InputStream input, long bytes) throws IOException
    {
        FileOutputStream fileOutput = null;
        try {
            createParentDirectories(outfile);
            fileOutput = new FileOutputStream(outfile);

            // Copy at most the given amount of bytes into the file
            byte[] buffer = new byte[1024];

            int count = 0;
            do {
                int maxReadAmount = buffer.length;
                // The int cast is only applied when bytes fits in the buffer. Once bytes reaches
                // 0, a zero-length read returns 0 and ends the loop. For example, with 2500 bytes
                // the reads are 1024, 1024 and 452, and then 0.
                if (bytes <= buffer.length) {
                    maxReadAmount = (int) bytes;
                }
                count = input.read(buffer, 0, maxReadAmount);
                if (count > 0) {
                    fileOutput.write(buffer, 0, count);
                    bytes -= count;
                }
            } while (count > 0);
            Logger.logD(TAG, "Wrote " + outfile.length() + " bytes into file: "
                    + outfile.getAbsolutePath());
        } finally {
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (IOException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Write an XML document to cache.
     * 
     * @param uri
     *            URI to store the document into.
     * @param doc
     *            XML document to store.
     */
    public void writeXml(String uri, Document doc)
    {
        writeXml(getCacheFileFromUri(uri), doc);
    }

    /**
     * Write an XML document to cache.
     * 
     * @param outfile
     *            File to store the document into.
     * @param doc
     *            XML document to store.
     */
    public void writeXml(File outfile, Document doc)
    {
        OutputStream os = null;
        try {
            createParentDirectories(outfile);
            os = new FileOutputStream(outfile);
            XmlUtil.serializeXML(doc, os);
            Logger.logD(TAG, "Wrote " + outfile.length() + " bytes into xml file: "
                    + outfile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            Logger.logE(TAG, Log.getStackTraceString(e));
        } catch (TransformerConfigurationException e) {
            Logger.logE(TAG, Log.getStackTraceString(e));
        } catch (TransformerException e) {
            Logger.logE(TAG, Log.getStackTraceString(e));
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Write a bitmap to cache.
     * 
     * @param uri
     *            URI to store the document into, filename extension will be
     *            derived from compress format.
     * @param bm
     *            Bitmap to store.
     * @param compressFormat
     *            Bitmap compress format.
     * @param quality
     *            Bitmap compress quality. (0 - 100)
     */
    public void writeBitmap(String uri, Bitmap bm, Bitmap.CompressFormat compressFormat, int quality)
    {
        // The extension comes from the enum name, for example PNG gives ".png" and JPEG gives
        // ".jpeg". The extended URI is what gets hashed, so getBitmap() must be given the same
        // extended URI to find the file.
        String ext = "." + compressFormat.toString().toLowerCase(Locale.US);
        if (!uri.endsWith(ext)) {
            uri += ext;
        }
        writeBitmap(getCacheFileFromUri(uri), bm, compressFormat, quality);
    }

    /**
     * Write a bitmap to cache.
     * 
     * @param outfile
     *            File to store the bitmap into.
     * @param bm
     *            Bitmap to store.
     * @param compressFormat
     *            Bitmap compress format.
     * @param quality
     *            Bitmap compress quality. (0 - 100)
     */
    public void writeBitmap(File outfile, Bitmap bm,
            Bitmap.CompressFormat compressFormat, int quality)
    {
        OutputStream fos = null;
        try {
            // Unlike the other writers, this does not create parent directories. A missing
            // directory ends in the logged FileNotFoundException.
            fos = new BufferedOutputStream(new FileOutputStream(outfile));
            bm.compress(compressFormat, quality, fos);
            Logger.logD(TAG, "Wrote " + outfile.length() + " into "
                    + compressFormat.toString().toLowerCase(Locale.US)
                    + " file: " + outfile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            Logger.logE(TAG, Log.getStackTraceString(e));
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Delete a cached file.
     * 
     * @param uristr
     *            URI of file to delete.
     * @return true if succeed or the file didn't exist, otherwise false.
     */
    public boolean delete(String uristr)
    {
        File file = getCacheFileFromUri(uristr);
        // A missing file counts as deleted. A directory at that path is only logged and also
        // reports true.
        if (file.exists()) {
            if (file.isFile()) {
                boolean ok = file.delete();
                if (ok) {
                    Logger.logD(TAG, "File deleted: " + file.getPath());
                } else {
                    Logger.logW(TAG, "File deletion failed: " + file.getPath());
                }
                return ok;
            } else {
                Logger.logW(TAG, "Not a file, cannot delete " + file.getPath());
            }
        }
        return true;
    }

    /**
     * Delete a cached file with given name ending.
     * 
     * @param suffix
     *            (CaSe SeNsItIvE) suffix to look for; e.g. ".xml"
     * @param subPath
     *            Relative path to search under getCachePath(); use empty string
     *            to search
     *            in the root directory.
     */
    public void deleteFilesWithSuffix(String suffix, String subPath)
    {
        // The suffix match is on names inside this directory only. Subdirectories are not
        // searched, and a matching directory name is also passed to delete().
        File dir = new File(getCachePath() + File.separator + subPath);
        if (dir.isDirectory()) {
            // do delete files ending with given suffix
            for (String filename : dir.list()) {
                if (filename.endsWith(suffix)) {
                    // Delete the file
                    File file = new File(dir.getPath() + File.separator + filename);
                    if (file.delete()) {
                        Logger.logD(TAG, "File deleted: " + filename);
                    } else {
                        Logger.logW(TAG, "File deletion failed: " + filename);
                    }
                }
            }
        } else {
            Logger.logE(TAG, "Given path is not a directory: " + subPath);
        }
    }

    /**
     * Delete all files inside given path, leaving the path and its subdirectories intact.
     *
     * @param path Delete all files under this path.
     */
    public void deleteAll(String path)
    {
        // Only plain files at this level are removed. Subdirectories and their contents stay.
        File dir = new File(getCachePath() + File.separator + path);
        if (dir.isDirectory()) {
            // Delete cached files.
            for (String filename : dir.list()) {
                deleteCacheFile(dir, filename);
            }
        } else {
            Logger.logE(TAG, "Given path is not a directory: " + dir.getAbsolutePath());
        }
    }

    /**
     * Returns false only when deleting an existing file fails. Missing entries and directories
     * return true.
     */
    private boolean deleteCacheFile(File dir, String filename)
    {
        File file = new File(dir, filename);
        if (file.exists()) {
            if (file.isFile()) {
                boolean ok = file.delete();
                if (ok) {
                    Logger.logD(TAG, "File deleted: " + file.getPath());
                } else {
                    Logger.logW(TAG, "File deletion failed: " + file.getPath());
                }
                return ok;
            } else {
                Logger.logW(TAG, "Not a file, cannot delete " + file.getPath());
            }
        } else {
            Logger.logE(TAG, "File does NOT exist, cannot delete " + file.getPath());
        }
        return true;
    }

    /**
     * Rename a cached file.
     * 
     * @param fromUri
     *            Old name.
     * @param toUri
     *            New name.
     * @return true if succeed, otherwise false.
     */
    public boolean renameFile(String fromUri, String toUri)
    {
        // Both names are hashed, so this renames between the cache files of two URIs. It returns
        // false if renameTo() fails, for example when the source is missing.
        File source = getCacheFileFromUri(fromUri);
        File dest = getCacheFileFromUri(toUri);

        boolean ok = source.renameTo(dest);

        return ok;
    }

    /**
     * Get an array of local files having given suffix.
     * 
     * @param suffix
     *            CaSe SeNsItIvE suffix to match; e.g. ".xml"
     * @return File array.
     */
    public File[] getFilesWithSuffix(final String suffix)
    {
        // Returns null when the cache directory does not exist. Only its top level is listed.
        File dir = new File(getCachePath());
        if (dir.isDirectory()) {
            File[] files = dir.listFiles(
                    new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            if(filename.endsWith(suffix)) {
                                return true;
                            }
                            return false;
                        }
                    });
            return files;
        }
        return null;
    }

    /**
     * Get the XML document from cache.
     *
     * @param uri
     *            URI for document to load.
     * @return XML document in cache for URI, or null if no such data.
     * @throws FileNotFoundException
     */
    public Document getXmlDocument(String uri) throws FileNotFoundException
    {
        String filePath = getCachePathFromUri(uri);
        Document doc = null;
        InputStream is = null;
        try {
            // The cache path is absolute, so it is opened directly.
            is = new FileInputStream(filePath);
            doc = XmlUtil.parseXML(is);
        } catch (ParserConfigurationException pce) {
            Logger.logE(TAG, Log.getStackTraceString(pce));
        } catch (SAXException se) {
            Logger.logE(TAG, Log.getStackTraceString(se));
        } catch (IOException ie) {
            Logger.logE(TAG, Log.getStackTraceString(ie));
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
            }
        }
        return doc;
    }

    /**
     * Loads a bitmap cached for the URI. FileNotFoundException propagates when no file exists, and
     * null is returned when the content cannot be decoded.
     */
    public Bitmap getBitmap(String uri) throws FileNotFoundException
    {
        File cacheFile = getCacheFileFromUri(uri);
        Bitmap bm = null;
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(cacheFile));
            bm = BitmapFactory.decodeStream(is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
            }
        }
        return bm;
    }
}
