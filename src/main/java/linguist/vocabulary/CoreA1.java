/*
 * Builds, on each call, a new insertion-ordered map of four A1 categories with eight English words
 * each.
 */
package linguist.vocabulary;

import java.util.LinkedHashMap;

/** Core vocabulary of level A1: a few categories of everyday English words. */
public class CoreA1 {

    public LinkedHashMap<String, String[]> getVocabularyMap() {
        // Insertion order keeps the categories in this order; VocabularyChooser lists them so and
        // preselects Family, the first.
        LinkedHashMap<String, String[]> map = new LinkedHashMap<>();
        map.put("Family", new String[]{"mother", "father", "sister", "brother", "child", "friend", "husband", "wife"});
        map.put("Food and drink", new String[]{"bread", "water", "milk", "apple", "coffee", "tea", "egg", "cheese"});
        map.put("Home", new String[]{"house", "room", "door", "window", "table", "chair", "bed", "kitchen"});
        map.put("Time", new String[]{"day", "night", "morning", "week", "month", "year", "today", "tomorrow"});
        return map;
    }
}
