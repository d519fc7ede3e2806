package xyz.quaverex.picturejam.Collage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Reading and writing of the "ph" documents: the template packs' models.xml and the project file.
 */
public class XML {

    /**
     * Thrown for a template written for a newer version of the app.
     */
    public static class InsufficientVersion extends Exception {
        InsufficientVersion(int version) {
            super("Template xml-version " + version + " is newer than " + SUPPORTED_VERSION);
        }
    }

    static final String NS = "http://quaverex.xyz";
    /** The newest template xml-version this app reads */
    static final int SUPPORTED_VERSION = 2;

    static Document parse(InputStream stream) throws IOException, SAXException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(stream);
        }
        catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
    }

    static Document newDocument() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    static String toString(Document document) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends a new ph element to parent and returns it.
     */
    static Element append(Document document, Node parent, String name) {
        Element element = document.createElementNS(NS, "ph:" + name);
        parent.appendChild(element);
        return element;
    }

    /**
     * Returns the ph child elements of parent with the given name.
     */
    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && NS.equals(node.getNamespaceURI()) && name.equals(node.getLocalName()))
                list.add((Element) node);
        return list;
    }

    /**
     * Returns the first ph child element of parent with the given name, or null.
     */
    static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }
}
