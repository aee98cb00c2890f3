/*
 * Single test deciding whether one calendar component is selected.
 */
package obnenor.ical4j.filter;

import net.fortuna.ical4j.model.Component;

public interface ComponentFilter
{
    boolean match(Component component);
}
