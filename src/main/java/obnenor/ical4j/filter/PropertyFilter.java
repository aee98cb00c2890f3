/*
 * Compares only the stored property's value string against each same-named property of the
 * component, using case-sensitive String.equals, so parameters play no part and the first equal
 * value ends the search.
 */
package obnenor.ical4j.filter;

import java.util.Iterator;

import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;

/*
 * This property filter matches if the component has a property with the
 * same name and value
 */
public class PropertyFilter implements ComponentFilter
{
    private Property property;

    public PropertyFilter(Property property)
    {
        this.property = property;
    }

    public boolean match(Component component)
    {
        // Only properties with the stored name are scanned; a component lacking any yields false.
        PropertyList props = component.getProperties().getProperties(property.getName());
        Iterator iterator = props.iterator();

        while (iterator.hasNext())
        {
            Property prop = (Property) iterator.next();
            if (prop.getValue().equals(property.getValue()))
            {
                return true;
            }
        }

        return false;
    }
}
