package linguist.xliff;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import linguist.DefaultXMLElement;
import linguist.Workflow;
import linguist.XMLElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Root of an XLIFF 1.2 session file ("xliff").
 */
public class XLIFF extends DefaultXMLElement {

    public static int unitCounter = 0;
    public static int fileCounter = 0;
    public static int firstPassCounter = 0;

    static {
        factories.put("xliff", XLIFF::new);
        factories.put("file", XliffFile::new);
        factories.put("header", FileHeader::new);
        factories.put("body", FileBody::new);
        factories.put("trans-unit", XLIFFUnit::new);
        factories.put("context-group", ContextGroup::new);
        factories.put("glossary", Glossary::new);
        factories.put("reference", Reference::new);
    }

    public boolean isCrackerXLIFF;
    public boolean isExternalToolXLIFF;
    public boolean saved;

    private String path;
    private XliffFile currentFile;
    private XLIFFView view;
    private Workflow workflow;

    public XLIFF() {
        super("xliff");
    }

    /**
     * Reads an XLIFF file. Unknown elements and attributes are kept; comments are dropped.
     *
     * @throws Exception when the file cannot be parsed or its root is not "xliff"
     */
    public static XLIFF load(File f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Element root = dbf.newDocumentBuilder().parse(f).getDocumentElement();
        if (!root.getTagName().equals("xliff")) {
            throw new Exception("Not an XLIFF file: " + f.getPath());
        }
        XLIFF xliff = (XLIFF) fromDOM(root);
        xliff.setPath(f.getPath());
        xliff.isCrackerXLIFF = xliff.getAttribute("xmlns:lc") != null;
        xliff.isExternalToolXLIFF = !xliff.isCrackerXLIFF;
        for (XLIFFUnit u : xliff.getAllUnits()) {
            try {
                int id = Integer.parseInt(u.getId());
                if (id >= unitCounter) {
                    unitCounter = id + 1;
                }
            } catch (NumberFormatException e) {
                // not a number: it does not take part in the counter
            }
        }
        xliff.saved = true;
        return xliff;
    }

    private static DefaultXMLElement fromDOM(Element e) {
        DefaultXMLElement x = DefaultXMLElement.create(e.getTagName());
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            x.setAttribute(a.getNodeName(), a.getNodeValue());
        }
        NodeList nodes = e.getChildNodes();
        boolean hasElements = false;
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                hasElements = true;
            }
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            } else if (n.getNodeType() == Node.ELEMENT_NODE) {
                addText(x, text, hasElements);
                x.addContent(fromDOM((Element) n));
            }
        }
        addText(x, text, hasElements);
        return x;
    }

    // Whitespace between child elements is layout, not content: it is dropped so that saving
    // with indentation does not pile it up.
    private static void addText(DefaultXMLElement x, StringBuilder text, boolean hasElements) {
        String s = text.toString();
        text.setLength(0);
        if (s.isEmpty() || (hasElements && s.isBlank() && s.indexOf('\n') != -1)) {
            return;
        }
        x.addContent(s);
    }

    /**
     * Writes the tree as UTF-8 XML. Elements that hold only elements are indented here, since the
     * Transformer's own indentation would add whitespace inside mixed text such as a source with
     * inline tags.
     */
    public void save(File f) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(toDOM(doc, this, "\n"));
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        // Written beside the file and then moved over it, so that a failed write leaves the
        // session file as it was.
        File tmp = File.createTempFile(f.getName() + ".", ".tmp", dir);
        try {
            try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                t.transform(new DOMSource(doc), new StreamResult(w));
                w.write("\n");
            }
            try {
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(tmp.toPath());
        }
        saved = true;
    }

    private static Element toDOM(Document doc, XMLElement x, String indent) {
        Element e = doc.createElement(x.getName());
        if (x instanceof DefaultXMLElement) {
            for (Map.Entry<String, String> a : ((DefaultXMLElement) x).getAttributes().entrySet()) {
                e.setAttribute(a.getKey(), xmlChars(a.getValue()));
            }
        }
        boolean onlyElements = true;
        for (Object o : x.getContents()) {
            if (!(o instanceof XMLElement) && o != null && !o.toString().isEmpty()) {
                onlyElements = false;
            }
        }
        String inner = indent + "  ";
        for (Object o : x.getContents()) {
            if (o instanceof XMLElement) {
                if (onlyElements) {
                    e.appendChild(doc.createTextNode(inner));
                }
                e.appendChild(toDOM(doc, (XMLElement) o, inner));
            } else if (o != null && !o.toString().isEmpty()) {
                e.appendChild(doc.createTextNode(xmlChars(o.toString())));
            }
        }
        if (onlyElements && e.hasChildNodes()) {
            e.appendChild(doc.createTextNode(indent));
        }
        return e;
    }

    // Drops characters that XML 1.0 cannot hold (e.g. control characters from the clipboard),
    // which would make the saved file unreadable.
    private static String xmlChars(String s) {
        return s.replaceAll("[^\\t\\n\\r\\x{20}-\\x{D7FF}\\x{E000}-\\x{FFFD}\\x{10000}-\\x{10FFFF}]", "");
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** Returns the files (a copy: removing files while going through it is safe). */
    public List<XliffFile> getFiles() {
        return getChildren(XliffFile.class);
    }

    /** Returns file i, or null when there is no such file. */
    public XliffFile getFile(int i) {
        List<XliffFile> files = getFiles();
        return i >= 0 && i < files.size() ? files.get(i) : null;
    }

    /** Returns the file set by setCurrentFile while it is in the session, else the first file. */
    public XliffFile getCurrentFile() {
        if (currentFile != null && getContents().contains(currentFile)) {
            return currentFile;
        }
        return getFile(0);
    }

    public void setCurrentFile(XliffFile f) {
        currentFile = f;
    }

    /**
     * Adds a plaintext file with an empty header and body.
     */
    public XliffFile addFile(String srcLang, String trgLang, String original) {
        XliffFile f = new XliffFile();
        f.setAttribute("source-language", srcLang);
        f.setAttribute("target-language", trgLang);
        f.setAttribute("original", original);
        f.setAttribute("datatype", "plaintext");
        f.setAttribute("tool-id", "Linguist");
        f.addContent(new FileHeader());
        f.addContent(new FileBody());
        addContent(f);
        return f;
    }

    /** Returns the glue mode (attribute "lc:glue"). */
    public String getGlueMode() {
        return getAttribute("lc:glue");
    }

    /** Returns the last unit id edited (attribute "lc:last-id"). */
    public String getLastID() {
        return getAttribute("lc:last-id");
    }

    public void setLastID(String id) {
        setAttribute("lc:last-id", id);
    }

    public XLIFFView getView() {
        return view;
    }

    public void setView(XLIFFView v) {
        view = v;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public void setWorkflow(Workflow w) {
        workflow = w;
    }

    public void spacedRepetition(boolean on) {
        if (getView() != null) {
            getView().spacedRepetition(on);
        }
    }

    /** Returns the units of all files, in order. */
    public List<XLIFFUnit> getAllUnits() {
        List<XLIFFUnit> list = new ArrayList<>();
        for (XliffFile f : getFiles()) {
            FileBody body = f.getBody();
            if (body != null) {
                list.addAll(body.getTransUnits());
            }
        }
        return list;
    }

    /** Returns the next unit id from unitCounter. */
    public static String newUnitId() {
        return String.valueOf(unitCounter++);
    }
}
