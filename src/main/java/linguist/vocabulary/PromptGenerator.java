package linguist.vocabulary;

import javax.swing.JOptionPane;

import linguist.MainView;
import linguist.ai.AIResource;

/**
 * Asks for a topic and has the AI generate new words or a dialogue on it. The reply's lines
 * between [ and ] reach TargetView.learn through AIResource.learn.
 */
public class PromptGenerator {

    /** {1} and {2} become the new language and the user's language; the topic is appended. */
    static final String WORDS_PROMPT = "Make a list of 20 everyday {1} words and short phrases on the topic given at the end. "
            + "Write each on its own line in the form \"phrase - translation\", with its translation into {2}, without numbering. "
            + "Put the whole list between [ and ]. Topic: ";
    static final String DIALOGUE_PROMPT = "Write a short everyday dialogue in {1} on the topic given at the end. "
            + "Write one sentence per line in the form \"sentence - translation\", with its translation into {2}, "
            + "without speaker names or numbering. Put the whole dialogue between [ and ]. Topic: ";

    private final MainView topui;

    public PromptGenerator(MainView topui) {
        this.topui = topui;
    }

    /**
     * type 0 generates words, 1 a dialogue. A cancelled dialog or an empty topic sends nothing.
     */
    public void showPromptGenerator(int type) {
        String title = type == 0 ? "New words" : "New dialogue";
        String topic = JOptionPane.showInputDialog(topui, "Topic:", title, JOptionPane.QUESTION_MESSAGE);
        if (topic == null || topic.trim().length() == 0) {
            return;
        }
        AIResource ai = topui.getResourceView().getAIResource();
        if (ai == null) {
            JOptionPane.showMessageDialog(topui, "The AI service is off.");
            return;
        }
        ai.learn(type == 0 ? WORDS_PROMPT : DIALOGUE_PROMPT, topic.trim());
    }
}
