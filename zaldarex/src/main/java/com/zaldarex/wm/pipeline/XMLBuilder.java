/*
 * Renders a SyncDataElementNode tree as indented XML text. Each node becomes an element that
 * carries its escaped attributes, and its children are nested two spaces deeper. A node with no
 * children is written as a self-closing tag.
 */
package com.zaldarex.wm.pipeline;

import java.util.Iterator;

class XMLBuilder
{

	/**
	 * Convert the node to XML output
	 */
	public static String toString(SyncDataElementNode node)
	{
		StringBuffer d = new StringBuffer();
		X_build(d, node, "");
		return d.toString();
	}

	private static void X_build(StringBuffer doc, SyncDataElementNode node, String indent)
	{
		doc.append(indent);
		doc.append('<');
		doc.append(node.getName());
		Iterator i = node.getAttributeNames();
		while ( i.hasNext() )
		{
			doc.append(' ');
			String n = (String)i.next();
			doc.append(n);
			doc.append("='");
			// String.valueOf turns a null attribute value into the text "null" before it is
			// escaped.
			doc.append(X_escapeAttribute(String.valueOf(node.getAttributeValue(n))));
			doc.append("'");			
		}
		// For example, a leaf named item at indent "  " with attribute id=5 produces "  <item
		// id='5'/>".
		if ( node.getChildCount() == 0 )
			doc.append("/>\n");
		else
		{
			doc.append(">\n");
			for ( int j = 0; j < node.getChildCount(); j++ )
				X_build(doc, node.getChild(j), indent + "  ");
			doc.append(indent);
			doc.append("</");
			doc.append(node.getName());
			doc.append(">\n");
		}
	}

	/**
	 * Escape characters that would break a quoted attribute value
	 */
	private static String X_escapeAttribute(String value)
	{
		StringBuffer escaped = new StringBuffer();
		for ( int k = 0; k < value.length(); k++ )
		{
			char c = value.charAt(k);
			if ( c == '&' )
				escaped.append("&amp;");
			else if ( c == '<' )
				escaped.append("&lt;");
			else if ( c == '\'' )
				escaped.append("&apos;");
			else if ( c == '"' )
				escaped.append("&quot;");
			else
				escaped.append(c);
		}
		return escaped.toString();
	}
}
