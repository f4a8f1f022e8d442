/*
 * Checks that XmlDoc renders a parsed provisioning document back unchanged, replaces the whole
 * document with one characteristic-error when parsing fails, keeps a raw ampersand in a value, and
 * renders a node's user text in place of the node.
 */
package com.symbol.tool.xmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Node;

public class XmlDocTest
{

	@Test
	public void parsesAndRendersDocument()
	{
		String xml = "<wap-provisioningdoc><characteristic type=\"A\">"
				+ "<parm name=\"p\" value=\"1\"/><parm-query name=\"q\"/>"
				+ "<characteristic type=\"B\"><parm name=\"r\" value=\"2\"/></characteristic>"
				+ "</characteristic></wap-provisioningdoc>";
		XmlDoc doc = new XmlDoc(xml);
		assertTrue(doc.isValid());
		// Nested characteristics and parm-queries render exactly as written.
		assertEquals(xml, doc.toString());
		// Whitespace between top-level characteristics does not end the document
		assertEquals("<wap-provisioningdoc><characteristic type=\"A\"></characteristic><characteristic type=\"B\"></characteristic></wap-provisioningdoc>",
				new XmlDoc("<wap-provisioningdoc>\n\t<characteristic type=\"A\"/>\n\t<characteristic type=\"B\"/>\n</wap-provisioningdoc>").toString());
	}


	@Test
	public void parserErrorsReplaceDocument()
	{
		// Each failure yields a single characteristic-error: a semantic error for a parm directly
		// under the root, and a syntax error for a wrong root or an unknown element inside a
		// characteristic.
		assertEquals("<wap-provisioningdoc><characteristic-error type=\"XmlParser Semantic Error\" desc=\"has no characteristic\"></characteristic-error></wap-provisioningdoc>",
				new XmlDoc("<wap-provisioningdoc><parm name=\"p\" value=\"1\"/></wap-provisioningdoc>").toString());
		assertEquals("<wap-provisioningdoc><characteristic-error type=\"XmlParser Syntax Error\" desc=\"is malformed\"></characteristic-error></wap-provisioningdoc>",
				new XmlDoc("<other><characteristic type=\"A\"/></other>").toString());
		assertEquals("<wap-provisioningdoc><characteristic-error type=\"XmlParser Syntax Error\" desc=\"has a bad node\"></characteristic-error></wap-provisioningdoc>",
				new XmlDoc("<wap-provisioningdoc><characteristic type=\"A\"><stray/></characteristic></wap-provisioningdoc>").toString());
	}


	@Test
	public void ampersandInValueSurvives()
	{
		// The unescaped ampersand, which standard XML rejects in an attribute, is accepted and
		// read back as written.
		XmlDoc doc = new XmlDoc("<wap-provisioningdoc><characteristic type=\"A\"><parm name=\"p\" value=\"a&b\"/></characteristic></wap-provisioningdoc>");
		Node parm = doc.getFirstSubNode(doc.getFirstCharacteristic(null));
		assertEquals("a&b", doc.getParmValue(parm));
	}


	@Test
	public void userTextRendersInPlaceOfNode()
	{
		XmlDoc doc = new XmlDoc("<wap-provisioningdoc><characteristic type=\"A\"><parm name=\"p\" value=\"1\"/></characteristic></wap-provisioningdoc>");
		Node parm = doc.getFirstSubNode(doc.getFirstCharacteristic(null));
		// The key text matches the service's USER_TEXT, and the parm-error is rendered self-closed
		// where the parm was, inside the characteristic's open and close tags.
		parm.setUserData("text", XmlDoc.formParmError("p", "1", "bad"), null);
		assertEquals("<wap-provisioningdoc><characteristic type=\"A\"><parm-error name=\"p\" value=\"1\" desc=\"bad\"/></characteristic></wap-provisioningdoc>",
				doc.toString());
	}

}
