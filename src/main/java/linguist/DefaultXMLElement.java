/*
 * Models an XML element as a name, an insertion-ordered attribute map and a mixed list of child
 * elements and text. create picks a registered subclass by element name, so parsed trees hold
 * typed elements. getText flattens the nested content into one string.
 */
package linguist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Plain XML element with attributes kept in their order.
 */
public class DefaultXMLElement implements XMLElement {

    /**
     * Element classes by element name; create uses them so that parsing builds typed elements.
     */
    public static final Map<String, Supplier<DefaultXMLElement>> factories = new HashMap<>();

    private String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Object> contents = new ArrayList<>();

    public DefaultXMLElement() {
    }

    public DefaultXMLElement(String name) {
        this.name = name;
    }

    /**
     * Creates the element class registered for the name, else a DefaultXMLElement.
     */
    public static DefaultXMLElement create(String name) {
        Supplier<DefaultXMLElement> f = factories.get(name);
        // The name is set here after construction, so a registered supplier need not set it; an
        // unregistered name yields a plain element.
        DefaultXMLElement e = f != null ? f.get() : new DefaultXMLElement();
        e.setName(name);
        return e;
    }

    /** Returns the attributes in their order (live map). */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /** Sets the attribute; a null value removes it. */
    @Override
    public void setAttribute(String name, String value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Override
    public List<Object> getContents() {
        return contents;
    }

    @Override
    public Object getContent(int i) {
        // Out-of-range indexes return null here, whereas setContent throws for them because
        // List.set checks its bounds.
        return i >= 0 && i < contents.size() ? contents.get(i) : null;
    }

    @Override
    public void setContent(int i, Object o) {
        contents.set(i, o);
    }

    @Override
    public void addContent(Object o) {
        contents.add(o);
    }

    /** Returns the direct child elements of the class, in order (a new list). */
    public <T> List<T> getChildren(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Object o : contents) {
            // isInstance also matches subclasses, so asking for DefaultXMLElement also returns the
            // typed children built by create.
            if (type.isInstance(o)) {
                list.add(type.cast(o));
            }
        }
        return list;
    }

    @Override
    public XMLElement getChild(String name) {
        for (Object o : contents) {
            // Returns the first child element with the name; text entries are skipped.
            if (o instanceof XMLElement && name.equals(((XMLElement) o).getName())) {
                return (XMLElement) o;
            }
        }
        return null;
    }

    @Override
    public boolean removeChild(XMLElement e) {
        for (int i = 0; i < contents.size(); i++) {
            // Compared by identity, not equals, so only that exact object is removed, and only its
            // first occurrence.
            if (contents.get(i) == e) {
                contents.remove(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (Object o : contents) {
            if (o instanceof XMLElement) {
                // Recurses into child elements, so contents "a", a child with text "b", then "c"
                // give "abc"; null entries add nothing.
                sb.append(((XMLElement) o).getText());
            } else if (o != null) {
                sb.append(o);
            }
        }
        return sb.toString();
    }

    @Override
    public void setText(String s) {
        // Drops every child element too, leaving the string as the only content.
        contents.clear();
        contents.add(s);
    }
}
