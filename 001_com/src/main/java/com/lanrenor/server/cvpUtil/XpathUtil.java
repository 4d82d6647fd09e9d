package com.lanrenor.server.cvpUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Picks one node out of an XML text with an XPath expression, as a row of names and values.
 */
public class XpathUtil
{
	/**
	 * The first node the expression selects: an element with child elements gives each child's
	 * name and text, any other node its own name (a text node its parent's) and text. Empty when
	 * nothing is selected.
	 */
	public static HashMap<Object, Object> evalSingleRow(String xml, String xpath) throws XPathExpressionException, SAXException
	{
		HashMap<Object, Object> row = new HashMap<Object, Object>();
		Document document;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// These three features stop the parser from reading external entities or an external
			// DTD named in the XML. Only the given text is parsed.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}
		catch (ParserConfigurationException e)
		{
			throw new IllegalStateException(e);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		// The result must be a node-set. An expression that yields a string, number or boolean
		// throws XPathExpressionException instead.
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET);
		if (nodes.getLength() == 0)
			return row;
		Node node = nodes.item(0);
		// Only direct child elements count, so whitespace text between them is skipped. When a
		// child name repeats, the last one wins: <a><b>1</b><b>2</b></a> gives {b=2}.
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE)
				row.put(child.getNodeName(), child.getTextContent());
		}
		// This fallback covers a leaf element, an attribute or a text node. A text node's own name
		// is "#text", so its parent's name is used instead.
		if (row.isEmpty())
			row.put(node.getNodeType() == Node.TEXT_NODE ? node.getParentNode().getNodeName() : node.getNodeName(), node.getTextContent());
		return row;
	}
}
