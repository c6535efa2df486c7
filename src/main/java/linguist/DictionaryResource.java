package linguist;

/**
 * A dictionary: a glossary that is only read, never written back.
 */
public class DictionaryResource extends GlossaryResource {

    public DictionaryResource(ResourceInfo info) {
        super(info);
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
