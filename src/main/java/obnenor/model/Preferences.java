/*
 * Holds the application's settings: the organizer, the resource broker, the categories, the
 * Outlook flag, the window sizes and the current view. They are read from the children of an XML
 * element and written back as a preferences document. The no-argument constructor reads
 * ~/.obnenor/preferences.xml if it exists and remembers that file, so save() can rewrite it. The
 * element constructor leaves the file null, which makes save() do nothing. Both constructors go
 * through load(), which starts from the field defaults and overrides only what the element names.
 */
package obnenor.model;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import net.fortuna.ical4j.model.property.Organizer;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Keeps application preferences.
 */
public class Preferences {

    /**
     * Names for the calendar view. WEEK_VIEW is the default of currView, and load() stores the
     * curr-view text unchecked, so a saved value outside these names passes through as it is.
     */
    public static final String DAY_VIEW = "day";
    public static final String WEEK_VIEW = "week";
    public static final String MONTH_VIEW = "month";
	public static final String TAB_VIEW = "tab";
	public static final String GROUP_VIEW = "group";

    private Organizer organizer = null;

    private ResourceBroker resourceBroker;

    /**
     * Filled only from background-category elements. getBackgroundCategories returns this set
     * itself, so a caller's changes are what save() writes.
     */
    private Set /*Category*/ backgroundCategories = new HashSet();

    /**
     * Categories keyed by name in sorted order; the sorting lets getCategoriesStartingWith find
     * all names with a prefix as one run. A later category with the same name replaces an earlier
     * one.
     */
    private SortedMap categoryMap = new TreeMap();


    private boolean useOutlook = false;

    /**
     * Defaults, kept when the file or element has no entry for the size.
     */
    private Dimension mainFrameSize = new Dimension(800, 600);

    private Dimension eventFrameSize = new Dimension(500, 500);

    /**
     * Non-null only after the no-argument constructor. It is set even when the file does not exist
     * yet, so the first save() creates it.
     */
    private File file = null;

    private String currView = WEEK_VIEW;

    /**
     * Load from the given element. Such preferences are not saved by {@link #save()}.
     *
     * @param element Element containing preference data.
     * @param project The name of the project.
     * @throws Exception
     */
    public Preferences( Element element, String project ) throws Exception {
        load(element, project);
    }

    /**
     * Load from file ~/.obnenor/preferences.xml. If that file does not exist, use default values.
     */
    public Preferences() throws Exception {
        String filename = System.getProperty("user.home");
        filename += "/.obnenor/preferences.xml";
        file = new File(filename);
        if (file.exists()) {
            SAXReader reader = new SAXReader();
            Document doc = reader.read(new FileInputStream(file));
            Element root = doc.getRootElement();
            // The project name "obnenor" becomes the base of the LDAP cache name in load().
            load(root, "obnenor");
        }
    }

    /**
     * Reads the preferences from the children of the given element.
     *
     * @param element Element containing preference data.
     * @param project The name of the project.
     * @throws Exception
     */
    private void load( Element element, String project ) throws Exception {

        // Children are handled in document order, and unknown names are ignored. A later element
        // of the same kind overrides an earlier one. Both ldap and resources set resourceBroker,
        // so whichever comes last wins.
        Iterator i = element.elementIterator();
        while (i.hasNext()) {
            Element child = (Element) i.next();
            if ("ldap".equals(child.getName())) {
                // The cache name comes from the project, e.g. "obnenor" gives
                // "obnenor-cache.xml". It is a relative path, so it resolves against the working
                // directory.
                resourceBroker = new LDAPResourceBroker(child, new File(project + "-cache.xml"));
            } else if ("organizer".equals(child.getName())) {
                // The text is the bare address; the "mailto:" scheme is added here and removed
                // again by save(). Text that does not form a valid URI makes the URI constructor
                // throw, and loading stops there.
                String address = child.getText().trim();
                organizer = new Organizer(new URI("mailto:" + address));
            } else if ("background-category".equals(child.getName())) {
                backgroundCategories.add(new Category(child.getTextTrim()));
            } else if ("categories".equals(child.getName())) {
                loadCategories(child);
            } else if ("resources".equals(child.getName())) {
                resourceBroker = new DefaultResourceBroker(child);
            } else if ("outlook".equals(child.getName())) {
                // Only the element's presence counts; its content is not read.
                useOutlook = true;
            } else if ("main-frame-size".equals(child.getName())) {
                // A missing or non-numeric width or height makes parseInt throw, which ends
                // loading with the remaining children unread.
                int width = Integer.parseInt(child.attributeValue("width"));
                int height = Integer.parseInt(child.attributeValue("height"));
                mainFrameSize = new Dimension(width, height);
            } else if ("event-frame-size".equals(child.getName())) {
                int width = Integer.parseInt(child.attributeValue("width"));
                int height = Integer.parseInt(child.attributeValue("height"));
                eventFrameSize = new Dimension(width, height);
            } else if ("curr-view".equals(child.getName())) {
                currView = child.getTextTrim();
            }
        }

    }

    /**
     * Save to the ~/.obnenor/preferences.xml file.
     *
     * @throws Exception
     */
    public void save() throws Exception {

        // Preferences loaded from an element have no file, so they are never written.
        if (file == null)
            return;

        // Creates ~/.obnenor on the first save.
        file.getParentFile().mkdirs();
        // Opening the stream truncates the file, so the document built below replaces all of its
        // previous content.
        FileOutputStream stream = new FileOutputStream(file);

        Document doc = DocumentFactory.getInstance().createDocument();
        Element element = doc.addElement("preferences");
        if (useOutlook)
            element.addElement("outlook");

        if (organizer != null) {
            Element child = element.addElement("organizer");
            // Drops the seven characters of the "mailto:" prefix that load() added, so the value
            // read back by load() gets one prefix, not two.
            child.setText(organizer.getValue().substring(7));
        }

        // Written in the set's iteration order, which need not match the order in which they were
        // read.
        Iterator i = backgroundCategories.iterator();
        while (i.hasNext()) {
            Category cat = (Category) i.next();
            Element child = element.addElement("background-category");
            child.setText(cat.getName());
        }

        saveCategories(element);

        // The broker adds its own part under the root. With no broker, nothing is written for
        // resources, and loading that file leaves resourceBroker null.
        if (resourceBroker != null)
            resourceBroker.save(element);

        Element child = element.addElement("main-frame-size");
        child.addAttribute("width", "" + mainFrameSize.width);
        child.addAttribute("height", "" + mainFrameSize.height);

        child = element.addElement("event-frame-size");
        child.addAttribute("width", "" + eventFrameSize.width);
        child.addAttribute("height", "" + eventFrameSize.height);

        child = element.addElement("curr-view");
        child.setText(currView);

        XMLWriter writer = new XMLWriter(stream);
        writer.write(doc);
        writer.close();

    }

    public ResourceBroker getResourceBroker() {
        return resourceBroker;
    }

    public void setResourceBroker( ResourceBroker broker ) {
        this.resourceBroker = broker;
    }

    public Organizer getOrganizer() {
        return organizer;
    }

    /**
     * Returns the field itself, not a copy.
     */
    public Set getBackgroundCategories() {
        return backgroundCategories;
    }

    private void loadCategories( File file ) throws Exception {
        SAXReader reader = new SAXReader();
        Document doc = reader.read(new FileInputStream(file));
        loadCategories(doc.getRootElement());
    }

    /**
     * Each child element becomes one Category, whatever the child's name, and is stored under the
     * category's name.
     */
    private void loadCategories( Element element ) throws Exception {

        Iterator i = element.elementIterator();
        while (i.hasNext()) {
            Element child = (Element) i.next();
            Category cat = new Category(child);
            categoryMap.put(cat.getName(), cat);
        }
    }

    /**
     * Writes the category names as children of a new categories element.
     *
     * @param parent
     */
    private void saveCategories( Element parent ) {
        // The new categories element becomes the parent, so each category is added beneath it as a
        // child named after the category.
        parent = parent.addElement("categories");
        Iterator i = categoryMap.values().iterator();
        while (i.hasNext()) {
            Category cat = (Category) i.next();
            parent.addElement(cat.getName());
        }
    }

    public List getCategories() {
        // A new list in name order, so changing the list leaves the map alone, though the Category
        // objects are shared.
        return new ArrayList(categoryMap.values());
    }

    /**
     * Collect all categories that have the given prefix.
     *
     * @param prefix
     */
    public List getCategoriesStartingWith( String prefix ) {
        // tailMap holds the keys not less than the prefix, in sorted order, and all names starting
        // with the prefix sort together at its front. So the loop can stop at the first name that
        // does not match. Example: names "home", "work", "workshop" and "zoo" with prefix "work"
        // give "work" and "workshop", and the loop stops at "zoo". An empty prefix returns every
        // category.
        SortedMap tail = categoryMap.tailMap(prefix);
        List result = new ArrayList();
        Iterator i = tail.keySet().iterator();
        while (i.hasNext()) {
            String name = (String) i.next();
            if (!name.startsWith(prefix))
                break;
            result.add(categoryMap.get(name));
        }
        return result;
    }


    public boolean useOutlook() {
        return useOutlook;
    }

    public void setUseOutlook( boolean useOutlook ) {
        this.useOutlook = useOutlook;
    }

    public Dimension getEventFrameSize() {
        return eventFrameSize;
    }

    public void setEventFrameSize( Dimension eventFrameSize ) {
        this.eventFrameSize = eventFrameSize;
    }

    public Dimension getMainFrameSize() {
        return mainFrameSize;
    }

    public void setMainFrameSize( Dimension mainFrameSize ) {
        this.mainFrameSize = mainFrameSize;
    }


    public String getCurrView() {
        return currView;
    }

    public void setCurrView( String currView ) {
        this.currView = currView;
    }

}
