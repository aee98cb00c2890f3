/*
 * Maps each value of one named property to the set of components carrying it, built from the
 * calendar at construction and then updated by add and remove.
 */
package obnenor.ical4j.index;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Property;

public class PropertyIndex
{
    private String propertyName;

    private Calendar calendar;

    /**
     * Value string to a HashSet of components, so a component with the same value twice is stored
     * once.
     */
    private SortedMap map = new TreeMap();

    public PropertyIndex(Calendar calendar, String propertyName)
    {
        this.calendar = calendar;
        this.propertyName = propertyName;

        Iterator iterator = calendar.getComponents().iterator();
        while (iterator.hasNext())
        {
            Component component = (Component) iterator.next();
            add(component);
        }
    }

    /**
     * Only the value of prop is used, not its name; the live internal set is returned, or a new
     * empty one for unknown values.
     */
    public Set getComponents(Property prop)
    {
        Set set = (Set) map.get(prop.getValue());
        if (set == null)
        {
            return new HashSet();
        }

        return set;
    }

    public void add(Component component)
    {
        // A component with several such properties, say two attendees, is filed under each value.
        Iterator propIterator = component.getProperties().getProperties(propertyName).iterator();
        while (propIterator.hasNext())
        {
            Property prop = (Property) propIterator.next();
            Set list = (Set) map.get(prop.getValue());
            if (list == null)
            {
                list = new HashSet();
                map.put(prop.getValue(), list);
            }

            list.add(component);
        }
    }

    public void remove(Component component)
    {
        Iterator propIterator = component.getProperties().getProperties(propertyName).iterator();
        while (propIterator.hasNext())
        {
            Property prop = (Property) propIterator.next();
            // Sets emptied here stay in the map.
            Set list = (Set) map.get(prop.getValue());
            if (list != null)
            {
                list.remove(component);
            }
        }
    }

    public String getPropertyName()
    {
        return propertyName;
    }
}
