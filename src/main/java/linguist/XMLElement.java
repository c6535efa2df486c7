package linguist;

import java.util.List;

/**
 * An XML element: a name, ordered attributes and contents (String text and XMLElement children).
 */
public interface XMLElement {

    String getName();

    void setName(String name);

    /** Returns the attribute's value, or null when it is absent. */
    String getAttribute(String name);

    /** Sets the attribute; a null value removes it. */
    void setAttribute(String name, String value);

    /** Returns the live list of contents: String text and XMLElement children, in order. */
    List<Object> getContents();

    /** Returns content i, or null when there is no such content. */
    Object getContent(int i);

    void setContent(int i, Object o);

    void addContent(Object o);

    /** Returns the first direct child element with the given name, or null. */
    XMLElement getChild(String name);

    boolean removeChild(XMLElement e);

    /** Returns all text inside the element, children included, concatenated. */
    String getText();

    /** Replaces the contents with one text. */
    void setText(String s);
}
