/* Stand-in for the base library's XML DOM node (ObnoRix.XML, absent here), handed on to the JDK's
   org.w3c.dom. */
package ObnoRix.XML;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TElXMLDOMNode {
    protected final Node FNode;

    protected TElXMLDOMNode(Node Node) {
        FNode = Node;
    }

    static TElXMLDOMNode wrap(Node Node) {
        return Node instanceof Element ? new TElXMLDOMElement((Element) Node) : new TElXMLDOMNode(Node);
    }

    public String getNodeName() {
        return FNode.getNodeName();
    }

    public boolean hasChildNodes() {
        return FNode.hasChildNodes();
    }

    public TElXMLDOMNodeList getChildNodes() {
        return new TElXMLDOMNodeList(FNode.getChildNodes());
    }

    public TElXMLDOMDocument getOwnerDocument() {
        return new TElXMLDOMDocument(FNode.getOwnerDocument());
    }

    public TElXMLDOMNode appendChild(TElXMLDOMNode Child) {
        return wrap(FNode.appendChild(Child.FNode));
    }
}
