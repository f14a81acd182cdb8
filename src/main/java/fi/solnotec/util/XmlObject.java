package fi.solnotec.util;

import android.util.Log;

import fi.solnotec.log.Logger;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base for objects built from DOM elements. Subclasses accept an element in parseElement and
 * handle each child element in parseChild, while the static helpers create instances by
 * reflection.
 */
public abstract class XmlObject {
	private static final String TAG="XmlObject";

	/**
	 * Method to extend XML parsing
	 * @param data parameter data for the whole parsing job
	 * @param node node to parse
	 * @param name name of the element
	 * @return that parsed XML object, or null if the element was not accepted
	 */
	public abstract XmlObject parseElement(Element node, String name, Object data);

	/**
	 * Method to extend XML parsing
	 * @param data parameter data for the whole parsing job
	 * @param node node to parse
	 * @param name name of the element
	 * @return true if the tag was valid, false otherwise
	 */
	public abstract boolean parseChild(Element node, String name, Object data);

	/**
	 * This method is called after XML for this object has been parsed
	 * (if this object was a root of the parsing)
	 */
	public void onFinishParse() {}
	
	/**
	 * Parses the first child of the given type.
	 * @param <T>
	 * @param root node to be processed by the looper
	 * @param clz the expected clz
	 * @param parent top level parent for which the child should be parsed
	 * @param data some custom data to pass to the created objects
	 * @return child object, or null if not found
	 */
	@SuppressWarnings("unchecked")
	public static <T extends XmlObject> T parseChildListFirst(Element root, Class<T> clz, Object parent, Object data) {
		T ret = null;
		try {
			final NodeList nl = root.getChildNodes();
			for( int i=0; i<nl.getLength(); i++ ) {
				Node child = nl.item(i);
				if (child.getNodeType() != Node.ELEMENT_NODE)
					continue;

				// Only the first accepted element is kept. A rejected element resets ret to null
				// so that the next sibling is tried.
				if( ret == null ) {
					// If the class has an enclosing class and a parent is given, a public
					// constructor taking the enclosing type is required and receives the parent;
					// setParent is not called on that path. Otherwise the no-arg constructor is
					// used and setParent receives the parent, which may be null.
					Class<?> enclosingClz = clz.getEnclosingClass();
					if (enclosingClz == null || parent == null) {
						ret = clz.newInstance();
						ret.setParent(parent);
					} else {
						Constructor<T> ctr = clz.getConstructor(enclosingClz);
						if (ctr == null) {
							continue;
						}
						ret = ctr.newInstance(parent);
					}

					if( ret.parseElement((Element)child, child.getNodeName(), data) != null ) {
						ret.parseChildren((Element)child, data);
						// onFinishParse runs only for roots (parent null), and only after all its
						// children have been parsed.
						if (parent == null) {
							ret.onFinishParse();
						}
					} else {
						// element was not accepted, try the next one
						ret = null;
					}
				} else {
					Logger.logW(TAG, "Tried to parse a child object of type'"+root.getNodeName()+"', but several objects were found. Ignoring all except the first.");
				}
			}
		} catch (InstantiationException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		} catch (IllegalAccessException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		} catch (NoSuchMethodException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		} catch (IllegalArgumentException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
			// A half-parsed object is no result, as in parseChildList.
			ret = null;
		} catch (InvocationTargetException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		}

		// After a caught exception, ret is null.
		return ret;
	}
	
	/**
	 * Parses a child object list
	 * @param <T> object type
	 * @param root node to be processed by the looper
	 * @param clz the expected clz
	 * @param parent top level object for which this is parsed (can be null when parsed xml is under some other element)
	 * @param data some custom data to pass to the created objects
	 * @return list of objects found
	 */
	public static <T extends XmlObject> T[] parseChildList(Element root, Class<T> clz, Object parent, Object data) {
		try {
			final ArrayList<T> list = new ArrayList<T>(1);
			final NodeList nl = root.getChildNodes();
			for( int i=0; i<nl.getLength(); i++ ) {
				Node child = nl.item(i);
				if (child.getNodeType() != Node.ELEMENT_NODE)
					continue;

				T x;

				Class<?> enclosingClz = clz.getEnclosingClass();
				if (enclosingClz == null || parent == null) {
					x = clz.newInstance();
					x.setParent(parent);
				} else {
					Constructor<T> ctr = clz.getConstructor(enclosingClz);
					if (ctr == null) {
						continue;
					}
					x = ctr.newInstance(parent);
				}

				if( x.parseElement((Element)child, child.getNodeName(), data) != null ) {
					x.parseChildren((Element)child, data);
					list.add(x);
					if (parent == null) {
						x.onFinishParse();
					}
				}
			}
			// Array.newInstance creates an array of runtime type clz, so the T[] cast holds. No
			// matches give an empty array.
			return list.toArray((T[]) Array.newInstance(clz, list.size()));
		} catch (InstantiationException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		} catch (IllegalAccessException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		} catch (NoSuchMethodException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		} catch (IllegalArgumentException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		} catch (InvocationTargetException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		}
		// A reflection failure gives null, not a partial array, so callers can tell it apart from
		// "no matches".
		return null;
	}

	/**
	 * Parses the given element as a child object.
	 * @param <T> object type
	 * @param child element to parse
	 * @param clz the expected clz
	 * @param parent top level object for which this is parsed (can be null when parsed xml is under some other element)
	 * @param data some custom data to pass to the created objects
	 * @return child object, or null if the element was not accepted
	 */
	public static <T extends XmlObject> T parseChildObject(Element child, Class<T> clz, Object parent, Object data) {
		T x = null;

		try {
			Class<?> enclosingClz = clz.getEnclosingClass();
			if (enclosingClz == null || parent == null) {
				x = clz.newInstance();
				x.setParent(parent);
			} else {
				Constructor<T> ctr = clz.getConstructor(enclosingClz);
				if (ctr == null) {
					return null;
				}
				x = ctr.newInstance(parent);
			}

			if( x.parseElement(child, child.getNodeName(), data) == null ) {
				return null;
			}
			x.parseChildren(child, data);
			if (parent == null) {
				x.onFinishParse();
			}
			return x;
		} catch (InstantiationException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		} catch (IllegalAccessException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		} catch (NoSuchMethodException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		} catch (IllegalArgumentException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		} catch (InvocationTargetException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		}

		// Reached only after a caught exception, so a half-parsed object is not returned.
		return null;
	}

	/**
	 * Parses a boolean string.<br>
	 * Boolean string parsing is a mess. Lets allow all the most used cases:<br>
	 * - 0, 1
	 * - false, true
	 * @param s string to parse
	 * @return boolean value
	 */
	protected static boolean parseBoolean(String s) {
		if( s == null ) {
			Log.w(TAG, "Unexpected empty boolean string, assuming FALSE");
			return false;
		}
		if( s.length() == 0 ) {
			Log.w(TAG, "Unexpected empty boolean string, assuming FALSE");
			return false;
		}
		// Only exact "0"/"1" and case-insensitive "false"/"true" are recognised. Any other text,
		// such as "yes" or "no", counts as true.
		if( s.equals("0") || s.equalsIgnoreCase("false") )
			return false;
		if( s.equals("1") || s.equalsIgnoreCase("true") )
			return true;
		Log.w(TAG, "Unexpected boolean string '"+s+"', assuming TRUE");
		return true;
	}

	/**
	 * Sets the parent object. This is used only for building the tree. Some objects might require parent pointers and this is an elegant way of assigning them automatically.
	 * @param parent parent object
	 */
	public abstract void setParent(Object parent);

	/**
	 * Parse all children of the parent node
	 * @param data parameter data for the whole parsing job
	 * @param root parent node
	 */
	public void parseChildren(Element root, Object data) {
		final NodeList nl = root.getChildNodes();
		for( int i=0; i<nl.getLength(); i++ ) {
			Node child = nl.item(i);
			// Whitespace and comment nodes are skipped; only elements reach parseChild.
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			// A NumberFormatException from one child is logged and the remaining siblings are
			// still parsed. Other exceptions propagate, and the result of parseChild is ignored.
			try {
				parseChild((Element)child, child.getNodeName(), data);
			} catch( NumberFormatException e ) {
				Logger.logE(TAG, Log.getStackTraceString(e));
			}
		}
	}
}
