package linguist;

/**
 * The handler for runtimes after Java 8. The program is built for Java 17, where the
 * java.awt.Desktop handlers that OSXEventsHandler uses serve both, so it does the same.
 */
public class OSXEventsHandler2 extends OSXEventsHandler {

    public OSXEventsHandler2(MainView mainView) {
        super(mainView);
    }
}
