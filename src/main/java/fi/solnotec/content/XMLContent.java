/*
 * Holds XML content as a parsed DOM Document. The realize overloads parse either a byte array or a
 * saved file into mDocument, unrealize drops it, and isReady reports whether a document is held.
 * The notify overrides forward download progress, redirects, readiness and errors to a listener,
 * but only when the given object implements UpdateListener. For any other object they do nothing,
 * and the boolean ones report true. mDocument is the only state shared between parsing and
 * getDocument.
 */
package fi.solnotec.content;

import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.util.XmlUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * XML file content.
 */
public class XMLContent extends Content
{
    private static final String TAG = "XmlContent";
    /**
     * Set by each realize call that reaches parsing, and null when that parse failed or after
     * unrealize.
     */
    protected Document mDocument = null;

    /**
     * Callbacks for observers of one XMLContent; the matching notify methods below pass the
     * boolean results back unchanged.
     */
    public interface UpdateListener
    {
        void onXmlContentDownloadProgress(XMLContent xmlContent, int currentSize, int totalSize);
        void onXmlContentDownloadRedirected(XMLContent xmlContent, String uri);
        boolean onXmlContentDownloadReady(XMLContent xmlContent);
        boolean onXmlContentReady(XMLContent xmlContent);
        boolean onXmlContentRetrievalError(XMLContent xmlContent);
    }

    public XMLContent(XMLContentManager contentManager, String uri, File savePath)
    {
        super(contentManager, uri, savePath);
    }

    @Override
    public boolean isReady()
    {
        return mDocument != null;
    }

    public Document getDocument()
    {
        return mDocument;
    }

    @Override
    protected boolean realize(byte[] contentData)
    {
        Document doc = null;
        // A null array returns false before mDocument is touched, so any document already held
        // stays.
        if (contentData == null)
            return false;
        try
        {
            doc = XmlUtil.parseXML(new ByteArrayInputStream(contentData));
        }
        catch (ParserConfigurationException e)
        {
            Logger.logE(TAG, Log.getStackTraceString(e));
        }
        catch (Exception e)
        {
            Logger.logE(TAG, Log.getStackTraceString(e));
        }
        // Any exception from parsing is logged and leaves doc null, so mDocument is cleared and
        // false is returned.
        mDocument = doc;
        return doc != null;
    }

    @Override
    protected boolean realize(File file)
    {
        if (file == null)
            return false;
        Document doc = null;
        InputStream is = null;
        try
        {
            is = new BufferedInputStream(new FileInputStream(file));
            doc = XmlUtil.parseXML(is);
        }
        catch (ParserConfigurationException e)
        {
            Logger.logE(TAG, Log.getStackTraceString(e));
        }
        catch (Exception e)
        {
            Logger.logE(TAG, Log.getStackTraceString(e));
        }
        finally
        {
            // The stream is closed even when parsing throws; a failure to close is only logged and
            // does not change the result.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
            }
        }
        mDocument = doc;
        return doc != null;
    }

    @Override
    protected void unrealize()
    {
        mDocument = null;
    }

    @Override
    protected synchronized void notifyOnContentDownloadProgress(Object notifyObject, int currentSize, int totalSize)
    {
        if (notifyObject instanceof UpdateListener)
            ((UpdateListener) notifyObject).onXmlContentDownloadProgress(this, currentSize, totalSize);
    }

    @Override
    protected synchronized void notifyOnContentDownloadRedirected(Object notifyObject, String uri)
    {
        if (notifyObject instanceof UpdateListener)
            ((UpdateListener) notifyObject).onXmlContentDownloadRedirected(this, uri);
    }

    @Override
    protected synchronized boolean notifyOnContentDownloadReady(Object notifyObject)
    {
        boolean result = true;
        // An object that is not an UpdateListener gets no callback and the default true is
        // returned; the other boolean notify methods work the same way.
        if (notifyObject instanceof UpdateListener)
            result = ((UpdateListener) notifyObject).onXmlContentDownloadReady(this);
        return result;
    }

    @Override
    protected synchronized boolean notifyOnContentReady(Object notifyObject)
    {
        boolean result = true;
        if (notifyObject instanceof UpdateListener)
            result = ((UpdateListener) notifyObject).onXmlContentReady(this);
        return result;
    }

    @Override
    protected synchronized boolean notifyOnContentRetrievalError(Object notifyObject)
    {
        boolean result = true;
        if (notifyObject instanceof UpdateListener)
            result = ((UpdateListener) notifyObject).onXmlContentRetrievalError(this);
        return result;
    }
}
