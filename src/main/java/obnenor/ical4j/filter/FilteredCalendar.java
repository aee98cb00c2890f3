/*
 * Wraps a calendar and, on each getComponents call, returns the components passing the current
 * filter; properties and the calendar itself pass straight through.
 */
package obnenor.ical4j.filter;

import java.util.Iterator;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.PropertyList;

public class FilteredCalendar
{
    private ComponentFilter filter;

    private Calendar calendar;

    public FilteredCalendar(ComponentFilter filter, Calendar calendar)
    {
        this.filter = filter;
        this.calendar = calendar;
    }

    public ComponentList getComponents()
    {
        return filter(calendar.getComponents());
    }

    public PropertyList getProperties()
    {
        return calendar.getProperties();
    }

    /**
     * Takes effect on the next getComponents call.
     */
    public void setFilter(ComponentFilter filter)
    {
        this.filter = filter;
    }

    /**
     * With a null filter the calendar's own list comes back unchanged; otherwise a new list holds
     * the matches in iteration order, leaving the calendar untouched.
     */
    private ComponentList filter(ComponentList list)
    {
        if (filter == null)
        {
            return list;
        }

        ComponentList result = new ComponentList();
        Iterator iterator = list.iterator();

        while (iterator.hasNext())
        {
            Component comp = (Component) iterator.next();
            if (filter.match(comp))
            {
                result.add(comp);
            }
        }

        return result;
    }

    protected Calendar getCalendar()
    {
        return calendar;
    }

    /**
     * Same object as getCalendar, exposed publicly.
     */
    public Calendar getWrappedCalendar()
    {
        return calendar;
    }
}
