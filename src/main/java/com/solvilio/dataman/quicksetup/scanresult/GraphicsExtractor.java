/*
 * Parses the SVG text into a DOM, removes every top-level g element whose id differs from the
 * wanted one, and serializes what is left. Elements other than g, text nodes and deeper groups
 * stay, so shared definitions survive.
 */
package com.solvilio.dataman.quicksetup.scanresult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Cuts one result's overlay out of the reader's SVG graphics: the reader draws each result as a
 * group directly under the root, whose id is the result id.
 */
final class GraphicsExtractor {

    private GraphicsExtractor() {
    }

    static String extract(String graphicsXml, String resultId) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(graphicsXml)));
        Element root = document.getDocumentElement();
        Node child = root.getFirstChild();
        while (child != null) {
            // The sibling is read before any removal, because a removed node no longer has a next
            // sibling and the walk would stop there.
            Node next = child.getNextSibling();
            if (child instanceof Element && "g".equals(((Element) child).getTagName())
                    && !resultId.equals(((Element) child).getAttribute("id"))) {
                // For groups with ids "1" and "2" and resultId "2", only group "2" remains.
                root.removeChild(child);
            }
            child = next;
        }
        StringWriter writer = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }
}
