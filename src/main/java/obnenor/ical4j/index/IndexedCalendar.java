/*
 * Adds lookups by UID, by exact start time and by chosen property values to a calendar, kept
 * current through add and remove. It passes a null filter to its parent, so getComponents returns
 * the whole calendar. Three maps share the calendar's components: a UID map, a start-time map and
 * one PropertyIndex per named property. Register fills all three, and remove undoes each. Queries
 * on properties without an index fall back to a full filter scan.
 */
package obnenor.ical4j.index;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import obnenor.ical4j.filter.ComponentFilter;
import obnenor.ical4j.filter.FilteredCalendar;
import obnenor.ical4j.filter.PropertyFilter;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Uid;

public class IndexedCalendar extends FilteredCalendar
{
    /**
     * Property name to its PropertyIndex; empty until addIndex is called.
     */
    private Map indexMap = new HashMap();

    /**
     * UID value to component; a later component with the same UID replaces the earlier one.
     */
    private Map uidIndex = new HashMap();

    /**
     * DTSTART date to the list of non-recurring components starting then, sorted by date.
     */
    private SortedMap  timeMap = new TreeMap();

    public IndexedCalendar(Calendar cal)
    {
        super(null, cal);

        // No property indexes exist yet, so this fills only the UID and start-time maps.
        Iterator iterator = cal.getComponents().iterator();
        while (iterator.hasNext())
        {
            Component comp = (Component) iterator.next();
            register(comp);
        }
    }

    /**
     * Scans the calendar's current components and replaces any index already kept under this name;
     * later add and remove keep it in step.
     */
    public void addIndex(String propertyName)
    {
        PropertyIndex index = new PropertyIndex(getCalendar(), propertyName);
        indexMap.put(propertyName, index);
    }

    public Collection findByProperty(Property prop)
    {
        // The indexed path returns the index's own set, while the fallback returns a fresh list
        // from a linear scan.
        PropertyIndex index = (PropertyIndex) indexMap.get(prop.getName());
        if (index != null)
        {
            return index.getComponents(prop);
        }

        PropertyFilter filter = new PropertyFilter(prop);
        return findByFilter(filter);
    }

    public Collection findByFilter(ComponentFilter filter)
    {
        FilteredCalendar filterCal = new FilteredCalendar(filter, getCalendar());
        return filterCal.getComponents();
    }

    /**
     * Returns null when no component has this UID value.
     */
    public Component findByUid(Uid uid)
    {
        return (Component) uidIndex.get(uid.getValue());
    }

    /**
     * Only non-recurring components are found, and both ends are inclusive: with starts at 09:00,
     * 10:00 and 13:00 and a period of 09:00 to 13:00, all three are returned, while a start at
     * 13:01 would stop the loop.
     */
    public Collection findByStartTime(Period period)
    {
        SortedMap tail = timeMap.tailMap(period.getStart());
        Iterator keyIterator = tail.keySet().iterator();
        List result = new ArrayList();

        while (keyIterator.hasNext())
        {
            Date date = (Date) keyIterator.next();
            if (date.after(period.getEnd()))
            {
                break;
            }

            List list = (List) timeMap.get(date);
            if (list == null)
            {
                continue;
            }

            Iterator componentIterator = list.iterator();
            while (componentIterator.hasNext())
            {
                Component comp = (Component) componentIterator.next();
                result.add(comp);
            }
        }

        return result;
    }

    /**
     * Indexes before appending, so the calendar and all maps include the component afterwards.
     */
    public void add(Component component)
    {
        register(component);
        getCalendar().getComponents().add(component);
    }

    private void register(Component component)
    {
        Uid uid = (Uid) component.getProperties().getProperty("UID");
        if (uid != null)
        {
            uidIndex.put(uid.getValue(), component);
        }

        Iterator indexIterator = indexMap.values().iterator();
        while (indexIterator.hasNext())
        {
            PropertyIndex index = (PropertyIndex) indexIterator.next();
            index.add(component);
        }

        // Only non-recurring components are indexed by start time
        PropertyList props = component.getProperties();
        DtStart dtstart = (DtStart) props.getProperty("DTSTART");
        RRule rrule = (RRule) props.getProperty("RRULE");
        if (rrule == null && dtstart != null)
        {
            List list = (List) timeMap.get(dtstart.getDate());
            if (list == null)
            {
                list = new ArrayList();
                timeMap.put(dtstart.getDate(), list);
            }

            list.add(component);
        }

    }

    /**
     * Entries are found from the component's current properties, so it must be removed before its
     * UID, DTSTART, RRULE or indexed values change.
     */
    public void remove(Component component)
    {
        Uid uid = (Uid) component.getProperties().getProperty("UID");
        // Another component with the same UID, such as a recurrence override, keeps its entry.
        if (uid != null && uidIndex.get(uid.getValue()) == component)
        {
            uidIndex.remove(uid.getValue());
        }

        Iterator indexIterator = indexMap.values().iterator();
        while (indexIterator.hasNext())
        {
            PropertyIndex index = (PropertyIndex) indexIterator.next();
            index.remove(component);
        }

        getCalendar().getComponents().remove(component);

        PropertyList props = component.getProperties();
        DtStart dtstart = (DtStart) props.getProperty("DTSTART");
        RRule rrule = (RRule) props.getProperty("RRULE");
        if (rrule == null && dtstart != null)
        {
            // The emptied list stays under its date; findByStartTime simply finds nothing in it.
            List list = (List) timeMap.get(dtstart.getDate());
            if (list != null)
            {
                list.remove(component);
            }
        }
    }

    /**
     * Demonstration: parses an iCalendar file, looks up one component by UID and prints every
     * component having a given attendee.
     */
    public static void main(String[] args) throws Exception
    {
        CalendarBuilder parser = new CalendarBuilder();
        File file = new File("test2.ics");
        FileInputStream stream = new FileInputStream(file);
        Calendar ical = parser.build(stream);
        stream.close();
        IndexedCalendar indexCal = new IndexedCalendar(ical);
        Component comp = indexCal.findByUid(new Uid("9"));
        Attendee attendee = new Attendee("jane_doe@mail.example");
        Iterator iterator = indexCal.findByProperty(attendee).iterator();
        while (iterator.hasNext())
        {
            comp = (Component) iterator.next();
            System.out.println(comp);
        }
    }
}
