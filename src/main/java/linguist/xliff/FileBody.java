package linguist.xliff;

import java.util.AbstractList;
import java.util.List;
import linguist.DefaultXMLElement;

/**
 * The "body" element of a file: the trans-units.
 */
public class FileBody extends DefaultXMLElement {

    public FileBody() {
        super("body");
    }

    /**
     * Returns a live list of the units: changes to it change the body's contents.
     */
    public List<XLIFFUnit> getTransUnits() {
        return new AbstractList<XLIFFUnit>() {
            @Override
            public XLIFFUnit get(int i) {
                return (XLIFFUnit) getContents().get(position(i));
            }

            @Override
            public int size() {
                int n = 0;
                for (Object o : getContents()) {
                    if (o instanceof XLIFFUnit) {
                        n++;
                    }
                }
                return n;
            }

            @Override
            public XLIFFUnit set(int i, XLIFFUnit u) {
                return (XLIFFUnit) getContents().set(position(i), u);
            }

            @Override
            public void add(int i, XLIFFUnit u) {
                getContents().add(i == size() ? getContents().size() : position(i), u);
                modCount++;
            }

            @Override
            public XLIFFUnit remove(int i) {
                modCount++;
                return (XLIFFUnit) getContents().remove(position(i));
            }
        };
    }

    // Index in the contents of unit i.
    private int position(int i) {
        int n = 0;
        List<Object> contents = getContents();
        for (int k = 0; k < contents.size(); k++) {
            if (contents.get(k) instanceof XLIFFUnit) {
                if (n == i) {
                    return k;
                }
                n++;
            }
        }
        throw new IndexOutOfBoundsException("Unit " + i + " of " + n);
    }

    /**
     * Adds a unit with the id, source and target (no target element when target is null).
     */
    public XLIFFUnit addUnit(String id, String source, String target) {
        XLIFFUnit u = new XLIFFUnit();
        u.setAttribute("id", id);
        u.setSourceText(source);
        if (target != null) {
            u.setTargetText(target);
        }
        addContent(u);
        return u;
    }

    public boolean removeUnit(XLIFFUnit u) {
        return removeChild(u);
    }
}
