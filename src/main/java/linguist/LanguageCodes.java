package linguist;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names and ISO 639-1 codes of the common languages. The first entry, an empty name with an empty
 * code, stands for no language.
 */
public class LanguageCodes {

    private static final String[] LANGUAGES = {
        "", "",
        "Arabic", "ar", "Bulgarian", "bg", "Catalan", "ca", "Chinese", "zh", "Croatian", "hr",
        "Czech", "cs", "Danish", "da", "Dutch", "nl", "English", "en", "Estonian", "et",
        "Finnish", "fi", "French", "fr", "German", "de", "Greek", "el", "Hebrew", "he",
        "Hindi", "hi", "Hungarian", "hu", "Icelandic", "is", "Indonesian", "id", "Irish", "ga",
        "Italian", "it", "Japanese", "ja", "Korean", "ko", "Latvian", "lv", "Lithuanian", "lt",
        "Malay", "ms", "Norwegian", "no", "Persian", "fa", "Polish", "pl", "Portuguese", "pt",
        "Romanian", "ro", "Russian", "ru", "Serbian", "sr", "Slovak", "sk", "Slovenian", "sl",
        "Spanish", "es", "Swahili", "sw", "Swedish", "sv", "Thai", "th", "Turkish", "tr",
        "Ukrainian", "uk", "Urdu", "ur", "Vietnamese", "vi", "Welsh", "cy"};

    private static final Map<String, String> codes = new LinkedHashMap<>();

    static {
        for (int i = 0; i < LANGUAGES.length; i += 2) {
            codes.put(LANGUAGES[i], LANGUAGES[i + 1]);
        }
    }

    public static String[] getNames() {
        return codes.keySet().toArray(new String[0]);
    }

    /**
     * Returns the code of a language name, or null for an unknown name.
     */
    public static String getCode(String name) {
        return codes.get(name);
    }

    /**
     * Returns the name of a language code, or null for an unknown code.
     */
    public static String getName(String code) {
        for (Map.Entry<String, String> e : codes.entrySet()) {
            if (e.getValue().equals(code)) {
                return e.getKey();
            }
        }
        return null;
    }
}
