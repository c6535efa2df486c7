package linguist.vocabulary;

import linguist.MainView;

/**
 * The reviewer mode's holder. MainView only creates it and hands it out, so it has nothing more.
 */
public class PhraseReviewer {

    public PhraseReviewer(MainView topui) {
    }
}
