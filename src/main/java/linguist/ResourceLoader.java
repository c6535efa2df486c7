/*
 * Keeps the per-user lists of recently used projects, project templates, segment memories,
 * resources and glossaries, restoring each from and saving it to AppPreferences fields as
 * pipe-separated strings, and drives the loading of resource info files into the main view. Paths
 * staged by prepareLoaderResources, or named in the project's XLIFF header, reach the loader list
 * through loadResourcesPaths and loadReferencePaths. loadResources then passes each .res path to
 * prepareResources, which records it in the recent lists and builds a dictionary, glossary, image,
 * web or Java resource by type. The dictionary, glossary and image builders and both web builders
 * for info files register the finished resource with the resource view and call countDownLatch,
 * which refreshes the UI state when the latch reaches zero. setTopUI must be called before any
 * method that reaches the main view; the constructor does not use it.
 */
package linguist;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import linguist.browser.WebResourceFX;
import linguist.player.VideoResourceFX;
import linguist.xliff.FileHeader;
import linguist.xliff.Glossary;
import linguist.xliff.Reference;
import linguist.xliff.XLIFF;
import linguist.xliff.XliffFile;

/**
 * This class maintains all settings that is global in proportion of user's
 * current project, including such as references to resources and session
 * settings, project templates, segment memories, etc.
 */
public final class ResourceLoader {

    /**
     * Set by setTopUI; every method that reaches the resource view, the project view or the UI
     * state dereferences it.
     */
    private MainView topui;

    /**
     * Paths of resource info files queued for loading. loadResourcesPaths and loadReferencePaths
     * fill it and skip paths already present; loadResources reads it.
     */
    private List loader;
    /**
     * Only returned by getDocumentLoaderList; nothing here adds to it.
     */
    private List dloader;
    /**
     * Recent lists, most recent first, each restored from and written back to AppPreferences as
     * pipe-separated strings.
     */
    private List lastprojects;
    private List lastProjectTemplates;
    private List lastSegmentMemories;
    private List lastResources;
    private List lastGlossaries;
    /**
     * Paths of resources loaded in this session. Being a set, re-adding a path changes nothing,
     * and its iteration order decides how setLastSessionResourcesString splits it over two
     * preference strings.
     */
    private Set lastSessionResources;

    /**
     * Staging set handed in by prepareLoaderResources; loadResourcesPaths drains it into the
     * loader list and then resets it to null.
     */
    private HashSet resourcesToLoad;
    private HashSet memoriesToLoad;
    private HashSet SDLMemoriesToLoad;
    /**
     * File names, not full paths, of queued info files, so two .res files with the same name in
     * different folders are queued only once. Nothing here clears it, so the rule spans every load
     * made through this instance.
     */
    private HashSet uniqueInfoNames;

    /**
     * Counts outstanding resource builds. countDownLatch decrements it and, at zero, drops it and
     * refreshes the UI state; while it is null countDownLatch does nothing.
     */
    private CountDownLatch startLatch;

    private boolean lookup = false;

    private ProjectTemplate currentProjectTemplate;

    /**
     * Preview locations taken from project references with the two preview uids; loadPreviewPath
     * only overwrites them with non-empty values.
     */
    private String HTMLPreviewPath;
    private String LibreOfficePreviewPath;

    String gpath2;

    /**
     * Restores the recent project and template lists, loads the current project's template when
     * that file exists (on success it becomes the current template), then rebuilds the memory,
     * resource, glossary and last-session lists and the project field lists.
     */
    public ResourceLoader() {
        loader = new ArrayList();
        dloader = new ArrayList();
        lastprojects = new ArrayList(13);
        lastProjectTemplates = new ArrayList(12);
        uniqueInfoNames = new HashSet();
        // String.split drops trailing empty strings but keeps inner ones, so "a||b|" gives a, an
        // empty piece, and b; the length check skips inner empty pieces and the single empty piece
        // that an empty preference yields.
        String []s = AppPreferences.projects.split("\\|");

	for (int i = 0; i < s.length; i++)  {
	    String string = s[i];
            if (string == null || string.length() <= 0) continue;
	    lastprojects.add(string);
	}

        s = AppPreferences.projectTemplates.split("\\|");

	for (int i = 0; i < s.length; i++)  {
	    String string = s[i];
            if (string == null || string.length() <= 0) continue;
	    lastProjectTemplates.add(string);
	}

        lastSegmentMemories = new ArrayList(13);
        lastResources = new ArrayList(7);
        lastGlossaries = new ArrayList(7);
	lastSessionResources = new HashSet(10);

	// A missing file leaves no template; a false result from loadProjectTemplate, when the
	// template fails to load, is ignored here.
	if (AppPreferences.currentProject != null
            && AppPreferences.currentProject.length() > 0) {
	    File f = new File(AppPreferences.currentProject);
	    if (f.exists())
	        loadProjectTemplate(AppPreferences.currentProject);
	}

        createMemoriesList();
        createResourcesList();
        createGlossariesList();
        createLastSessionResourcesList();
        Project.loadFieldLists();
    }

    public void setTopUI(MainView topui) {
	this.topui = topui;
    }

    /**
     * Reads the primary memory string first and then the overflow string; setLastMemoriesString
     * writes entries that do not fit in the first string to the second, so reading both restores
     * the list.
     */
    public void createMemoriesList() {
        lastSegmentMemories.clear();

        String[] s = AppPreferences.segmentMemories.split("\\|");

	for (int i = 0; i < s.length; i++)  {
	    String string = s[i];
            if (string == null || string.length() <= 0) continue;
	    lastSegmentMemories.add(string);
	}

        // The overflow string may be null or empty, in which case only the primary string
        // contributes.
        if (AppPreferences.segmentMemories2 != null &&
            AppPreferences.segmentMemories2.length() > 0) {

            String[] ss = AppPreferences.segmentMemories2.split("\\|");
            for (int i = 0; i < ss.length; i++)  {
	    	String string = ss[i];
            	if (string == null || string.length() <= 0) continue;
	    	lastSegmentMemories.add(string);
	    }
        }
    }

    /**
     * Resources use a single preference string, since setLastResourcesString writes no overflow
     * string.
     */
    public void createResourcesList() {
        lastResources.clear();

        String[] s = AppPreferences.resources.split("\\|");

	for (int i = 0; i < s.length; i++)  {
	    String string = s[i];
            if (string == null || string.length() <= 0) continue;
	    lastResources.add(string);
	}
    }

    /**
     * Primary string first, then overflow. setLastGlossariesString puts .res entries in the
     * primary string and the rest in the overflow, so after a reload the non-.res glossaries
     * follow all the .res ones, whatever their earlier order.
     */
    public void createGlossariesList() {
        lastGlossaries.clear();

        String[] s = AppPreferences.glossaries.split("\\|");

	for (int i = 0; i < s.length; i++)  {
	    String string = s[i];
            if (string == null || string.length() <= 0) continue;
	    lastGlossaries.add(string);
	}

        if (AppPreferences.glossaries2 != null &&
            AppPreferences.glossaries2.length() > 0) {

            String[] ss = AppPreferences.glossaries2.split("\\|");
            for (int i = 0; i < ss.length; i++)  {
	    	String string = ss[i];
            	if (string == null || string.length() <= 0) continue;
	    	lastGlossaries.add(string);
	    }
        }
    }

    /**
     * Each optional service is created only if its preference is 1 and the resource view has none
     * yet, so repeated calls do not replace an existing service.
     */
    public void loadServices() {
        if (AppPreferences.aiServiceChatGPT == 1
            && topui.getResourceView().getAIResource() == null)
            topui.getResourceView().setAIResource(1);

        if (AppPreferences.webServiceAmazonPolly == 1
            && topui.getResourceView().getAmazonTTSService() == null)
            topui.getResourceView().setAmazonTTSService(1);
    }

    /**
     * Builds the set of glossary info paths to load from the recent glossary list and prunes that
     * list in place: entries whose file is missing are removed, and so is any later entry whose
     * file name matches an earlier one. For example, with /a/terms.res and then /b/terms.res both
     * present, only /a/terms.res is kept. Empty entries stay in the list but are not loaded. The
     * session set is then cleared and the result replaces resourcesToLoad.
     */
    public void prepareLoaderResources() {

        HashSet infos = new HashSet();

       	List glist = topui.getResourceLoader().getLastGlossaries();

        if (!glist.isEmpty()) {

       	    HashSet uniqueFileNames = new HashSet();

            for (Iterator it = glist.iterator(); it.hasNext();) {
                String infoPath = it.next().toString();
                if (infoPath != null && infoPath.length() > 0) {
		    File rfile = new File(infoPath);
		    if (rfile.exists()) {
			String fname = rfile.getName();
			if (uniqueFileNames.contains(fname)) {
			    // Removing through the iterator keeps the iteration valid; calling List.remove
			    // here would make the next call to next throw ConcurrentModificationException.
			    it.remove();
			    continue;
			}
			uniqueFileNames.add(fname);
                    	infos.add(infoPath);
		    } else it.remove();
		}
            }
	}

        // Emptying the session set lets prepareResources add back each path as it is actually
        // loaded.
        clearLastSessionResources();

        resourcesToLoad = infos;
    }

    /**
     * Replaces the staging set with the caller's set as given, without the existence and name
     * checks of the other overload; those are applied later by loadResourcesPaths.
     */
    public void prepareLoaderResources(HashSet infos) {

        resourcesToLoad = infos;
    }

    public void prepareLoaderMemories(HashSet memories) {

        memoriesToLoad = memories;
    }

    /**
     * Adds one memory path to the SDL set, which is created on first use; no method here reads
     * that set.
     */
    public void prepareSDLMemory(String m) {

        if (SDLMemoriesToLoad == null)
            SDLMemoriesToLoad = new HashSet(2);

        SDLMemoriesToLoad.add(m);
    }

    /**
     * Reads the two preview references from the project view; a missing or empty value keeps the
     * path already held.
     */
    public void loadPreviewPath() {

        String href = topui.getProjectView().getReference("LibreOffice");

        if (href != null && href.length() > 0)
            LibreOfficePreviewPath = href;

        href = topui.getProjectView().getReference("Source Preview");

        if (href != null && href.length() > 0)
            HTMLPreviewPath = href;
    }

    /**
     * Queues info paths named in the header of the project's first XLIFF file. A glossary entry is
     * queued only when its href ends in .res, is not yet queued, names an existing file and has a
     * file name not seen before. A reference with one of the two preview uids sets the matching
     * preview path instead of being queued; other references follow the glossary rules. A missing
     * XLIFF, file or header leaves everything unchanged.
     */
    public void loadReferencePaths(Project project) {

        XLIFF xliff = project.getXLIFF();

        if (xliff != null) {

            XliffFile pfile = xliff.getFile(0);
            if (pfile != null) {

                      // This local shadows the field but is the same list object, so each add goes
                      // straight into the loader list.
                      List loader = getResourceLoaderList();

                      FileHeader header = pfile.getHeader();
                      if (header != null) {

                          List refs = header.getGlossaries();
                          if (refs != null) {

                              Iterator i = refs.iterator();
                              while (i.hasNext()) {
                                  Glossary r = (Glossary)i.next();
                                  XMLElement ext = r.getExternalFile();

                                  if (ext != null) {

                                      String href = ext.getAttribute("href");
                                      if (href != null && href.endsWith(".res")
                                          && !loader.contains(href)) {

				          File rfile = new File(href);
				          if (rfile.exists()) {
				              String fname = rfile.getName();
				              if (!uniqueInfoNames.contains(fname)) {
                                   	          loader.add(href);
                                                  uniqueInfoNames.add(fname);
				              }
                                          }
                                       }
                                    }
                                }
                            }

                            refs = header.getReferences();
                            if (refs != null) {

                                Iterator i = refs.iterator();
                                while (i.hasNext()) {
                                    Reference r = (Reference)i.next();
                                    XMLElement ext = r.getExternalFile();

                                    if (ext != null) {

                                        String href = ext.getAttribute("href");
                                        String uid = ext.getAttribute("uid");

                                        // The preview uids are checked only for hrefs not already
                                        // queued, so an href that is already in the loader list
                                        // never updates a preview path.
                                        if (href != null && !loader.contains(href)) {

                                            if (uid != null && uid.equals("LibreOffice")
                                                && href.length() > 0) {

                                                LibreOfficePreviewPath = href;
                                                // The continue skips the file checks, so a preview
                                                // reference is never queued, even when it names a
                                                // .res file.
                                                continue;
                                            }

                                            if (uid != null && uid.equals("Source Preview")
                                                && href.length() > 0) {

                                                HTMLPreviewPath = href;
                                                continue;
                                            }

				            File rfile = new File(href);
				            if (rfile.exists()) {
				                String fname = rfile.getName();
				                // References are tested for existence before their suffix, the
				                // reverse of the glossary branch; the set of queued paths is the
				                // same.
				                if (href.endsWith(".res") && !uniqueInfoNames.contains(fname)) {

                  				      loader.add(href);
                                  		      uniqueInfoNames.add(fname);
                                		}
				            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
    }

    /**
     * Passes every queued .res path to prepareResources in queue order and skips other entries.
     * The loader list is left as is, so a second call prepares the same paths again.
     */
    public void loadResources() {

	for (Iterator it = getResourceLoaderList().iterator(); it.hasNext();) {
            String info = (String) it.next();
            if (info.endsWith(".res")) prepareResources(info);
	}
    }

    public void loadResourcesPaths() {

        // move the pending resource paths into the loader list, then drop them

        if (resourcesToLoad != null) {

            List loader = getResourceLoaderList();

            // Entries that are already queued, lack the .res suffix, name a missing file or repeat
            // a file name in uniqueInfoNames are discarded with the set.
            for (Iterator it = resourcesToLoad.iterator(); it.hasNext();) {

            	String info = it.next().toString();

            	if (info != null && !loader.contains(info)) {

			if (info.endsWith(".res")) {

                    		File rfile = new File(info);
				
                    		if (rfile.exists()) {
                        	    String fname = rfile.getName();
                        	    if (!uniqueInfoNames.contains(fname)) {
                                	loader.add(info);
                                	uniqueInfoNames.add(fname);
                        	}
                    	  }
		       }
                }
            }
            resourcesToLoad = null;
        }
    }

    public List getResourceLoaderList() {
        return loader;
    }

    public List getDocumentLoaderList() {
        return dloader;
    }

    public void addLastSessionResource(String p) {
        lastSessionResources.add(p);
    }

    // keep at most 64 entries, most recent first
    public void addResource(String p) {
        // With [a, b, c], addResource(b) finds index 1, removes it and inserts it at 0, giving [b,
        // a, c]; a new path d gives [d, a, b, c]. When an insertion makes 65 entries, the one at
        // index 64, the oldest, is dropped. Matching uses equals, so paths that differ only in
        // case or separators count as different entries.
        int i = lastResources.indexOf(p);
        if (i == -1) {
            lastResources.add(0, p);
            if (lastResources.size() > 64) {
                lastResources.remove(64);
            }
        } else {
            lastResources.remove(i);
            lastResources.add(0, p);
        }
    }

    // keep at most 64 entries, most recent first
    public void addGlossary(String p) {
        // Same move-to-front rule as addResource; prepareResources sends glossary-type paths here
        // instead of to the resource list.
        int i = lastGlossaries.indexOf(p);
        if (i == -1) {
            lastGlossaries.add(0, p);
            if (lastGlossaries.size() > 64) {
                lastGlossaries.remove(64);
            }
        } else {
            lastGlossaries.remove(i);
            lastGlossaries.add(0, p);
        }
    }

    public List getLastResources() {
        return lastResources;
    }

    /**
     * Appends each .res entry followed by a pipe, skipping any entry that would take the text to
     * 8192 characters or more; later, shorter entries may still fit. With 8100 characters already
     * joined, a 100-character path is skipped because 8200 is not below 8192, while a 60-character
     * path is added, giving 8161. Entries without the .res suffix are not saved.
     */
    public void setLastResourcesString() {

	String infos = "";

        for (Iterator it = lastResources.iterator(); it.hasNext();) {
            String info = it.next().toString();
            if (info.endsWith(".res") && infos.length() + info.length() < 8192) {
                infos += info + "|";
            }
        }

        AppPreferences.resources = infos;
    }

    public List getLastGlossaries() {
        return lastGlossaries;
    }

    /**
     * .res glossaries go to the primary string; any other non-empty entry, or a .res entry that no
     * longer fits there, goes to the overflow string, each under the same 8192 limit. The overflow
     * preference is written only when it is non-empty, so an empty result leaves its earlier value
     * in place.
     */
    public void setLastGlossariesString() {

	String infos = "";
	String infos2 = "";

        for (Iterator it = lastGlossaries.iterator(); it.hasNext();) {
            String info = it.next().toString();
            if (info.endsWith(".res") && infos.length() + info.length() < 8192) {
                infos += info + "|";
            } else if (info != null && info.length() > 0
                       && infos2.length() + info.length() < 8192) {
                       infos2 += info + "|";
            }
        }

        AppPreferences.glossaries = infos;

        if (infos2.length() > 0)
            AppPreferences.glossaries2 = infos2;
    }

    public List getLastProjects() {
        return lastprojects;
    }

    /**
     * Joins all non-empty recent projects under the 8192 limit. There is no overflow string, so
     * entries beyond the limit are not saved.
     */
    public void setLastProjectsString() {

	String infos = "";

        for (Iterator it = lastprojects.iterator(); it.hasNext();) {
            String info = it.next().toString();
            if (info != null && info.length() > 0 && infos.length() + info.length() < 8192) {
                infos += info + "|";
            }
        }

        AppPreferences.projects = infos;
    }

    public List getlastProjectTemplates() {
        return lastProjectTemplates;
    }

    /**
     * Same joining rule as setLastProjectsString, applied to template paths.
     */
    public void setLastProjectTemplatesString() {

	String infos = "";

        for (Iterator it = lastProjectTemplates.iterator(); it.hasNext();) {
            String info = it.next().toString();
            if (info != null && info.length() > 0 && infos.length() + info.length() < 8192) {
                infos += info + "|";
            }
        }

        AppPreferences.projectTemplates = infos;
    }

    /**
     * Rebuilds the session set from both last-session strings; a path found in both strings
     * appears once.
     */
    public void createLastSessionResourcesList() {
        lastSessionResources.clear();

        String[] s = AppPreferences.resourcesLastSession.split("\\|");

	for (int i = 0; i < s.length; i++)  {
	    String string = s[i];
            if (string == null || string.length() <= 0) continue;
	    addLastSessionResource(string);
	}

	s = AppPreferences.resourcesLastSession2.split("\\|");

	for (int i = 0; i < s.length; i++)  {
	    String string = s[i];
            if (string == null || string.length() <= 0) continue;
	    addLastSessionResource(string);
	}
    }

    public void clearLastSessionResources() {
        lastSessionResources.clear();
    }

    /**
     * Matching is exact string equality on the stored path.
     */
    public boolean isLastSessionResource(String r) {

        return lastSessionResources.contains(r);
    }

    /**
     * While the main view is exiting the set is left unchanged, so resources closed during
     * shutdown still count as last-session resources when the set is saved.
     */
    public void removeLastSessionResource(String r) {
        if (!topui.exit)
            lastSessionResources.remove(r);
    }

    public Set getLastSessionResources() {
        return lastSessionResources;
    }

    /**
     * Fills the primary string until an entry no longer fits and sends such entries to the second
     * string. Both preferences are always written, so an empty second string replaces the old
     * value. Since the source is a HashSet, which path lands in which string follows hash order,
     * not order of use.
     */
    public void setLastSessionResourcesString() {

	String infos = "";
	String infos2 = "";

        for (Iterator it = lastSessionResources.iterator(); it.hasNext();) {
            String info = it.next().toString();
            if (info != null && info.length() > 0 && infos.length() + info.length() < 8192) {
                infos += info + "|";
            } else if (info != null && info.length() > 0 && infos2.length() + info.length() < 8192) {
                infos2 += info + "|";
            }
        }

        AppPreferences.resourcesLastSession = infos;
        AppPreferences.resourcesLastSession2 = infos2;
    }

    /**
     * Move-to-front list capped at 32: an insertion that makes 33 entries drops index 32.
     */
    public void addProject(String p) {
        int i = lastprojects.indexOf(p);
        if (i == -1) {
            lastprojects.add(0, p);
            if (lastprojects.size() > 32) {
                lastprojects.remove(32);
            }
        } else {
            lastprojects.remove(i);
            lastprojects.add(0, p);
        }
    }

    public void removeProject(String p) {
        lastprojects.remove(p);
    }

    public ProjectTemplate getCurrentProjectTemplate() {
        return currentProjectTemplate;
    }

    /**
     * Drops the current template's path from the recent list, calls removeProjectTemplate on it
     * and clears the field. With no current template it does nothing and returns false.
     */
    public boolean removeCurrentProjectTemplate() {

        if (currentProjectTemplate == null)
        return false;

        File file = currentProjectTemplate.getTemplateFile();

        if (file != null) {
            String p = file.getPath();
            if (p != null && p.length() > 0)
                lastProjectTemplates.remove(p);
        }

        currentProjectTemplate.removeProjectTemplate();
        currentProjectTemplate = null;

        return true;
    }

    // keep at most 12 entries, most recent first
    public void addProjectTemplate(ProjectTemplate pt) {
        // A template without a file, or with an empty path, is ignored and does not become
        // current. Otherwise its path moves to the front, and an insertion that makes 13 entries
        // drops the one at index 12.
        File file = pt.getTemplateFile();

        if (file != null) {
            String p = file.getPath();
            if (p != null && p.length() > 0) {

                // the current project template is added to the memory list here
                currentProjectTemplate = pt;

                int i = lastProjectTemplates.indexOf(p);
                if (i == -1) {
                    lastProjectTemplates.add(0, p);
                    if (lastProjectTemplates.size() > 12) {
                        lastProjectTemplates.remove(12);
                }
            } else {
                lastProjectTemplates.remove(i);
                lastProjectTemplates.add(0, p);
            }
           }
        }
    }

    /**
     * True when pp equals the current template's project path, or when a template set up from pp
     * maps to the same template file as the current one, compared by File.equals on the abstract
     * paths. False when no template is current.
     */
    public boolean isCurrentTemplate(String pp) {
        ProjectTemplate currPT = getCurrentProjectTemplate();
        if (currPT != null) {
            String pp2 = currPT.getCurrentProject();
            if (pp2 != null && pp2.equals(pp)) return true;

            // This template is set up from pp only to find which template file it maps to;
            // loadTemplate is not called on it.
            ProjectTemplate projectTemplate = new ProjectTemplate();
            projectTemplate.setProjectTemplate(pp);

            File templateFile = projectTemplate.getTemplateFile();
            File templateFile2 = currPT.getTemplateFile();

            if (templateFile != null && templateFile2 != null
                && templateFile.equals(templateFile2)) return true;

            }
            return false;
    }

    /**
     * Makes the template for pp current only if loadTemplate succeeds; a null pp returns false and
     * changes nothing.
     */
    public boolean loadProjectTemplate(String pp) {

	if (pp == null) return false;

        ProjectTemplate projectTemplate = new ProjectTemplate();
        projectTemplate.setProjectTemplate(pp);

        if (projectTemplate.loadTemplate()) {
            addProjectTemplate(projectTemplate);
	    return true;
        }
	return false;
    }

    /**
     * Calls setProjectResources and setCTPreferences on the current template, maps project pp to
     * it when pp is non-empty, and saves it. On exit the template node is removed; otherwise the
     * session set is rebuilt from the preference strings. Does nothing when no template is
     * current.
     */
    public void saveProjectTemplate(String pp, boolean exit) {
        ProjectTemplate pt = getCurrentProjectTemplate();
        if (pt != null) {
            pt.setProjectResources(topui);
            pt.setCTPreferences();

            if (pp != null && pp.length() > 0)
                pt.mapProjectToTemplate(pp);

            pt.saveTemplate();

            if (exit)
                pt.removeTemplateNode();
            else createLastSessionResourcesList();
        }
    }

    /**
     * With no current template, a new, unloaded template is created only to call clearTemplateMap,
     * so the map is cleared in both cases.
     */
    public void clearTemplateMap() {

        if (currentProjectTemplate != null)
            currentProjectTemplate.clearTemplateMap();
        else {
            ProjectTemplate pt = new ProjectTemplate();
            pt.clearTemplateMap();
        }
    }

    /**
     * Forgets the current template without saving it and without removing its path from the recent
     * list, unlike removeCurrentProjectTemplate.
     */
    public void closeProjectTemplate() {

        currentProjectTemplate = null;
    }

    public List getLastSegmentMemories() {
       return lastSegmentMemories;
    }

    /**
     * Splits over two strings as setLastSessionResourcesString does, but the overflow preference
     * is written only when it is non-empty.
     */
    public void setLastMemoriesString() {

	String infos = "";
	String infos2 = "";

        for (Iterator it = lastSegmentMemories.iterator(); it.hasNext();) {
            String info = it.next().toString();
            if (info != null && info.length() > 0 && infos.length() + info.length() < 8192) {
                infos += info + "|";
            } else if (info != null && info.length() > 0 && infos2.length() + info.length() < 8192) {
                infos2 += info + "|";
            }
        }

        AppPreferences.segmentMemories = infos;

        if (infos2.length() > 0)
            AppPreferences.segmentMemories2 = infos2;
    }

    /**
     * Move-to-front list capped at 100: an insertion that makes 101 entries drops index 100.
     */
    public void addSegmentMemory(String p) {
        int i = lastSegmentMemories.indexOf(p);
        if (i == -1) {
            lastSegmentMemories.add(0, p);
            if (lastSegmentMemories.size() > 100) {
                lastSegmentMemories.remove(100);
            }
        } else {
            lastSegmentMemories.remove(i);
            lastSegmentMemories.add(0, p);
        }
    }

    /**
     * No resources are counted here, so the UI state is set right away.
     */
    public void loadTranslationResources(Project project, boolean newProject) {

        gpath2 = null;

	int threads = 0;

        if (threads == 0) {

            topui.setUIState();

            return;
        }

        startLatch = new CountDownLatch(threads);

        if (gpath2 != null) loadProjectTerms(gpath2);
    }

    /**
     * Adds a ProjectTerms glossary for gpath unless the resource view already holds a glossary
     * with that name. The check uses the name alone, so an existing ProjectTerms glossary from
     * another path stays. Unlike loadProjectTerms, it does not count down the latch.
     */
    public void assertProjectGlossary(String gpath) {

        boolean loaded = false;
        List gloss = topui.getResourceView().getGlossaries();

        if (gloss != null) {
            Iterator it = gloss.iterator();
            while (it.hasNext()) {
                GlossaryResource m = (GlossaryResource)it.next();
		String mname = m.getName();
		if (mname != null && mname.equals("ProjectTerms")) {
		    loaded = true;
		    break;
		}
	    }

        }

        if (!loaded) {
            // Tab-separated UTF-8 entries at priority 2, the same settings that loadProjectTerms
            // and openProjectTerms use.
            ResourceInfo ri = new ResourceInfo();

            ri.setEntry("Path", gpath);
            ri.setEntry("Name", "ProjectTerms");
            ri.setEntry("Encoding", "UTF-8");
            ri.setEntry("Entry word separator", "\t");
            ri.setEntry("Priority", "2");

            GlossaryResource g = new GlossaryResource(ri);
            g.setMainView(topui);

            topui.getResourceView().addGlossary(g);
        }
    }

    /**
     * Adds the ProjectTerms glossary without checking for an existing one, then counts it as one
     * finished build on the latch.
     */
    private void loadProjectTerms(String gPath) {

        ResourceInfo ri = new ResourceInfo();

        ri.setEntry("Path", gPath);
        ri.setEntry("Name", "ProjectTerms");
        ri.setEntry("Encoding", "UTF-8");
        ri.setEntry("Entry word separator", "\t");
        ri.setEntry("Priority", "2");

        GlossaryResource g = new GlossaryResource(ri);
        g.setMainView(topui);

        topui.getResourceView().addGlossary(g);

        countDownLatch();
    }

    /**
     * Looks for ProjectTerms.txt beside the project file; for example, /work/job/job.xlf with
     * separator / gives /work/job/ProjectTerms.txt. Nothing happens if that file is missing or a
     * ProjectTerms glossary is already loaded.
     */
    public void openProjectTerms(String projectPath) {

        // load the terms
        File pf = new File(projectPath);
        String xlfdir = pf.getParent();

	String mpath = xlfdir + AppPreferences.fs + "ProjectTerms.txt";

        File mfile = new File(mpath);
	if (!mfile.exists()) return;

        boolean loaded = false;
        List gl = topui.getResourceView().getGlossaries();

        if (gl != null) {
            Iterator it = gl.iterator();
            while (it.hasNext()) {
                GlossaryResource g = (GlossaryResource)it.next();
		String mname = g.getName();
		if (mname != null && mname.equals("ProjectTerms")) {
		    loaded = true;
		    break;
		}
	    }

        }

	if (!loaded) {
            ResourceInfo ri = new ResourceInfo();

            ri.setEntry("Path", mpath);
            ri.setEntry("Name", "ProjectTerms");
            ri.setEntry("Encoding", "UTF-8");
            ri.setEntry("Entry word separator", "\t");
            ri.setEntry("Priority", "2");

            GlossaryResource g = new GlossaryResource(ri);
            g.setMainView(topui);

            topui.getResourceView().addGlossary(g);
        }
    }

    /**
     * Reads the info file's type and records the path: glossaries go to the glossary list, java
     * and database types to no recent list, and every other type to the resource list; each
     * recorded path also joins the session set. It then builds the resource by type. Database and
     * unrecognised types are recorded but not built, and java resources are built but not
     * recorded.
     */
    public void prepareResources(String iPath) {

        ResourceInfo ri = new ResourceInfo(iPath);
	String type = ri.getType();

	if (type.equals("glossary")) {

	    addGlossary(iPath);
            addLastSessionResource(iPath);

        } else if (!type.equals("java") && !type.equals("database")) {
	    addResource(iPath);
            addLastSessionResource(iPath);
	}

        // The inner if under the web test has its own else, so the next else binds to the web
        // test, and the image and java branches are reached as written.
        if (type.equals("dictionary"))
            prepareDictionaryResource(ri);
        else if (type.equals("glossary"))
            prepareGlossaryResource(ri);
        else if (type.equals("internet") || type.equals("web"))
            if (AppPreferences.operatingSystem == 1) {
		// On operatingSystem 1 the worker-based builder is used unless os.arch reports aarch64; in
		// that case, as on every other system, the resource is built directly on the calling
		// thread.
		String arch = System.getProperty("os.arch");
                if (arch != null && arch.equals("aarch64"))
                    prepareWebResource(ri);
                else prepareWebResourceMacOS(ri);
            } else prepareWebResource(ri);
        else if (type.equals("image"))
            prepareImageResource(ri);
        else if (type.equals("java"))
            prepareJavaResource(ri);
    }

    /**
     * construct builds the dictionary; finished attaches the main view, records a project
     * reference when no template is current, makes the dictionary the default resource and counts
     * down the latch.
     */
    private void prepareDictionaryResource(final ResourceInfo ri) {
        MySwingWorker worker = new MySwingWorker() {
                DictionaryResource dr;
                public Object construct() {
                    dr = new DictionaryResource(ri);
                    return null;
                }
                public void finished() {

                    dr.setMainView(topui);

                    // Links the resource to the project under its info path, using the file name
                    // without .res as uid. For /res/EnDe.res with separator /, sep is 4 and
                    // substring(5, 9) gives EnDe. A path with no separator is not linked.
                    if (currentProjectTemplate == null) {

                    	ProjectView pro = topui.getProjectView();
                    	String ref = ri.getInfoPath();

                    	if (ref.endsWith(".res")) {
                        	int sep = ref.lastIndexOf(AppPreferences.fs);
                        	if (sep != -1) {
                            	    String uid = ref.substring(sep + 1, ref.length() - 4);
                            	    pro.setReference(ref, uid);
                            	}
                    	}
		    }

                    topui.getResourceView().setDefaultResource(dr);
                    countDownLatch();
                }
            };
        worker.start();
    }

    /**
     * Same flow as the dictionary builder, except that the path is recorded as a project glossary
     * rather than a reference, the glossary is always added to the glossary list, and it becomes
     * the default resource only when it is not read-only.
     */
    private void prepareGlossaryResource(final ResourceInfo ri) {
        MySwingWorker worker = new MySwingWorker() {
                GlossaryResource g;
                public Object construct() {
                    g = new GlossaryResource(ri);
                    return null;
                }
                public void finished() {

                    g.setMainView(topui);

                    if (currentProjectTemplate == null) {

                    	ProjectView pro = topui.getProjectView();
                    	String ref = ri.getInfoPath();

                    	if (ref.endsWith(".res")) {
                        	int sep = ref.lastIndexOf(AppPreferences.fs);
                        	if (sep != -1) {
                            	    String uid = ref.substring(sep + 1, ref.length() - 4);
                            	    pro.setGlossary(ref, uid);
                           	}
                    	}
		    }

                    topui.getResourceView().addGlossary(g);
                    if (!g.isReadOnly())
                        topui.getResourceView().setDefaultResource(g);

                    countDownLatch();
                }
            };
        worker.start();
    }

    /**
     * Same flow as the dictionary builder, for an image resource.
     */
    private void prepareImageResource(final ResourceInfo ri) {
        MySwingWorker worker = new MySwingWorker() {
                ImageResource ir;
                public Object construct() {
                    ir = new ImageResource(ri);
                    return null;
                }
                public void finished() {

                    ir.setMainView(topui);

                    if (currentProjectTemplate == null) {
                    	ProjectView pro = topui.getProjectView();
                    	String ref = ri.getInfoPath();

                    	if (ref.endsWith(".res")) {
                        	int sep = ref.lastIndexOf(AppPreferences.fs);
                        	if (sep != -1) {
                            	    String uid = ref.substring(sep + 1, ref.length() - 4);
                            	    pro.setReference(ref, uid);
                            	}
                    	}
		    }

                    topui.getResourceView().setDefaultResource(ir);

                    countDownLatch();
                }
            };
        worker.start();
    }

    /**
     * Builds an image resource from s on the calling thread and makes it the default; no project
     * reference is recorded and the latch is untouched.
     */
    public void prepareImageResource(String s) {

        ImageResource resource = new ImageResource(s);
        resource.setMainView(topui);

        topui.getResourceView().setDefaultResource(resource);
    }

    // for videos
    public void prepareVideoResource(File file) {

        // The video resource gets the main view but is not added to the resource view here.
        VideoResourceFX resource = new VideoResourceFX(file, null);
        resource.setMainView(topui);

        // CountDownLatch will not be needed here
    }


    /**
     * Builds on the calling thread, and only when JavaFX is ready; if it is not, or construction
     * throws, wr stays null and that null is still passed to addWebResource and
     * setDefaultResource. The project reference and latch steps match the worker builders.
     */
    private void prepareWebResource(ResourceInfo ri) {

        Resource wr = null;

        try {
            if (AppPreferences.isJavaFXReady()) {
                wr = new WebResourceFX(ri);
            }
        } catch (Exception e) {e.printStackTrace();}

        if (wr != null)
            wr.setMainView(topui);

        if (currentProjectTemplate == null) {

            ProjectView pro = topui.getProjectView();
            String ref = ri.getInfoPath();

            if (ref != null && ref.endsWith(".res")) {
                int sep = ref.lastIndexOf(AppPreferences.fs);
                if (sep != -1) {
                    String uid = ref.substring(sep + 1, ref.length() - 4);
                    pro.setReference(ref, uid);
                }
            }
        }

	topui.getResourceView().addWebResource(wr);
	topui.getResourceView().setDefaultResource(wr);

        countDownLatch();
    }

    /**
     * Creates the web resource in a background worker and registers it when done.
     */
    private void prepareWebResourceMacOS(ResourceInfo ri) {

        // doInBackground runs on a worker thread and done on the event dispatch thread, so
        // creation and setMainView happen off the event thread, while the project reference,
        // registration and latch count happen on it.
        SwingWorker worker = new SwingWorker() {
                Resource wr = null;
                public String doInBackground() {

                    try {
            		if (AppPreferences.isJavaFXReady()) {
			    wr = new WebResourceFX(ri);
                	}
                    } catch (Exception e) {e.printStackTrace();}
                    if (wr != null)
                        wr.setMainView(topui);

                    return null;
                }
                protected void done() {

                    if (currentProjectTemplate == null) {

                    	ProjectView pro = topui.getProjectView();
                    	String ref = ri.getInfoPath();

                    	if (ref != null && ref.endsWith(".res")) {
                        	int sep = ref.lastIndexOf(AppPreferences.fs);
                        	if (sep != -1) {
                            	    String uid = ref.substring(sep + 1, ref.length() - 4);
                            	    pro.setReference(ref, uid);
                        	}
                    	}
		    }

		    topui.getResourceView().addWebResource(wr);
		    topui.getResourceView().setDefaultResource(wr);

                    countDownLatch();
                }
            };

        worker.execute();
    }

    /**
     * Builds a web resource for a URL in a SwingWorker and, when done, registers it and makes it
     * the default. Only with realTimePreview 0 and a non-empty url is the url stored as the
     * project's preview reference and the latch counted down.
     */
    public void prepareWebResource(final String url,
				   final String name,
                                   final boolean externalBrowser,
				   final boolean inFrame,
                                   final int realTimePreview) {

        SwingWorker worker = new SwingWorker() {
                Resource wr = null;
                public String doInBackground() {
                    try {
                        if (AppPreferences.isJavaFXReady()) {
                            wr = new WebResourceFX(url, name, inFrame);
                        }
                    } catch (Exception e) {e.printStackTrace();}
                    if (wr != null)
                        wr.setMainView(topui);
                    return null;
                }
                protected void done() {

                    if (realTimePreview == 0 && url != null && url.length() > 0) {
                        topui.getProjectView().setReference(url, "Source Preview");
                        countDownLatch();
                    }
                    topui.getResourceView().addWebResource(wr);
                    topui.getResourceView().setDefaultResource(wr);
                }
            };

        worker.execute();
    }

    /**
     * Runs later on the event dispatch thread: builds a class loader from the class path and the
     * resource path, loads the class named in the info file, and creates an instance. A Resource
     * instance gets the main view and, if it implements Spellcheckable, becomes the spellchecker;
     * any other object produces a message dialog. Every exception is printed and shown in a
     * dialog.
     */
    private void prepareJavaResource(final ResourceInfo ri) {
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    try {
                        String jclassPath = ri.getClassPath();
                        URL urls[] = null;
                        // A directory class path contributes each of its entries, files and
                        // subdirectories alike; otherwise the path is split on the platform path
                        // separator, so a:b on Unix gives two URLs. Either array has one extra
                        // last slot for the resource path.
                        if (jclassPath != null) {
                            File dir = new File(jclassPath);
                            if (dir.isDirectory()) {
                                File files[] = dir.listFiles();
                                urls = new URL[files.length + 1];
                                for(int i = 0; i < files.length; i++) {
                                    urls[i] = files[i].toURI().toURL();
                                }
                            } else {
                                String cp[] = jclassPath.split(System.getProperty("path.separator"));
                                if (cp != null) {
                                    urls = new URL[cp.length + 1];
                                    for (int i = 0; i < cp.length; i++) {
                                        urls[i] = new File(cp[i]).toURI().toURL();
                                    }
                                }
                            }
                        }

                        String resourcePath = ri.getResourcePath();
                        // Without a class path, the array holds only the resource path.
                        if (urls == null) {
                            urls = new URL[1];
                        }
                        File file = new File(resourcePath);

                        // An existing local path becomes a file URL; otherwise new URL throws
                        // MalformedURLException for a string without a known protocol, which
                        // reaches the catch below.
                        if (file.exists()) {
                            urls[urls.length - 1] = file.toURI().toURL();
                        } else {
                            // not a local file: treat the path as a URL
                            urls[urls.length - 1] = new URL(resourcePath);
                        }

                        // The one-argument URLClassLoader constructor uses the system class loader
                        // as parent and delegates to it first, so a class also present there is
                        // taken from there.
                        URLClassLoader loader = new URLClassLoader(urls);
                        Class c = loader.loadClass(ri.getName());
            		// Class.newInstance needs an accessible no-argument constructor; its failures
            		// land in the catch below.
            		Object o = c.newInstance();
            		if (o instanceof Resource) {
                            Resource res = (Resource)o;
                            res.setMainView(topui);
                    	    if (o instanceof Spellcheckable)
                                topui.getResourceView().setSpellcheckable((Spellcheckable)o);
                    	} else JOptionPane.showMessageDialog(topui, "The library is not a CafeTran resource!");
                    } catch(Exception e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(topui, e.toString());
                	}
		}
	    });
    }

    /**
     * Each finished build calls this once. After the last count the latch is dropped, so the UI
     * state is refreshed for the batch and later calls do nothing until a new latch is set. With
     * no latch, nothing happens and the UI state is not refreshed.
     */
    public void countDownLatch() {
        if (startLatch != null) {
            startLatch.countDown();
            if (startLatch.getCount() == 0) {
                startLatch = null;
                topui.setUIState();
            }
        }
    }
}
