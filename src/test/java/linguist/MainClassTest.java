package linguist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class MainClassTest {

    static <T extends Window> T waitForWindow(Class<T> type, String title) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()
                        && (title == null || title.equals(((java.awt.Dialog) w).getTitle()))) {
                    return type.cast(w);
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    void firstStartShowsMainWindowMenusAndBeginsSession() throws Exception {
        AppPreferences.getPreferences().clear();
        AppPreferences.getPreferences().put("chatGPTAPIKey", "sk-test-key-0123456789abcdef");
        AppPreferences.getPreferences().node("api").put("chatGPTAPIKeyTrail", "wxyz");

        MainClass.main(new String[0]);

        JDialog languages = waitForWindow(JDialog.class, "Languages");
        assertNotNull(languages, "the Languages dialog opens on a first start");
        SwingUtilities.invokeAndWait(languages::dispose);
        MainView main = waitForWindow(MainView.class, null);
        assertNotNull(main);
        List<String> menus = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            JMenuBar bar = main.getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++) {
                menus.add(bar.getMenu(i).getText());
            }
        });
        assertEquals(List.of("Session", "View", "Action", "Learn", "Test", "Help"), menus);
        String session = AppPreferences.currentProject;
        assertEquals(AppPreferences.projectDirectory, new File(session).getParent());
        assertTrue(session.startsWith(System.getProperty("user.home") + File.separator), session);
        assertTrue(main.getTitle().contains(new File(session).getName()), main.getTitle());
    }
}
