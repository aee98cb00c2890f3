/*
 * Keeps a persistent lookup table of Resource entries, each indexed under several keys, stored as
 * XML in obnenor-cache.xml in the working directory. The constructor loads the file if it exists.
 * addResource registers a resource under its lowercased common name and, when present, its email,
 * alias and last name. getResourcesStartingWith scans the sorted keys for a prefix, and save
 * writes each distinct resource under a cache root.
 */
package obnenor.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class Cache{
  
  private static final String FILE_NAME = "obnenor-cache.xml";
  
  /**
   * Sorted by key so that all keys with a given prefix sit together from tailMap(prefix) onward.
   */
  private SortedMap resourceMap = new TreeMap();
  private File file = new File(FILE_NAME);
  
  public Cache() throws Exception{
    load();
  }
  
  public void addResource(Resource resource){
    resourceMap.put(resource.getCn().toLowerCase(),resource);
    if(resource.getEmail() != null){
      resourceMap.put(resource.getEmail(),resource);
    }
    if(resource.getAlias() != null){
      resourceMap.put(resource.getAlias(),resource);
    }
    if(resource.getLastName() != null){
      resourceMap.put(resource.getLastName(),resource);
    }
  }
  
  public Resource getResource(String name){
    return (Resource)resourceMap.get(name);
  }
  
  public List getResourcesStartingWith(String prefix){
    SortedMap tail = resourceMap.tailMap(prefix);
    List result = new ArrayList();
    Iterator i = tail.keySet().iterator();
    while(i.hasNext()){
      String name = (String)i.next();
      if(!name.startsWith(prefix)){
        // Keys are sorted, so the first key without the prefix ends the matching run; for prefix
        // "an", the keys "anna" and "anton" are taken and "bob" stops the loop.
        break;
      }
      result.add(resourceMap.get(name));
    }
    return result;
  }
  
  public void load() throws Exception{
    if(!file.exists()){
      return;
    }
    SAXReader reader = new SAXReader();
    // do not resolve external entities
    reader.setFeature("http://xml.org/sax/features/external-general-entities",false);
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
    Document doc = reader.read(new FileInputStream(file));
    Iterator i = doc.getRootElement().elementIterator();
    while(i.hasNext()){
      Element child = (Element)i.next();
      if("resource".equals(child.getName())){
        Resource r = new Resource(child);
        addResource(r);
      }
    }
  }
  
  public void save() throws Exception{
    FileOutputStream stream = new FileOutputStream(file);
    Document doc = DocumentFactory.getInstance().createDocument();
    Element element = doc.addElement("cache");
    // Collapsing the values to a set means a resource stored under several keys is written once.
    Set resourceSet = new HashSet(resourceMap.values());
    Iterator i = resourceSet.iterator();
    while(i.hasNext()){
      Resource resource = (Resource)i.next();
      element.add(resource.toXML());
    }
    XMLWriter writer = new XMLWriter(stream);
    writer.write(doc);
    writer.close();
  }
    
}
