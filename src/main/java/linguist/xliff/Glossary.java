package linguist.xliff;

import linguist.DefaultXMLElement;
import linguist.XMLElement;

/**
 * A "glossary" element of a file header.
 */
public class Glossary extends DefaultXMLElement {

    public Glossary() {
        super("glossary");
    }

    /** Returns the "external-file" child (its "href" is the path), or null. */
    public XMLElement getExternalFile() {
        return getChild("external-file");
    }
}
