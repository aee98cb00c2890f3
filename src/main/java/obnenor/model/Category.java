/*
 * Holds a category name that compares and hashes by that name, so it can be looked up in a set of
 * categories; the String constructor trims its input and toXML writes the name as an attribute.
 */
package obnenor.model;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class Category{
  
  private String name;
  
  public Category(Element element) throws Exception{
    name = element.getName();
  }
  
  public Category(String name){
    this.name = name.trim();
  }
  
  public String getName(){
    return name;
  }
  
  public void setName(String name){
    this.name = name;
  }
  
  public String toString(){
    return "("+name+")";
  }
  
  public boolean equals(Object other){
    return name.equals(((Category)other).name);
  }
  
  public int hashCode(){
    return name.hashCode();
  }
  
  public Element toXML(){
    Element element = DocumentFactory.getInstance().createElement("category");
    element.addAttribute("name",name);
    return element;
  }
  
}
