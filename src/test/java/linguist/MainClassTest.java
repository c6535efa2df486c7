/*
 * Checks a first start through the program's real entry path: startProgram is expected to show the
 * Languages dialog, build the six menus in a fixed order and begin a session file. The menu titles
 * are read on the event thread, through invokeAndWait, because Swing components belong to that
 * thread.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class MainClassTest {

    @Test
    void firstStartShowsMainWindowMenusAndBeginsSession() throws Exception {
        MainView main = TestSupport.startProgram();
        assertTrue(TestSupport.languagesShown, "the Languages dialog opens on a first start");
        List<String> menus = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            JMenuBar bar = main.getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++) {
                menus.add(bar.getMenu(i).getText());
            }
        });
        assertEquals(List.of("Session", "View", "Action", "Learn", "Test", "Help"), menus);
        // The session path must lie directly in the project directory and under the user's home.
        // The window title must carry the session file's name.
        String session = AppPreferences.currentProject;
        assertEquals(AppPreferences.projectDirectory, new File(session).getParent());
        assertTrue(session.startsWith(System.getProperty("user.home") + File.separator), session);
        assertTrue(main.getTitle().contains(new File(session).getName()), main.getTitle());
    }
}
