/*
 * Builds, on each call, a new insertion-ordered map of four A2 categories with eight English words
 * each, so callers may change it freely.
 */
package linguist.vocabulary;

import java.util.LinkedHashMap;

/** Core vocabulary of level A2: a few categories of everyday English words. */
public class CoreA2 {

    public LinkedHashMap<String, String[]> getVocabularyMap() {
        // Insertion order keeps the categories in this order; VocabularyChooser lists them so and
        // preselects Travel, the first.
        LinkedHashMap<String, String[]> map = new LinkedHashMap<>();
        map.put("Travel", new String[]{"ticket", "station", "airport", "luggage", "passport", "hotel", "journey", "map"});
        map.put("Work", new String[]{"office", "meeting", "colleague", "salary", "job", "boss", "email", "holiday"});
        map.put("Health", new String[]{"doctor", "medicine", "headache", "hospital", "fever", "appointment", "pharmacy", "healthy"});
        map.put("Weather", new String[]{"rain", "snow", "wind", "cloudy", "sunny", "storm", "temperature", "forecast"});
        return map;
    }
}
