package linguist;

/**
 * A resource the program opens beside the session: a glossary, dictionary, image, video,
 * web page or the AI.
 */
public interface Resource {

    /** Joins the resource to the main window, where it shows itself. */
    public void setMainView(MainView topui);

    /** Looks key up in the resource; rep, where the resource uses it, is the text the key replaces. */
    public void search(String key, String rep);

    public void closeResource();

    /** Makes the resource's text smaller. */
    public void minusResource();

    /** Makes the resource's text larger. */
    public void plusResource();
}
