package linguist;

/**
 * Messages that follow the input method, shown where a session has no phrases yet.
 */
public class Messages {

    public static String emptySession;

    public static void setMessages() {
        if (AppPreferences.inputMethod == 1) {
            emptySession = "Select text with the mouse in any program to add it to the memory.";
        } else {
            emptySession = "Copy text in any program to add it to the memory.";
        }
    }
}
