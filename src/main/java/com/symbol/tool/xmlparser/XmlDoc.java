/*
 * Parses a provisioning XML string into a DOM tree and rebuilds normalized XML text from it.
 * Problems are reported as characteristic-error or parm-error elements inside the output rather
 * than by throwing. The constructor escapes ampersands, parses with external entities turned off,
 * then serializes once through toString. If that text is exactly one of the generic document
 * errors, the tree is replaced by a parsed error document naming a syntax or semantic error. toXml
 * walks the tree recursively with the sub-node walkers and is* tests, rebuilding each element from
 * the static form* builders; the parsed tree and the valid flag are the only instance state, both
 * set during construction.
 */
package com.symbol.tool.xmlparser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDoc
{
	/**
	 * Element and attribute names; the form* builders concatenate them into tags and the is* tests
	 * compare parsed local names against them ignoring case.
	 */
	static public String TAG_ERROR = "error";
	static public String TAG_DESC = "desc";

	static public String TAG_DOC = "wap-provisioningdoc";

	static public String TAG_CHAR = "characteristic";
	static public String TAG_CHAR_QUERY = "characteristic-query";
	static public String TAG_CHAR_QUERY_ERROR = "characteristic-query-error";
	static public String TAG_CHAR_ERROR = "characteristic-error";
	static public String TAG_TYPE = "type";

	static public String TAG_PARM = "parm";
	static public String TAG_PARM_QUERY = "parm-query";
	static public String TAG_PARM_QUERY_ERROR = "parm-query-error";
	static public String TAG_PARM_ERROR = "parm-error";
	static public String TAG_NAME = "name";
	static public String TAG_VALUE = "value";

	static public String TAG_RECURSIVE = "recursive";
	static public String TAG_VERSION = "version";

	/**
	 * Text fragments for error attributes; toXml joins ERR_MISSING with a noun, so ERR_MISSING + "
	 * parm" gives the desc "missing parm" under type ERR_UNKNOWN.
	 */
	static public String ERR_INVALID = "invalid";
	static public String ERR_XML = "XML";
	static public String ERR_CHARACTERISTIC = "characteristic";
	static public String ERR_UNSUPPORTED = "unsupported";
	static public String ERR_EXCEPTION = "exception";
	static public String ERR_UNKNOWN = "unknown";
	static public String ERR_MISSING = "missing";

	/**
	 * Parsed tree; stays null if the first parse throws, and toXmlWholeDoc and toString read it
	 * without a null check, so check isValid() before serializing.
	 */
	private Document doc = null;
	/**
	 * Set true only when loadDocument runs to completion, including any error-document
	 * replacement; any exception there leaves it false.
	 */
	private boolean valid = false;

	/**
	 * A null xml makes replaceAll throw NullPointerException, which is not caught here, while
	 * parse failures only leave isValid() false. Every & is escaped, including those starting
	 * entity references, so "&lt;" in the input parses to the literal text "&lt;" rather than "<".
	 * getBytes() encodes with the platform default charset.
	 */
	public XmlDoc(String xml)
	{
		// Escape ampersands so that values containing & can be parsed
		xml = xml.replaceAll("&", "&amp;");

		// After the escaping above, an input value "a&b" parses back to "a&b", while an already
		// escaped "&amp;" parses back to "&amp;".
		ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes());
		loadDocument(inputStream);
	}

	/**
	 * Returns the first child that is an element, skipping text and other node kinds; null for a
	 * null node or one with no element children. getFirstCharacteristic uses it to step from the
	 * Document to the root element and from the root to its first element.
	 */
	private Node  firstElementChild(Node node)
	{
		if (node == null)
			return null;
		NodeList nodeList = node.getChildNodes();
		if (nodeList == null)
			return null;
		Node tmpNode = null;
		for (int jj = 0; jj < nodeList.getLength(); jj++) {
			tmpNode = nodeList.item(jj);
			if (tmpNode.getNodeType() == Node.ELEMENT_NODE)
				return tmpNode;
		}
		return null;
	}

	// Disables a parser feature if the parser supports it
	private static void disableFeature(DocumentBuilderFactory dbf, String feature)
	{
		// An unsupported feature name makes setFeature throw ParserConfigurationException;
		// catching it lets parsing go ahead with the parser's default for that feature.
		try {
			dbf.setFeature(feature, false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
	}

	private void loadDocument(InputStream inputStream)
	{
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Every is* test reads getLocalName(), which DOM fills in for elements only when they
			// come from a namespace-aware parser; without this each classification would see null
			// and fail.
			dbf.setNamespaceAware(true);
			// Coalescing turns CDATA sections into text merged with adjacent text, so the sibling
			// walkers, which pass over only TEXT_NODE, see no CDATA nodes.
			dbf.setCoalescing(true);
			dbf.setIgnoringElementContentWhitespace(true);
			// Comments are dropped because getNextSubNodeOrThrow throws BadNodeException on any
			// sibling that is not text, a characteristic or a parm. A comment between elements
			// would otherwise turn the output into a "has a bad node" error.
			dbf.setIgnoringComments(true);
			// Don't resolve external entities or DTDs
			disableFeature(dbf, "http://xml.org/sax/features/external-general-entities");
			disableFeature(dbf, "http://xml.org/sax/features/external-parameter-entities");
			disableFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
			DocumentBuilder db; // a raw instance that can be used to get a Document for data binding.
			db = dbf.newDocumentBuilder();
			// Malformed input makes parse throw here; the catch below then leaves valid false and
			// doc null.
			doc = db.parse(inputStream);

			// Generic document errors that toString() may produce:
			String outputNoChar = formDocOpen() + formCharError("document", null, "has no characteristic") + formDocClose();
			// These four strings are exactly what toXmlWholeDoc(false) returns in four cases: a
			// Document with no first child, a doc with no characteristic, a root that is not the
			// provisioning doc, or top-level output consisting only of the bad-node error.
			// Comparing against them detects those cases.
			String outputEmpty = formDocOpen() + formCharError("document", null, "is empty") + formDocClose();
			String outputMalformed = formDocOpen() + formCharError("document", null, "is malformed") + formDocClose();
			String outputBadNode = formDocOpen() + formCharError("document", null, "has a bad node") + formDocClose();

			String outputXml;
			// Serializing once is the only check made on the fresh tree; its exact text decides
			// whether the tree is replaced.
			String currentXml = this.toString();  // doc is correctly set by this point

			// Replace generic document errors with parser errors
			if (currentXml.equals(outputNoChar)) {
				// Example: input "<wap-provisioningdoc/>" has no element child, so toString yields
				// outputNoChar. The tree is replaced by a document holding only a
				// characteristic-error of type "XmlParser Semantic Error" with desc "has no
				// characteristic".
				outputXml = formDocOpen() + formCharError("XmlParser Semantic Error", null, "has no characteristic") + formDocClose();
				ByteArrayInputStream s1 = new ByteArrayInputStream(outputXml.getBytes());
				// The replacement text comes from the form* builders and goes through the same
				// builder, so later calls see only the error element.
				doc = db.parse(s1);
			}
			else if (currentXml.equals(outputEmpty)) {
				outputXml = formDocOpen() + formCharError("XmlParser Semantic Error", null, "is empty") + formDocClose();
				ByteArrayInputStream s1 = new ByteArrayInputStream(outputXml.getBytes());
				doc = db.parse(s1);

			}
			else if (currentXml.equals(outputMalformed)) {
				// Example: a root with any other name, such as "<foo/>", is not the provisioning
				// doc, produces outputMalformed and is replaced with an "XmlParser Syntax Error"
				// document.
				outputXml = formDocOpen() + formCharError("XmlParser Syntax Error", null, "is malformed") + formDocClose();
				ByteArrayInputStream s1 = new ByteArrayInputStream(outputXml.getBytes());
				doc = db.parse(s1);

			}
			else if (currentXml.equals(outputBadNode)) {
				outputXml = formDocOpen() + formCharError("XmlParser Syntax Error", null, "has a bad node") + formDocClose();
				ByteArrayInputStream s1 = new ByteArrayInputStream(outputXml.getBytes());
				doc = db.parse(s1);
			}

			valid = true;
		} catch (Exception e) {
			// The exception is discarded; the only trace of failure is valid staying false.
			e.getMessage();
		}
	}

	/**
	 * Strict form of getFirstSubNode used by toXml. It returns the first element child of a
	 * characteristic-family node when that child is any characteristic or parm variant, and throws
	 * BadNodeException if it is some other element. Non-element children are skipped; it returns
	 * null for a non-characteristic node or one without element children.
	 */
	private Node firstSubNodeStrict(Node node) throws BadNodeException
	{
		Node tmpNode = null;
		if (node == null)
			return null;
		if (!isCharacteristic(node))
			return null;

		NodeList nodeList = node.getChildNodes();
		if (nodeList == null)
			return null;
		for (int jj = 0; jj < nodeList.getLength(); jj++) {
			tmpNode = nodeList.item(jj);
			if (tmpNode.getNodeType() == Node.ELEMENT_NODE) {
				if (isCharacteristic(tmpNode)) return tmpNode;
				else if (isParm(tmpNode)) return tmpNode;
				else  // any other element is not allowed here
					if (tmpNode != null) throw new BadNodeException();
			}
		}
		return null;
	}

	/**
	 * Advances from node to its next characteristic or parm sibling, passing over text nodes, and
	 * returns null at the end of the list or for a null node. Any other sibling, element or not,
	 * throws BadNodeException. Example: with children parm, text, foo, starting from parm it skips
	 * the text and throws at foo.
	 */
	private Node getNextSubNodeOrThrow(Node node) throws BadNodeException
	{
		Node nextNode = node;
		while (nextNode != null) {
			nextNode = nextNode.getNextSibling();
			if (nextNode == null) break;
			if (nextNode.getNodeType() == Node.TEXT_NODE) continue; // get next node

			if (isCharacteristic(nextNode)) break;
			else if (isParm(nextNode)) break;
			else {
				if (nextNode != null) throw new BadNodeException(); // any other node is not allowed here
				else break;
			}
		}
		return nextNode;
	}

	public static String formCharClose()
	{
		return "</" + TAG_CHAR + ">";
	}

	/**
	 * Self-closing characteristic-error; version is written only when non-empty. Example:
	 * ("document", null, "is empty") gives <characteristic-error type="document" desc="is
	 * empty"/>. Like every form* builder, arguments are concatenated verbatim between double
	 * quotes with no escaping.
	 */
	public static String formCharError(String type, String version, String desc)
	{
		if (version != null && version.length() != 0) {
			return "<" + TAG_CHAR_ERROR + " " + TAG_TYPE + "=\"" + type + "\" " + TAG_VERSION + "=\"" + version + "\" " + TAG_DESC + "=\"" + desc + "\"/>";
		}
		else {
			return "<" + TAG_CHAR_ERROR + " " + TAG_TYPE + "=\"" + type + "\" " + TAG_DESC + "=\"" + desc + "\"/>";
		}
	}

	public static String formCharErrorClose()
	{
		return "</" + TAG_CHAR_ERROR + ">";
	}

	/**
	 * Opening form of formCharError for an error element that holds children and is ended by
	 * formCharErrorClose; version is written as given, not lower-cased.
	 */
	public static String formCharErrorOpen(String type, String version, String desc)
	{
		if (version != null && version.length() != 0) {
			return "<" + TAG_CHAR_ERROR + " " + TAG_TYPE + "=\"" + type + "\" " + TAG_VERSION + "=\"" + version + "\" " + TAG_DESC + "=\"" + desc + "\">";
		}
		else {
			return "<" + TAG_CHAR_ERROR + " " + TAG_TYPE + "=\"" + type + "\" " + TAG_DESC + "=\"" + desc + "\">";
		}
	}

	public static String formCharOpen(String type)
	{
		return "<" + TAG_CHAR + " " + TAG_TYPE + "=\"" + type + "\">";
	}

	/**
	 * Unlike the one-argument form, a non-empty version is lower-cased, so "V2" becomes
	 * version="v2"; a null or empty version omits the attribute.
	 */
	public static String formCharOpen(String type, String version)
	{
		if (version != null && version.length() != 0) {
			return "<" + TAG_CHAR + " " + TAG_TYPE + "=\"" + type + "\" " + TAG_VERSION + "=\"" + version.toLowerCase() + "\">";
		}
		else {
			return "<" + TAG_CHAR + " " + TAG_TYPE + "=\"" + type + "\">";
		}
	}

	public static String formCharQuery(String type)
	{
		return "<" + TAG_CHAR_QUERY + " " + TAG_TYPE + "=\"" + type + "\"/>";
	}

	public static String formCharQueryClose()
	{
		return "</" + TAG_CHAR_QUERY + ">";
	}

	public static String formCharQueryError(String type, String desc)
	{
		return "<" + TAG_CHAR_QUERY_ERROR + " " + TAG_TYPE + "=\"" + type + "\" " + TAG_DESC + "=\"" + desc + "\"/>";
	}

	public static String formCharQueryErrorClose()
	{
		return "</" + TAG_CHAR_QUERY_ERROR + ">";
	}

	public static String formCharQueryErrorOpen(String type, String desc)
	{
		return "<" + TAG_CHAR_QUERY_ERROR + " " + TAG_TYPE + "=\"" + type + "\" " + TAG_DESC + "=\"" + desc + "\">";
	}

	public static String formCharQueryOpen(String type)
	{
		return "<" + TAG_CHAR_QUERY + " " + TAG_TYPE + "=\"" + type + "\">";
	}

	public static String formCharQueryRecursive(String type, String recursive)
	{
		// e.g. <characteristic-query type="TestMode" recursive="1"/>
		return "<" + TAG_CHAR_QUERY + " " + TAG_TYPE + "=\"" + type + "\" " + TAG_RECURSIVE + "=\"" + recursive + "\"/>";
	}

	public static String formCharQueryRecursiveOpen(String type, String recursive)
	{
		// e.g. <characteristic-query type="TestMode" recursive="1">
		return "<" + TAG_CHAR_QUERY + " " + TAG_TYPE + "=\"" + type + "\" " + TAG_RECURSIVE + "=\"" + recursive + "\">";
	}

	public static String formDocClose()
	{
		return "</" + TAG_DOC + ">";
	}

	public static String formDocOpen()
	{
		return "<" + TAG_DOC + ">";
	}

	public static String formParm(String name, String value)
	{
		return "<" + TAG_PARM + " " + TAG_NAME + "=\"" + name + "\" " + TAG_VALUE + "=\"" + value + "\"/>";
	}

	public static String formParmError(String name, String desc)
	{
		return "<" + TAG_PARM_ERROR + " " + TAG_NAME + "=\"" + name + "\" " + TAG_DESC + "=\"" + desc + "\"/>";
	}

	/**
	 * Also records the parm's old value; toXml uses it to re-emit a parsed parm-error with its
	 * value.
	 */
	public static String formParmError(String name, String oldValue, String desc)
	{
		return "<" + TAG_PARM_ERROR + " " + TAG_NAME + "=\"" + name + "\" " + TAG_VALUE + "=\"" + oldValue + "\" " + TAG_DESC + "=\"" + desc + "\"/>";
	}

	public static String formParmQuery(String name)
	{
		// e.g. <parm-query name="BlueTooth"/>
		return "<" + TAG_PARM_QUERY + " " + TAG_NAME + "=\"" + name + "\"/>";
	}

	public static String formParmQueryError(String name, String desc)
	{
		return "<" + TAG_PARM_QUERY_ERROR + " " + TAG_NAME + "=\"" + name + "\" " + TAG_DESC + "=\"" + desc + "\"/>";
	}

	/**
	 * Serializes one node with the default identity transformer, indented and without the XML
	 * declaration, and returns null if the transform fails. toXml uses the text only to tell
	 * whether the start tag is self-closing.
	 */
	public static String nodeToString(Node node)
	{
		StringWriter sw = new StringWriter();
		try
		{
			// Omit the xml declaration header and indent the output
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(node), new StreamResult(sw));
		}
		catch (TransformerException te)
		{
			return null;
		}
		return sw.toString();
    }

	/**
	 * Returns the version attribute of a characteristic-family node, or null. The lookup is by
	 * exact, case-sensitive name, unlike getCharacteristicType, which matches the attribute name
	 * ignoring case.
	 */
	public String getCharVersionValue(Node node)
	{
		String version = null;
		if (isCharacteristic(node)) {
			Node attrib = node.getAttributes().getNamedItem(TAG_VERSION);
			if (attrib != null) version = attrib.getNodeValue();
		}
		return version;
	}

	/**
	 * Returns the value of the first attribute named "type" in any case. The node's kind is not
	 * checked, so any element with such an attribute works; null for a null node, a node whose
	 * attribute map is null, or no match.
	 */
	public String getCharacteristicType(Node node)
	{
		if (node == null)
			return null;
		NamedNodeMap map = node.getAttributes();
		Node attrib;
		if (map == null)
			return null;
		for (int i = 0; i < map.getLength(); i++) {
			attrib = map.item(i);
			if (attrib != null) {
				if (attrib.getNodeName().equalsIgnoreCase(TAG_TYPE)) {
					return attrib.getNodeValue();
				}
			}
		}
		return null;
	}

	/**
	 * A characteristic-family node is returned as is, and null means start from the whole
	 * Document. Otherwise only the first element child is examined, descending one more level when
	 * that child is the provisioning doc. Example: called with the root of
	 * <wap-provisioningdoc><characteristic type="A"/></wap-provisioningdoc>, its first element
	 * child A is returned.
	 */
	public Node getFirstCharacteristic(Node node)
	{
		// Get the highest-level characteristic from the Doc node or lower
		Node returnNode = null;
		Node tmpNode = null;
		if (isCharacteristic(node)) {
			returnNode = node;
		} else {
			if (node == null) {
				node = doc;
			}
			if (isCharacteristic(node)) {
				returnNode = node;
			} else {
				tmpNode = firstElementChild(node);
				if (tmpNode == null) {
					returnNode = null;
				} else {
					if (isDoc(tmpNode)) {
						tmpNode = firstElementChild(tmpNode);
						if (tmpNode == null) {
							returnNode = null;
						}
					}
					if (tmpNode != null) { // a Doc node without element children has no characteristic
						if (isCharacteristic(tmpNode)) {
							returnNode = tmpNode;
						} else {
							// Only this first element's own children are searched; its siblings
							// are not. When a parm comes first under the doc, later
							// characteristics are not found here, and the result is null unless
							// the parm has a characteristic child.
							NodeList nodeList = tmpNode.getChildNodes();
							if (nodeList != null) {
								for (int jj = 0; jj < nodeList.getLength(); jj++) {
									tmpNode = nodeList.item(jj);
									if (isCharacteristic(tmpNode)) {
										returnNode = tmpNode;
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		return  returnNode;
	}

	/**
	 * Lenient counterpart of firstSubNodeStrict: elements that are neither characteristic nor parm
	 * are passed over instead of throwing.
	 */
	public Node getFirstSubNode(Node node)
	{
		// Retrieve first found parm or characteristic node
		if (node == null)
			return null;
		if (!isCharacteristic(node))
			return null;

		NodeList nodeList = node.getChildNodes();
		if (nodeList == null)
			return null;
		Node tmpNode = null;
		for (int jj = 0; jj < nodeList.getLength(); jj++) {
			tmpNode = nodeList.item(jj);
			if (tmpNode.getNodeType() == Node.ELEMENT_NODE) {
				if (isCharacteristic(tmpNode)) return tmpNode;
				if (isParm(tmpNode)) return tmpNode;
			}
		}
		return null;
	}

	/**
	 * Looks at the next sibling, passing over text nodes such as whitespace. Any other node in
	 * between ends the walk with null.
	 */
	public Node getNextCharacteristic(Node node)
	{
		Node returnNode = null;
		Node tmpNode = null;
		if (node != null && isCharacteristic(node)) {
			tmpNode = node.getNextSibling();
			while (tmpNode != null && tmpNode.getNodeType() == Node.TEXT_NODE) tmpNode = tmpNode.getNextSibling();
			if (tmpNode != null && isCharacteristic(tmpNode)) {
				returnNode = tmpNode;
			}
		}
		return returnNode;
	}

	/**
	 * Lenient counterpart of getNextSubNodeOrThrow: siblings that do not match are skipped rather
	 * than rejected. The result is the next characteristic or parm of any variant, or null after
	 * the last sibling; a null node gives null.
	 */
	public Node getNextSubNode(Node node)
	{
		// Keep retrieving next found parm or characteristic nodes
		Node nextNode = node;
		while (nextNode != null) {
			nextNode = nextNode.getNextSibling();
			if (nextNode == null) break;
			if (nextNode.getNodeType() == Node.TEXT_NODE) continue; // get next node

			if (isCharacteristic(nextNode)) break;
			if (isParm(nextNode)) break;
		}
		return nextNode;
	}

	/**
	 * Same scan as getCharacteristicType but for an attribute named "name" in any case; the node's
	 * kind is not checked.
	 */
	public String getParmName(Node node)
	{
		if (node == null) return null;
		NamedNodeMap map = node.getAttributes();
		Node attrib;
		if (map == null)
			return null;
		for (int i = 0; i < map.getLength(); i++) {
			attrib = map.item(i);
			if (attrib != null) {
				if (attrib.getNodeName().equalsIgnoreCase(TAG_NAME)) {
					return attrib.getNodeValue();
				}
			}
		}
		return null;
	}

	/**
	 * Reads only parm-family nodes, matching the "value" attribute name ignoring case; null
	 * otherwise or when absent.
	 */
	public String getParmValue(Node node)
	{
		if (!isParm(node))
			return null;

		NamedNodeMap map = node.getAttributes();
		Node attrib;
		if (map == null)
			return null;
		for (int i = 0; i < map.getLength(); i++) {
			attrib = map.item(i);
			if (attrib != null) {
				if (attrib.getNodeName().equalsIgnoreCase(TAG_VALUE)) {
					return attrib.getNodeValue();
				}
			}
		}
		return null;
	}

	/**
	 * Only for characteristic-query and parm-query nodes; returns the recursive attribute by exact
	 * name, or null.
	 */
	public String getQueryRecursiveValue(Node node)
	{
		String recursive = null;
		if (isQuery(node)) {
			Node attrib = node.getAttributes().getNamedItem(TAG_RECURSIVE);
			if (attrib != null) {
				recursive = attrib.getNodeValue();
			}
		}
		return recursive;
	}

	/**
	 * All four characteristic variants count, so query and error elements take the characteristic
	 * path in the walkers and toXml. Case is ignored, so "Characteristic" also matches.
	 */
	public boolean isCharacteristic(Node node)
	{
		boolean returnValue = false;
		if (node != null) {
			String localname = node.getLocalName();
			if (localname != null) {
				if (localname.equalsIgnoreCase(TAG_CHAR)) {
					returnValue = true;
				} else if (localname.equalsIgnoreCase(TAG_CHAR_QUERY)) {
					returnValue = true;
				} else if (localname.equalsIgnoreCase(TAG_CHAR_ERROR)) {
					returnValue = true;
				} else if (localname.equalsIgnoreCase(TAG_CHAR_QUERY_ERROR)) {
					returnValue = true;
				}
			}
		}
		return  returnValue;
	}

	public boolean isDoc(Node node)
	{
		boolean returnValue = false;
		if (node != null) {
			String localname = node.getLocalName();
			if (localname != null) {
				if (localname.equalsIgnoreCase(TAG_DOC))
					returnValue = true;
			}
		}
		return returnValue;
	}

	/**
	 * Covers characteristic-error and parm-error only; the query-error variants belong to
	 * isQueryError, and the two sets do not overlap.
	 */
	public boolean isError(Node node)
	{
		boolean returnValue = false;
		if (node != null) {
			String localname = node.getLocalName();
			if (localname != null) {
				if (localname.equalsIgnoreCase(TAG_CHAR_ERROR)) {
					returnValue = true;
				} else if (localname.equalsIgnoreCase(TAG_PARM_ERROR)) {
					returnValue = true;
				}
			}
		}
		return  returnValue;
	}

	public boolean isParm(Node node)
	{
		boolean returnValue = false;
		if (node != null) {
			String localname = node.getLocalName();
			if (localname != null) {
				if (localname.equalsIgnoreCase(TAG_PARM)) {
					returnValue = true;
				} else if (localname.equalsIgnoreCase(TAG_PARM_QUERY)) {
					returnValue = true;
				} else if (localname.equalsIgnoreCase(TAG_PARM_ERROR)) {
					returnValue = true;
				} else if (localname.equalsIgnoreCase(TAG_PARM_QUERY_ERROR)) {
					returnValue = true;
				}
			}
		}
		return  returnValue;
	}

	public boolean isQuery(Node node)
	{
		boolean returnValue = false;
		if (node != null) {
			String localname = node.getLocalName();
			if (localname != null) {
				if (localname.equalsIgnoreCase(TAG_CHAR_QUERY)) {
					returnValue = true;
				} else if (localname.equalsIgnoreCase(TAG_PARM_QUERY)) {
					returnValue = true;
				}
			}
		}
		return  returnValue;
	}

	public boolean isQueryError(Node node)
	{
		boolean returnValue = false;
		if (node != null) {
			String localname = node.getLocalName();
			if (localname != null) {
				if (localname.equalsIgnoreCase(TAG_CHAR_QUERY_ERROR)) {
					returnValue = true;
				} else if (localname.equalsIgnoreCase(TAG_PARM_QUERY_ERROR)) {
					returnValue = true;
				}
			}
		}
		return  returnValue;
	}

	/**
	 * True when construction parsed and serialized the input without an exception.
	 */
	public boolean isValid()
	{
		return valid;
	}

	@Override
	public String toString()
	{
		// No delimiters are added, so the text has no newlines; loadDocument relies on this exact
		// form when comparing against its error strings.
		return toXmlWholeDoc(false);
	}

	/**
	 * Rebuilds XML for rootNode, or for the whole Document when it is null, choosing a branch by
	 * node kind. A parm becomes one tag; a characteristic becomes an open tag, its children
	 * converted recursively, and a matching close tag. With includeHighLowDelimiters each element
	 * is followed by "\n". A BadNodeException from this node's own child walk replaces this call's
	 * result; a deeper call handles its own, so its error is embedded in the parent output.
	 */
	public String toXml(Node rootNode, boolean includeHighLowDelimiters)
	{
		boolean isCharError = false;
		String newLine = "";
		if (includeHighLowDelimiters)
			newLine = "\n";
		String result = null;
		if (rootNode == null) rootNode = this.doc;

		try {
			if (isParm(rootNode)) {
				// A string stored on the node as user data under the key "text" takes precedence
				// and is emitted verbatim instead of a rebuilt tag.
				String pvString = (String) rootNode.getUserData("text");
				if (pvString != null && pvString != "") {
					result = pvString + newLine;
				}
				else {
					String name = getParmName(rootNode);
					// A parm without a name attribute becomes parm-error name="unknown"
					// desc="missing parm".
					if (name == null) result = formParmError(ERR_UNKNOWN, ERR_MISSING + " parm") + newLine;
					else {
						if (isQuery(rootNode)) {
							result = formParmQuery(name) + newLine;
						}
						else {
							String value = getParmValue(rootNode);
							if (isError(rootNode)) {
								// If a parm-error lacks a desc attribute, getNamedItem returns
								// null and the resulting NullPointerException is not caught in
								// this method.
								String desc = rootNode.getAttributes().getNamedItem(TAG_DESC).getNodeValue();
								result = formParmError(name, value, desc) + newLine;
							}
							else if (isQueryError(rootNode)) {
								String desc = rootNode.getAttributes().getNamedItem(TAG_DESC).getNodeValue();
								result = formParmQueryError(name, desc) + newLine;
							}
							else if (value != null) {
								// Example: <parm name="A" value="1"/> is re-emitted unchanged;
								// without the value attribute it becomes a parm-error with desc
								// "missing value".
								result = formParm(name, value) + newLine;
							}
							else result = formParmError(name, ERR_MISSING + " value");
						}
					}
				}
			}
			else if (isCharacteristic(rootNode)) {
				result = "";
				String pvString = (String) rootNode.getUserData("text");
				if (pvString != null && pvString != "") {
					result = pvString + newLine;
				}
				else {
					String type = getCharacteristicType(rootNode);
					// A characteristic with no type attribute in any case becomes
					// characteristic-error type="unknown" desc="missing characteristic".
					if (type == null) result = formCharError(ERR_UNKNOWN, null, ERR_MISSING + " characteristic") + newLine;
					else {
						if (isQuery(rootNode)) {
							// BadNodeException from the child walk goes on to the outer handler
							// that reports "has a bad node".
							try {
								String xmlString = nodeToString(rootNode);
								// The start tag ends at the first '>', so the character before it
								// is '/' when the element serialized as empty. Example:
								// <characteristic-query type="X"/> takes the short form and no
								// children are walked.
								int tagEndPosn = xmlString.indexOf(">");
								char slashChar = xmlString.charAt(tagEndPosn - 1);
								Node attrib = rootNode.getAttributes().getNamedItem(TAG_RECURSIVE);
								// Without a recursive attribute the plain query tags are used;
								// with one, its value is carried into the rebuilt tag. Both forms
								// close with formCharQueryClose.
								if (attrib == null) {
									if (slashChar == '/') {
										result = formCharQuery(type) + newLine;
									}
									else {
										result = "";
										result += formCharQueryOpen(type) + newLine;
										Node nextNode = firstSubNodeStrict(rootNode);
										while (nextNode != null) {
											String nextResult = this.toXml(nextNode, includeHighLowDelimiters);
											if (nextResult == null) return formCharError("recurse", null, "returns null") + newLine;
											result += nextResult;
											nextNode = getNextSubNodeOrThrow(nextNode);
										}
										result += formCharQueryClose() + newLine;
									}
								}
								else {
									if (slashChar == '/') {
										result = formCharQueryRecursive(type, attrib.getNodeValue()) + newLine;
									}
									else {
										result = "";
										result += formCharQueryRecursiveOpen(type, attrib.getNodeValue()) + newLine;
										Node nextNode = firstSubNodeStrict(rootNode);
										while (nextNode != null) {
											String nextResult = this.toXml(nextNode, includeHighLowDelimiters);
											if (nextResult == null) return formCharError("recurse", null, "returns null") + newLine;
											result += nextResult;
											nextNode = getNextSubNodeOrThrow(nextNode);
										}
										result += formCharQueryClose() + newLine;
									}
								}
							} catch (BadNodeException e) {
								// Any other exception, such as one from a null serialization, is
								// swallowed and result keeps what was built so far. An empty
								// result becomes the "empty xml" error below.
								throw e;
							} catch (Exception e) {}
						}
						else if (isQueryError(rootNode)) {
							try {
								// Here a missing desc attribute throws inside the try and is
								// swallowed by the general catch, unlike the characteristic-error
								// branch below.
								String desc = rootNode.getAttributes().getNamedItem(TAG_DESC).getNodeValue();
								String xmlString = nodeToString(rootNode);
								int tagEndPosn = xmlString.indexOf(">");
								char slashChar = xmlString.charAt(tagEndPosn - 1);
								if (slashChar == '/') {
									result = formCharQueryError(type, desc) + newLine;
								}
								else {
									result = "";
									result += formCharQueryErrorOpen(type, desc) + newLine;
									Node nextNode = firstSubNodeStrict(rootNode);
									while (nextNode != null) {
										String nextResult = this.toXml(nextNode, includeHighLowDelimiters);
										if (nextResult == null) return formCharQueryError("recurse", "returns null") + newLine;
										result += nextResult;
										nextNode = getNextSubNodeOrThrow(nextNode);
									}
									result += formCharQueryErrorClose() + newLine;
								}
							} catch (BadNodeException e) {
								throw e;
							} catch (Exception e) {}
						}
						else {
							String openTag;
							// The version, looked up by exact name, is lower-cased by formCharOpen
							// for a plain characteristic but kept as is for an error element.
							Node attrib = rootNode.getAttributes().getNamedItem(TAG_VERSION);
							if (isError(rootNode)) {
								// Makes the close tag match the open tag: characteristic-error
								// elements end with formCharErrorClose, all others with
								// formCharClose.
								isCharError = true;
								String desc = rootNode.getAttributes().getNamedItem(TAG_DESC).getNodeValue();
								if (attrib == null) openTag = formCharErrorOpen(type, null, desc) + newLine;
								else openTag = formCharErrorOpen(type, attrib.getNodeValue(), desc) + newLine;
							}
							else {
								if (attrib == null) {
									openTag = formCharOpen(type) + newLine;
								}
								else {
									openTag = formCharOpen(type, attrib.getNodeValue()) + newLine;
								}
							}
							result = "";
							result += openTag;
							// Children are walked strictly: the first element that is neither
							// characteristic nor parm throws BadNodeException, which this call's
							// outer catch turns into the bad-node error.
							Node nextNode = firstSubNodeStrict(rootNode);
							while (nextNode != null) {
								String nextResult = this.toXml(nextNode, includeHighLowDelimiters);
								if (nextResult == null) return formCharError("recurse", null, "returns null") + newLine;
								result += nextResult;
								nextNode = getNextSubNodeOrThrow(nextNode);
							}
							if (!isCharError) result += formCharClose() + newLine;
							else result += formCharErrorClose() + newLine;
						}

						// Catches the case where a swallowed exception left result empty.
						if (result == null || result.length() == 0) {
							result = formCharError("result", null, "empty xml") + newLine;
						}
					}
				}
			}
			else {
				Node firstNode; // rootNode probably is a doc node
				// Handles the Document, or any node that is neither characteristic nor parm; only
				// its first child decides the shape of the output.
				NodeList list = rootNode.getChildNodes();
				if (list == null) firstNode = rootNode;
				else firstNode = list.item(0); // Get the first child node
				if (firstNode == null) {
					result = formCharError("document", null, "is empty") + newLine;
				}
				else {
					// Bare top-level characteristics with no doc wrapper. Each characteristic
					// sibling is converted and followed by an extra newline, parm siblings are
					// stepped over, and any other sibling throws BadNodeException.
					if (isCharacteristic(firstNode)) {
						result = "";
						while (firstNode != null)
						{
							if (isCharacteristic(firstNode)) {
								String nextResult = toXml(firstNode, includeHighLowDelimiters);
								if (nextResult == null) return formCharError("recurse", null, "returns null") + newLine;
								result += nextResult + newLine; // multiple high-level chars, so add newLine delimiter
							}
							firstNode = getNextSubNodeOrThrow(firstNode);
						}
						if (result == null || result.length() == 0) {
							result = formCharError("result", null, "empty xml") + newLine;
						}
					}
					else if (isDoc(firstNode)) {
						// Wrapped form: characteristics from the first one up to the first sibling
						// that is not text or a characteristic go between doc open and close tags.
						Node characteristicNode = getFirstCharacteristic(firstNode);
						if (characteristicNode == null) {
							result = formDocOpen() + formCharError("document", null, "has no characteristic") + formDocClose() + newLine;
						} else {
							String nextResult = "";
							while (characteristicNode != null) {
								nextResult += toXml(characteristicNode, includeHighLowDelimiters);
								characteristicNode = getNextCharacteristic(characteristicNode);
							}
							result = formDocOpen() + newLine + nextResult + formDocClose() + newLine;
						}
					}
					else {
						// A first child that is neither a characteristic nor the provisioning doc
						// lands here; for example a DOCTYPE node has no local name and yields "is
						// malformed".
						result = formCharError("document", null, "is malformed") + newLine;
					}
				}
			}
		} catch (BadNodeException e) {
			// This string has no doc wrapper and no newline; toXmlWholeDoc wraps it, giving the
			// shape loadDocument matches as outputBadNode.
			result = formCharError("document", null, "has a bad node");
		}
		return result;
	}

	/**
	 * Serializes the whole Document, always wrapped in provisioning doc tags, error results
	 * included, which carry no trailing newline. Unlike toXml(null, ...), a Document whose first
	 * child is a bare characteristic counts as malformed.
	 */
	public String toXmlWholeDoc(boolean includeHighLowDelimiters)
    {
    	String newLine;
    	if (includeHighLowDelimiters) newLine = "\n";
    	else newLine = "";

    	String result = null;
    	Node firstNode; // rootNode probably is a doc node
		NodeList list = doc.getChildNodes();
		if (list == null) firstNode = doc;
		else firstNode = list.item(0); // Get the first child node
		// A Document with no children gives the wrapped empty-document error, the text
		// loadDocument matches as outputEmpty.
		if (firstNode == null) {
			result = formDocOpen() + formCharError("document", null, "is empty") + formDocClose();
		}
		else {
			if (isDoc(firstNode)) {
				Node characteristicNode = getFirstCharacteristic(firstNode);
				if (characteristicNode == null) {
					result = formDocOpen() + formCharError("document", null, "has no characteristic") + formDocClose();
				} else {
					// Process all characteristics
					result = "";
					while (characteristicNode != null) {
						String nextResult = toXml(characteristicNode, includeHighLowDelimiters);
						result += nextResult;
						// Continuation stops at the first sibling that is neither text nor a
						// characteristic-family node.
						characteristicNode = getNextCharacteristic(characteristicNode);
					}
					// Example: <wap-provisioningdoc><characteristic type="A"><parm name="p"
					// value="1"/></characteristic></wap-provisioningdoc> without delimiters is
					// rebuilt as the same text: A opens, its parm is emitted by formParm, then A
					// closes and the doc tags wrap it.
					result = formDocOpen() + newLine + result + formDocClose() + newLine;
				}
			}
			else {
				// Reached when the Document's first child is not an element named
				// wap-provisioningdoc, compared ignoring case.
				result = formDocOpen() + formCharError("document", null, "is malformed") + formDocClose();
			}
		}

		return result;
    }
}
