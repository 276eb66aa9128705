/* Stand-in for the base library's XML DOM document (ObnoRix.XML, absent here), on the JDK's
   DocumentBuilder. */
package ObnoRix.XML;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class TElXMLDOMDocument extends TElXMLDOMNode {
    /** A new, empty document. */
    public TElXMLDOMDocument() {
        super(newDocument());
    }

    TElXMLDOMDocument(Document Doc) {
        super(Doc);
    }

    private static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public TElXMLDOMElement createElement(String Name) {
        return new TElXMLDOMElement(((Document) FNode).createElement(Name));
    }
}
