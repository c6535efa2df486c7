package linguist.vocabulary;

import java.util.Map;

import javax.swing.JOptionPane;

import linguist.MainView;
import linguist.ai.AIResource;

/**
 * Lets the user pick a category of a core vocabulary map and has the AI give its words in the
 * new language; the reply reaches TargetView.learn through AIResource.promptLearn.
 */
public class VocabularyChooser {

    /** {1} and {2} become the new language and the user's language; the words are appended. */
    static final String CORE_PROMPT = "Give this list of everyday English words in {1}, one per line in the form "
            + "\"word - translation\", with the translation into {2}, without numbering: ";

    private final MainView topui;
    private Map<String, String[]> vocabulary;

    public VocabularyChooser(MainView topui) {
        this.topui = topui;
    }

    public void setVocabularyMap(Map<String, String[]> map) {
        vocabulary = map;
    }

    /** A cancelled dialog sends nothing. */
    public void showCoreVocabularyDialog() {
        Object[] categories = vocabulary.keySet().toArray();
        Object choice = JOptionPane.showInputDialog(topui, "Category:", "Core vocabulary",
                JOptionPane.QUESTION_MESSAGE, null, categories, categories[0]);
        if (choice == null) {
            return;
        }
        AIResource ai = topui.getResourceView().getAIResource();
        if (ai == null) {
            JOptionPane.showMessageDialog(topui, "The AI service is off.");
            return;
        }
        ai.promptLearn(CORE_PROMPT + String.join(", ", vocabulary.get(choice)));
    }
}
