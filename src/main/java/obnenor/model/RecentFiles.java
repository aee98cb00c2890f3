/*
 * Keeps a list of recently opened files in ~/.obnenor/recent-files.xml. The list is read in the
 * constructor and rewritten by every add() that brings a new file. The files sit in a Stack whose
 * top is the most recent. The document lists them from most to least recent, so reading reverses
 * the order and saving reverses it back.
 */
package obnenor.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Tracks the files most recently opened
 */
public class RecentFiles {

    private File file;

    /**
     * Index 0 holds the oldest entry and the last index the newest, which is also the order in
     * which getFiles iterates.
     */
    private Stack files = new Stack();

    public RecentFiles() throws Exception {
        String filename = System.getProperty("user.home") + "/.obnenor/recent-files.xml";
        file = new File(filename);

        if (file.exists()) {
            SAXReader reader = new SAXReader();
            Document doc = reader.read(new FileInputStream(file));
            List list = new ArrayList();
            Iterator i = doc.getRootElement().elementIterator();
            while (i.hasNext()) {
                Element child = (Element) i.next();
                File recentFile = new File(child.getTextTrim());
                list.add(recentFile);
            }
            // Pushing in reverse puts the document's first file on top: a, b, c in the file give a
            // stack of c, b, a, with a on top.
            for (int j = list.size() - 1; j >= 0; j--) {
                files.add(list.get(j));
            }
        }
    }

    public void save() throws Exception {

        // Creates ~/.obnenor on the first save.
        file.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(file);

        Document doc = DocumentFactory.getInstance().createDocument();
        Element root = doc.addElement("recent-files");
        // Written from the top of the stack down, the order in which the constructor reads them.
        for (int j = files.size() - 1; j >= 0; j--) {
            File recentFile = (File) files.get(j);
            Element child = root.addElement("file");
            child.setText(recentFile.getAbsolutePath());
        }

        XMLWriter writer = new XMLWriter(stream);
        writer.write(doc);
        writer.close();

    }

    public void add( File file ) throws Exception {

        Iterator i = files.iterator();
        while (i.hasNext()) {
            File recentFile = (File) i.next();
            // Paths are compared as absolute strings, so a file already listed keeps its place
            // rather than moving to the top.
            if (file.getAbsolutePath().equals(recentFile.getAbsolutePath()))
                return;
        }

        files.add(file);

        // Saves at once, so the XML is current after each new file.
        save();
    }

    public Collection getFiles() {
        return files;
    }
}
