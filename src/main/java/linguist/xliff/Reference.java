package linguist.xliff;

import linguist.DefaultXMLElement;
import linguist.XMLElement;

/**
 * A "reference" element of a file header.
 */
public class Reference extends DefaultXMLElement {

    public Reference() {
        super("reference");
    }

    /** Returns the "external-file" child (its "href" is the path), or null. */
    public XMLElement getExternalFile() {
        return getChild("external-file");
    }
}
