package obnenor.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.dom4j.Element;

public class LDAPResourceBroker implements ResourceBroker{
  
  private String host;
  private int port = 389;
  private String base = "";
  private DirContext context;
  private DefaultResourceBroker cache;
  
  public LDAPResourceBroker(Element element,File cacheFile) throws Exception{
    cache = new DefaultResourceBroker(cacheFile);
    host = element.attributeValue("host");
    String tmp = element.attributeValue("port");
    if(tmp != null){
      port = Integer.parseInt(tmp);
    }
    tmp = element.attributeValue("base");
    if(tmp != null){
      base = tmp;
    }
  }
  
  private String getURL(){
    return "ldap://"+host+":"+port;
  }
  
  // escapes the special characters of an LDAP filter value (RFC 4515)
  private static String escapeFilter(String value){
    if(value == null){
      return null;
    }
    StringBuffer sb = new StringBuffer();
    for(int k = 0;k < value.length();k++){
      char c = value.charAt(k);
      switch(c){
        case '\\': sb.append("\\5c"); break;
        case '*': sb.append("\\2a"); break;
        case '(': sb.append("\\28"); break;
        case ')': sb.append("\\29"); break;
        case '\u0000': sb.append("\\00"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
  
  public Resource get(String mail) throws Exception{
    Resource resource = cache.get(mail);
    if(resource != null){
      return resource;
    }
    if(getContext() == null){
      return null;
    }
    String filter = "(mail="+escapeFilter(mail)+")";
    SearchControls sc = new SearchControls();
    sc.setCountLimit(1000);
    NamingEnumeration j = getContext().search(base,filter,sc);
    if(!j.hasMore()){
      return null;
    }
    SearchResult sr = (SearchResult)j.next();
    j.close();
    resource = new Resource(sr);
    cache.add(resource);
    return resource;  
  }
  
  public List search(String prefix,boolean useCache) throws Exception{
    if(useCache){
      return cache.search(prefix,true);
    }
    if(getContext() == null){
      return new ArrayList();
    }
    String filter = "(sn="+escapeFilter(prefix)+"*)";
    SearchControls sc = new SearchControls();
    sc.setCountLimit(1000);
    NamingEnumeration j = getContext().search(base,filter,sc);
    List result = new ArrayList();
    try{
      while(j.hasMore()){
        SearchResult sr = (SearchResult)j.next();
        Resource resource = new Resource(sr);
        result.add(resource);
        cache.add(resource);
      }  
    }catch(SizeLimitExceededException e){
    }
    return result;
  }
  
  public void saveCache() throws Exception{
    cache.save();
  }
  
  private DirContext getContext(){
    if(context != null){
      return context;
    }
    try{
      Hashtable env = new Hashtable();
      env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
      env.put(javax.naming.Context.PROVIDER_URL,getURL());
      context = new InitialDirContext(env);
    }catch(Exception e){
      System.err.println(e.toString());
    }
    return context;
  }
  
  public void save(Element parent) throws Exception{
    Element child = parent.addElement("ldap");
    child.addAttribute("host",host);
    child.addAttribute("port",""+port);
    child.addAttribute("base",base);
  }
  
}
