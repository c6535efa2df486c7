/*
 * Tests the program's resource side through its Swing window. Glossaries named in a session's
 * XLIFF header and a ProjectTerms.txt in the session folder show up as tabs and answer look-ups.
 * Find switches between phrase ranges, phrase numbers and text search, file links open in tabs,
 * export writes tab-separated pairs, saving writes only edited glossaries, and the ProZ tab loads
 * a search address. The @BeforeAll step writes the fixture files into a res-test folder under the
 * user's home and starts the program once, so every test shares the static MainView. @BeforeEach
 * reopens session.xlf, so each test begins from the same session and view range. UI work goes
 * through TestSupport.edt, and asynchronous results are polled with waitFor.
 */
package linguist;

import static linguist.TestSupport.edt;
import static linguist.TestSupport.find;
import static linguist.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebView;
import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import linguist.xliff.XLIFFUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ResourceTest {

    /**
     * The one program window shared by every test, started once in start.
     */
    static MainView m;
    static File dir;
    /**
     * notes.txt, whose file URI is written into a target so that the Memory pane renders it as a
     * link.
     */
    static File notes;

    @BeforeAll
    static void start() throws Exception {
        // The folder outlives a run, and write replaces existing contents, so reruns start from
        // the same fixtures.
        dir = new File(System.getProperty("user.home"), "res-test");
        dir.mkdirs();
        // dog and doghouse begin with "dog" while "hot dog" only contains it, which is what
        // separates the default look-up from filter_mode_1 later.
        write("animals.txt", "dog\tPies\ndoghouse\tBuda\nhot dog\tHot dog\n");
        // The descriptor points at animals.txt by absolute path, names the glossary Animals and
        // gives its separator as the escape sequence backslash-t.
        write("animals.res", "Path: " + new File(dir, "animals.txt") + "\nName: Animals\nEntry word separator: \\t\nType: glossary\n");
        write("ProjectTerms.txt", "house\tDom\n");
        notes = write("notes.txt", "Some notes");
        // A 20 by 10 PNG, enough for an image tab to get an icon.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "picture.png"));
        // Makes units 0, 1 and 2. Units 0 and 2 share a source, which Find duplicates relies on,
        // and unit 1's target ends with the notes URI, which the file-link test relies on.
        session(dir, "session.xlf", "<header><glossary><external-file href=\"" + new File(dir, "animals.res")
                + "\"/></glossary></header>", "The dog sleeps.", "Pies spi.", "The cat eats.", "Kot je. " + notes.toURI(),
                "The dog sleeps.", "Pies spi!");
        m = TestSupport.startProgram();
    }

    @BeforeEach
    void openSession() throws Exception {
        open(new File(dir, "session.xlf"));
    }

    /**
     * Files.writeString creates or truncates the file, and the File is returned so callers such as
     * notes can keep it.
     */
    static File write(String name, String text) throws Exception {
        return Files.writeString(new File(dir, name).toPath(), text).toFile();
    }

    /**
     * pairs alternate source and target, and unit ids are pair positions: indexes 0 and 1 give id
     * "0", indexes 2 and 3 give id "1". An odd count throws at pairs[i + 1]. Texts are appended
     * unescaped, so they must be valid XML character data.
     */
    static void session(File folder, String name, String header, String... pairs) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:"
                + "document:1.2\"><file original=\"x\" source-language=\"en\" target-language=\"pl\" datatype=\"plaintext\" "
                + "tool-id=\"Linguist\">" + header + "<body>");
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append("<trans-unit id=\"").append(i / 2).append("\"><source>").append(pairs[i]).append("</source><target>")
                    .append(pairs[i + 1]).append("</target></trans-unit>");
        }
        Files.writeString(new File(folder, name).toPath(), sb + "</body></file></xliff>");
    }

    /** Opens the session as Session > Open session... does, and waits for its glossaries. */
    static void open(File xlf) throws Exception {
        // Translation is ended and the old project closed before currentProject is switched, so
        // loadProject reads the new path.
        edt(() -> {
            m.getWorkflowView().getWorkflowManager().endTranslation();
            m.getProjectView().closeProject();
            AppPreferences.currentProject = xlf.getPath();
            m.getProjectView().loadProject();
        });
        // Loading finishes off the calling thread, so the loop waits until the XLIFF path matches
        // and both glossaries are registered; a look-up made earlier would miss them.
        assertTrue(waitFor(() -> {
            Project p = m.getProjectView().getProject();
            return p != null && p.getXLIFF() != null && xlf.getPath().equals(p.getXLIFF().getPath())
                    && names().contains("Animals") && names().contains("ProjectTerms");
        }), "session and its glossaries open");
        // Ranges are 1-based phrase numbers, so "0-9" is wide enough to show all three units.
        edt(() -> m.getProjectView().viewRange("0-9"));
    }

    static List<String> names() {
        List<String> names = new ArrayList<>();
        // Iterates over a copy, so glossaries being registered by a loader do not disturb the
        // loop.
        for (GlossaryResource g : new ArrayList<>(m.getResourceView().getGlossaries())) {
            names.add(g.getName());
        }
        return names;
    }

    static JTabbedPane tabs() {
        return (JTabbedPane) m.getTabView().getComponent(0);
    }

    static Component tab(String name) throws Exception {
        // indexOfTab gives -1 when no tab has the title, and getComponentAt(-1) throws, so a
        // missing tab fails the test here.
        return edt(() -> tabs().getComponentAt(tabs().indexOfTab(name)));
    }

    /** The text of the selected tab, a text in a scroll pane. */
    static String shownText() throws Exception {
        // The casts throw if the selected tab holds anything other than a text area in a scroll
        // pane, such as the image tab.
        return edt(() -> ((JTextArea) ((JScrollPane) m.getTabView().getCurrentWindow()).getViewport().getView()).getText());
    }

    static List<String> unitsInView() throws Exception {
        return edt(() -> {
            List<String> ids = new ArrayList<>();
            for (XLIFFUnit u : m.getProjectView().getProject().getXLIFF().getView().getUnitsInView()) {
                ids.add(u.getId());
            }
            return ids;
        });
    }

    static String currentId() throws Exception {
        return edt(() -> m.getProjectView().getProject().getXLIFF().getWorkflow().getCheckTransUnit().getId());
    }

    static void action(String text) {
        // invokeLater rather than edt, because the item may open a modal dialog that would block a
        // synchronous call until it closed.
        SwingUtilities.invokeLater(TestSupport.menu(m, "Action", text)::doClick);
    }

    /** Action > Find... with s typed into its field. */
    static void findText(String s) throws Exception {
        action("Find...");
        JDialog d = TestSupport.waitForWindow(JDialog.class, "Find");
        edt(() -> {
            find(d, JTextField.class).setText(s);
            // Uses the dialog's first text field and first button.
            find(d, JButton.class).doClick();
        });
        // An empty round trip on the EDT lets the events queued by the click run before the caller
        // checks results.
        edt(() -> null);
    }

    @Test
    void sessionOpensHeaderGlossaryAndProjectTermsAsTabsAndLooksThemUp() throws Exception {
        assertTrue(tab("Animals") instanceof JScrollPane);
        assertTrue(tab("ProjectTerms") instanceof JScrollPane);
        edt(() -> m.getResourceView().lookUpResource("dog"));
        assertEquals("Resources", m.getCurrentCardName());
        // The default look-up lists entries whose source starts with the text, so hot dog is left
        // out. Each result is the bracketed glossary name, its matching lines, then a blank line.
        assertEquals("[Animals]\ndog\tPies\ndoghouse\tBuda\n\n", shownText());
        edt(() -> m.getResourceView().lookUpResource("house"));
        assertEquals("[ProjectTerms]\nhouse\tDom\n\n", shownText(), "mode 0: sources starting with it");

        // Another session in another folder brings its own ProjectTerms.txt.
        File other = new File(dir, "other");
        // A second folder with its own ProjectTerms.txt, so switching sessions must load that one.
        other.mkdirs();
        Files.writeString(new File(other, "ProjectTerms.txt").toPath(), "sun\tSonne\n");
        session(other, "other.xlf", "", "The sun.", "Die Sonne.");
        open(new File(other, "other.xlf"));
        edt(() -> m.getResourceView().lookUpResource("sun"));
        assertEquals("[ProjectTerms]\nsun\tSonne\n\n", shownText());
        // Only one ProjectTerms glossary stays registered after the switch, so the old one is
        // replaced rather than kept beside the new.
        assertEquals(1, names().stream().filter("ProjectTerms"::equals).count());
    }

    @Test
    void findGoesToPhraseViewsRangeOrSearchesMemoryAndResources() throws Exception {
        // "2-3" is read as phrases two and three, which are the units with ids 1 and 2.
        findText("2-3");
        assertEquals(List.of("1", "2"), unitsInView());
        findText("2");
        assertEquals("2", currentId(), "the second phrase in view");
        // Text that is neither a range nor a number filters Memory to units containing it (ids 0
        // and 2), adds the filter_mode_1 link and counts to the pane, and looks it up in the
        // resources.
        findText("dog");
        assertEquals(List.of("0", "2"), unitsInView());
        assertEquals("Memory", m.getCurrentCardName());
        String pane = edt(() -> m.getProjectView().getProjectPane().getText());
        assertTrue(pane.contains("filter_mode_1") && pane.contains("(2)") && pane.contains("(3)"), pane);
        assertTrue(tabs().getTitleAt(tabs().getSelectedIndex()).equals("Look-up"));
        assertEquals("[Animals]\ndog\tPies\ndoghouse\tBuda\n\n", shownText());

        // The link repeats the look-up matching anywhere in the source, which adds hot dog.
        TestSupport.link(m, "filter_mode_1");
        assertEquals("[Animals]\ndog\tPies\ndoghouse\tBuda\nhot dog\tHot dog\n\n", shownText());
        assertEquals(0, m.getResourceView().getFindMode(), "the link's mode is for one look-up");

        // Restores the full range and makes the first phrase current before Find duplicates, which
        // leaves only units 0 and 2, whose sources are equal.
        findText("1-3");
        findText("1");
        action("Find duplicates");
        assertTrue(waitFor(() -> unitsInView().equals(List.of("0", "2"))));
    }

    @Test
    void fileLinksOpenInTabsAndExportWritesTabSeparatedPhrases() throws Exception {
        String pane = edt(() -> m.getProjectView().getProjectPane().getText());
        String link = notes.toURI().toString();
        assertTrue(pane.contains("href=\"" + link + "\""), pane);
        TestSupport.link(m, link);
        assertEquals("Resources", m.getCurrentCardName());
        assertEquals("Some notes", shownText());
        TestSupport.link(m, new File(dir, "picture.png").toURI().toString());
        JLabel label = find((Container) tab("picture.png"), JLabel.class);
        assertNotNull(label.getIcon());

        // Deleted first, so that the wait on a non-empty file sees only the new export.
        File out = new File(dir, "export.txt");
        out.delete();
        edt(() -> m.getProjectView().exportProjectAs(0));
        JDialog d = TestSupport.waitForWindow(JDialog.class, "Save");
        edt(() -> {
            JFileChooser c = find(d, JFileChooser.class);
            // The name has no extension; the check below expects export.txt, so the export adds
            // it.
            c.setSelectedFile(new File(dir, "export"));
            c.approveSelection();
        });
        assertTrue(waitFor(() -> out.length() > 0));
        // One line per unit in unit order, source, tab, target, with duplicates kept.
        assertEquals("The dog sleeps.\tPies spi.\nThe cat eats.\tKot je. " + link + "\nThe dog sleeps.\tPies spi!\n",
                Files.readString(out.toPath()));
    }

    @Test
    void exitSavesTheGlossariesEditedInTheirTabs() throws Exception {
        File animals = new File(dir, "animals.txt");
        // A modification time of 0 shows whether the save touches an unedited glossary.
        animals.setLastModified(0);
        JScrollPane terms = (JScrollPane) tab("ProjectTerms");
        // Edits the ProjectTerms tab's text directly; the look-up below already sees the new entry
        // before anything is saved.
        edt(() -> ((JTextArea) terms.getViewport().getView()).append("star\tStern\n"));
        edt(() -> m.getResourceView().lookUpResource("sta"));
        assertEquals("[ProjectTerms]\nstar\tStern\n\n", shownText());
        // As MainView's exit does.
        edt(() -> m.getResourceView().getGlossaries().forEach(GlossaryResource::saveResourceOneThread));
        assertEquals("house\tDom\nstar\tStern\n", Files.readString(new File(dir, "ProjectTerms.txt").toPath()));
        assertEquals(0, animals.lastModified(), "an unedited glossary is not written");
    }

    @Test
    void prozServiceSearchesTheLookUpText() throws Exception {
        // A free port with nothing listening, so no real service is reached; only the address the
        // WebView was given is checked.
        AppPreferences.prozSearchUrl = "http://127.0.0.1:" + TestSupport.freePort() + "/search/?term=";
        edt(() -> m.getResourceView().setProzService("Proz"));
        JFXPanel panel = find((Container) tab("ProZ"), JFXPanel.class);
        edt(() -> m.getResourceView().lookUpResource("hot dog"));
        AtomicReference<String> location = new AtomicReference<>();
        // WebView state must be read on the FX thread, so each poll queues a read there and
        // compares the value left by an earlier one; the first polls may see null. The space in
        // "hot dog" is expected as a plus sign.
        assertTrue(waitFor(() -> {
            Platform.runLater(() -> location.set(panel.getScene() == null ? null
                    : ((WebView) panel.getScene().getRoot()).getEngine().getLocation()));
            return (AppPreferences.prozSearchUrl + "hot+dog").equals(location.get());
        }), String.valueOf(location.get()));
    }
}
