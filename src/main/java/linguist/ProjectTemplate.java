package linguist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

/**
 * A project template: a file holding the resources and languages of a project. The preferences
 * node "template" maps project paths to template files; while a template is in use its settings
 * sit in a child node of "template", and its file is that node exported.
 */
public class ProjectTemplate {

    private final Preferences map;
    private String project;
    private File templateFile;

    public ProjectTemplate() {
        map = AppPreferences.getPreferences().node("template");
    }

    // Preferences keys and node names are at most 80 characters, so paths are named by hash.
    private static String key(String path) {
        return "p" + Integer.toHexString(path.hashCode());
    }

    private Preferences templateNode() {
        return map.node("t" + Integer.toHexString(templateFile.getPath().hashCode()));
    }

    /**
     * Takes the template mapped to the project path pp, if any.
     */
    public void setProjectTemplate(String pp) {
        project = pp;
        String t = pp == null ? null : map.get(key(pp), null);
        templateFile = t == null ? null : new File(t);
    }

    public String getCurrentProject() {
        return project;
    }

    public File getTemplateFile() {
        return templateFile;
    }

    /**
     * Reads the template file into its node and puts its resources and languages into the
     * preferences. False when there is no template file or it cannot be read.
     */
    public boolean loadTemplate() {
        if (templateFile == null || !templateFile.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(templateFile)) {
            Preferences.importPreferences(in);
        } catch (IOException | InvalidPreferencesFormatException ex) {
            Logger.getLogger(ProjectTemplate.class.getName()).log(Level.WARNING, templateFile.getPath(), ex);
            return false;
        }
        Preferences node = templateNode();
        AppPreferences.resourcesLastSession = node.get("resources", "");
        AppPreferences.resourcesLastSession2 = "";
        AppPreferences.langCode1 = node.get("fileslang", AppPreferences.langCode1);
        AppPreferences.langCode2 = node.get("filetlang", AppPreferences.langCode2);
        return true;
    }

    /**
     * Puts the session's resources into the template.
     */
    public void setProjectResources(MainView topui) {
        if (templateFile == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Object r : topui.getResourceLoader().getLastSessionResources()) {
            sb.append(r).append('|');
        }
        templateNode().put("resources", sb.toString());
    }

    /**
     * Puts the languages into the template.
     */
    public void setCTPreferences() {
        if (templateFile == null) {
            return;
        }
        templateNode().put("fileslang", AppPreferences.langCode1);
        templateNode().put("filetlang", AppPreferences.langCode2);
    }

    public void mapProjectToTemplate(String pp) {
        if (templateFile != null) {
            map.put(key(pp), templateFile.getPath());
        }
    }

    /**
     * Writes the template's node to its file.
     */
    public void saveTemplate() {
        if (templateFile == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(templateFile)) {
            templateNode().exportNode(out);
        } catch (IOException | BackingStoreException ex) {
            Logger.getLogger(ProjectTemplate.class.getName()).log(Level.WARNING, templateFile.getPath(), ex);
        }
    }

    /**
     * Drops the template's node; its file keeps the settings.
     */
    public void removeTemplateNode() {
        if (templateFile == null) {
            return;
        }
        try {
            templateNode().removeNode();
        } catch (BackingStoreException ex) {
            Logger.getLogger(ProjectTemplate.class.getName()).log(Level.WARNING, null, ex);
        }
    }

    /**
     * Deletes the template: its node, the projects mapped to it and its file.
     */
    public void removeProjectTemplate() {
        if (templateFile == null) {
            return;
        }
        removeTemplateNode();
        try {
            for (String k : map.keys()) {
                if (templateFile.getPath().equals(map.get(k, null))) {
                    map.remove(k);
                }
            }
        } catch (BackingStoreException ex) {
            Logger.getLogger(ProjectTemplate.class.getName()).log(Level.WARNING, null, ex);
        }
        templateFile.delete();
    }

    /**
     * Forgets which projects use which template.
     */
    public void clearTemplateMap() {
        try {
            map.clear();
        } catch (BackingStoreException ex) {
            Logger.getLogger(ProjectTemplate.class.getName()).log(Level.WARNING, null, ex);
        }
    }
}
