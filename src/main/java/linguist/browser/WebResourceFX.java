package linguist.browser;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import linguist.DefaultResource;
import linguist.MainView;
import linguist.ResourceInfo;

/**
 * A web page in a JavaFX WebView. A page with an address is a tab of the TabView; the
 * address-less page (the AI chat) is MainView's card under its name.
 */
public class WebResourceFX extends DefaultResource {

    private final String url;
    private final JPanel panel;
    private JFXPanel fxPanel;
    // Used on the JavaFX thread only.
    private WebEngine engine;
    private boolean loading = false;
    private final List<String> pendingScripts = new ArrayList<>();

    public WebResourceFX(ResourceInfo info) {
        this(info.getResourcePath(), info.getName(), false);
    }

    /**
     * inFrame is taken for the callers; where the page shows follows from its address.
     */
    public WebResourceFX(String url, String name, boolean inFrame) {
        this.url = url;
        this.name = name;
        Browser.installCookieStore();
        panel = new JPanel(new BorderLayout());
        Runnable makePanel = () -> {
            fxPanel = new JFXPanel();
            panel.add(fxPanel, BorderLayout.CENTER);
        };
        if (SwingUtilities.isEventDispatchThread()) {
            makePanel.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(makePanel);
            } catch (InterruptedException | InvocationTargetException ex) {
                throw new IllegalStateException(ex);
            }
        }
        view = panel;
        // Queued before any load or script, which are queued on the same thread after it.
        Platform.runLater(() -> {
            WebView webView = new WebView();
            engine = webView.getEngine();
            engine.getLoadWorker().stateProperty().addListener((obs, old, state) -> {
                if (state == Worker.State.SUCCEEDED || state == Worker.State.FAILED) {
                    loading = false;
                    for (String script : pendingScripts) {
                        execute(script);
                    }
                    pendingScripts.clear();
                }
            });
            fxPanel.setScene(new Scene(webView));
        });
    }

    /**
     * The chat page (no address) becomes the card under its name, a page with an address a tab
     * that loads it.
     */
    @Override
    public void setMainView(MainView topui) {
        this.topui = topui;
        if (url == null || url.length() == 0) {
            onEventThread(() -> topui.addCard(panel, name));
        } else {
            super.setMainView(topui);
            load(url);
        }
    }

    /**
     * Loads the address with key put in place of rep, or after the address when rep is null or
     * not in it, and shows the tab.
     */
    @Override
    public void search(String key, String rep) {
        if (url == null || url.length() == 0 || key == null) {
            return;
        }
        String k = URLEncoder.encode(key, StandardCharsets.UTF_8);
        load(rep != null && url.contains(rep) ? url.replace(rep, k) : url + k);
        if (topui != null) {
            onEventThread(() -> topui.getTabView().selectTab(name));
        }
    }

    private void load(String address) {
        Platform.runLater(() -> {
            loading = true;
            engine.load(address);
        });
    }

    public void loadHTML(String html) {
        Platform.runLater(() -> {
            loading = true;
            engine.loadContent(html);
        });
    }

    /**
     * Appends HTML at the end of the body. The text is taken as the callers escape it for a
     * single-quoted script string (quotes as \'); other backslashes and line breaks are escaped
     * here.
     */
    public void appendHTML(String html) {
        String s = html.replaceAll("\\\\(?!')", "\\\\\\\\").replace("\r", "\\r").replace("\n", "\\n");
        runScript("document.body.insertAdjacentHTML('beforeend', '" + s + "');"
                + "if (window.renderMathInElement) renderMathInElement(document.body);"
                + "window.scrollTo(0, document.body.scrollHeight);");
    }

    /**
     * Puts styles (style elements) in place of the page's style elements.
     */
    public void applyStyle(String styles) {
        String s = styles.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
        runScript("document.querySelectorAll('style').forEach(function(e) { e.remove(); });"
                + "document.head.insertAdjacentHTML('beforeend', '" + s + "');");
    }

    /** Runs the script now, or after the page being loaded has loaded. */
    private void runScript(String script) {
        Platform.runLater(() -> {
            if (loading) {
                pendingScripts.add(script);
            } else {
                execute(script);
            }
        });
    }

    private void execute(String script) {
        try {
            engine.executeScript(script);
        } catch (RuntimeException ex) {
            Logger.getLogger(WebResourceFX.class.getName()).log(Level.WARNING, ex.getMessage());
        }
    }

    /**
     * The text selected in the page, read on the JavaFX thread; null if none or not read within
     * two seconds.
     */
    public String getSelection() {
        String[] result = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        Runnable read = () -> {
            try {
                if (engine != null) {
                    Object o = engine.executeScript("window.getSelection().toString()");
                    result[0] = o instanceof String ? (String) o : null;
                }
            } finally {
                done.countDown();
            }
        };
        if (Platform.isFxApplicationThread()) {
            read.run();
        } else {
            Platform.runLater(read);
            try {
                done.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Logger.getLogger(WebResourceFX.class.getName()).log(Level.WARNING, null, ex);
                Thread.currentThread().interrupt();
            }
        }
        return result[0];
    }
}
