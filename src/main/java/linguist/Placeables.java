package linguist;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Placeables: the parts of a phrase that carry over to a translation unchanged (numbers, web and
 * e-mail addresses).
 */
public class Placeables {

    private static List<Pattern> patterns;

    /**
     * Compiles the placeable patterns once; later calls keep them.
     */
    public static synchronized void loadPlaceables() {
        if (patterns == null) {
            patterns = List.of(
                    Pattern.compile("\\b(?:https?://|www\\.)\\S+"),
                    Pattern.compile("\\b[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+\\b"),
                    Pattern.compile("\\b\\d+(?:[.,:]\\d+)*\\b"));
        }
    }
}
