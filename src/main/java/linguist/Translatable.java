package linguist;

/**
 * A document that an editor opened for the session; the ResourceView keeps them by path.
 */
public interface Translatable {
}
