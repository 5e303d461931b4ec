// Stand-in for the outside framework's XmlUtil: a small DOM over org.w3c.
package io.dcloud.common.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class XmlUtil {
	/** An element of a parsed document. */
	public static class DHNode {
		final Element element;

		DHNode(Element element) {
			this.element = element;
		}
	}

	/** The root element of the XML; null when it cannot be parsed. */
	public static DHNode XML_Parser(InputStream in) {
		try {
			return new DHNode(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
		} catch (Exception e) {
			return null;
		}
	}

	/** The attribute's value; null when the node or the attribute is missing. */
	public static String getAttributeValue(DHNode node, String name) {
		return node == null || !node.element.hasAttribute(name) ? null : node.element.getAttribute(name);
	}

	/** The first child element of that name, or null. */
	public static DHNode getElement(DHNode node, String name) {
		ArrayList<DHNode> list = getElements(node, name);
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	/** The child elements of that name, in order; null for a null node. */
	public static ArrayList<DHNode> getElements(DHNode node, String name) {
		if (node == null) {
			return null;
		}
		ArrayList<DHNode> list = new ArrayList<DHNode>();
		NodeList children = node.element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element && name.equals(child.getNodeName())) {
				list.add(new DHNode((Element) child));
			}
		}
		return list;
	}
}
