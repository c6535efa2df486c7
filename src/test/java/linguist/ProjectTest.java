package linguist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import javax.swing.SwingUtilities;
import linguist.xliff.XLIFFUnit;
import org.junit.jupiter.api.Test;

class ProjectTest {

    @Test
    void segmentationSplitsBySentenceParagraphOrNotAtAll() {
        String saved = AppPreferences.segmentation;
        try {
            Segmentation seg = new Segmentation(null, Options.paragraphSeg);
            String text = "Hello world. How are you?\n\n  Fine, thanks. ";
            AppPreferences.segmentation = Options.sentenceSeg;
            assertEquals(List.of("Hello world.", "How are you?", "Fine, thanks."), seg.split(text));
            AppPreferences.segmentation = Options.paragraphSeg;
            assertEquals(List.of("Hello world. How are you?", "Fine, thanks."), seg.split(text));
            AppPreferences.segmentation = Options.noSegmentation;
            assertEquals(List.of("Hello world. How are you?\n\n  Fine, thanks."), seg.split(text));
            // An unknown setting falls back to the mode the Segmentation was made with.
            AppPreferences.segmentation = "";
            assertEquals(List.of("Hello world. How are you?", "Fine, thanks."), seg.split(text));
            assertEquals(List.of(), seg.split(" \n "));
        } finally {
            AppPreferences.segmentation = saved;
        }
    }

    @Test
    void setSourceAddsAtMostMemoryLimitPhrases() throws Exception {
        MainView m = TestSupport.startProgram();
        List<XLIFFUnit> added = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            AppPreferences.segmentation = Options.sentenceSeg;
            AppPreferences.memoryLimit = 2;
            AppPreferences.chatGPTAction = 0;
            AppPreferences.speakTTS = 3;
            Project p = m.getProjectView().getProject();
            List<XLIFFUnit> before = p.getXLIFF().getAllUnits();
            m.getWorkflowView().getWorkflowManager().getWorkflow().setSource("One. Two. Three.", true);
            added.addAll(p.getXLIFF().getAllUnits());
            added.removeAll(before);
            assertEquals("One.", p.getXLIFF().getWorkflow().getCheckTransUnit().getSourceText());
        });
        assertEquals(2, added.size());
        assertEquals("One.", added.get(0).getSourceText());
        assertEquals("Two.", added.get(1).getSourceText());
        assertTrue(added.get(0).getDate() > 0);
    }
}
