package linguist.xliff;

import java.util.ArrayList;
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
        List<Glossary> list = new ArrayList<>();
        for (Object o : getContents()) {
            if (o instanceof Glossary) {
                list.add((Glossary) o);
            }
        }
        return list;
    }

    public List<Reference> getReferences() {
        List<Reference> list = new ArrayList<>();
        for (Object o : getContents()) {
            if (o instanceof Reference) {
                list.add((Reference) o);
            }
        }
        return list;
    }
}
