package linguist.xliff;

import java.util.List;
import linguist.DefaultXMLElement;

/**
 * The "header" element of a file: glossaries and references.
 */
public class FileHeader extends DefaultXMLElement {

    public FileHeader() {
        super("header");
    }

    public List<Glossary> getGlossaries() {
        return getChildren(Glossary.class);
    }

    public List<Reference> getReferences() {
        return getChildren(Reference.class);
    }
}
