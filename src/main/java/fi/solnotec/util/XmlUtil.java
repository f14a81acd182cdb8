package fi.solnotec.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XmlUtil  {
	private static final String TAG = "XmlUtil";
	
	/**
	 * Created lazily and shared, so both stay null until an init method or a parse/serialize call
	 * runs.
	 */
	private static DocumentBuilderFactory _defaultDomFactory;
	private static TransformerFactory _defaultDomTransformerFactory;
	
	/**
	 * Interface for objects that can be serialized in xml dom
	 */
	public interface XmlSerializable {
		/**
		 * Serialize this object
		 * @param doc xml document dom needed for creating new elements
		 * @return created element
		 */
		public Element serializeXML(Document doc);
		/**
		 * Parse this element
		 * @param el element to parse
		 * @throws IllegalArgumentException thrown when element's data is invalid
		 */
		public void parseXML(Element el) throws IllegalArgumentException;
	}
	
	/**
	 * Returns default document factory that can be re-used.
	 * @return xml document factory
	 */
	public static DocumentBuilderFactory getDefaultBuilderFactory() {
		// Returns null if initDefaultDomFactory has not run yet.
		return _defaultDomFactory;
	}

	/**
	 * Returns default document transformer factory that can be re-used.
	 * @return xml transformer factory
	 */
	public static TransformerFactory getDefaultTransformerFactory() {
		// Returns null if initDefaultDomTransformer has not run yet.
		return _defaultDomTransformerFactory;
	}

	/**
	 * Reads given input stream to a string.
	 * @param is input stream, will be closed
	 * @return stream contents
	 * @throws IOException
	 */
	public static String readToString(InputStream is) throws IOException {
		 if( is != null ) {
			 final StringWriter writer = new StringWriter();
			 final char[] buffer = new char[1024];
			 try {
				 // Always decoded as UTF-8, whatever encoding the XML declares. The stream is
				 // closed even when reading fails, and a null stream gives "".
				 final Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				 int n;
				 while( (n = reader.read(buffer)) != -1 )
					 writer.write(buffer, 0, n);
			 } finally {
				 is.close();
			 }
			 return writer.toString();
		 } else
			 return "";
	 }
	
	public static Element createTextElement(Document doc, String nodename, String text) {
		Element n = doc.createElement(nodename);
		n.appendChild(doc.createTextNode(text));
		return n;
	}
	
	public static void appendTextElement(Element parent, String nodename, String text) {
		// nodename and text must be non-null. If either is empty, nothing is appended.
		if (parent == null || nodename.length() <= 0 || text.length() <= 0) return;
		parent.appendChild(createTextElement(parent.getOwnerDocument(), nodename, text));
	}
	
	public static void appendTextElement(Node parent, String nodename, String text, String[][] attributes) {
		if (parent == null || nodename.length() <= 0 || text.length() <= 0) return;
		Element el = createTextElement(parent instanceof Document ? (Document) parent : parent.getOwnerDocument(), nodename, text);
		// Each row is {name, value}; any further entries in a row are ignored.
		for (String[] attr : attributes) {
			el.setAttribute(attr[0], attr[1]);
		}
		parent.appendChild(el);
	}

	public static void appendElement(Document doc, Element parent, XmlSerializable object) {
		// A null parent or object is skipped silently, and serializeXML may return null to append
		// nothing.
		if (parent == null || object == null) return;
		
		Element el = object.serializeXML(doc);
		if (el == null) return;
		parent.appendChild(el);
	}
	
	public static void appendElement(Document doc, Element parent, String nodename, Object object) {
		if (parent == null || object == null) return;
		
		Element el = doc.createElement(nodename);
		if (el == null) return;
		// The value is stored as a text node, so markup characters in toString() are escaped when
		// serialized.
		el.appendChild(doc.createTextNode(object.toString()));
		parent.appendChild(el);
	}

	/**
	 * Creates a new xml document
	 * @return the new document
	 * @throws ParserConfigurationException
	 */
	public static Document newDocument() throws ParserConfigurationException {
		if (_defaultDomFactory == null) {
			initDefaultDomFactory();
		}

		DocumentBuilder builder = _defaultDomFactory.newDocumentBuilder();
		Document doc = builder.newDocument();
		
		return doc;
	}

	/**
	 * Parses an xml document from an input stream.
	 * @param is input stream
	 * @return parsed document
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	public static Document parseXML(InputStream is) throws SAXException, IOException, ParserConfigurationException {
		Document doc = null;
		if (_defaultDomFactory == null) {
			initDefaultDomFactory();
		}
		if (is != null) {
			DocumentBuilder builder = _defaultDomFactory.newDocumentBuilder();
			try {
				// A DOMException is logged and null is returned, while SAXException and
				// IOException propagate. A null stream also gives null.
				doc = builder.parse(is);
			} catch (DOMException ex) {
				Log.e(TAG, "DOMException occurred with code "+ex.code+". See http://download.oracle.com/javase/6/docs/api/constant-values.html");
				Log.e(TAG, Log.getStackTraceString(ex));
			}
		}
		return doc;
	}

	/**
	 * Serializes and writes an xml document to an output stream.
	 * @param doc xml document
	 * @param os output stream, will be closed
	 * @throws TransformerConfigurationException e.g. invalid xml format.
	 * @throws TransformerException e.g. couldn't access file
	 */
	public static void serializeXML(Document doc, OutputStream os) throws TransformerConfigurationException, TransformerException {
		if (_defaultDomTransformerFactory == null) {
			initDefaultDomTransformer();
		}
		// With a null document nothing is written and os is left open.
		if (doc != null) {
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(os);
			
			Transformer transformer = _defaultDomTransformerFactory.newTransformer();
			
			try {
				transformer.transform(source, result);
			} finally {
				try {
					// Closed also when transform throws.
					os.close();
				} catch (IOException ex) {
					Log.e(TAG, Log.getStackTraceString(ex));
				}
			}
		}
	}

	/**
	 * Serializes an xml document to a string.
	 * @param doc xml document
	 * @throws TransformerConfigurationException e.g. invalid xml format.
	 * @throws TransformerException
	 */
	public static String serializeXML(Document doc) throws TransformerConfigurationException, TransformerException {
		if (_defaultDomTransformerFactory == null) {
			initDefaultDomTransformer();
		}
		// A null document gives "".
		if (doc != null) {
			DOMSource source = new DOMSource(doc);
			final StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);

			Transformer transformer = _defaultDomTransformerFactory.newTransformer();

			transformer.transform(source, result);

			try {
				sw.close();
			} catch (IOException ex) {
				Log.e(TAG, Log.getStackTraceString(ex));
			}

			return sw.toString();
		}
		return "";
	}

	/**
	 * Initializes a default document factory
	 * @return the factory
	 */
	public static DocumentBuilderFactory initDefaultDomFactory() {
		if( _defaultDomFactory == null ) {
			_defaultDomFactory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for namespaced element lookups. Ignoring element
			// whitespace takes effect only with validation, so whitespace text nodes can still
			// appear.
			_defaultDomFactory.setNamespaceAware(true);
			_defaultDomFactory.setIgnoringElementContentWhitespace(true);
			// do not resolve external entities where the parser supports turning them off
			try {
				// Failure is only logged, and the factory is still used with the parser's
				// defaults.
				_defaultDomFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				_defaultDomFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ex) {
				Log.w(TAG, "Parser does not support disabling external entities");
			}
		}
		return _defaultDomFactory;
	}

	/**
	 * Initializes a default transformer factory
	 * @return the factory
	 */
	public static TransformerFactory initDefaultDomTransformer() {
		if( _defaultDomTransformerFactory == null )
			_defaultDomTransformerFactory = TransformerFactory.newInstance();
		return _defaultDomTransformerFactory;
	}
}
