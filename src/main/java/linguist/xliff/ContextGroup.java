/*
 * Models a context-group element and picks out its context children.
 */
package linguist.xliff;

import java.util.ArrayList;
import java.util.List;
import linguist.DefaultXMLElement;

/**
 * A "context-group" of a unit: "context" elements with a context-type ("user", "ai").
 */
public class ContextGroup extends DefaultXMLElement {

    public ContextGroup() {
        super("context-group");
    }

    public List<DefaultXMLElement> getContexts() {
        List<DefaultXMLElement> list = new ArrayList<>();
        // Text and any other child elements are skipped; the result is a new list, so changing it
        // leaves the group as it is.
        for (Object o : getContents()) {
            if (o instanceof DefaultXMLElement && "context".equals(((DefaultXMLElement) o).getName())) {
                list.add((DefaultXMLElement) o);
            }
        }
        return list;
    }
}
