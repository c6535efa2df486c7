package linguist;

/**
 * Marks a Java resource that is a spell checker (see ResourceLoader.prepareJavaResource).
 */
public interface Spellcheckable {
}
