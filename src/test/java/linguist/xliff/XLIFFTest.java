package linguist.xliff;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import linguist.DefaultXMLElement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XLIFFTest {

    @TempDir
    File dir;

    @Test
    void saveAndLoadKeepUnits() throws Exception {
        XLIFF.unitCounter = 0;
        XLIFF x = new XLIFF();
        x.setAttribute("version", "1.2");
        x.setAttribute("xmlns:learn", "urn:linguist:learn");
        XliffFile f = x.addFile("de", "en", "session");
        FileBody body = f.getBody();
        for (String s : new String[] {"Hallo", "Guten Tag", "Danke"}) {
            XLIFFUnit u = body.addUnit(XLIFF.newUnitId(), s, null);
            u.getTarget().setContent(0, "T " + s);
            u.setDate(1000L + body.getTransUnits().size());
        }
        XLIFFUnit first = body.getTransUnits().get(0);
        first.addContext("user", "What is <Hallo>?");
        first.addContext("ai", "A greeting\nsaid & meant.");
        first.setAnswer("1");
        DefaultXMLElement extra = new DefaultXMLElement("x-note");
        extra.setAttribute("x-attr", "keep");
        extra.setText("unknown");
        first.addContent(extra);

        File file = new File(dir, "s.xlf");
        x.save(file);
        XLIFF.unitCounter = 0;
        XLIFF y = XLIFF.load(file);

        assertEquals(file.getPath(), y.getPath());
        assertEquals(3, XLIFF.unitCounter);
        List<XLIFFUnit> units = y.getAllUnits();
        assertEquals(3, units.size());
        assertEquals("2", units.get(2).getId());
        assertEquals("Guten Tag", units.get(1).getSourceText());
        assertEquals("T Danke", units.get(2).getTargetText());
        assertEquals(1003L, units.get(2).getDate());
        XLIFFUnit u = units.get(0);
        assertEquals("1", u.getAnswer());
        List<DefaultXMLElement> ctx = u.getContextGroups().get(0).getContexts();
        assertEquals("user", ctx.get(0).getAttribute("context-type"));
        assertEquals("What is <Hallo>?", ctx.get(0).getContent(0));
        assertEquals("A greeting\nsaid & meant.", ctx.get(1).getContent(0));
        assertEquals("keep", u.getChild("x-note").getAttribute("x-attr"));
        assertEquals("unknown", u.getChild("x-note").getText());
        assertEquals("de", y.getCurrentFile().getSourceLocale().getLanguage());
    }
}
