package linguist;

import java.util.ArrayList;
import java.util.List;

import linguist.ai.AIResource;
import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;
import linguist.xliff.XliffFile;

/**
 * The input side of one XLIFF: new phrases become units, and it keeps the current unit.
 */
public class Workflow {

    /** While true, an arriving target is not put on the clipboard. */
    public static boolean holdClipboardTransfer = false;

    private final MainView topui;
    private final XLIFF xliff;
    private XLIFFUnit current;
    /** New phrases of the last input that the automatic prompt has not sent yet. */
    private final List<XLIFFUnit> unsent = new ArrayList<>();
    /** The new phrase whose automatic prompt reply is awaited. */
    private XLIFFUnit prompted;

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
     * units; the first becomes current. With the automatic prompt (chatGPTAction 1) each new
     * phrase is sent in turn, the next once the reply for the last arrives or fails; with speak
     * input (speakTTS 0) the new phrases are spoken. Otherwise the text replaces the current
     * unit's source.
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
        List<String[]> phrases = new ArrayList<>();
        for (String s : topui.getSegmentation().split(text)) {
            phrases.add(new String[]{s, null});
        }
        XLIFFUnit first = addPhrases(phrases);
        if (first == null) {
            return;
        }
        topui.showCard("Memory");
        List<XLIFFUnit> units = xliff.getCurrentFile().getBody().getTransUnits();
        List<XLIFFUnit> added = new ArrayList<>(units.subList(units.indexOf(first), units.size()));
        ResourceView rv = topui.getResourceView();
        AIResource ai = rv.getAIResource();
        unsent.clear();
        prompted = null;
        if (AppPreferences.chatGPTAction == 1 && ai != null) {
            unsent.addAll(added);
            if (ai.isChatInProgress()) {
                // The earlier request is stopped; the first new phrase goes once it has ended.
                rv.stopAIConnection();
                topui.getWorkflowView().autoAINext();
            } else {
                promptNext();
            }
        }
        if (AppPreferences.speakTTS == 0) {
            List<String> sources = new ArrayList<>();
            for (XLIFFUnit u : added) {
                sources.add(u.getSourceText());
            }
            rv.speak(String.join("\n", sources));
        }
    }

    /**
     * Sends the next new phrase of the last input that the automatic prompt has not sent (it
     * becomes current); phrases removed meanwhile or given a target are skipped.
     */
    void promptNext() {
        while (!unsent.isEmpty()) {
            XLIFFUnit u = unsent.remove(0);
            XliffFile file = xliff.getCurrentFile();
            if (file != null && file.getBody().getTransUnits().contains(u) && u.getTargetText().isEmpty()) {
                if (u != current) {
                    project().edit("#" + u.getId());
                }
                prompted = u;
                topui.getResourceView().getAIResource().automaticPrompt(u.getSourceText(), 0);
                return;
            }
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
        if (!t.isEmpty() && AppPreferences.clipboardTargetSegment && !holdClipboardTransfer) {
            topui.getResourceView().addTargetToClipboard(t);
        }
        if (!t.isEmpty() && current == prompted) {
            // Its reply arrived: the automatic prompt moves on to the next new phrase.
            prompted = null;
            if (!unsent.isEmpty()) {
                topui.getWorkflowView().autoAINext();
            }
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
