package linguist;

import java.util.ArrayList;
import java.util.List;

import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;
import linguist.xliff.XliffFile;

/**
 * The input side of one XLIFF: new phrases become units, and it keeps the current unit.
 */
public class Workflow {

    /** While true, an arriving target is not put on the clipboard. */
    public static boolean holdClipboardTrnasfer = false;

    private final MainView topui;
    private final XLIFF xliff;
    private XLIFFUnit current;

    public Workflow(MainView topui, XLIFF xliff) {
        this.topui = topui;
        this.xliff = xliff;
    }

    /** The current unit, or null. */
    public XLIFFUnit getCheckTransUnit() {
        return current;
    }

    void setCheckTransUnit(XLIFFUnit u) {
        current = u;
    }

    /**
     * With newInput, splits the text into phrases and adds at most memoryLimit of them as new
     * units; the first becomes current, is prompted (chatGPTAction 1) and the input is spoken
     * (speakTTS 0). Otherwise the text replaces the current unit's source.
     */
    public void setSource(String text, boolean newInput) {
        if (text == null) {
            return;
        }
        if (!newInput) {
            if (current != null) {
                current.setSourceText(text);
                changed();
                project().refreshView();
            }
            return;
        }
        Segmentation seg = topui.getSegmentation();
        if (seg == null) {
            seg = new Segmentation(topui, AppPreferences.segmentation);
        }
        List<String[]> phrases = new ArrayList<>();
        for (String s : seg.split(text)) {
            phrases.add(new String[]{s, null});
        }
        XLIFFUnit first = addPhrases(phrases);
        if (first == null) {
            return;
        }
        ResourceView rv = topui.getResourceView();
        if (AppPreferences.chatGPTAction == 1) {
            rv.getAIResource().automaticPrompt(first.getSourceText(), 0);
        }
        if (AppPreferences.speakTTS == 0) {
            rv.speak(text);
        }
    }

    /**
     * Adds at most memoryLimit phrases ({source, target or null}) to the current file, dated
     * now, and edits the first; spaced repetition is turned off so that they show at once.
     * Returns the first new unit, or null when none was added.
     */
    XLIFFUnit addPhrases(List<String[]> phrases) {
        XliffFile file = xliff.getCurrentFile();
        if (phrases.isEmpty() || file == null || file.getBody() == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        int n = Math.min(phrases.size(), AppPreferences.memoryLimit);
        XLIFFUnit first = null;
        for (int i = 0; i < n; i++) {
            String[] p = phrases.get(i);
            XLIFFUnit u = file.getBody().addUnit(XLIFF.newUnitId(), p[0], p[1]);
            u.setDate(now);
            if (first == null) {
                first = u;
            }
        }
        if (first == null) {
            return null;
        }
        changed();
        Project project = project();
        if (AppPreferences.testMode) {
            project.closeTest();
        }
        if (AppPreferences.repetitionSpaced) {
            topui.getProjectView().showRepetitions(false);
        }
        project.edit("#" + first.getId());
        return first;
    }

    /** Sets the current unit's target. */
    public void setTarget(String text) {
        if (current != null && text != null) {
            current.setTargetText(text);
            changed();
            project().refreshView();
        }
    }

    /**
     * Removes the current unit; the next unit in view (else the previous) becomes current.
     */
    public void removeTU() {
        if (current != null) {
            List<XLIFFUnit> list = new ArrayList<>();
            list.add(current);
            project().removeUnits(list);
        }
    }

    /**
     * Shows a target that arrived for the current unit (e.g. from the AI) in the target view,
     * and puts it on the clipboard when clipboardTargetSegment asks for it.
     */
    void updateTarget() {
        TargetView tv = topui.getTargetView();
        if (current == null || tv == null) {
            return;
        }
        String t = current.getTargetText();
        if (t.equals(tv.getShownTarget())) {
            return;
        }
        tv.showUnit(current);
        changed();
        if (!t.isEmpty() && AppPreferences.clipboardTargetSegment && !holdClipboardTrnasfer) {
            topui.getResourceView().addTargetToClipboard(t);
        }
    }

    private Project project() {
        return topui.getProjectView().getProject();
    }

    private void changed() {
        xliff.saved = false;
        topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
    }
}
