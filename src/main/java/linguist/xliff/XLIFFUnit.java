package linguist.xliff;

import java.util.List;
import linguist.DefaultXMLElement;
import linguist.XMLElement;
import linguist.XMLHelper;

/**
 * A "trans-unit": source phrase, target translation, context groups and learning state.
 */
public class XLIFFUnit extends DefaultXMLElement {

    public XLIFFUnit() {
        super("trans-unit");
    }

    public String getId() {
        return getAttribute("id");
    }

    /** Returns the "source" element, or null. */
    public DefaultXMLElement getSource() {
        return (DefaultXMLElement) getChild("source");
    }

    /**
     * Returns the "target" element, created after the source when missing; an empty target gets
     * one empty text so that its content 0 can be set.
     */
    public DefaultXMLElement getTarget() {
        DefaultXMLElement t = (DefaultXMLElement) getChild("target");
        if (t == null) {
            t = new DefaultXMLElement("target");
            DefaultXMLElement s = getSource();
            getContents().add(s == null ? getContents().size() : getContents().indexOf(s) + 1, t);
        }
        if (t.getContents().isEmpty()) {
            t.addContent("");
        }
        return t;
    }

    public String getSourceText() {
        DefaultXMLElement s = getSource();
        return s == null ? "" : s.getText();
    }

    public String getTargetText() {
        XMLElement t = getChild("target");
        return t == null ? "" : t.getText();
    }

    public void setSourceText(String text) {
        DefaultXMLElement s = getSource();
        if (s == null) {
            s = new DefaultXMLElement("source");
            getContents().add(0, s);
        }
        s.setText(text);
    }

    public void setTargetText(String text) {
        getTarget().setText(text);
    }

    public List<ContextGroup> getContextGroups() {
        return getChildren(ContextGroup.class);
    }

    /**
     * Adds a context of the type (e.g. "user", "ai") with the text to the unit's first context group.
     */
    public void addContext(String type, String text) {
        List<ContextGroup> groups = getContextGroups();
        ContextGroup g;
        if (groups.isEmpty()) {
            g = new ContextGroup();
            addContent(g);
        } else {
            g = groups.get(0);
        }
        DefaultXMLElement c = new DefaultXMLElement("context");
        c.setAttribute("context-type", type);
        c.setText(text);
        g.addContent(c);
    }

    /**
     * Returns the contexts' texts as HTML lines for a tooltip, or "" when there are none.
     */
    public String getContext() {
        StringBuilder sb = new StringBuilder();
        for (ContextGroup g : getContextGroups()) {
            for (DefaultXMLElement c : g.getContexts()) {
                String s = c.getText();
                if (!s.isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append("<br><br>");
                    }
                    sb.append(XMLHelper.escape(s).replace("\n", "<br>"));
                }
            }
        }
        if (sb.length() == 0) {
            return "";
        }
        return "<html><body>" + sb + "</body></html>";
    }

    /** Returns when the unit was added in ms ("learn:date"), 0 when unknown. */
    public long getDate() {
        String d = getAttribute("learn:date");
        return d == null ? 0 : Long.parseLong(d);
    }

    public void setDate(long date) {
        setAttribute("learn:date", String.valueOf(date));
    }

    /** Returns the last test answer ("learn:answer"), or null. */
    public String getAnswer() {
        return getAttribute("learn:answer");
    }

    public void setAnswer(String answer) {
        setAttribute("learn:answer", answer);
    }
}
