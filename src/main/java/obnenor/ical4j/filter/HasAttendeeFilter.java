/*
 * Matches any component carrying at least one ATTENDEE property, whatever its value.
 */
package obnenor.ical4j.filter;

import net.fortuna.ical4j.model.Component;

public class HasAttendeeFilter implements ComponentFilter
{
    public boolean match(Component component)
    {
        if (component.getProperties().getProperties("ATTENDEE").size() > 0)
        {
            return true;
        }

        return false;
    }
}
