/*
 * Finds resources by exact name or by prefix, with or without a cache, and writes its settings and
 * its cache.
 */
package obnenor.model;

import java.util.List;

import org.dom4j.Element;

public interface ResourceBroker {

    public Resource get(String name) throws Exception;

    public List /*Resource*/ search(String prefix, boolean useCache) throws Exception;

    public void saveCache() throws Exception;

    public void save(Element parent) throws Exception;
}
