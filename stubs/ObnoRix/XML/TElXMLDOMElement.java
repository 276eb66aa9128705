/* Stand-in for the base library's XML DOM element (ObnoRix.XML, absent here), handed
   on to the JDK's org.w3c.dom.Element. */
package ObnoRix.XML;

import org.w3c.dom.Element;

public class TElXMLDOMElement extends TElXMLDOMNode {
    TElXMLDOMElement(Element Element) {
        super(Element);
    }

    public String getAttribute(String Name) {
        return ((Element) FNode).getAttribute(Name);
    }

    public void setAttribute(String Name, String Value) {
        ((Element) FNode).setAttribute(Name, Value);
    }

    public String getTextContent() {
        return FNode.getTextContent();
    }

    public void setTextContent(String Value) {
        FNode.setTextContent(Value);
    }
}
