package linguist.xliff;

import java.util.Locale;
import java.util.function.Predicate;
import linguist.DefaultXMLElement;
import linguist.XMLElement;

/**
 * A "file" element of an XLIFF session.
 */
public class XliffFile extends DefaultXMLElement {

    public XliffFile() {
        super("file");
    }

    public FileHeader getHeader() {
        XMLElement e = getChild("header");
        return e instanceof FileHeader ? (FileHeader) e : null;
    }

    public FileBody getBody() {
        XMLElement e = getChild("body");
        return e instanceof FileBody ? (FileBody) e : null;
    }

    /** Returns the last unit id edited in this file (attribute "lc:last-id"). */
    public String getLastID() {
        return getAttribute("lc:last-id");
    }

    public void setLastID(String id) {
        setAttribute("lc:last-id", id);
    }

    private FileHeader header() {
        FileHeader h = getHeader();
        if (h == null) {
            h = new FileHeader();
            getContents().add(0, h);
        }
        return h;
    }

    private static DefaultXMLElement externalFile(String href, String uid) {
        DefaultXMLElement ext = new DefaultXMLElement("external-file");
        ext.setAttribute("href", href);
        ext.setAttribute("uid", uid);
        return ext;
    }

    /** Adds a glossary with an external file to the header. */
    public void addGlossary(String href, String uid) {
        Glossary g = new Glossary();
        g.addContent(externalFile(href, uid));
        header().addContent(g);
    }

    /** Removes the header's glossaries whose external file is href. */
    public void removeGlossary(String href) {
        removeFromHeader(Glossary.class, ext -> href.equals(ext.getAttribute("href")));
    }

    /** Adds a reference with an external file to the header. */
    public void addReference(String href, String uid) {
        Reference r = new Reference();
        r.addContent(externalFile(href, uid));
        header().addContent(r);
    }

    /** Removes the header's references whose external file is href. */
    public void removeReference(String href) {
        removeFromHeader(Reference.class, ext -> href.equals(ext.getAttribute("href")));
    }

    /** Returns the href of the first reference whose external file has the uid, or null. */
    public String getReference(String uid) {
        FileHeader h = getHeader();
        if (h != null) {
            for (Reference r : h.getReferences()) {
                XMLElement ext = r.getExternalFile();
                if (ext != null && uid.equals(ext.getAttribute("uid"))) {
                    return ext.getAttribute("href");
                }
            }
        }
        return null;
    }

    /** Removes the references whose uid is "LibreOffice" (any case). */
    public void removeLibreOfficeReference() {
        removeFromHeader(Reference.class, ext -> "libreoffice".equalsIgnoreCase(ext.getAttribute("uid")));
    }

    /** Removes the header's glossaries or references whose external file passes the test. */
    private void removeFromHeader(Class<? extends DefaultXMLElement> type, Predicate<XMLElement> test) {
        FileHeader h = getHeader();
        if (h != null) {
            for (DefaultXMLElement e : h.getChildren(type)) {
                XMLElement ext = e.getChild("external-file");
                if (ext != null && test.test(ext)) {
                    h.removeChild(e);
                }
            }
        }
    }

    /** Returns the path of the translatable opened for this file (attribute "lc:translatable"), or null. */
    public String getTranslatablePath() {
        return getAttribute("lc:translatable");
    }

    public Locale getSourceLocale() {
        return locale(getAttribute("source-language"));
    }

    public Locale getTargetLocale() {
        return locale(getAttribute("target-language"));
    }

    private static Locale locale(String tag) {
        return tag == null ? null : Locale.forLanguageTag(tag);
    }
}
