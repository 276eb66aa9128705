/* Stand-in for the base library's XML DOM node list (ObnoRix.XML, absent here), handed
   on to the JDK's org.w3c.dom.NodeList. */
package ObnoRix.XML;

import org.w3c.dom.NodeList;

public class TElXMLDOMNodeList {
    protected final NodeList FList;

    TElXMLDOMNodeList(NodeList List) {
        FList = List;
    }

    public int getLength() {
        return FList.getLength();
    }

    public TElXMLDOMNode getItem(int Index) {
        return TElXMLDOMNode.wrap(FList.item(Index));
    }
}
