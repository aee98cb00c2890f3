/*
 * Describes a person or resource by common name, e-mail address, surname and an optional alias. It
 * is built from an LDAP search result, an XML element, or a name and an address. Equality and
 * hashing use only the common name, so two entries with the same name and different addresses
 * count as the same.
 */
package obnenor.model;

import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class Resource {

    private String alias;
    private String cn;
    private String email;
    private String lastName;

    public Resource() {
    }

    public Resource( SearchResult sr ) throws Exception {
        Attribute attr = sr.getAttributes().get("cn");
        // The "" + turns the value into its string form whatever its type, while mail and sn are
        // cast and must be strings. An absent attribute leaves the field null.
        if (attr != null)
            setCn("" + attr.get());
        attr = sr.getAttributes().get("mail");
        if (attr != null)
            setEmail((String) attr.get());
        attr = sr.getAttributes().get("sn");
        if (attr != null)
            setLastName((String) attr.get());
    }

    public Resource( Element element ) {
        // The element's own name becomes the alias. toXML writes an element named "resource" and
        // no alias, so an object read back from that output has the alias "resource".
        alias = element.getName();
        email = element.attributeValue("email");
        cn = element.attributeValue("cn");
        lastName = element.attributeValue("last-name");
    }

    public Resource( String cn, String email ) {
        this.cn = cn;
        this.email = email;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias( String alias ) {
        this.alias = alias;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail( String email ) {
        this.email = email;
    }

    public String toString() {
        return cn;
    }

    public String getCn() {
        return cn;
    }

    public void setCn( String cn ) {
        this.cn = cn;
    }

    public String getDescription() {
        // Null parts print as "null": cn "Room 4" with no e-mail gives "Room 4 <null>".
        return cn + " <" + email + ">";
    }

    public Element toXML() {
        Element element = DocumentFactory.getInstance().createElement("resource");
        element.addAttribute("cn", cn);
        element.addAttribute("email", email);
        element.addAttribute("last-name", lastName);
        return element;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName( String lastName ) {
        this.lastName = lastName;
    }

    public boolean equals( Object other ) {
        if (!(other instanceof Resource))
            return false;
        String otherCn = ((Resource) other).cn;
        return cn == null ? otherCn == null : cn.equals(otherCn);
    }

    public int hashCode() {
        if (cn == null)
            return 0;
        return cn.hashCode();
    }
}
