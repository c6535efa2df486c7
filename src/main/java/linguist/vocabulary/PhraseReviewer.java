package linguist.vocabulary;

import linguist.MainView;

/**
 * The reviewer mode's holder. MainView only creates it and hands it out; it has no behaviour yet.
 */
public class PhraseReviewer {

    private final MainView topui;

    public PhraseReviewer(MainView topui) {
        this.topui = topui;
    }
}
