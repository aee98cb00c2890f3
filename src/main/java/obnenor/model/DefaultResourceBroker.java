/*
 * Keeps Resource entries in memory in a sorted map for key lookup and prefix search, filled from
 * an XML file, an XML string or a dom4j element. Each loader passes every child element of its
 * source to the Resource constructor and then to add, which files the resource under several keys.
 * save writes the distinct resources inside a resources element, either under a new cache root in
 * the file or under a caller's element.
 */
package obnenor.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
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

public class DefaultResourceBroker implements ResourceBroker{
  
  /**
   * Keys are the lowercased common name, the email, the alias, and the last name joined to the
   * email with a plus sign; one resource can appear under all four.
   */
  private SortedMap map = new TreeMap();
  private File file;
  
  public DefaultResourceBroker(File file) throws Exception{
    this.file = file;
    if(file.exists()){
      SAXReader reader = new SAXReader();
      // do not resolve external entities
      reader.setFeature("http://xml.org/sax/features/external-general-entities",false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
      Document doc = reader.read(new FileInputStream(file));
      // save() writes the resources element under a cache root.
      load(doc.getRootElement().element("resources"));
    }
  }
  
  public DefaultResourceBroker(String xml) throws Exception{
    SAXReader reader = new SAXReader();
    // do not resolve external entities
    reader.setFeature("http://xml.org/sax/features/external-general-entities",false);
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
    Document doc = reader.read(new StringReader(xml));
    load(doc.getRootElement());
  }
  /**
   * Starts empty with no file; save() writes to the file given by the File constructor, so with
   * this form only save(Element) applies.
   */
  public DefaultResourceBroker(){
  }
  
  public DefaultResourceBroker(Element element){
    load(element);
  }
  
  private void load(Element element){
    Iterator i = element.elementIterator();
    while(i.hasNext()){
      Element child = (Element)i.next();
      Resource resource = new Resource(child);
      add(resource);
    }
  }
  
  public void add(Resource resource){
    if(resource.getCn() != null){
      map.put(resource.getCn().toLowerCase(),resource);
    }
    if(resource.getEmail() != null){
      map.put(resource.getEmail(),resource);
    }
    if(resource.getAlias() != null){
      map.put(resource.getAlias(),resource);
    }
    if(resource.getLastName() != null){
      // For example, last name Smith and email value E give the key Smith+E.
      map.put(resource.getLastName()+"+"+
                   resource.getEmail(),
                   resource);
    }
  }
  
  public Resource get(String name) throws Exception{
    // The name is lowercased before lookup, so it matches the lowercased common-name keys.
    return (Resource)map.get(name.toLowerCase());
  }
  
  public List search(String prefix,boolean useCache){
    SortedMap tail = map.tailMap(prefix);
    List result = new ArrayList();
    Iterator i = tail.keySet().iterator();
    while(i.hasNext()){
      String name = (String)i.next();
      // The tail map is sorted, so the first key lacking the prefix ends the matches.
      if(!name.startsWith(prefix)){
        break;
      }
      result.add(map.get(name));
    }
    return result;
  }
  
  public void save() throws Exception{
    FileOutputStream stream = new FileOutputStream(file);
    Document doc = DocumentFactory.getInstance().createDocument();
    save(doc.addElement("cache"));
    XMLWriter writer = new XMLWriter(stream);
    writer.write(doc);
    writer.close();
  }
  
  public void save(Element parent) throws Exception{
    Element element = parent.addElement("resources");
    Set resourceSet = new HashSet(map.values());
    Iterator i = resourceSet.iterator();
    while(i.hasNext()){
      Resource resource = (Resource)i.next();
      element.add(resource.toXML());
    }
  }
    
  public void saveCache() throws Exception{
  }
  
}
