/*
 * Keeps the web views' cookies in a text file so that cookies with an expiry survive a restart.
 * installCookieStore makes a CookieManager over a FileCookieStore the process-wide cookie handler.
 * The store answers every lookup from an in-memory store and keeps beside it, for each cookie with
 * a positive max-age, its address and absolute expiry. Each add and remove rewrites the whole file
 * from those two, and the constructor reads the file back.
 */
package linguist.browser;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The web views' cookies, kept in a file under the user's home so that log-ins outlast the
 * session. Cookies without an expiry end with the session and are not kept.
 */
public class Browser {

    /**
     * The file is cookies.txt in a .linguist folder under the user's home.
     */
    private static final File COOKIE_FILE = new File(System.getProperty("user.home"),
            ".linguist" + File.separator + "cookies.txt");
    private static FileCookieStore store;

    /**
     * Makes the file-backed store the default cookie handler, once, before the first web view.
     */
    static synchronized void installCookieStore() {
        // The null check, under the class lock, installs the handler only on the first call.
        if (store == null) {
            store = new FileCookieStore();
            // ACCEPT_ORIGINAL_SERVER takes only cookies whose domain matches the server that sent
            // them.
            CookieHandler.setDefault(new CookieManager(store, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        }
    }

    /**
     * Forgets all cookies and deletes their file.
     */
    public static synchronized void clearPersistentCookieStore() {
        if (store != null) {
            // removeAll does not rewrite the file, so the delete below is what drops the saved
            // cookies.
            store.removeAll();
        }
        COOKIE_FILE.delete();
    }

    private static class FileCookieStore implements CookieStore {

        // CookieManager's own store holds the cookies; this one adds the file.
        private final CookieStore memory = new CookieManager().getCookieStore();
        // address and expiry (ms) of each cookie that outlasts the session
        private final Map<HttpCookie, Object[]> kept = new HashMap<>();

        /**
         * With no file yet, the store starts empty.
         */
        FileCookieStore() {
            if (!COOKIE_FILE.isFile()) {
                return;
            }
            try {
                long now = System.currentTimeMillis();
                // address, expiry, version, then the cookie as a header
                for (String line : Files.readAllLines(COOKIE_FILE.toPath(), StandardCharsets.UTF_8)) {
                    String[] f = line.split("\t", 4);
                    // Lines with fewer than four fields or an expiry already past are skipped. A
                    // number that does not parse throws, which ends the reading there but keeps
                    // the cookies loaded so far.
                    if (f.length < 4 || Long.parseLong(f[1]) <= now) {
                        continue;
                    }
                    long until = Long.parseLong(f[1]);
                    for (HttpCookie c : HttpCookie.parse(f[3])) {
                        // The header text carries no version, so it comes from the third field.
                        c.setVersion(Integer.parseInt(f[2]));
                        // Max-age becomes the seconds left: an expiry 90,500 ms from now gives 90.
                        c.setMaxAge((until - now) / 1000);
                        URI uri = URI.create(f[0]);
                        memory.add(uri, c);
                        kept.put(c, new Object[] {uri, until});
                    }
                }
            } catch (IOException | RuntimeException ex) {
                Logger.getLogger(Browser.class.getName()).log(Level.WARNING, COOKIE_FILE.getPath(), ex);
            }
        }

        @Override
        public synchronized void add(URI uri, HttpCookie cookie) {
            memory.add(uri, cookie);
            // A max-age of 3,600 is kept with an expiry of now plus 3,600,000 ms. Zero or negative
            // (a session cookie or a deletion) drops it from the map, so it is not saved.
            if (cookie.getMaxAge() > 0) {
                kept.put(cookie, new Object[] {uri, System.currentTimeMillis() + cookie.getMaxAge() * 1000});
            } else {
                kept.remove(cookie);
            }
            save();
        }

        @Override
        public synchronized List<HttpCookie> get(URI uri) {
            return memory.get(uri);
        }

        @Override
        public synchronized List<HttpCookie> getCookies() {
            return memory.getCookies();
        }

        @Override
        public synchronized List<URI> getURIs() {
            return memory.getURIs();
        }

        @Override
        public synchronized boolean remove(URI uri, HttpCookie cookie) {
            boolean removed = memory.remove(uri, cookie);
            kept.remove(cookie);
            save();
            return removed;
        }

        @Override
        public synchronized boolean removeAll() {
            kept.clear();
            return memory.removeAll();
        }

        private void save() {
            StringBuilder sb = new StringBuilder();
            long now = System.currentTimeMillis();
            for (HttpCookie c : memory.getCookies()) {
                Object[] k = kept.get(c);
                // Only cookies in the map whose expiry is still ahead are written. The expiry was
                // stored as a boxed long, hence the cast.
                if (k != null && (Long) k[1] > now) {
                    sb.append(k[0]).append('\t').append(k[1]).append('\t').append(c.getVersion())
                            .append('\t').append(header(c)).append('\n');
                }
            }
            try {
                // Creates the .linguist folder on the first save.
                COOKIE_FILE.getParentFile().mkdirs();
                Files.write(COOKIE_FILE.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ex) {
                Logger.getLogger(Browser.class.getName()).log(Level.WARNING, COOKIE_FILE.getPath(), ex);
            }
        }

        /**
         * Builds a header that HttpCookie.parse reads back when the file is loaded. Max-age is
         * left out because the expiry has its own field.
         */
        private static String header(HttpCookie c) {
            StringBuilder sb = new StringBuilder(c.getName()).append('=').append(c.getValue());
            if (c.getDomain() != null) {
                sb.append(";Domain=").append(c.getDomain());
            }
            if (c.getPath() != null) {
                sb.append(";Path=").append(c.getPath());
            }
            if (c.getSecure()) {
                sb.append(";Secure");
            }
            if (c.isHttpOnly()) {
                sb.append(";HttpOnly");
            }
            return sb.toString();
        }
    }
}
